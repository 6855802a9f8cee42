/*
 * Keeps per-user login state in Prefs: a JSON array under "username" of records with username,
 * passid, isMasterPhone, simId and logintype; a JSON array under "userids" linking passid to
 * msisdn, email and operator; and BTID strings "<btid>______<sqn>" under keys from buildBtidKey.
 * Each lookup parses the "username" text again, and most pass records through isUserValid, which
 * deletes records lacking a KeyHandlerNative ks name, so reads can rewrite stored data. getPassid
 * resolves a name through "username" records first, then "userids". The static gbaEnabled flag
 * links disableGba, enableGba and getNetworkType.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.proxy.GbaProxy;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.Prefs;
import com.cmcc.sso.util.SimUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthCache {
	
	/**
	 * Shared by all callers in the process; starts true, disableGba clears it, enableGba sets it,
	 * and getNetworkType only considers "gba" while it is set.
	 */
	private static boolean gbaEnabled = true;

	/**
	 * Returns -1 until setLastUpdateKsTime has run for the same username; the key is plain
	 * concatenation, so username "u1" reads "lastUpdateKsTimeu1".
	 */
	public static long getLastUpdateKsTime(Context context, String username) {
		return Prefs.getLong(context, "lastUpdateKsTime" + username, -1L);
	}

	/**
	 * Checks run in a fixed order and the first hit wins: GbaProxy network type 1 gives
	 * "disabled", then enabled and available gba gives "gba", then isWapType gives "wap", then a
	 * SIM with a SimUtil type other than -1 gives "datasms". Anything else stays "mannal", the
	 * value isNotManualType treats as manual.
	 */
	public static String getNetworkType(Context context) {
		String authType = "mannal";
		if (GbaProxy.getNetworkType(context) == 1) {
			Log.info("network disabled.");
			authType = "disabled";
		} else if (gbaEnabled && GbaHelper.isGbaAvailable(context)) {
			Log.info("gba type.");
			authType = "gba";
		} else {
			GbaHelper.initGba(context);
			if (AuthCache.isWapType(context)) {
				Log.info("wap type.");
				authType = "wap";
			} else {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// A SIM counts as present when its state is READY or when GbaProxy reports
				// subscriber ids, so a SIM that is not ready but has ids still reaches the SimUtil
				// check.
				boolean hasSim = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
						|| !TextUtils.isEmpty(GbaProxy
								.getSubscriberIdsJoined(context));
				if (hasSim) {
					SimUtil simUtil = new SimUtil(context);
					if (simUtil.getSimType() != -1) {
						Log.info("smshttp type.");
						authType = "datasms";
					}
				}
				if (authType.equals("mannal")) {
					Log.info("UP type.");
				}
			}
		}
		return authType;
	}

	/**
	 * The btid is the text before the last separator: "abc______42" gives "abc". A value with no
	 * separator, or one that starts with it (lastIndexOf returns 0), gives null, so a non-null
	 * result is never empty.
	 */
	public static String readBtid(Context context, String username,
			String passid, int simId) {
		String value = readBtidValue(context, username, passid, simId);
		Log.debug("read btid, uname " + username + ", passid " + passid + ", "
				+ value);
		// Cached values have the form "<btid>______<sqn>"
		if (value != null && (value.lastIndexOf("______") > 0)) {
			value = value.substring(0, value.lastIndexOf("______"));
		} else {
			value = null;
		}

		return value;
	}

	/**
	 * A non-empty id gives "BTID_" plus the id and ignores simId. An empty or null id gives one
	 * fixed auto-login key, with "_simId_<n>" added only for simId >= 0: simId 1 adds "_simId_1",
	 * simId -1 adds nothing. The -1 form is the slot-free key that updateBtidCache also writes
	 * when isDSDS holds.
	 */
	private static String buildBtidKey(String id, int simId) {
		String key;
		if (TextUtils.isEmpty(id)) {
			key = "BTID_"
					+ "auto______login______accout______btid______key";
			if (simId >= 0) {
				key = key + "_simId_" + simId;
			}
		} else {
			key = "BTID_" + id;
		}
		return key;
	}

	/**
	 * A record without simId reads as 0 through optInt, so it matches a request for slot 0.
	 * isUserValid may delete failing records from Prefs during the scan, while the loop keeps
	 * walking the array parsed at the start.
	 */
	public static JSONObject findUserBySimId(Context context, int simId) {

		JSONObject object = null;
		try {
			String cacheUsername = Prefs.getString(context,
					"username", null);
			if (!TextUtils.isEmpty(cacheUsername)) {
				JSONArray array = new JSONArray(cacheUsername);
				for (int i = 0; i < array.length(); ++i) {
					JSONObject current = array.getJSONObject(i);
					if (simId == current.optInt("simId")
							&& isUserValid(context, current)) {
						// Keep the latest match; a phone-number user ends the search
						object = current;
						String usrName = current.optString("username");
						if (TextUtils.isEmpty(usrName)
								|| (!usrName.contains("@") && usrName.length() == 11)) {
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static void disableGba() {
		Log.info("disable gba!");
		gbaEnabled = false;
	}

	/**
	 * The btid comes from KeyHandlerNative.readKsContent, falling back to the cached value for the
	 * user's slot. For a master-phone user the anonymous auto-login key is rewritten too. The sqn
	 * is then also stored as a long under the passid and under the username, the two values
	 * getEffectiveUpdateTime compares; logoutUser and clearAllUsers pass 0 here.
	 */
	public static void updateBtidSqn(Context context, String username,
			long updateSqn) {
		int simId = getSimIdForUser(context, username);

		String btid = KeyHandlerNative.readKsContent(context, username);
		Log.debug("native btid for update btidsqn: " + btid);

		if (isMasterPhoneUser(context, username)) {
			if (TextUtils.isEmpty(btid)) {
				// With null username and passid, readBtidValue resolves no passid and reads
				// buildBtidKey(null, simId), the auto-login key for this slot.
				btid = readBtid(context, null, null, simId);
			}
			updateBtidCache(context, null, null, btid, updateSqn, simId);
		}

		if (TextUtils.isEmpty(btid)) {
			btid = readBtid(context, username, null, simId);
		}
		updateBtidCache(context, username, null, btid, updateSqn, simId);
		String passid = getPassid(context, username);
		Prefs.putLong(context, passid, updateSqn);
		Prefs.putLong(context, username, updateSqn);
	}

	/**
	 * Writes "<btid>______<sqn>" under the passid key and the username key for simId. When passid
	 * is empty, it is looked up from the username first. Without a btid nothing is written.
	 */
	public static void updateBtidCache(Context context, String username,
			String passid, String btid, long sqn, int simId) {
		// Only null stops the write; an empty btid is stored as "______<sqn>", which readBtid
		// later reads back as null.
		if (btid == null) {
			return;
		}

		if (TextUtils.isEmpty(passid)) {
			passid = getPassid(context, username);
		}
		Log.debug("update btid sqn : " + btid + "______" + sqn);
		// When both passid and username are empty, these two calls write the same auto-login key
		// for simId.
		Prefs.putString(context, buildBtidKey(passid, simId), btid + "______" + sqn);
		Prefs.putString(context, buildBtidKey(username, simId), btid + "______" + sqn);
		String ids = GbaProxy.getSubscriberIdsJoined(context);
		// The slot-free copy starts enabled whenever subscriber ids exist and simId >= 0. For a
		// nonzero simId with comma-joined ids it stays enabled if either of the first two ids
		// passes isCmcc; otherwise it survives only when the default data subscriber id equals the
		// id at simId - 1. Example: ids "A,B", simId 2, neither id passing isCmcc, data id "B"
		// matches idArray[1], so the -1 keys are written.
		boolean isDSDS = !TextUtils.isEmpty(ids) && simId >= 0;
		if (isDSDS && simId != 0 && ids.contains(",")) {
			String[] idArray = ids.split(",");
			if (SimUtil.isCmcc(idArray[0])
					|| SimUtil.isCmcc(idArray[1])) {
				isDSDS = true;
			} else {
				String dataId = GbaProxy.getDefaultDataSubscriberId(context);
				if (TextUtils.isEmpty(dataId)
						|| !dataId.equals(idArray[simId - 1])) {
					isDSDS = false;
				}
			}
		}

		if (isDSDS) {
			Prefs.putString(context, buildBtidKey(username, -1), btid + "______"
					+ sqn);
			Prefs.putString(context, buildBtidKey(passid, -1), btid + "______" + sqn);
		}
	}

	/**
	 * passid must not be null, since passid.equals is called on it outside any catch. The first
	 * pass blanks, in place, any "username" record whose username equals msisdn or email but whose
	 * passid differs; the blanked record stays in the array with empty passid and simId -1.
	 */
	public static void updateUserIds(Context context, String passid,
			String msisdn, String email, String operator) {


		try {
			String cacheUsername = Prefs.getString(context,
					"username", null);
			if (!TextUtils.isEmpty(cacheUsername)) {
				JSONArray array = new JSONArray(cacheUsername);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					String name = object.optString("username");
					if (!TextUtils.isEmpty(name)) {
						if (name.equals(msisdn) || name.equals(email)) {
							if (!passid.equals(object.optString("passid"))) {
								object.put("passid", "");
								object.put("username", "");
								object.put("isMasterPhone", false);
								object.put("simId", -1);
							}
						}
					}
				}
				Prefs.putString(context, "username", array.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// In "userids", the row with this passid takes the new msisdn, email and operator, and
		// other rows holding the same msisdn or email have that field cleared. Without a matching
		// row a new one is appended.
		JSONArray array = AuthCache.getUserIds(context);
		boolean insert = true;
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = (JSONObject) array.get(i);
				// getString throws on a missing passid. The catch only skips that row, so a malformed
				// row does not stop the other updates.
				if (passid.equals(obj.getString("passid"))) {
					obj.put("msisdn", msisdn);
					obj.put("email", email);
					obj.put("operator", operator);
					insert = false;
					Log.debug("userids cache found, updating...");
				} else {
					if (!TextUtils.isEmpty(msisdn)) {
						String tmp = obj.optString("msisdn");
						if (msisdn.equals(tmp)) {
							Log.debug("cache msisdn found, cleaning...");
							obj.put("msisdn", "");
						}
					}
					if (!TextUtils.isEmpty(email)) {
						String tmp = obj.optString("email");
						if (email.equals(tmp)) {
							Log.debug("cache email found, cleaning...");
							obj.put("email", "");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (insert) {
			Log.debug("userids cache not found, insert a new one");
			JSONObject object = new JSONObject();
			try {
				object.put("passid", passid);
				object.put("msisdn", msisdn);
				object.put("email", email);
				object.put("operator", operator);
			} catch (JSONException e) {
				e.printStackTrace();
				// Returning here skips the final write, so fields cleared in the loop above are
				// not saved either.
				return;
			}

			array.put(object);
		}
		Prefs.putString(context, "userids", array.toString());
	}

	/**
	 * Upserts the record for username id: the first record creates a one-element array, a new id
	 * is appended, and for a known id every record with that exact username is overwritten with
	 * all five fields.
	 */
	public static void updateUserInfo(Context context, String id,
			String passid, boolean isMasterPhone, int simId, String authType) {

		try {
			String cacheUsername = Prefs.getString(context,
					"username", null);
			if (TextUtils.isEmpty(cacheUsername)) {
				JSONObject object = new JSONObject();
				object.put("username", id);
				object.put("passid", passid);
				object.put("isMasterPhone", isMasterPhone);
				object.put("simId", simId);
				object.put("logintype", authType);
				JSONArray array = new JSONArray();
				array.put(object);
				Log.debug("AFTER UPDATE USER INFO: " + array.toString());
				Prefs.putString(context, "username",
						array.toString());
			} else {
				// This is a substring test on the raw JSON text for a "username" value equal to id.
				boolean needAdd = cacheUsername.indexOf("\"username\":\"" + id + "\"") == -1;
				JSONArray array;
				if (needAdd) {
					array = new JSONArray(cacheUsername);
					JSONObject object = new JSONObject();
					object.put("username", id);
					object.put("passid", passid);
					object.put("isMasterPhone", isMasterPhone);
					object.put("simId", simId);
					object.put("logintype", authType);
					array.put(object);
					Log.debug("AFTER UPDATE USER INFO: " + array.toString());
					Prefs.putString(context, "username",
							array.toString());
				} else {
					array = new JSONArray(cacheUsername);
					Log.debug("BEFORE UPDATE USER INFO: " + array.toString());
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						if (id.equals(object.optString("username"))) {

							object.put("username", id);
							object.put("passid", passid);
							object.put("isMasterPhone", isMasterPhone);
							object.put("simId", simId);
							object.put("logintype", authType);
						}
					}
					Log.debug("AFTER UPDATE USER INFO: " + array.toString());
					Prefs.putString(context, "username",
							array.toString());
				}
			}
			if (isMasterPhone) {
				String usernames = Prefs.getString(context,
						"username", null);
				JSONArray array = TextUtils.isEmpty(usernames) ? null : new JSONArray(
						usernames);
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject tmpObj = array.getJSONObject(i);
						String tmpId = tmpObj.optString("username");
						if (id.equals(tmpId)
								|| (!tmpId.contains("@") && tmpId.length() == 11)) {
							continue;
						}
						tmpObj.put("isMasterPhone", false);
					}
				}

				array = array != null ? array : new JSONArray();
				Prefs.putString(context, "username",
						array.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when id is itself the passid, or when getPassid resolves id to a non-empty passid equal
	 * to the argument; an empty id or an unresolved passid gives false.
	 */
	public static boolean checkPassid(Context context, String id, String passid) {


		Log.debug("cacheUsername: " + id);
		Log.debug("passid: " + passid);
		if (!TextUtils.isEmpty(id)) {
			if (id.equals(passid)) {
				return true;
			} else {
				String cachePassid = getPassid(context, id);
				Log.debug("cachePassid: " + cachePassid);
				if (!TextUtils.isEmpty(cachePassid)) {
					return cachePassid.equals(passid);
				}
			}
		}
		return false;
	}

	/**
	 * A record is valid when KeyHandlerNative.findKsName finds an entry for its passid, or failing
	 * that for its username. A failing record is deleted as a side effect; because optString
	 * yields "" for a missing passid, a record with a blank passid, such as one blanked by
	 * updateUserIds, removes every blank-passid record. A null record gives false without touching
	 * Prefs.
	 */
	private static boolean isUserValid(Context context, JSONObject user) {
		boolean valid = false;
		if (user != null) {
			String id = user.optString("passid");
			String username = user.optString("username");
			if (!TextUtils.isEmpty(id)
					&& KeyHandlerNative.findKsName(context, id) != null) {
				valid = true;
			} else if (!TextUtils.isEmpty(username)
					&& KeyHandlerNative.findKsName(context, username) != null) {
				valid = true;
			} else {
				removeUserByPassid(context, user.optString("passid"));
			}
		}
		return valid;
	}

	/**
	 * Only the exact string "mannal" counts as manual; null or any other value counts as not
	 * manual.
	 */
	public static boolean isNotManualType(String authType) {
		return !"mannal".equals(authType);
	}

	/**
	 * The sqn is the text after the last separator, skipping its six characters: "abc______42"
	 * gives "42". The username argument is not passed on, so with an empty passid the lookup
	 * resolves no passid and reads the auto-login key for simId.
	 */
	public static String readSqn(Context context, String username,
			String passid, int simId) {
		String value = readBtidValue(context, null, passid, simId);
		Log.debug("read sqn, uname " + null + ", passid " + passid + ", " + value);
		if (value != null && (value.lastIndexOf("______") > 0)) {
			value = value.substring(value.lastIndexOf("______") + 6);
		} else {
			value = null;
		}
		return value;
	}

	public static void setLastUpdateKsTime(Context context, String username) {
		// Stores wall-clock milliseconds, the value getLastUpdateKsTime later returns for this
		// username.
		Prefs.putLong(context, "lastUpdateKsTime" + username,
				System.currentTimeMillis());
	}

	/**
	 * True only when GbaProxy reports network type 4 and the default data subscriber id is
	 * non-empty and passes SimUtil.isCmcc.
	 */
	public static boolean isWapType(Context context) {
		if (GbaProxy.getNetworkType(context) == 4) {
			String imsi = GbaProxy.getDefaultDataSubscriberId(context);
			Log.info("mobile network imsi : " + imsi);
			boolean wapData = false;
			if (!TextUtils.isEmpty(imsi)) {
				wapData = SimUtil.isCmcc(imsi);
			}
			return wapData;
		}
		return false;
	}

	/**
	 * username may match a record's username or its passid, and the first match wins. A matched
	 * record without simId gives 0, while an empty username, no match or a parse failure gives -1.
	 */
	public static int getSimIdForUser(Context context, String username) {

		int ret = -1;
		if (TextUtils.isEmpty(username)) {
			return ret;
		}
		try {
			String cacheUsername = Prefs.getString(context, "username",
					null);
			if (!TextUtils.isEmpty(cacheUsername)) {
				JSONArray array = new JSONArray(cacheUsername);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					String name = object.optString("username");
					String passid = object.optString("passid");
					if (username.equals(name) || username.equals(passid)) {
						ret = object.optInt("simId", 0);
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * An empty passid is resolved from username first. If a username was given but no passid
	 * resolves, nothing is read and null is returned; otherwise the passid key is read, then the
	 * username key when that is empty. With both empty, both keys are the auto-login key for
	 * simId.
	 */
	private static String readBtidValue(Context context, String username,
			String passid, int simId) {
		String value = null;
		if (TextUtils.isEmpty(passid)) {
			passid = getPassid(context, username);
		}
		if (TextUtils.isEmpty(passid) && !TextUtils.isEmpty(username)) {
		} else {
			value = Prefs.getString(context, buildBtidKey(passid, simId), null);
			if (TextUtils.isEmpty(value)) {
				value = Prefs.getString(context, buildBtidKey(username, simId), null);
			} else if (TextUtils.isEmpty(value)) {
				if (simId == 0 && TextUtils.isEmpty(passid)) {
					value = Prefs.getString(context,
							buildBtidKey(null, -1), null);
					if (TextUtils.isEmpty(value))
					{
						value = Prefs.getString(
								context,
								buildBtidKey(null, -1),
								null);
					}
				}
			}
		}
		return value;
	}

	public static void enableGba(Context context) {
		Log.info("enable gba!");
		gbaEnabled = true;
		// Re-initialises GbaHelper so the next getNetworkType can find gba available again.
		GbaHelper.initGba(context);
	}

	public static String getUsernames(Context context) {
		// Raw JSON text of the user records: null before any write, "" after clearAllUsers or
		// after the last record is removed.
		return Prefs.getString(context, "username", null);
	}

	/**
	 * A valid "username" record with exactly this username and a non-empty passid wins. Otherwise
	 * the first "userids" row whose passid, msisdn or email equals the name supplies its passid,
	 * with empty turned into null. The first step runs isUserValid and may delete records.
	 */
	public static String getPassid(Context context, String username) {
		String passid = null;
		if (TextUtils.isEmpty(username)) {
			return passid;
		}
		JSONObject objectUser = getUserByUsername(context, username);
		if (objectUser != null) {

			Log.debug("USER INFO: " + objectUser.toString());
			passid = objectUser.optString("passid");
			if (!TextUtils.isEmpty(passid)) {
				return passid;
			}
		}

		passid = null;
		JSONArray array = getUserIds(context);
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject object = (JSONObject) array.get(i);
				if (username.equals(object.opt("passid"))
						|| username.equals(object.opt("msisdn"))
						|| username.equals(object.opt("email"))) {
					passid = (String) object.opt("passid");
					passid = TextUtils.isEmpty(passid) ? null : passid;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return passid;
	}

	/**
	 * Returns the string "NULL", not null, for an empty argument, no matching row, or a row with
	 * an empty operator.
	 */
	public static String getOperator(Context context, String passidOrMsisdn) {
		String operatorStr = "NULL";
		if (TextUtils.isEmpty(passidOrMsisdn)) {
			return operatorStr;
		}
		JSONArray array = getUserIds(context);
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject object = (JSONObject) array.get(i);
				if (passidOrMsisdn.equals(object.opt("passid"))
						|| passidOrMsisdn.equals(object.opt("msisdn"))
						|| passidOrMsisdn.equals(object.opt("email"))) {
					operatorStr = (String) object.opt("operator");
					operatorStr = TextUtils.isEmpty(operatorStr) ? "NULL"
							: operatorStr;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return operatorStr;
	}

	/**
	 * On the default data slot, or on any slot when the slot number is negative, a user with an
	 * empty username or an 11-character non-"@" username is returned at once. Otherwise the last
	 * slot match wins, else the first master user. Example: A slot 0 "a@x", B slot 1 "b@y", data
	 * slot 1: B matches but is an email, so B is returned; with data slot 2, A is. An empty list
	 * gives null.
	 */
	public static JSONObject getMasterPhoneUser(Context context) {
		JSONArray users = getMasterPhoneUsers(context);
		JSONObject retUser = null;
		int dataSlotNumber = GbaProxy.getDefaultDataSimId(context);

		if (users != null) {
			// Falls back to the first user, or the last one on the data slot
			JSONObject fallbackUser = null;
			for (int i = 0; i < users.length(); i++) {
				try {
					retUser = users.getJSONObject(i);
					if (i == 0) {
						fallbackUser = retUser;
					}
					if (dataSlotNumber < 0
							|| retUser.optInt("simId", -1) == dataSlotNumber) {
						String username = retUser.optString("username");
						if (TextUtils.isEmpty(username)) {
							return retUser;
						}
						if (!username.contains("@") && username.length() == 11) {
							return retUser;
						}
						fallbackUser = retUser;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			retUser = fallbackUser;
		}
		return retUser;
	}

	/**
	 * Returns null only when "username" is empty; otherwise the flagged records that pass
	 * isUserValid, which may delete failing ones. On a parse error it returns whatever was
	 * collected before the error.
	 */
	private static JSONArray getMasterPhoneUsers(Context context) {
		JSONArray array = null;
		JSONArray objects = new JSONArray();
		try {
			String cacheUser = Prefs.getString(context,
					"username", null);
			if (!TextUtils.isEmpty(cacheUser)) {
				array = new JSONArray(cacheUser);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					if (object.optBoolean("isMasterPhone",
							false) && isUserValid(context, object)) {
						objects.put(object);
					}
				}
				array = objects;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			array = objects;
		}

		return array;
	}

	/**
	 * An empty store also blanks "lastusername". Otherwise the stored last username is looked up,
	 * falling back to the first record, and the choice is returned only if it still passes
	 * isUserValid; a failing record is deleted and null returned.
	 */
	public static JSONObject getLastUser(Context context) {

		JSONObject obj = null;
		try {
			String cacheUsername = Prefs.getString(context,
					"username", null);
			if (TextUtils.isEmpty(cacheUsername)) {
				Prefs.putString(context, "lastusername",
						"");
			} else {
				String cacheLastUser = Prefs.getString(context,
						"lastusername", null);
				JSONObject lastUser = null;
				if (!TextUtils.isEmpty(cacheLastUser)) {
					lastUser = getUserByUsername(context, cacheLastUser);
				}

				if (lastUser == null) {
					JSONArray usersArray = new JSONArray(cacheUsername);
					// An empty array "[]" makes getJSONObject(0) throw, which the catch below
					// turns into null.
					lastUser = usersArray.getJSONObject(0);
				}

				obj = isUserValid(context, lastUser) ? lastUser : obj;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}

		return obj;
	}

	/**
	 * Only an exact, case-sensitive username match counts. An invalid earlier match is deleted by
	 * isUserValid and the scan goes on, so a later duplicate can still be returned; a null
	 * username never matches.
	 */
	public static JSONObject getUserByUsername(Context context, String username) {
		JSONObject object = null;
		try {
			String cacheUsername = Prefs.getString(context,
					"username", null);
			if (!TextUtils.isEmpty(cacheUsername)) {
				JSONArray array = new JSONArray(cacheUsername);
				for (int i = 0; i < array.length(); i++) {
					object = array.getJSONObject(i);
					String name = object.optString("username");
					if (name.equals(username) && isUserValid(context, object)) {
						return object;
					}
				}
				object = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	/**
	 * Each user's sqn is zeroed before the lists are blanked, because updateBtidSqn needs the
	 * records to find simId and master-phone status. The BTID strings stay in Prefs with sqn 0. An
	 * empty store returns early and skips initNative.
	 */
	public static void clearAllUsers(Context context) {
		try {
			String cacheUser = Prefs.getString(context,
					"username", null);
			if (TextUtils.isEmpty(cacheUser)) {
				return;
			}
			JSONArray array = new JSONArray(cacheUser);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String username = object.optString("username");
				updateBtidSqn(context, username, 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Prefs.putString(context, "lastusername", "");
		Prefs.putString(context, "username", "");
		KeyHandlerNative.initNative();
	}

	public static void setLastUsername(Context context, String username) {
		Prefs.putString(context, "lastusername", username);
	}

	/**
	 * Compares the longs updateBtidSqn stores under the passid and the username. A positive passid
	 * value wins unless the username value is later by less than 5000. Examples: passid 10000 and
	 * username 12000 give 12000; username 20000 gives 10000; passid 0 gives the username value,
	 * possibly 0. Every branch overwrites the initial -1.
	 */
	public static long getEffectiveUpdateTime(Context context, String username) {
		long updateTimeByPassid = Prefs.getLong(context, getPassid(context, username),
				0);
		long updateTimeByLastToken = Prefs.getLong(context, username, 0);
		long effectiveUpdateTime = -1;
		if (updateTimeByPassid > 0) {
			if (updateTimeByLastToken > updateTimeByPassid) {
				if (updateTimeByLastToken - updateTimeByPassid < 5000) {
					effectiveUpdateTime = updateTimeByLastToken;
				} else {
					effectiveUpdateTime = updateTimeByPassid;
				}
			} else {
				effectiveUpdateTime = updateTimeByPassid;
			}
		} else {
			effectiveUpdateTime = updateTimeByLastToken;
		}
		return effectiveUpdateTime;
	}

	/**
	 * username may match either the username or the passid of a valid master-phone record; an
	 * empty username gives false.
	 */
	public static boolean isMasterPhoneUser(Context context, String username) {

		JSONArray users = getMasterPhoneUsers(context);
		boolean isMasterPhoneUser = false;
		if (users != null && users.length() > 0 && !TextUtils.isEmpty(username)) {
			for (int i = 0; i < users.length(); i++) {
				try {
					JSONObject masterPhoneUser = users.getJSONObject(i);
					if (username.equals(masterPhoneUser.optString("username"))
							|| username
									.equals(masterPhoneUser.optString("passid"))) {
						isMasterPhoneUser = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return isMasterPhoneUser;
	}

	/**
	 * The argument is removed as a passid, and the removed record's username is then logged out.
	 * If nothing was removed, or it was the last user, "lastusername" is blanked and that previous
	 * last user is logged out instead. Example: argument "p1" whose record has username "u1", last
	 * user "u2": "u1" gets sqn 0 and its ks files deleted. Without an argument the last user is
	 * logged out and keeps its record.
	 */
	public static void logoutUser(Context context, String username) {

		String lastUser = Prefs.getString(context,
				"lastusername", "");
		if (!TextUtils.isEmpty(username)) {
			// Zero the BTID while the entry is still there: removed, its simId and master-phone
			// flag can no longer be found.
			updateBtidSqn(context, username, 0);
			username = removeUserByPassid(context, username);
			if (TextUtils.isEmpty(username) || username.equals(lastUser)) {
				Prefs.putString(context, "lastusername",
						"");
				username = lastUser;
			}
		} else {
			username = lastUser;
		}

		if (!TextUtils.isEmpty(username)) {
			updateBtidSqn(context, username, 0);
			KeyHandlerNative.deleteKsFiles(context, username);
		}
	}

	/**
	 * The raw-text indexOf is a cheap pre-filter before parsing. Every record with an equal passid
	 * is dropped, and the username of the last one dropped is returned, or null. When none remain,
	 * "" is stored rather than "[]". An empty passid matches any text, so blank-passid records are
	 * removed.
	 */
	private static String removeUserByPassid(Context context, String passid) {
		String ret = null;
		try {
			String usersStr = Prefs.getString(context,
					"username", null);
			if (!TextUtils.isEmpty(usersStr) && usersStr.indexOf(passid) != -1) {
				JSONArray newArray = new JSONArray();
				JSONObject object = null;
				JSONArray array = new JSONArray(usersStr);
				for (int i = 0; i < array.length(); i++) {
					object = array.getJSONObject(i);
					if (passid.equals(object.optString("passid"))) {
						ret = object.optString("username");
					} else {
						newArray.put(object);
					}
				}
				usersStr = "";
				if (newArray.length() > 0) {
					usersStr = newArray.toString();
				}

				Prefs.putString(context, "username",
						usersStr);
				Log.info(usersStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Never returns null: a missing, empty or unparsable "userids" gives an empty array. Changes
	 * callers make to the rows persist only when they write the array back, as updateUserIds does.
	 */
	private static JSONArray getUserIds(Context context) {
		JSONArray array = new JSONArray();
		String userIds = Prefs.getString(context, "userids", "");
		Log.debug("USERIDS " + userIds);
		if (!TextUtils.isEmpty(userIds)) {
			try {
				array = new JSONArray(userIds);
			} catch (JSONException e) {
				e.printStackTrace();
				array = new JSONArray();
			}
		}
		return array;
	}
}

/*
 * Static helpers read device, SIM, network, Wi-Fi, location and package data through Android
 * system services, and mostly turn failures into empty strings, -1 or null instead of throwing.
 * The SIM lookups share activeSubscriptions, which orders subscriptions by slot, so simIds derived
 * from slots (1 or 2) agree across methods. App info is kept as a JSON array in Prefs keyed by
 * appId. Strings are encrypted and decrypted with AES keyed by their UTF-8 bytes, with hex
 * ciphertext. The one instance method starts a GBA run through the service held by GbaHelper.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.cmcc.sso.model.SimInfo;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.Prefs;
import com.cmcc.sso.util.SimUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// 设备、SIM卡、网络、时间、应用信息及加解密的辅助函数，以及GBA登录的入口
public final class GbaProxy {

	// ---------- GBA ----------

	public void initialize(Context context, GbaCallback callback, boolean reinit) {
		// The wrapper is handed to the service; if the service is unbound or the call throws, the
		// caller's callback gets failureResult directly.
		GbaProxyCallback proxyCallback = new GbaProxyCallback(context, callback);
		try {
			if (GbaHelper.service == null) {
				throw new IllegalStateException("gba service not bound");
			}
			GbaHelper.service.initialize(reinit, proxyCallback);
		} catch (Exception e) {
			Log.error("gba initialize failed: " + e);
			callback.onResult(failureResult());
		}
	}

	/**
	 * Success shape read through GbaCallback: the success flag plus btid and ks.
	 */
	public static Bundle successResult(String btid, String ks) {
		Bundle result = new Bundle();
		result.putBoolean("success", true);
		result.putString("btid", btid);
		result.putString("ks", ks);
		return result;
	}

	/**
	 * Only success=false is set, so readers must not expect btid or ks.
	 */
	public static Bundle failureResult() {
		Bundle result = new Bundle();
		result.putBoolean("success", false);
		return result;
	}

	// ---------- 时间 ----------

	// 毫秒时间戳是否为今天；空或无法解析时为false
	public static boolean isSameDay(String millis) {
		try {
			Calendar then = Calendar.getInstance();
			then.setTimeInMillis(Long.parseLong(millis));
			Calendar now = Calendar.getInstance();
			// Compares year and day-of-year in the default time zone, so 23:59 and 00:01 the next
			// day count as different days even though they are two minutes apart.
			return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
					&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// ---------- 设备与网络 ----------

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Only a connected network counts, not one that is still connecting.
		return info != null && info.isConnected();
	}

	// 1：无网络，2：Wi-Fi，3：其他网络，4：移动数据
	public static int getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return 1;
		}
		// Mobile is checked first; any connected type other than mobile and Wi-Fi, such as
		// Ethernet, gives 3.
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return 4;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 3;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager and no active network both give null, which callers treat as offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static String getCpuSerial() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			for (String line; (line = reader.readLine()) != null;) {
				// Takes the text after the first colon of the first line that starts with Serial,
				// e.g. "Serial : 00ab" gives "00ab"; no such line, or an unreadable file, gives an
				// empty string.
				if (line.startsWith("Serial")) {
					return line.substring(line.indexOf(':') + 1).trim();
				}
			}
		} catch (IOException e) {
			Log.debug("cpuinfo not readable");
		}
		return "";
	}

	public static String getImei(Context context) {
		try {
			// Without phone permission getImei can throw SecurityException; any runtime exception
			// becomes an empty string.
			return telephony(context).getImei();
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static String getWifiMac() {
		try {
			// A device with no wlan0 interface, or no hardware address, gives an empty string.
			NetworkInterface nif = NetworkInterface.getByName("wlan0");
			byte[] mac = nif == null ? null : nif.getHardwareAddress();
			if (mac == null) {
				return "";
			}
			StringBuilder text = new StringBuilder();
			for (byte b : mac) {
				// Each byte is masked to 0..255 and printed as two lowercase hex digits, joined by
				// colons, e.g. {0x0A, (byte) 0xFF} gives "0a:ff".
				text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
			}
			return text.toString();
		} catch (IOException e) {
			return "";
		}
	}

	public static String getIccid(Context context) {
		try {
			return telephony(context).getSimSerialNumber();
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static int getCellId(Context context) {
		GsmCellLocation location = gsmLocation(context);
		// -1 means no GSM location, and covers non-GSM locations and permission failures too.
		return location == null ? -1 : location.getCid();
	}

	public static int getLac(Context context) {
		GsmCellLocation location = gsmLocation(context);
		return location == null ? -1 : location.getLac();
	}

	private static GsmCellLocation gsmLocation(Context context) {
		try {
			Object location = telephony(context).getCellLocation();
			// Non-GSM cell locations and null both map to null.
			return location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String getMnc(Context context) {
		String operator = telephony(context).getSimOperator();
		// The operator string starts with a three-digit country code, so the MNC is what follows,
		// e.g. "12345" gives "45"; strings shorter than five characters give an empty string.
		return operator == null || operator.length() < 5 ? "" : operator.substring(3);
	}

	public static String getWifiBssid(Context context) {
		WifiInfo info = wifiInfo(context);
		// No Wi-Fi manager, or no connection info, gives an empty string.
		return info == null ? "" : info.getBSSID();
	}

	public static String getWifiSsid(Context context) {
		WifiInfo info = wifiInfo(context);
		return info == null ? "" : info.getSSID();
	}

	private static WifiInfo wifiInfo(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wm == null ? null : wm.getConnectionInfo();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String getLocationJson(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// The network provider's last fix is preferred and GPS is only the fallback; no cached
			// fix gives an empty string, and a missing permission is caught as a runtime
			// exception.
			Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (location == null) {
				return "";
			}
			// Output is a JSON object such as {"lat":1.5,"lng":2.5}.
			return new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude()).toString();
		} catch (RuntimeException | JSONException e) {
			return "";
		}
	}

	// ---------- SIM卡 ----------

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// 按卡槽排序的有效SIM卡，无权限时为空
	private static List<SubscriptionInfo> activeSubscriptions(Context context) {
		// A fresh list is filled, so sorting never touches the framework's list; a null list or
		// denied permission leaves it empty.
		List<SubscriptionInfo> infos = new ArrayList<SubscriptionInfo>();
		try {
			List<SubscriptionInfo> list = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
			if (list != null) {
				infos.addAll(list);
			}
		} catch (SecurityException e) {
			Log.warn("read phone state not granted");
		}
		Collections.sort(infos, new Comparator<SubscriptionInfo>() {
			@Override
			public int compare(SubscriptionInfo a, SubscriptionInfo b) {
				// Ascending slot index, so slot 0 comes before slot 1.
				return a.getSimSlotIndex() - b.getSimSlotIndex();
			}
		});
		return infos;
	}

	private static String subscriberId(Context context, int subId) {
		try {
			// A TelephonyManager bound to this subscription reads that SIM's IMSI; any runtime
			// failure, including missing permission, gives null.
			return telephony(context).createForSubscriptionId(subId).getSubscriberId();
		} catch (RuntimeException e) {
			return null;
		}
	}

	// 默认卡的IMSI；无权限时抛出SecurityException
	public static String getImsi(Context context) {
		return telephony(context).getSubscriberId();
	}

	public static String getSubscriberIdsJoined(Context context) {
		StringBuilder ids = new StringBuilder();
		for (SubscriptionInfo info : activeSubscriptions(context)) {
			String id = subscriberId(context, info.getSubscriptionId());
			// Empty or unreadable IMSIs are skipped, so IMSIs A and B give "A,B", and if one of
			// them is unreadable only the other is returned.
			if (!TextUtils.isEmpty(id)) {
				ids.append(ids.length() > 0 ? "," : "").append(id);
			}
		}
		return ids.toString();
	}

	public static String getDefaultDataSubscriberId(Context context) {
		int subId = SubscriptionManager.getDefaultDataSubscriptionId();
		// With no valid default data subscription, falls back to the default IMSI and turns a
		// permission failure into null.
		if (SubscriptionManager.isValidSubscriptionId(subId)) {
			return subscriberId(context, subId);
		}
		try {
			return getImsi(context);
		} catch (SecurityException e) {
			return null;
		}
	}

	public static int getSimCount(Context context) {
		// Counts only the active subscriptions visible with phone-state permission; without it the
		// count is 0.
		return activeSubscriptions(context).size();
	}

	// 某订阅所在卡的simId：双卡时为1或2，单卡时为0，无卡或找不到为-1
	private static int simIdOf(Context context, int subId) {
		List<SubscriptionInfo> infos = activeSubscriptions(context);
		// With exactly one SIM, 0 is returned without comparing the subscription id. Otherwise
		// slot index 0 or 1 becomes simId 1 or 2.
		if (infos.size() == 1) {
			return 0;
		}
		for (SubscriptionInfo info : infos) {
			if (info.getSubscriptionId() == subId) {
				return info.getSimSlotIndex() + 1;
			}
		}
		return -1;
	}

	public static int getDefaultDataSimId(Context context) {
		return simIdOf(context, SubscriptionManager.getDefaultDataSubscriptionId());
	}

	public static int getSmsSimId(Context context) {
		return simIdOf(context, SubscriptionManager.getDefaultSmsSubscriptionId());
	}

	// 指定卡（simId 1或2，0为默认数据卡）的运营商：1 移动，2 联通，3 电信
	public static int getSimOperator(Context context, int simId) {
		String imsi = null;
		for (SubscriptionInfo info : activeSubscriptions(context)) {
			// If several subscriptions match, the last one in slot simId-1 wins; for simId 0 no
			// slot matches and the default data IMSI is used instead.
			if (info.getSimSlotIndex() + 1 == simId) {
				imsi = subscriberId(context, info.getSubscriptionId());
			}
		}
		return SimUtil.getOperator(simId == 0 ? getDefaultDataSubscriberId(context) : imsi);
	}

	public static List<SimInfo> getSimInfoList(Context context) {
		List<SimInfo> sims = new ArrayList<SimInfo>();
		for (SubscriptionInfo info : activeSubscriptions(context)) {
			// One SimInfo per active subscription, in slot order; the IMSI is null when
			// unreadable.
			sims.add(new SimInfo(subscriberId(context, info.getSubscriptionId()), info.getSubscriptionId()));
		}
		return sims;
	}

	// ---------- 应用信息 ----------

	public static byte[] getSignatureBytes(Context context, String packageName) {
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			// Only the first signature is returned; an unknown package, no signatures or any
			// runtime error gives null.
			return signatures == null || signatures.length == 0 ? null : signatures[0].toByteArray();
		} catch (PackageManager.NameNotFoundException | RuntimeException e) {
			return null;
		}
	}

	public static String signatureToString(byte[] signature) {
		// Hex text of the signature bytes, via Signature.toCharsString.
		return new Signature(signature).toCharsString();
	}

	// {sourceId, isSipApp, 加密的包名, 加密的签名}，未校验过的应用为null
	public static String[] queryAppInfo(Context context, String appId) {
		// Read from key APP_INFO_ plus appId, holding the JSON array written by saveAppInfo.
		String stored = Prefs.getString(context, "APP_INFO_" + appId, null);
		if (TextUtils.isEmpty(stored)) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(stored);
			String[] info = new String[array.length()];
			for (int i = 0; i < info.length; i++) {
				// Malformed JSON gives null, the same as a missing entry.
				info[i] = array.getString(i);
			}
			return info;
		} catch (JSONException e) {
			return null;
		}
	}

	public static void saveAppInfo(Context context, String appId, String[] appInfo) {
		JSONArray array = new JSONArray();
		// Array order is kept, so queryAppInfo returns each element at the index it was saved at.
		for (String item : appInfo) {
			array.put(item);
		}
		Prefs.putString(context, "APP_INFO_" + appId, array.toString());
	}

	// ---------- 加解密 ----------

	// AES/ECB/PKCS5Padding，密钥为key的UTF-8字节，密文为十六进制
	public static String encrypt(String key, String text) {
		try {
			// AES accepts only 16-, 24- or 32-byte keys, so a key with any other UTF-8 length
			// fails here and null is returned.
			byte[] out = aes(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : out) {
				// Each ciphertext byte becomes two lowercase hex digits; 16 input bytes pad to 32
				// bytes, which gives 64 hex characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			Log.error("encrypt failed: " + e);
			return null;
		}
	}

	// 失败时返回null
	public static String decrypt(String key, String hexText) {
		try {
			// Two hex characters make one byte and an odd trailing character is ignored; bad hex,
			// a wrong key or bad padding all return null.
			byte[] in = new byte[hexText.length() / 2];
			for (int i = 0; i < in.length; i++) {
				in[i] = (byte) Integer.parseInt(hexText.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(aes(Cipher.DECRYPT_MODE, key).doFinal(in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.debug("decrypt failed: " + e);
			return null;
		}
	}

	private static Cipher aes(int mode, String key) throws Exception {
		// A new Cipher is created on every call, so no cipher state is shared between calls.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher;
	}

	// ---------- 文件 ----------

	// 在dir中解压dir/zipName
	public static void unzipFile(String zipName, String dir) throws IOException {
		// The archive is read from inside dir, and entries are written relative to dir.
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, zipName)))) {
			byte[] buf = new byte[4096];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File target = new File(dir, entry.getName());
				// Each entry's canonical path must lie under dir plus a separator; e.g. "../x"
				// resolves outside and aborts the whole extraction with IOException, possibly
				// after earlier entries were already written.
				if (!target.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
					throw new IOException("bad zip entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent directories are created for files whose folder entries come later or are
				// absent.
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					// Copies in 4 KB chunks until the current entry's stream ends.
					for (int n; (n = zip.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
				}
			}
		}
	}
}

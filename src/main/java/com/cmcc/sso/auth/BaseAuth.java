/*
 * Runs one HTTP authentication request against the SSO server and turns the reply into a result
 * Bundle for an AuthCallback. A subclass fills params in fillParams(); start() then adds the
 * common fields, builds a signed authorization header plus device info, and posts it. The reply
 * comes back through handleResponse() in the subclass. That usually calls handleKsResponse() or
 * handleResultCode(), and both end in a listener callback. On network-type failures, handleError()
 * may switch the server address (forwarding, IP or domain) and call start() again before it
 * reports an error.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxy;
import com.cmcc.sso.config.BuildType;
import com.cmcc.sso.config.ServerUrls;
import com.cmcc.sso.config.SsoConfig;
import com.cmcc.sso.util.Codec;
import com.cmcc.sso.util.HttpRequest;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.Prefs;
import com.cmcc.sso.util.ResponseCallback;
import com.cmcc.sso.util.SignatureHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 基础认证中心
 * 
 */

public abstract class BaseAuth {
	
	protected Context context = null;
	/**
	 * Selects per-mode behaviour throughout: "NV" is left out of the header prefix, while "WP",
	 * "HS", "GBA", "UP", "DUP", "QAP" and "UPD_KS" switch on encryption flags, btid lookup, device
	 * info and address fallbacks.
	 */
	private String requestType = null; // 参数，用于拼接到authorization中
	protected String username = null;
	/**
	 * Each entry becomes one key="value" item of the authorization header, so both keys and values
	 * must be Strings or start() fails on the cast.
	 */
	protected Map params = new HashMap();
	protected AuthCallback listener = null;
	private String baseUrl = null;
	private String authHeaderName = "Authorization"; // 访问Http时请求参数的名称
	private String authorization = null; // 访问Http时请求值
	private String appId = null;
	/**
	 * The two flags record which address forms this instance has already used, so the retry in
	 * handleError() switches at most once each way instead of looping.
	 */
	private boolean useDomain = false;
	private boolean useIp = false;
	/**
	 * Stays 0 unless a subclass calls setSimId(); it keys the btid cache reads in start() and the
	 * writes in handleKsResponse().
	 */
	private int simId = 0;
	
	public BaseAuth(Context context, String requestType, String appId) {
		baseUrl = ServerUrls.getAuthRequestUrl(context);
		this.context = context;
		this.requestType = requestType;
		this.appId = appId;
	}

	/**
	 * The baseUrl argument replaces the server URL computed at the start of this constructor.
	 */
	public BaseAuth(Context context, String requestType,
	        String baseUrl, String authHeaderName, String appId) {
		this.baseUrl = ServerUrls.getAuthRequestUrl(context);
		this.context = context;
		this.requestType = requestType;
		this.baseUrl = baseUrl;
		this.authHeaderName = authHeaderName;
		this.appId = appId;
	}

	/**
	 * 子类必须在此方法中填充请求参数
	 */

	protected abstract void fillParams();

	/**
	 * Receives the parsed server reply; implementations normally pass it to handleKsResponse() or
	 * handleResultCode() so the listener gets a result.
	 */
	protected abstract void handleResponse(Map map);
	
	protected final void notifyResult(Bundle resultData) {
		if (listener != null) {
			listener.onResult(resultData);
		}
	}
	
	/**
	 * 保护函数，子类可以调用
	 */

	protected final void handleError(int errorCode) {
		// 如果网络访问失败如连接超时，对端地址无法联通时
		// 在访问失败后返回错误码，如果访问的是IP地址，那么切换为域名，如果是域名，那么切换为ip地址
		if (errorCode == 102102 || errorCode == 102221 || errorCode == 102222) {
			// Reaching here needs one of the three network-type codes; every other code goes
			// straight to the callback below.
			Log.warn("access " + baseUrl + " failed, 102102");
			// A WP request that is not yet on port 8080 turns forwarding off, recomputes the URL
			// and restarts, and returns without reporting anything.
			if (requestType.equals("WP") && !baseUrl.contains(":8080")) {
				Log.warn("forwarder wp request failed, trying to use 8080");
				ServerUrls.disableForwarding(context);
				/**
				 * 获取请求地址
				 */
				baseUrl = ServerUrls.getAuthRequestUrl(context);
				this.start(listener);
				return;
			}
			// Trace with SP_USE_IP false: start() sets useDomain, the first failure switches to
			// IP, stores true and restarts. That start() sets useIp, so a second failure skips
			// both branches, resets the preference to false and reports the error.
			boolean useIpPref = Prefs
			        .getBoolean(context, "SP_USE_IP", false);
			if (!useIpPref && !useIp && !requestType.equals("WP")) {
				Log.info("trying to use ip address");
				useIp = true;
				Prefs.putBoolean(context,
				        "SP_USE_IP", true);			
				baseUrl = baseUrl.replace("wap.sso-auth.example",
				        "203.0.113.10");
				this.start(listener);
				return;
			} else if (useIpPref && !useDomain) {
				Log.info("trying to use domain address");
				useDomain = true;
				Prefs.putBoolean(context,
				        "SP_USE_IP", false);
				baseUrl = baseUrl.replace("203.0.113.10",
				        "wap.sso-auth.example");
				this.start(listener);
				return;
			}
			// Both forms have now failed, so the stored preference goes back to the domain for
			// later requests.
			if (useDomain && useIp) {
				Log.info("reset to domain address");
				Prefs.putBoolean(context,
				        "SP_USE_IP", false);
			}
		}
		// Errors reach the callback as a Bundle carrying only resultCode.
		if (listener != null) {
			Bundle resultData = new Bundle();
			resultData.putInt("resultCode", errorCode);
			listener.onResult(resultData);
		}
	}
	
	/**
	 * 公开函数，供子类调用，处理一些公用的逻辑，包括断言resultCode，以及后续相关信息的处理
	 * 
	 * @param result
	 *            后台返回的信息
	 */
	protected final void handleResultCode(Map result) {
		// Every code read here, success included, goes through handleError(); a missing resultCode
		// becomes 102222, which may trigger an address retry, and 103203 is reported as 103108.
		int resultCode;

		if (!result.containsKey("resultCode")) {
			handleError(102222);
			return;
		}

		// The value must be a numeric String, or the cast or Integer.valueOf throws.
		resultCode = Integer.valueOf((String) result.get("resultCode"));
		Log.debug("resultCode=" + resultCode);

		if (103203 == resultCode) {
			resultCode = 103108;
		}

		handleError(resultCode);
	}
	
	/**
	 * 解析认证头中的参数
	 * 
	 * @param authHeader
	 * @return
	 */
	protected static Map parseAuthParams(String authHeader) {
		if (TextUtils.isEmpty(authHeader)) {
			return null;
		}

		// Drops the scheme word up to the first space; with no space indexOf gives -1, so the
		// whole header is kept.
		String body = authHeader.substring(authHeader.indexOf(" ") + 1);
		if (TextUtils.isEmpty(body)) {
			return null;
		}

		Map data = new HashMap();
		String[] pairs = body.split(",");
		for (int i = 0; i < pairs.length; i++) {
			if (!pairs[i].contains("=")) {
				continue;
			}
			int index = pairs[i].indexOf("=\"");
			// Skips items without =" and items whose key would be empty.
			if (index <= 0) {
				continue;
			}
			String key = pairs[i].substring(0, index);
			String value = pairs[i].substring(index + 2);
			if (!TextUtils.isEmpty(value)) {
				// Removes every quote in the value, not only the closing one.
				value = value.replace("\"", "");
			}
			data.put(key, value);
		}

		return data;
	}
	
	// 建立deviceinfo信息
	private JSONObject buildDeviceInfo() {
		// If any lookup throws, the fields added so far are still returned; the + "" turns a null
		// into the text "null".
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("os", "Android" + "V" + Build.VERSION.SDK_INT);
			jsonObj.put("dev_model", Build.MODEL + "");
			jsonObj.put("cpuid", GbaProxy.getCpuSerial() + "");
			jsonObj.put("imei", GbaProxy.getImei(context) + "");
			jsonObj
			        .put("dev_mac", GbaProxy.getWifiMac() + "");
			jsonObj.put("sim_num", GbaProxy.getIccid(context)
			        + "");
			jsonObj.put("cell_id", GbaProxy.getCellId(context)
			        + "");
			jsonObj.put("lac", GbaProxy.getLac(context) + "");
			jsonObj.put("mnc", GbaProxy.getMnc(context) + "");
			jsonObj.put("wifi_mac", GbaProxy
			        .getWifiBssid(context)
			        + "");
			// The SSID is passed through Codec before it goes into the JSON.
			jsonObj.put("wifi_ssid", Codec
			        .encode((GbaProxy.getWifiSsid(context) + "").getBytes()));
			jsonObj.put("loc_info", GbaProxy
			        .getLocationJson(context)
			        + "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Bound to this instance when it is constructed and handed to each HttpRequest that start()
	 * creates.
	 */
	private ResponseCallback responseHandler = new AuthResponseHandler(
	        this);
	
	/**
	 * Must return true only when the MAC in the reply checks out for these KS values; a false
	 * result becomes error 103117.
	 */
	protected abstract boolean verifyKs(String uname, String nonce, long lifetime,
	        String btid, long sqn, String ksExt, String mac);
	
	/**
	 * Only "UPD_KS" requests use this; without an override, every such reply fails with 103117.
	 */
	protected boolean verifyKsWithType(String uname, String nonce,
	        long lifetime, String btid, long sqn, String ksExt, String mac,
	        String authType) {
		return false;
	}
	
	/**
	 * 供子类调用，处理认证响应并存储相关auth信息
	 * 
	 * @param result
	 *            后台返回的信息
	 */
	protected final void handleKsResponse(Map result) {
		// A reply without resultCode becomes 102222, which can trigger the address fallback in
		// handleError().
		if (!result.containsKey("resultCode")) {
			handleError(102222);
			return;
		}

		long sqn = 0;
		String nonce = null;
		String ksExt = null;
		String mac = null;
		String btid = null;
		String resultCode = (String) result.get("resultCode");

		// 在合法性判断前获取所有信息，此处为需要提取的信息
		String email = null;
		// The literal "NULL" is stored and returned when the header has no operator item.
		String operator = "NULL";
		String passid = null;
		long lifetime = 0;
		String spassword = null;
		String password = null;
		String msisdn = null;

		int code = Integer.valueOf(resultCode);
		
		Log.debug("resultCode=" + code);
		if (103000 != code) {
			// A failed UPD_KS logs the cached user out unless the code is 103200.
			if("UPD_KS".equals(this.requestType) && 103200 != code) {
				String userPassid = AuthCache.getPassid(context, this.username);
				AuthCache.logoutUser(context,userPassid );
			}
			if (103203 == code) {
				handleError(103108);
			} else {
				handleError(code);
			}
			return;
		} else {
			mac = (String) result.get("mac");
			if (TextUtils.isEmpty(mac)) {
				Log.debug("ks http response no mac info.");
				handleError(103117);
				return;
			}
			ksExt = (String) result.get("WWW-Authenticate");
			
			String authType = null;
			if(!TextUtils.isEmpty(ksExt)) {
				// The scheme word before the first space, such as "GBA", is later used to decide
				// how the btid is cached.
				authType = ksExt.substring(0, ksExt.indexOf(" "));
			}
			
			Map ksExtMap = parseAuthParams(ksExt);
			if (ksExtMap == null) {
				Log.debug("ks http response no WWW-Authenticate info.");
				handleError(103117);
				return;
			}
			Iterator iterator = ksExtMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				String value = (String) ksExtMap.get(name);
				Log.debug("name :" + name);
				if ("Nonce".equals(name)) {
					nonce = value;
				} else if ("BTID".equals(name)) {
					btid = value;
				} else if ("lifetime".equals(name)) {
					// Both lifetime and sqn must be numeric, or Long.valueOf throws.
					lifetime = Long.valueOf(value);
				} else if ("expiretime".equals(name)) {
					// 过期时间不使用
				} else if ("sqn".equals(name)) {
					sqn = Long.valueOf(value);
				} else if ("username".equals(name)) {
					username = value;
				} else if ("spassword".equals(name)) {
					if (!TextUtils.isEmpty(value)) {
						spassword = value;
						// 解密sip密码，失败时使用原值
						password = SignatureHelper.getInstance(context).decrypt(spassword);
						// If decryption gives nothing, the encrypted text is returned as the
						// password.
						if (TextUtils.isEmpty(password)) {
							Log.error("decrypt sip password failed");
							password = spassword;
						}
					}
				} else if ("passid".equals(name)) {
					passid = value;
				} else if ("msisdn".equals(name)) {
					msisdn = value;
				} else if ("email".equals(name)) {
					email = value;
				} else if ("operator".equals(name)) {
					operator = value;
				} 
			}
			
			// In WP replies, username, msisdn and email come encrypted and are decrypted before
			// use.
			if("WP".equals(this.requestType)) {
				if(!TextUtils.isEmpty(this.username)) {
					this.username = SignatureHelper.getInstance(this.context).decrypt(this.username);
				}
				if(!TextUtils.isEmpty(msisdn)) {
					msisdn = SignatureHelper.getInstance(this.context).decrypt(msisdn);
				}
				if(!TextUtils.isEmpty(email)) {
					email = SignatureHelper.getInstance(this.context).decrypt(email);
				}
			}
			
			boolean isMacVerifySuccess = false;
			// Only the first verifyKs call, made with passid, decides success; the second call
			// only runs after that succeeds and uses the username.
			if("UPD_KS".equals(requestType)) {
				isMacVerifySuccess = verifyKsWithType(passid, nonce, lifetime, btid, sqn, ksExt, mac, authType);
			} else {
				isMacVerifySuccess = verifyKs(passid, nonce, lifetime, btid, sqn, ksExt, mac);
				if(isMacVerifySuccess) {
					verifyKs(this.username, nonce, lifetime, btid, sqn, ksExt, mac);
				}
			}
			if(!isMacVerifySuccess) {
				handleError(103117);
				return;
			}
			AuthCache.updateUserIds(context, passid, msisdn, email, operator);
			
			// SIM-based modes also store the btid under a null user and passid, which is the key
			// start() reads for HS, WP and GBA; the entry keyed by user and passid is always
			// written.
			if(isSimAuthType(this.requestType) || ("UPD_KS".equals(this.requestType) && isSimAuthType(authType))) {
				AuthCache.updateBtidCache(context, null, null, btid, sqn, simId);
			}
			AuthCache.updateBtidCache(context, username, passid, btid, sqn, simId);
			
			Log.debug("make ks successfully, sqn = " + sqn);

			Log
			        .debug("resultCode = " + code + ", uname = "
			                + username + ", passid = " + passid + ", sqn = "
			                + sqn);

			// Success is always reported as 103000, with the user fields from the header and the
			// decrypted password.
			if (listener != null) {
				Bundle resultData = new Bundle();
				resultData.putInt("resultCode",
				        103000);
				resultData.putString("username", username);
				resultData.putLong("sqn", sqn);
				resultData.putString("passid", passid);
				resultData.putString("password", password);
				resultData.putString("msisdn", msisdn);
				resultData.putString("email", email);
				resultData.putString("authntype", authType);
				resultData.putString("operator", operator);
				listener.onResult(resultData);
			}
		}
	}
	
	private static boolean isSimAuthType(String authType) {
		return "GBA".equals(authType) || "HS".equals(authType) || "WP".equals(authType);
	}
	
	protected final void setSimId(int simId) {
		this.simId = simId;
	}
	
	/**
	 * 启动
	 */

	public void start(AuthCallback callback) {
		this.listener = callback;
		// 获取是否有网络
		if (!GbaProxy.isNetworkAvailable(context)) {
			// 没有网络
			handleError(102101);
			return;
		}
		// Marks the address form in use from the stored preference, so handleError() only offers
		// the other one.
		if(!Prefs.getBoolean(context, "SP_USE_IP", false)){
			useDomain = true;
		}else {
			useIp = true;
		}
		fillParams();
		
		// The subclass must have put at least one entry in params, or start() throws.
		if (requestType == null || params == null
		        || params.isEmpty()) {
			throw new RuntimeException(
			        "mUrl or mParams must not be null or empty");
		}
		StringBuilder authBuilder = new StringBuilder();
		// NV模式不拼接认证类型
		if (!requestType.equals("NV")) {
			authBuilder.append(requestType + " ");
		}
		
		// A subclass-supplied appid is kept; the constructor value is only a default.
		if(!params.containsKey("appid")) {
			params.put("appid", this.appId);
		}
		
		// 以下模式要求加密sip密码
		if (requestType.equals("WP")
		        || requestType.equals("HS")
		        || requestType.equals("UP")
		        || requestType.equals("DUP")
		        || requestType.equals("GBA")
		        || requestType.equals("QAP") 
				|| requestType.equals("UPD_KS")) {
			params.put("sipPwdEncFlag", "1");
		}
		if (requestType.equals("WP")) {
			params.put("httpsFlag", "1");
		}

		String btid = null;
		
		if (requestType.equals("HS")
		        || requestType.equals("WP")
		        || requestType.equals("GBA")) {
			// SIM modes reuse the anonymous cached btid, and UP and DUP reuse the one keyed by
			// username, both for the current simId.
			btid = AuthCache.readBtid(context, null, null, simId);
		} else if (requestType.equals("UP")
		        || requestType.equals("DUP")) {
			btid = AuthCache.readBtid(context, username, null, simId);
		}
		if (btid != null) {
			params.put("btid", btid);
		}

		// 强制设置apptype，sdkversion等属性
		params.put("apptype", "3");
		params.put("Phone_ID", GbaProxy.getAndroidId(context));
		params.put("clientversion", "1.0");
		params.put("sdkversion", SsoConfig.userAgent);
		for (Iterator it = params.entrySet().iterator(); it
		        .hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			// With params {a=1, b=2} and mode HS this builds HS a="1",b="2",; HashMap gives no
			// fixed order for the items.
			authBuilder.append(key).append("=\"").append(value).append("\",");
		}

		authorization = new String(authBuilder);
		
		// Cuts off the trailing comma left by the loop.
		authorization = authorization.substring(0, authorization.length() - 1);
		
		// The signature covers the exact authorization text in the platform default charset, so
		// the header must not change after this line.
		String signature = SignatureHelper.getInstance(context)
	    .sign(authorization.getBytes());
		
		// With forwarding on, a WP request to the domain goes to the forwarding servlet instead,
		// and a WP request that has fallen back to the IP stops with 102221.
		if("WP".equals(this.requestType) && ServerUrls.isUseForwarding(context)) {
			if(baseUrl.contains("wap.sso-auth.example")) {
				baseUrl = "http://www.sso-auth.example/openapi/NorthForwardServlet";
			} else if(baseUrl.contains("203.0.113.10")) {
				Log.debug("stoping trying ip request for WP...");
				handleError(102221);
				return;
			}
		}
		Map data = new HashMap();
		String rcData = "";
		// Device info is sent only for these modes; every other mode sends an empty rcData.
		if (requestType.equals("WP")
		        || requestType.equals("HS")
		        || requestType.equals("UP")
		        || requestType.equals("DUP")
		        || requestType.equals("GBA")
				|| requestType.equals("UPD_KS")) {
			rcData = buildDeviceInfo().toString();
		}else{
			rcData = "";
		}
		data.put(authHeaderName, authorization);
		data.put("signature", signature);
		data.put("rcData", rcData);
        Log.debug(authHeaderName + " : " + authorization);    
        Log.debug("signature : " + signature);   
		HttpRequest request = new HttpRequest(baseUrl,
		        data, responseHandler);

		// WP requests and non-release builds use sendDefault(); only other release requests use
		// sendRelease().
		if (requestType.equals("WP")
				|| !SsoConfig.buildType.equals(BuildType.RELEASE)) {
			request.sendDefault();
		} else {
			request.sendRelease();
		}
	}
}

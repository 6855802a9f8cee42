/*
 * Supplies the server base URL, the SMS destination numbers and a daily-reset forwarding switch,
 * keeping values in static fields and in Prefs. Every URL getter first calls initServerUrls, which
 * picks values by SsoConfig.buildType. In release builds it chooses between a host name and a
 * fixed IP by the SP_USE_IP flag, and resets to the host name on a new day. The system property
 * sso.server, when set, overrides the base URL for any build type.
 */
package com.cmcc.sso.config;

import android.content.Context;

import com.cmcc.proxy.GbaProxy;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.Prefs;

public final class ServerUrls {
	private static String baseUrl = null;
	private static String smsPortCmcc = null;
	private static String smsPortCucc = null;
	private static String smsPortCtcc = null;

	/**
	 * Operators 1, 2 and 3 select the three SMS destinations and any other value gives null;
	 * outside release only the operator 1 field is ever set, so 2 and 3 return null there.
	 */
	public static String getDatasmsDst(Context context, int operator) {
		initServerUrls(context);
		if (operator == 2) {
			Log.info("use CUCC datasms dst");
			return smsPortCucc;
		} else if (operator == 3) {
			Log.info("use CTCC datasms dst");
			return smsPortCtcc;
		} else if (operator == 1) {
			Log.info("use CMCC datasms dst");
			return smsPortCmcc;
		}
		return null;
	}

	public static String toHttpsUrl(String url) {
		if (url.startsWith("http://"))
			url = url.replace("http://", "https://");

		if (SsoConfig.buildType == BuildType.RELEASE)
			return url.replace(":8080", ":8443");
		if (SsoConfig.buildType == BuildType.DEBUG)
			return url.replace(":8080", ":8443");
		else if (SsoConfig.buildType == BuildType.DEVELOP)
			return url.replace(":10090", ":18443");
		else if (SsoConfig.buildType == BuildType.TEST)
			return url.replace(":8080", ":8443");
		return null;
	}

	/**
	 * On a new day, judged by SP_LAST_USE_NETWORK_TIME, the switch is turned back on and true is
	 * returned; on the same day the stored flag (default true) is returned, so disableForwarding
	 * lasts until the day changes.
	 */
	public static boolean isUseForwarding(Context context) {
		String lastTime = Prefs.getString(context, "SP_LAST_USE_NETWORK_TIME", null);
		boolean isSameday = GbaProxy.isSameDay(lastTime);
		if (!isSameday) {
			Prefs.putBoolean(context, "USE_CAIXUN", true);
			return true;
		} else {
			return Prefs.getBoolean(context, "USE_CAIXUN", true);
		}
	}

	public static void disableForwarding(Context context) {
		Prefs.putBoolean(context, "USE_CAIXUN", false);
	}

	// 以下是各个接口的url
	public static String getAuthRequestUrl(Context context) {
		initServerUrls(context);
		return baseUrl + "/client/authRequest";
	}

	public static String getCkRequestUrl(Context context) {
		initServerUrls(context);
		return baseUrl + "/client/ckRequest";
	}

	public static String getUserManageUrl(Context context) {
		initServerUrls(context);
		return baseUrl + "/client/userManage";
	}

	public static String getQueryAppPsdUrl(Context context) {
		initServerUrls(context);
		return baseUrl + "/client/queryAppPsd";
	}

	public static String getSynLifeTimeUrl(Context context) {
		initServerUrls(context);
		return baseUrl + "/client/synLifeTime";
	}

	public static String getQueryUpgradeUrl(Context context) {
		initServerUrls(context);
		return baseUrl + "/client/queryUpgrade";
	}

	public static String getUpdateKsUrl(Context context) {
		initServerUrls(context);
		return baseUrl + "/client/updateKs";
	}

	private static void initServerUrls(Context context) {
		// Release rewrites SP_LAST_USE_NETWORK_TIME on each call, so the day check compares
		// against the previous call, and a new day resets SP_USE_IP to false.
		if (SsoConfig.buildType == BuildType.RELEASE) {
			// 同一天内根据SP_USE_IP在域名和IP之间切换；
			// 过了一天则把SP_USE_IP设为false，使用域名
			String lastTime = Prefs.getString(context, "SP_LAST_USE_NETWORK_TIME", null);
			boolean isSameday = GbaProxy.isSameDay(lastTime);

			if (!isSameday) {
				Prefs.putBoolean(context, "SP_USE_IP", false);
				baseUrl = "http://auth-gateway.example:8080";
			} else {
				Log.info("last network time is today, skip this...");
				// False or absent SP_USE_IP selects the host name; only a stored true selects the
				// IP address.
				if (!Prefs.getBoolean(context, "SP_USE_IP", false))
					baseUrl = "http://auth-gateway.example:8080";
				else
					baseUrl = "http://203.0.113.10:8080";
			}
			smsPortCmcc = "1060000001";
			smsPortCucc = "1060000002";
			smsPortCtcc = "1060000003";
			// The time is stored as decimal epoch milliseconds, the value later passed to
			// isSameDay.
			Prefs.putString(context, "SP_LAST_USE_NETWORK_TIME",
					System.currentTimeMillis() + "");

		} else if (SsoConfig.buildType == BuildType.DEBUG) {

			baseUrl = "http://203.0.113.20:10085";
			smsPortCmcc = "1060000004";

		} else if (SsoConfig.buildType == BuildType.DEVELOP) {

			baseUrl = "http://203.0.113.45:10090";
			smsPortCmcc = "1060000005";
		} else if (SsoConfig.buildType == BuildType.TEST) {

			baseUrl = "http://203.0.113.43:10089";
			smsPortCmcc = "1060000006";

		}
		// 设置sso.server时，用它代替域名和IP地址
		String server = System.getProperty("sso.server");
		if (server != null) {
			baseUrl = server;
		}
	}
}

/*
 * Turns GBA service event and status codes into log text, and supplies the fixed NAF identifier.
 */
package com.cmcc.proxy;

// GBA服务的事件与状态码
public final class GbaCodes {
	public static final int STATUS_SUCCESS = 31;

	public static String describe(int eventCode, int statusCode) {
		String event;
		switch (eventCode) {
		case 1:
			event = "initialize";
			break;
		case 2:
			event = "requestKs_NAF";
			break;
		case 3:
			event = "respondChall";
			break;
		default:
			event = "event " + eventCode;
			break;
		}
		// Any status other than 31 reads as failed with its number, e.g. (2, 5) gives "gba
		// requestKs_NAF failed, status 5".
		return "gba " + event + (statusCode == STATUS_SUCCESS ? " succeeded" : " failed, status " + statusCode);
	}

	// 本SDK作为NAF的标识
	public static String getNafId() {
		return "naf.sso-auth.example";
	}
}

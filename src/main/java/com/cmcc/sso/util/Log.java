/*
 * Wraps android.util.Log under one tag behind an on switch. The flag is volatile so disabling on
 * one thread is seen by logging on others; no method here turns it back on.
 */
package com.cmcc.sso.util;

// SDK日志，可由调用方关闭
public final class Log {
	private static final String TAG = "cmcc-sso";
	private static volatile boolean enabled = true;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void disable() {
		enabled = false;
	}

	public static void debug(String msg) {
		if (enabled) android.util.Log.d(TAG, msg);
	}

	public static void info(String msg) {
		if (enabled) android.util.Log.i(TAG, msg);
	}

	public static void warn(String msg) {
		if (enabled) android.util.Log.w(TAG, msg);
	}

	public static void error(String msg) {
		if (enabled) android.util.Log.e(TAG, msg);
	}
}

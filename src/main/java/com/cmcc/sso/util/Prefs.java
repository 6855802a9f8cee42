/*
 * Typed getters and setters over one private preferences file. Each call fetches the file again
 * from the Context, and each write uses commit, which blocks until the value is written; its
 * success result is ignored.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.content.SharedPreferences;

// SDK的所有配置都存放在同一个SharedPreferences文件中，写入使用commit()
public final class Prefs {
	private static final String FILE = "cmcc_sso_prefs";

	private static SharedPreferences sp(Context context) {
		// MODE_PRIVATE keeps the file to this app's uid.
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return sp(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		sp(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return sp(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		sp(context).edit().putBoolean(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		return sp(context).getLong(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		sp(context).edit().putLong(key, value).commit();
	}
}

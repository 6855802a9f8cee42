/*
 * Finds SDK files: bundled assets on the class path and the native key library, preferring a
 * downloaded library only when its stored version is newer than the built-in one and the file
 * exists.
 */
package com.cmcc.sso.files;

import android.content.Context;

import com.cmcc.sso.config.SsoConfig;
import com.cmcc.sso.util.Prefs;

import java.io.File;
import java.io.InputStream;

public final class SsoFileUtils {

	// 随SDK发布的资源文件（src/main/resources/assets）
	public static InputStream openAsset(String name) {
		return SsoFileUtils.class.getClassLoader().getResourceAsStream("assets/" + name);
	}

	// 版本号为7个字符，loadKsLibrary从文件名中读取
	public static String getSoName(Context context, String version) {
		return "libcmcc-sso-" + version + ".so";
	}

	// 已下载更新的密钥库优先，否则使用应用自带的密钥库
	public static String getSoPath(Context context) {
		String version = Prefs.getString(context, "downloadedVersion", null);
		String dir = Prefs.getString(context, "downloadedDir", null);
		// Example: stored 2.1.0 against built-in 2.0.9 compares as 1, so the downloaded file is
		// tried; a missing pref or an equal version uses nativeLibraryDir.
		if (version != null && dir != null && compareVersion(version, SsoConfig.getVersion()) > 0) {
			File downloaded = new File(dir, getSoName(context, version));
			if (downloaded.exists()) {
				return downloaded.getPath();
			}
		}
		return context.getApplicationInfo().nativeLibraryDir + "/" + getSoName(context, SsoConfig.getVersion());
	}

	// 按点分隔的数字比较版本号
	public static int compareVersion(String a, String b) {
		String[] left = a.split("\\.");
		String[] right = b.split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			// Missing parts count as 0, so 1.2 equals 1.2.0; a non-numeric part makes parseInt
			// throw NumberFormatException.
			int l = i < left.length ? Integer.parseInt(left[i]) : 0;
			int r = i < right.length ? Integer.parseInt(right[i]) : 0;
			if (l != r) {
				return l < r ? -1 : 1;
			}
		}
		return 0;
	}
}

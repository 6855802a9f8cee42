/*
 * Static file helpers built on java.io.File and java.nio Files. Copy and hash read errors are
 * logged instead of thrown, and the boolean results of delete, rename and permission changes are
 * ignored.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {

	public static boolean isSdcardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void copyFile(String from, String to) {
		try {
			// REPLACE_EXISTING overwrites an existing target instead of failing.
			Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			Log.error("copy " + from + " failed: " + e);
		}
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static void renameFile(String dir, String oldName, String newName) {
		new File(dir, oldName).renameTo(new File(dir, newName));
	}

	// 文件的SHA-256是否等于给定的十六进制值
	public static boolean checkHash(File file, String hexHash) {
		try {
			// The lowercase digest is compared ignoring case, so an uppercase expected value still
			// matches; a null hexHash gives false. The whole file is read into memory.
			return StringHashUtils.hash(Files.readAllBytes(file.toPath())).equalsIgnoreCase(hexHash);
		} catch (IOException e) {
			Log.error("read " + file + " failed: " + e);
			return false;
		}
	}

	// 下载的代码包只允许本应用读写
	public static void setPermission(Context context, File file) {
		file.setReadable(true, true);
		file.setWritable(true, true);
	}
}

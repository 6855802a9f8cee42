/*
 * SHA-256 helpers; digests come out as 64 lowercase hex characters.
 */
package com.cmcc.sso.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// SHA-256摘要，输出小写十六进制
public final class StringHashUtils {

	public static String hash(String text) {
		return hash(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String hash(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
				// Masking with 0xff keeps negative bytes at two digits; example: byte -1 prints as
				// ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hashDirName(String name) {
		return hash(name).substring(0, 16);
	}

	// 11位手机号或邮箱
	public static boolean isValidUsername(String username) {
		// Accepts 1 plus ten digits, or text with one @ and a dot in the domain and no spaces;
		// example: 13800138000 passes.
		return username != null
				&& (username.matches("1\\d{10}") || username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"));
	}
}

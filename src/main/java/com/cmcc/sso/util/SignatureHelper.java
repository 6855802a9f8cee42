/*
 * Each getInstance call recomputes the key from the android id. sign prepends the key to the data
 * read as UTF-8 and returns 64 lowercase hex characters of SHA-256; encrypt and decrypt hand the
 * same key to GbaProxy.
 */
package com.cmcc.sso.util;

import android.content.Context;

import com.cmcc.proxy.GbaProxy;

import java.nio.charset.StandardCharsets;

// 请求签名与加解密：密钥取设备android id的SHA-256前16位，服务器由Phone_ID得到同一密钥
public final class SignatureHelper {
	private final String key;

	private SignatureHelper(String key) {
		this.key = key;
	}

	public static SignatureHelper getInstance(Context context) {
		return new SignatureHelper(StringHashUtils.hash(GbaProxy.getAndroidId(context)).substring(0, 16));
	}

	public String encrypt(String text) {
		return GbaProxy.encrypt(key, text);
	}

	public String decrypt(String text) {
		return GbaProxy.decrypt(key, text);
	}

	public String sign(byte[] data) {
		return StringHashUtils.hash(key + new String(data, StandardCharsets.UTF_8));
	}
}

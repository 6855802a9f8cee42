/*
 * Base for requests that return no key. The constructor's varargs are key/value pairs copied into
 * params. A resultCode of 103000 hands the whole response to the caller as a Bundle, and any other
 * code goes to handleResultCode.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.util.SignatureHelper;

import java.util.Map;

/**
 * 不下发密钥的请求：参数为键值对，服务器的应答字段原样交给回调
 */
abstract class ServerRequest extends BaseAuth {
	private final String[] pairs;

	ServerRequest(Context context, String type, String url, String appId, String... pairs) {
		super(context, type, url, "Authorization", appId);
		this.pairs = pairs;
	}

	// 密码等敏感参数用签名密钥加密
	static String secret(Context context, String text) {
		return text == null ? null : SignatureHelper.getInstance(context).encrypt(text);
	}

	@Override
	protected void fillParams() {
		// Pairs are read two at a time; null values are skipped and an odd trailing key is
		// ignored, e.g. (a, 1, b, null, c) sends only a=1.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				params.put(pairs[i], pairs[i + 1]);
			}
		}
	}

	@Override
	protected void handleResponse(Map map) {
		if ("103000".equals(map.get("resultCode"))) {
			notifyResult(AuthResponseHandler.toResultBundle(map));
		} else {
			handleResultCode(map);
		}
	}

	@Override
	protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn,
			String ksExt, String mac) {
		// Final and false, so no subclass stores a key.
		return false;
	}
}

/*
 * Base for auth requests that issue a key. Each instance makes one rand when it is built and sends
 * it with its encrypted form and isSipApp. Every response goes to handleKsResponse, where verifyKs
 * stores the key under rand. Subclasses add parameters after calling super.fillParams.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.proxy.GbaProxy;
import com.cmcc.sso.config.ServerUrls;
import com.cmcc.sso.util.SignatureHelper;
import com.cmcc.sso.util.StringHashUtils;

import java.security.SecureRandom;
import java.util.Map;

/**
 * 下发密钥的认证：每次发送新的rand及其密文encckek，服务器返回的密钥以rand为ksNaf保存
 */
abstract class KeyAuth extends BaseAuth {
	protected final String rand;
	private final String isSipApp;

	KeyAuth(Context context, String type, String isSipApp, String appId) {
		this(context, type, ServerUrls.getAuthRequestUrl(context), isSipApp, appId);
	}

	KeyAuth(Context context, String type, String url, String isSipApp, String appId) {
		super(context, type, url, "Authorization", appId);
		this.isSipApp = isSipApp;
		SecureRandom random = new SecureRandom();
		// rand hashes two random longs, the current time and the Android ID, so each request
		// object gets its own value; reusing an instance reuses its rand.
		rand = StringHashUtils.hash(Long.toString(random.nextLong()) + Long.toString(random.nextLong())
				+ Long.toString(System.currentTimeMillis()) + GbaProxy.getAndroidId(context));
	}

	@Override
	protected void fillParams() {
		params.put("rand", rand);
		params.put("encckek", SignatureHelper.getInstance(context).encrypt(rand));
		params.put("isSipApp", isSipApp);
	}

	@Override
	protected final void handleResponse(Map map) {
		handleKsResponse(map);
	}

	@Override
	protected boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String ksExt,
			String mac) {
		return KeyHandlerNative.storeKsByUser(context, uname, nonce, rand, lifetime, btid, sqn, ksExt, mac);
	}
}

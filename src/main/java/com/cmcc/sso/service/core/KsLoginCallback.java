/*
 * Completes a login with a stored key. A non-103000 code goes straight back; otherwise spassword
 * is decrypted with the device key, and an empty outcome ends in 102209. The sqn and last username
 * are saved, and the login result passed to the thread, only once a password exists.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.util.SignatureHelper;

/**
 * SIP应用用已存密钥登录：服务器返回的SIP密码解密后与token一起回复，密码为空时回复102209
 */
final class KsLoginCallback implements AuthCallback {
	private final BusinessThread thread;
	private final String username;
	private final long sqn;
	private final String passid;
	private final String token;
	private final int simId;
	private final String operator;

	KsLoginCallback(BusinessThread thread, String username, long sqn, String passid, String token, int simId,
			String operator) {
		this.thread = thread;
		this.username = username;
		this.sqn = sqn;
		this.passid = passid;
		this.token = token;
		this.simId = simId;
		this.operator = operator;
	}

	@Override
	public void onResult(Bundle result) {
		int code = result.getInt("resultCode");
		if (code != 103000) {
			thread.sendResult(code, null, 0);
			return;
		}
		String spassword = result.getString("spassword");
		// Null or empty spassword skips decryption, so it also reaches the 102209 reply.
		String password = TextUtils.isEmpty(spassword) ? null
				: SignatureHelper.getInstance(thread.context).decrypt(spassword);
		if (TextUtils.isEmpty(password)) {
			thread.sendResult(102209, null, 0);
			return;
		}
		AuthCache.updateBtidSqn(thread.context, username, sqn);
		AuthCache.setLastUsername(thread.context, username);
		thread.putLoginResult(username, password, passid, token, simId, operator);
	}
}

/*
 * Completes a login once the server issues a key. A 103000 reply records the user and key time and
 * derives a token for one past the server's sqn; only if that works are the sqn and last username
 * stored and the result handed on.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.auth.KeyHandlerNative;

/**
 * 下发密钥的认证结果：记录用户，以新密钥生成token并回复102000；其他结果码原样回复
 */
final class ResultCallback implements AuthCallback {
	private final BusinessThread thread;
	private final String sourceId;
	private final String isSipApp;
	private final String username;
	private final String loginType;

	ResultCallback(BusinessThread thread, String sourceId, String isSipApp, String username, String loginType) {
		this.thread = thread;
		this.sourceId = sourceId;
		this.isSipApp = isSipApp;
		this.username = username;
		this.loginType = loginType;
	}

	@Override
	public void onResult(Bundle result) {
		int code = result.getInt("resultCode");
		if (code != 103000) {
			thread.sendResult(code, null, 0);
			return;
		}
		String name = result.getString("username");
		String passid = result.getString("passid");
		boolean simLogin = AuthCache.isNotManualType(loginType);
		int simId = thread.bundle.getInt("simno");
		AuthCache.updateUserInfo(thread.context, name, passid, simLogin, simId, loginType);
		AuthCache.setLastUpdateKsTime(thread.context, passid);
		// Example: server sqn 41 makes the token and the stored sqn both use 42.
		long sqn = result.getLong("sqn") + 1;
		String token = KeyHandlerNative.getToken(thread.context, name, sourceId, sqn);
		// A null token is reported as 103115 before the sqn and last username are written.
		if (token == null) {
			thread.sendResult(103115, null, 0);
			return;
		}
		AuthCache.updateBtidSqn(thread.context, name, sqn);
		AuthCache.setLastUsername(thread.context, name);
		// The server's password is passed on only when isSipApp is "2"; otherwise null.
		thread.putLoginResult(name, "2".equals(isSipApp) ? result.getString("password") : null, passid, token, simId,
				result.getString("operator"));
	}
}

/*
 * Logout reply: local keys and cache for passid are dropped only on 103000, and the code is
 * reported either way through the inherited mapping.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCache;

// 服务器结束会话后删除该用户的密钥和缓存
final class CleanSsoCallback extends ServerCodeCallback {
	private final String passid;

	CleanSsoCallback(BusinessThread thread, String passid) {
		super(thread);
		this.passid = passid;
	}

	@Override
	public void onResult(Bundle result) {
		if (result.getInt("resultCode") == 103000) {
			AuthCache.logoutUser(thread.context, passid);
		}
		super.onResult(result);
	}
}

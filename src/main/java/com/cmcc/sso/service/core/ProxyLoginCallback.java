/*
 * Receives the GBA proxy's outcome. On failure GBA is turned off in AuthCache and token fetching
 * restarts; on success a GbaLoginRequest built from btid and ks is sent, and its reply goes to a
 * ResultCallback fed with sourceId, isSipApp, username and loginChannel from proxyBundle.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.proxy.GbaCallback;
import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.GbaLoginRequest;

/**
 * GBA服务的结果：成功时以GBA的btid和ks向认证中心认证；失败时停用GBA，按下一种方式重新取token
 */
final class ProxyLoginCallback implements GbaCallback {
	private final BusinessThread thread;
	private final Bundle proxyBundle;

	ProxyLoginCallback(BusinessThread thread, Bundle proxyBundle) {
		this.thread = thread;
		this.proxyBundle = proxyBundle;
	}

	@Override
	public void onResult(Bundle result) {
		if (!result.getBoolean("success")) {
			AuthCache.disableGba();
			thread.startGetToken();
			return;
		}
		String isSipApp = proxyBundle.getString("isSipApp");
		new GbaLoginRequest(thread.context, isSipApp, thread.bundle.getString("appid"), result.getString("btid"),
				result.getString("ks")).start(new ResultCallback(thread, proxyBundle.getString("sourceId"), isSipApp,
						proxyBundle.getString("username"), proxyBundle.getString("loginChannel")));
	}
}

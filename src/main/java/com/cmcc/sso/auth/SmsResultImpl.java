/*
 * Turns one data-SMS send outcome into the next step of a DualSmsAuth.
 */
package com.cmcc.sso.auth;

import android.os.Bundle;

// 短信发送成功后开始HTTP认证，失败（或超时）时返回102208；结果只处理一次
final class SmsResultImpl implements SmsResultHandler {
	private final DualSmsAuth auth;
	private final AuthCallback callback;
	private boolean reported = false;

	SmsResultImpl(DualSmsAuth auth, AuthCallback callback) {
		this.auth = auth;
		this.callback = callback;
	}

	@Override
	public void onSmsSent(boolean sent) {
		// The sent broadcast and the timeout can both report; checking and setting reported under
		// this object's lock lets only the first one through.
		synchronized (this) {
			if (reported) {
				return;
			}
			reported = true;
		}
		// release runs before either branch, and only on the first report.
		auth.release();
		if (sent) {
			auth.startHttpAuth(callback);
		} else {
			Bundle result = new Bundle();
			result.putInt("resultCode", 102208);
			callback.onResult(result);
		}
	}
}

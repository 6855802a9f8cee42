/*
 * Timer task that reports a failed send to the auth's shared smsResult handler.
 */
package com.cmcc.sso.auth;

import java.util.TimerTask;

// 超时未收到短信发送结果即按发送失败处理
final class SmsTimeoutTask extends TimerTask {
	private final DualSmsAuth auth;

	SmsTimeoutTask(DualSmsAuth auth, AuthCallback callback) {
		this.auth = auth;
	}

	@Override
	public void run() {
		auth.smsResult.onSmsSent(false);
	}
}

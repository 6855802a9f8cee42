/*
 * Receives the data-SMS sent broadcast and forwards RESULT_OK as sent, and any other result code
 * as a failure, to the auth's shared smsResult handler.
 */
package com.cmcc.sso.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 数据短信的发送结果广播
final class SmsSentReceiver extends BroadcastReceiver {
	private final DualSmsAuth auth;

	SmsSentReceiver(DualSmsAuth auth) {
		this.auth = auth;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		auth.smsResult.onSmsSent(getResultCode() == Activity.RESULT_OK);
	}
}

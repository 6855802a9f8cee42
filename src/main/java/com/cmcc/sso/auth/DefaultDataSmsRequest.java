/*
 * Sends rand as a binary data SMS through the default SmsManager, then runs the normal KeyAuth
 * HTTP flow. When the SIM type has no SMS destination, or the send throws, it reports 102208
 * through handleError and skips HTTP auth.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.cmcc.sso.config.ServerUrls;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.SimUtil;

// 单卡短信认证（HS）：先用默认SmsManager把rand以数据短信发给认证中心，再进行HTTP认证
public final class DefaultDataSmsRequest extends KeyAuth {
	public DefaultDataSmsRequest(Context context, String isSipApp, String appId) {
		super(context, "HS", isSipApp, appId);
	}

	@Override
	public void start(AuthCallback callback) {
		String dst = ServerUrls.getDatasmsDst(context, new SimUtil(context).getSimType());
		if (TextUtils.isEmpty(dst)) {
			listener = callback;
			handleError(102208);
			return;
		}
		byte[] randBytes = rand.getBytes();
		byte[] message = new byte[randBytes.length + 1];
		message[0] = (byte) 0x30; // 标识符
		System.arraycopy(randBytes, 0, message, 1, randBytes.length);
		try {
			// Port 2000 with no sent or delivery intents, so only a thrown exception counts as a
			// failed send, and HTTP auth starts right after the call returns.
			SmsManager.getDefault().sendDataMessage(dst, null, (short) 2000, message, null, null);
		} catch (RuntimeException e) {
			Log.error("send data sms failed: " + e);
			listener = callback;
			handleError(102208);
			return;
		}
		super.start(callback);
	}
}

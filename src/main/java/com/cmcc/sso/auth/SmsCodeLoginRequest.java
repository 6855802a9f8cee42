/*
 * Reuses password login with type DUP, sending the SMS code in the encrypted password field.
 */
package com.cmcc.sso.auth;

import android.content.Context;

// 短信验证码认证（DUP）：password为下发的验证码
public final class SmsCodeLoginRequest extends PasswordLoginRequest {
	public SmsCodeLoginRequest(Context context, String username, String smsCode, String isSipApp, String appId) {
		super(context, "DUP", username, smsCode, isSipApp, appId);
	}
}

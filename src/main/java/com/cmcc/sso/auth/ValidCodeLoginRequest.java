/*
 * Picks validateUser when validateCode is non-null, otherwise cancelAccount; the chosen code goes
 * out as validcode with the username and encrypted password to the user-management URL.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerUrls;

// 以密码加验证码确认用户：验证码在validateCode时只校验用户，在cancelCode时注销该账号
public final class ValidCodeLoginRequest extends ServerRequest {
	public ValidCodeLoginRequest(Context context, String username, String password, String validateCode,
			String cancelCode, String appId) {
		super(context, validateCode != null ? "validateUser" : "cancelAccount", ServerUrls.getUserManageUrl(context),
				appId, "username", username, "password", secret(context, password), "validcode",
				validateCode != null ? validateCode : cancelCode);
	}
}

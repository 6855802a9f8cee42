/*
 * Picks register when registerCode is non-null, otherwise resetPassword, so registerCode wins if
 * both are given; the chosen code is sent as validcode along with the encrypted password.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerUrls;

// 带验证码设置密码：验证码在registerCode时为注册新用户，在resetCode时为重置密码
public final class PasswordValidCodeRequest extends ServerRequest {
	public PasswordValidCodeRequest(Context context, String username, String password, String registerCode,
			String resetCode, String appId) {
		super(context, registerCode != null ? "register" : "resetPassword", ServerUrls.getUserManageUrl(context),
				appId, "username", username, "password", secret(context, password), "validcode",
				registerCode != null ? registerCode : resetCode);
	}
}

/*
 * Sends changePassword with the username and both passwords, each encrypted through
 * ServerRequest.secret; a null password stays null and is then left out of the parameters.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerUrls;

// 用旧密码修改密码
public final class ChangePasswordRequest extends ServerRequest {
	public ChangePasswordRequest(Context context, String username, String password, String newPassword,
			String appId) {
		super(context, "changePassword", ServerUrls.getUserManageUrl(context), appId, "username", username,
				"password", secret(context, password), "newpassword", secret(context, newPassword));
	}
}

/*
 * Builds the SMS-code check request: command verifyValidCode goes to the user-management URL with
 * username, validcode and busitype passed as name-value pairs.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerUrls;

// 校验下发的短信验证码
public final class ValidCodeVerifyRequest extends ServerRequest {
	public ValidCodeVerifyRequest(Context context, String username, String validCode, String busiType,
			String appId) {
		super(context, "verifyValidCode", ServerUrls.getUserManageUrl(context), appId, "username", username,
				"validcode", validCode, "busitype", busiType);
	}
}

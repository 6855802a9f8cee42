/*
 * Sends getValidCode to the user-management URL with username and business type; ServerRequest
 * leaves any null value out of the parameters.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerUrls;

// 按业务类型下发短信验证码
public final class BusinessTypeRequest extends ServerRequest {
	public BusinessTypeRequest(Context context, String username, String busiType, String appId) {
		super(context, "getValidCode", ServerUrls.getUserManageUrl(context), appId, "username", username,
				"busitype", busiType);
	}
}

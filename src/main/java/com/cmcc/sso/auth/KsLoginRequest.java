/*
 * Sends QAP with the username, and as btid whatever KeyHandlerNative.readKsContent returns for
 * that user; a null value is left out.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerUrls;

// 用已存密钥的btid查询SIP应用密码（QAP），应答的spassword为密文
public final class KsLoginRequest extends ServerRequest {
	public KsLoginRequest(Context context, String username, String appId) {
		super(context, "QAP", ServerUrls.getQueryAppPsdUrl(context), appId, "username", username, "btid",
				KeyHandlerNative.readKsContent(context, username));
	}
}

/*
 * Builds the NV request to the check URL, sending the caller's appId, the given signature and this
 * app's own package name.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerUrls;

// 应用签名校验：服务器核对appid及应用签名，返回sourceid和issipapp
public final class AppSignRequest extends ServerRequest {
	public AppSignRequest(Context context, String appId, String sign) {
		super(context, "NV", ServerUrls.getCkRequestUrl(context), appId, "sign", sign, "packagename",
				context.getPackageName());
	}
}

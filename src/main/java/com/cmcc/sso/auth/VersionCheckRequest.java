/*
 * Builds the NV request to the upgrade-query URL, sending only the SDK version from SsoConfig as
 * its parameter besides appId.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerUrls;
import com.cmcc.sso.config.SsoConfig;

// 查询SDK新版本：服务器返回version、url、hash、filedir、timestamp
public final class VersionCheckRequest extends ServerRequest {
	public VersionCheckRequest(Context context, String appId) {
		super(context, "NV", ServerUrls.getQueryUpgradeUrl(context), appId, "version", SsoConfig.getVersion());
	}
}

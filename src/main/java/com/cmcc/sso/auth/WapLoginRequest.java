/*
 * A KeyAuth of type WP whose SIM slot is set through setSimId after construction.
 */
package com.cmcc.sso.auth;

import android.content.Context;

// WAP网关认证（WP）：服务器按移动网络识别本机号码
public final class WapLoginRequest extends KeyAuth {
	public WapLoginRequest(Context context, String isSipApp, String appId, int simId) {
		super(context, "WP", isSipApp, appId);
		setSimId(simId);
	}
}

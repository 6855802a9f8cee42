/*
 * Sends cleanSso with the passid and the btid that AuthCache reads for that passid and SIM; a null
 * btid is left out.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerUrls;

// 注销：服务器结束该passid的会话
public final class CleanSsoRequest extends ServerRequest {
	public CleanSsoRequest(Context context, String passid, String appId, int simId) {
		super(context, "cleanSso", ServerUrls.getUserManageUrl(context), appId, "passid", passid, "btid",
				AuthCache.readBtid(context, null, passid, simId));
	}
}

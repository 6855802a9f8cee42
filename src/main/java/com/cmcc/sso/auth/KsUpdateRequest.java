/*
 * UPD_KS key auth sent to the update URL. It adds btid, username and a token built from the stored
 * key for username, appId and sqn, and the new key is saved through updateKsByUser.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerUrls;

// 更新密钥（UPD_KS）：用旧密钥的btid及以它生成的token证明持有旧密钥
public final class KsUpdateRequest extends KeyAuth {
	private final String btid;
	private final String token;

	public KsUpdateRequest(Context context, String isSipApp, String appId, String btid, String username, long sqn) {
		super(context, "UPD_KS", ServerUrls.getUpdateKsUrl(context), isSipApp, appId);
		this.btid = btid;
		this.username = username;
		// The SIM is looked up by username when the object is built, before any request is sent.
		setSimId(AuthCache.getSimIdForUser(context, username));
		this.token = KeyHandlerNative.getToken(context, username, appId, sqn);
	}

	@Override
	protected void fillParams() {
		super.fillParams();
		params.put("btid", btid);
		params.put("username", username);
		params.put("token", String.valueOf(token));
	}

	@Override
	protected boolean verifyKsWithType(String uname, String nonce, long lifetime, String btid, long sqn,
			String ksExt, String mac, String authType) {
		return KeyHandlerNative.updateKsByUser(context, uname, nonce, rand, lifetime, btid, sqn, ksExt, mac);
	}
}

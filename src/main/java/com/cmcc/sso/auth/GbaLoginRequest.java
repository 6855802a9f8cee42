/*
 * Key auth of type GBA that adds gbaBtid to KeyAuth's parameters and stores the returned key
 * through storeKsByIdentity, using the GBA ks instead of rand.
 */
package com.cmcc.sso.auth;

import android.content.Context;

// GBA认证：以GBA服务给出的btid和ks向认证中心换取密钥，ks作为ksNaf
public final class GbaLoginRequest extends KeyAuth {
	private final String gbaBtid;
	private final String gbaKs;

	public GbaLoginRequest(Context context, String isSipApp, String appId, String gbaBtid, String gbaKs) {
		super(context, "GBA", isSipApp, appId);
		this.gbaBtid = gbaBtid;
		this.gbaKs = gbaKs;
	}

	@Override
	protected void fillParams() {
		super.fillParams();
		params.put("gbaBtid", gbaBtid);
	}

	@Override
	protected boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String ksExt,
			String mac) {
		// Arguments follow storeKsByIdentity's own order (ks, btid, sqn, ksExt, lifetime), which
		// differs from storeKsByUser's.
		return KeyHandlerNative.storeKsByIdentity(context, uname, nonce, gbaKs, btid, sqn, ksExt, lifetime, mac,
				null);
	}
}

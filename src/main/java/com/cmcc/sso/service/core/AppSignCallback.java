/*
 * Handles the server's answer to an app check. Any code other than 103000 goes straight back; on
 * success the app's source id, SIP flag and encrypted package name and signature are saved, then
 * the same Bundle is requeued under nextcommandid with the original callback and processing is
 * cleared.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.proxy.GbaProxy;
import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.util.StringHashUtils;

/**
 * 服务器校验应用通过后保存应用信息（以后在本地校验），然后同本地校验通过一样继续
 */
final class AppSignCallback implements AuthCallback {
	private final BusinessThread thread;
	private final String appId;

	AppSignCallback(BusinessThread thread, String appId) {
		this.thread = thread;
		this.appId = appId;
	}

	@Override
	public void onResult(Bundle result) {
		int code = result.getInt("resultCode");
		if (code != 103000) {
			thread.sendResult(code, null, 0);
			return;
		}
		Bundle bundle = thread.bundle;
		String appKey = bundle.getString("appkey");
		// An eight-character appid keeps the whole appkey and hashes the signature with SHA-256;
		// any other length uses the first 16 characters of appkey and GbaProxy's signature text.
		if (appId.length() != 8) {
			appKey = appKey.substring(0, 16);
		}
		String packageName = bundle.getString("packagename");
		byte[] signBytes = GbaProxy.getSignatureBytes(thread.context, packageName);
		if (signBytes == null) {
			thread.sendResult(102202, null, 0);
			return;
		}
		String sign = appId.length() != 8 ? GbaProxy.signatureToString(signBytes) : StringHashUtils.hash(signBytes);
		GbaProxy.saveAppInfo(thread.context, appId, new String[] { result.getString("sourceid"),
				result.getString("issipapp"), GbaProxy.encrypt(appKey, packageName), GbaProxy.encrypt(appKey, sign) });
		String sdkVersion = bundle.getString("sdkVersion");
		// With no sdkVersion there is no follow-up command, so 102000 ends the call.
		if (sdkVersion == null || sdkVersion.length() == 0) {
			thread.sendResult(102000, null, 0);
			return;
		}
		bundle.remove("commandid");
		bundle.putInt("commandid", bundle.getInt("nextcommandid"));
		if (thread.callback != null) {
			thread.addPacket(bundle, thread.callback);
		} else {
			thread.addSimplePacket(bundle, thread.simpleCallback);
		}
		thread.processing = false;
	}
}

/*
 * Handles the NV reply. A failed check is only logged and writes no check time. On success the
 * time is stored as milliseconds in string form, and a download starts only for a returned version
 * strictly newer than SsoConfig's; an equal, older or missing version stops there.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.auth.SsoAuthenticator;
import com.cmcc.sso.config.SsoConfig;
import com.cmcc.sso.files.SsoFileUtils;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.Prefs;

/**
 * 记录检查时间（每天检查一次）；有比当前新的版本时下载
 */
final class VersionCheckCallback implements AuthCallback {
	private final BusinessThread thread;

	VersionCheckCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public void onResult(Bundle result) {
		if (result.getInt("resultCode") != 103000) {
			Log.info("version check failed: " + result.getInt("resultCode"));
			return;
		}
		Prefs.putString(thread.context, "lastCheckTime", "" + System.currentTimeMillis());
		String version = result.getString("version");
		if (version == null || SsoFileUtils.compareVersion(version, SsoConfig.getVersion()) <= 0) {
			Log.info("no newer version");
			return;
		}
		new SsoAuthenticator(thread.context, result.getString("url"), version, result.getString("hash"))
				.download(result.getString("filedir"), thread.bundle.getString("appid"), result.getString("timestamp"));
	}
}

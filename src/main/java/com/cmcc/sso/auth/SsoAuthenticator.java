/*
 * Holds the server URL, version and file hash for a code-package download, starts a DownloadTask
 * on a new thread, and records the downloaded directory and version in Prefs.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.SsoConfig;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.Prefs;

import java.io.File;

// 下载新版本SDK代码包（DownloadTask），并记录已下载的版本
public final class SsoAuthenticator {
	/**
	 * Static and overwritten by every constructor, so all instances use the directory set by the
	 * most recent one.
	 */
	static String downloadDir;

	final Context context;
	final String downloadServerUrl;
	final String version;
	final String fileHash;

	public SsoAuthenticator(Context context, String downloadServerUrl, String version, String fileHash) {
		this.context = context;
		this.downloadServerUrl = downloadServerUrl;
		this.version = version;
		this.fileHash = fileHash;
		downloadDir = SsoConfig.getDownloadDir(context.getFilesDir().getPath());
	}

	public void download(String filedir, String appId, String timestamp) {
		// Each call starts its own thread; the directory is read when the task is created.
		new Thread(new DownloadTask(this, filedir, appId, timestamp, new File(downloadDir))).start();
	}

	void saveDownloadedVersion(String dir, String downloadedVersion) {
		// The two prefs are written one after the other, each as a separate write.
		Prefs.putString(context, "downloadedDir", dir);
		Prefs.putString(context, "downloadedVersion", downloadedVersion);
	}

	void onDownloadFailed(String failedVersion) {
		Log.error("download of version " + failedVersion + " failed");
	}
}

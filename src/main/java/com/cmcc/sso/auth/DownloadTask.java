/*
 * Downloads a versioned code package for SsoAuthenticator and installs it. run() builds a signed
 * query string, streams the response into a temp file and rejects the file if its hash differs
 * from owner.fileHash. It then renames the file to cmcc-sso-<version>.zip, records the version and
 * sets permissions. When the download directory lies under the app's files directory, it also
 * unpacks the zip and sets permissions on the jar and native library. A hash mismatch and any
 * exception both end in owner.onDownloadFailed with the version.
 */
package com.cmcc.sso.auth;

import com.cmcc.proxy.GbaProxy;
import com.cmcc.sso.files.SsoFileUtils;
import com.cmcc.sso.util.FileUtils;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.SignatureHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

final class DownloadTask implements Runnable {

	private String filedir;
	private String appId;
	private String timestamp;
	private File downloadFolder;
	private SsoAuthenticator owner;

	DownloadTask(SsoAuthenticator owner, String filedir, String appId,
			String timestamp, File downloadFolder) {
		this.owner = owner;
		this.filedir = filedir;
		this.appId = appId;
		this.timestamp = timestamp;
		this.downloadFolder = downloadFolder;
	}

	@Override
	public void run() {
		String clientVer = "1.0";
		// Random sequence value in 0..1999, sent as one of the signed parameters.
		int sqn = new Random().nextInt(2000);
		String deviceId = GbaProxy.getAndroidId(owner.context);
		String para = "filedir=" + this.filedir + "&";
		para += "appid=" + this.appId + "&";
		para += "timestamp=" + this.timestamp + "&";
		para += "clientversion=" + clientVer + "&";
		para += "sqn=" + sqn + "&";
		para += "Phone_ID=" + deviceId;
		// The signature covers every parameter before it, in this exact order, so reordering or
		// adding fields changes what is signed; the signature field itself is appended after
		// signing.
		para += "&signature="
				+ SignatureHelper.getInstance(owner.context).sign(
						para.getBytes());
		String urlStr = owner.downloadServerUrl + "?" + para;
		Log.info("url: " + urlStr);

		InputStream in = null;
		OutputStream outs = null;
		File temp = new File(SsoAuthenticator.downloadDir + "/" + "sso-downing.jar.tmp");
		String targetZip = "cmcc-sso-" + owner.version + ".zip";
		String targetJar = "cmcc-sso-" + owner.version + ".jar";
		String soName = SsoFileUtils.getSoName(owner.context, owner.version);
		try {
			Log.info("start downloading...");
			long start = System.currentTimeMillis();
			URL httpurl = new URL(urlStr);
			URLConnection conn = httpurl.openConnection();
			// 20 s to connect and 10 minutes per read, so a stalled server can hold this thread
			// for up to that read limit.
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(10 * 60 * 1000);
			in = conn.getInputStream();
			byte[] b = new byte[1024];
			int len = 0;
			outs = new FileOutputStream(temp);
			// Copies in 1 KB chunks; a blocking read with a non-empty buffer returns at least one
			// byte or -1, so the loop ends only at end of stream.
			while ((len = in.read(b)) > 0) {
				outs.write(b, 0, len);
			}
			outs.flush();
			outs.close();
			in.close();
			Log.info("download finished, SPENT: " + (System.currentTimeMillis() - start) / 1000.0 + "s, starting parsing");
			// Only a file whose hash matches owner.fileHash is installed; on mismatch the temp
			// file is removed and the failure callback fires.
			if (!FileUtils.checkHash(temp, owner.fileHash)) {
				Log.info("download file hash don't match, deleting...");
				if (temp.exists())
					temp.delete();

				owner.onDownloadFailed(owner.version);
				return;
			}

			// 给下载的jar版本编号
			if (new File(downloadFolder.getAbsolutePath() + "/" + targetZip)
					.exists()) {
				new File(downloadFolder.getAbsolutePath() + "/" + targetZip)
						.delete();
			}
			FileUtils.renameFile(downloadFolder.getAbsolutePath(),
					"sso-downing.jar.tmp", targetZip);

			// 记录下载的版本信息
			owner.saveDownloadedVersion(SsoAuthenticator.downloadDir, owner.version);

			// 删除jar压缩文件
			if (temp.exists()) {
				temp.delete();
			}

			// 设置zip文件的权限
			FileUtils.setPermission(owner.context, new File(SsoAuthenticator.downloadDir + "/"
					+ targetZip));

			// 代码包位于应用内部存储目录时，解压这个代码包
			if (SsoAuthenticator.downloadDir.contains(owner.context.getFilesDir()
					.getPath())) {
				// Unpacking runs only when downloadDir contains the app's files path, so a package
				// kept elsewhere stays zipped.
				GbaProxy.unzipFile(targetZip, SsoAuthenticator.downloadDir);

				// 设置解压jar文件后文件的权限
				FileUtils.setPermission(owner.context, new File(SsoAuthenticator.downloadDir
						+ "/" + targetJar));
				FileUtils.setPermission(owner.context, new File(SsoAuthenticator.downloadDir
						+ "/" + soName));
			}
		} catch (Exception e) {
			// Streams are closed here because the normal path closes them only after a full copy.
			e.printStackTrace();
			try {
				if (outs != null) {
					outs.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}

			owner.onDownloadFailed(owner.version);
		}

	}
}

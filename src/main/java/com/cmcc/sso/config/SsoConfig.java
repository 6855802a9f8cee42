/*
 * Holds the compile-time build type and version and builds the on-disk paths the SDK uses under a
 * given root, creating missing folders as it goes. Key and preference paths sit under
 * cmcc_sso_ks/<hashed build type>, and the private key folder is <root>/ks. The download folder is
 * cmcc_sso_download, with a hashed build-type subfolder in every build except release. Each path
 * method returns null for a null or empty root and adds a trailing slash when the root lacks one.
 */
package com.cmcc.sso.config;

import android.text.TextUtils;

import com.cmcc.sso.util.StringHashUtils;

import java.io.File;

// 外层只调用getXxx的接口，而在这个类中有SDK的BuildType信息
public final class SsoConfig {

	public static final BuildType buildType = BuildType.RELEASE; // 编译时确定
	/**
	 * Built once at class load by joining getVersion and buildType with an underscore after a
	 * fixed prefix.
	 */
	public static final String userAgent = "ANDIDMP-ANDROIDV" + getVersion() + "_" + buildType;

	public static String getVersion() {
		return "2.8.4.1";
	}

	public static String getKsPath(String sdcardPath) {
		if (TextUtils.isEmpty(sdcardPath)) {
			return null;
		}
		if (!sdcardPath.endsWith("/")) {
			sdcardPath += "/";
		}
		String bt = buildType.toString();
		File fp = new File(sdcardPath + "cmcc_sso_ks");
		// mkdir creates one level only and its result is ignored; the path is returned whether or
		// not creation succeeded.
		if (!fp.exists()) {
			fp.mkdir();
		}

		fp = new File(sdcardPath + "cmcc_sso_ks/" + StringHashUtils.hashDirName(bt));
		if (!fp.exists()) {
			fp.mkdir();
		}
		return fp.getPath();
	}
	
	public static String getKsDir(String sdcardPath) {
		if (TextUtils.isEmpty(sdcardPath)) {
			return null;
		}
		
		if (!sdcardPath.endsWith("/")) {
			sdcardPath += "/";
		}
		
		File fp = new File(sdcardPath + "ks");
		if (!fp.exists()) {
			fp.mkdir();
		}
		return fp.getPath();
	}

	public static String getKsSpFile(String sdcardPath) {
		if (TextUtils.isEmpty(sdcardPath)) {
			return null;
		}
		
		if (!sdcardPath.endsWith("/")) {
			sdcardPath += "/";
		}
		String bt = buildType.toString();
		File fp = new File(sdcardPath + "cmcc_sso_ks");
		if (!fp.exists()) {
			fp.mkdir();
		}

		fp = new File(sdcardPath + "cmcc_sso_ks/" + StringHashUtils.hashDirName(bt));
		if (!fp.exists()) {
			fp.mkdir();
		}
		// Returns the preference file's path without creating the file; only the folders above it
		// are made.
		return sdcardPath + "cmcc_sso_ks/" + StringHashUtils.hashDirName(bt) + "/cmcc_sso_sp.xml";
	}

	public static String getDownloadDir(String sdcardPath) {
		String downloadDir = null;
		if (TextUtils.isEmpty(sdcardPath)) {
			return downloadDir;
		}
		if (!sdcardPath.endsWith("/")) {
			sdcardPath += "/";
		}
		String bt = SsoConfig.buildType.toString();

		File fp = new File(sdcardPath + "cmcc_sso_download");
		if (!fp.exists()) {
			fp.mkdir();
		}
		// Compared as text without regard to case; release files go straight into
		// cmcc_sso_download, while other builds get a subfolder named by hashing the build type,
		// which keeps builds apart.
		if (BuildType.RELEASE.toString().equalsIgnoreCase(bt)) {
			downloadDir = sdcardPath + "cmcc_sso_download";
		} else {
			fp = new File(sdcardPath + "cmcc_sso_download/" + StringHashUtils.hashDirName(bt));
			if (!fp.exists()) {
				fp.mkdir();
			}
			downloadDir = fp.getPath();
		}
		return downloadDir;
	}
}

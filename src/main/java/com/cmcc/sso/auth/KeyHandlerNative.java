/*
 * Java side of a native key store. It loads the native library, tells it where key files live, and
 * forwards store, update, replace, read and token calls to native methods, naming each key file by
 * a hash of a user name. Each write is done twice: once under the hash of the name alone, and once
 * under the hash of the name joined with the Android ID. Only the second result is returned.
 * Lookups try the ID-bound name first, then the name-only one. loadKsLibrary must run first,
 * because it sets ksDirectory, which every lookup and delete builds paths from.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxy;
import com.cmcc.sso.config.SsoConfig;
import com.cmcc.sso.files.SsoFileUtils;
import com.cmcc.sso.util.FileUtils;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.StringHashUtils;
import com.cmcc.sso.util.crypto.AesCipher;

import java.io.File;

// native的KS密钥处理类，提供java层接口转调到native密钥处理类
// 此类加载native密钥库文件，提供接口，java到native的代码都写在这里
// 此类依赖GBAProxy
public class KeyHandlerNative {
	/**
	 * Private key-file directory, set by loadKsLibrary and passed to the native layer; null until
	 * that method has run.
	 */
	private static String ksDirectory = null;
	/**
	 * Seven-character version cut from the loaded .so path, compared on later loads to decide
	 * whether a newer library should be loaded.
	 */
	private static String ksLibName = null;

	/**
	 * Maps indexes 1 to 13 each to one native method and AES-decrypts its result into text; any
	 * other index, or an exception from the native call or decryption, yields null.
	 */
	public static String getKeyByIndex(int index) {
		String ret = null;
		AesCipher cipher = new AesCipher();

		switch (index) {
			case 1:
				try {
					ret = new String(cipher.decrypt(j()));
				} catch (Exception e2) {
				}
				break;
			case 2:
				try {
					ret = new String(cipher.decrypt(k()));
				} catch (Exception e2) {
				}
				break;
			case 3:
				try {
					ret = new String(cipher.decrypt(l()));
				} catch (Exception e2) {
				}
				break;
			case 4:
				try {
					ret = new String(cipher.decrypt(m()));
				} catch (Exception e2) {
				}
				break;
			case 5:
				try {
					ret = new String(cipher.decrypt(n()));
				} catch (Exception e2) {
				}
				break;
			case 6:
				try {
					ret = new String(cipher.decrypt(o()));
				} catch (Exception e2) {
				}
				break;
			case 7:
				try {
					ret = new String(cipher.decrypt(p()));
				} catch (Exception e2) {
				}
				break;
			case 8:
				try {
					ret = new String(cipher.decrypt(q()));
				} catch (Exception e2) {
				}
				break;
			case 9:
				try {
					ret = new String(cipher.decrypt(r()));
				} catch (Exception e2) {
				}
				break;
			case 10:
				try {
					ret = new String(cipher.decrypt(s()));
				} catch (Exception e2) {
				}
				break;
			case 11:
				try {
					ret = new String(cipher.decrypt(t()));
				} catch (Exception e2) {
				}
				break;
			case 12:
				try {
					ret = new String(cipher.decrypt(u()));
				} catch (Exception e2) {
				}
				break;
			case 13:
				try {
					ret = new String(cipher.decrypt(v()));
				} catch (Exception e2) {
				}
				break;
		}

		return ret;
	}

	private static native String j();

	private static native String k();

	private static native String l();

	private static native String m();

	private static native String n();

	private static native String o();

	private static native String p();

	private static native String q();

	private static native String r();

	private static native String s();

	private static native String t();

	private static native String u();

	private static native String v();

	/**
	 * ID-bound file name: the hash of the user name followed by the Android ID, so the same name
	 * hashes differently on another device.
	 */
	private static String hashKsName(String uname, Context context) {
		return StringHashUtils.hash(uname + GbaProxy.getAndroidId(context));
	}

	// 注意：native库这个函数需要先调用，用于传入密钥目录到native层；
	// 如果库版本改变，则重新加载库
	public static synchronized void loadKsLibrary(Context context) {
		File sd = Environment.getExternalStorageDirectory();
		String filePath = SsoConfig.getKsDir(context.getFilesDir().getPath());
		File dataFolder = new File(filePath);
		// With external storage available, files in the external key folder are copied into the
		// private directory and each is deleted after copying; both branches leave ksDirectory
		// pointing at the private directory.
		if (FileUtils.isSdcardAvailable()) {
			// 密钥只放在应用私有的data目录：将sd卡中存储的ks迁移到data中

			// 拿到sd卡中存储密钥的文件夹
			String sdcardDir = SsoConfig.getKsPath(sd.getPath());
			ksDirectory = filePath;

			File dir = new File(sdcardDir);
			if (!dataFolder.exists() || !dataFolder.isDirectory()) {
				dataFolder.mkdir();
			}

			if (!dir.exists() || !dir.isDirectory()) {
				// sd卡文件夹不存在，就不复制了
			} else { // sd卡文件夹里面有东西的话，就把内容copy到data中去
				File[] sdcardFiles = dir.listFiles();
				// listFiles returns null on an I/O error, so an empty array is used to skip the
				// copy loop.
				if (sdcardFiles == null) {
					sdcardFiles = new File[0];
				}
				for (File ksFile : sdcardFiles) {
					FileUtils.copyFile(ksFile.getAbsolutePath(), filePath + "/" + ksFile.getName());
					FileUtils.deleteFile(ksFile.getAbsolutePath());
				}
			}
		} else {
			// 直接使用java层获取的密钥放置目录
			ksDirectory = filePath;
		}

		String soPath = SsoFileUtils.getSoPath(context);
		String nowLibName = soPath.substring(soPath.indexOf(".so") - 7, soPath.indexOf(".so"));
		boolean needLoadLib = false;
		// The first call always loads; later calls reload only when compareVersion(stored,
		// current) is negative, so an equal library is not loaded again.
		if (ksLibName == null) {
			needLoadLib = true;
			ksLibName = nowLibName;
		} else {
			// 如果当前库版本比传进来的库版本旧，就进行重新加载
			if (SsoFileUtils.compareVersion(ksLibName, nowLibName) < 0) {
				needLoadLib = true;
				ksLibName = nowLibName;
			} else {
				needLoadLib = false;
			}
		}
		if (needLoadLib) {
			System.load(soPath);
			// 将Jni的密钥目录传入到Jni层
			a(ksDirectory);
		}
	}

	// native接口
	private static native void a(String dir);

	public static void initNative() {
		b();
	}

	private static native void b();

	public static boolean storeKsByIdentity(Context context, String uname, String ua, String ksNaf, String btid,
			long vts, String naflist, long keyLifetime, String nafUrl, String clientIP) {
		// 1.存储以hashpassid为ksid的密钥
		String ksid = hashKsName(uname, context);
		// 2.存储以passid为ksid的密钥
		e(StringHashUtils.hash(uname), ua, ksNaf, btid, vts, naflist, keyLifetime, nafUrl, clientIP);
		// Only this second, ID-bound write decides the return value; the result of the earlier
		// name-only write is discarded.
		return e(ksid, ua, ksNaf, btid, vts, naflist, keyLifetime, nafUrl, clientIP);
	}

	private static native boolean e(String uname, String ua, String ksNaf, String btid, long vts,
			String naflist, long keyLifetime, String nafUrl, String clientIP);

	public static boolean storeKsByUser(Context context, String uname, String ua, String ksNaf, long maxPeriod,
			String btid, long vts, String naflist, String nafUrl) {
		// 1.存储以hashpassid为ksid的密钥
		String ksid = hashKsName(uname, context);
		// 2.存储以passid为ksid的密钥
		h(StringHashUtils.hash(uname), ua, ksNaf, maxPeriod, btid, vts, naflist, nafUrl);

		// Same pairing as storeKsByIdentity: both files get the same data, and only the ID-bound
		// write's result is returned.
		return h(ksid, ua, ksNaf, maxPeriod, btid, vts, naflist, nafUrl);
	}

	private static native boolean h(String uname, String ua, String ksNaf, long maxPeriod,
			String btid, long vts, String naflist, String nafUrl);

	/**
	 * Returns a file name, not a path: the ID-bound name if that file exists in ksDirectory, else
	 * the name-only hash if that exists, else null; an empty or null keyName gives null without a
	 * disk check.
	 */
	public static String findKsName(Context context, String keyName) {
		String ksName = null;
		if (!TextUtils.isEmpty(keyName)) {
			String oldKsName = StringHashUtils.hash(keyName);
			String newKsName = hashKsName(keyName, context);
			File ksFile = new File(ksDirectory + "/" + newKsName);
			if (ksFile.exists()) {
				ksName = newKsName;
				Log.debug("use new ks name");
			} else {
				ksFile = new File(ksDirectory + "/" + oldKsName);
				if (ksFile.exists()) {
					ksName = oldKsName;
					Log.debug("use old ks name");
				} else {
					Log.debug("ks not found");
				}
			}
		}
		return ksName;
	}

	public static boolean updateKsByIdentity(Context context, String uname, String ua, String ksNaf, String btid,
			long vts, String naflist, long keyLifetime, String nafUrl, String clientIP) {
		String ksid = hashKsName(uname, context);
		e(StringHashUtils.hash(uname), ua, ksNaf, btid, vts, naflist, keyLifetime, nafUrl, clientIP);
		return e(ksid, ua, ksNaf, btid, vts, naflist, keyLifetime, nafUrl, clientIP);
	}

	public static boolean updateKsByUser(Context context, String uname, String ua, String ksNaf, long maxPeriod,
			String btid, long vts, String naflist, String nafUrl) {
		// 1.存储以hashpassid为ksid的密钥
		String ksid = hashKsName(uname, context);
		f(StringHashUtils.hash(uname), ua, ksNaf, maxPeriod, btid, vts, naflist, nafUrl);
		return f(ksid, ua, ksNaf, maxPeriod, btid, vts, naflist, nafUrl);
	}

	private static native boolean f(String uname, String ua, String ksNaf, long maxPeriod,
			String btid, long vts, String naflist, String nafUrl);

	// 获取密钥信息，返回null说明密钥文件不存在
	public static String readKsContent(Context context, String uname) {
		// 先用passid查找密钥，找不到再用uname查找
		String userName = AuthCache.getPassid(context, uname);

		String ksName = null;
		// With no passid, or one equal to uname, only uname is searched; otherwise the passid is
		// tried first and uname is the fallback.
		if (TextUtils.isEmpty(userName) || userName.equals(uname)) {
			ksName = KeyHandlerNative.findKsName(context, uname);
			if (ksName == null) {
				return null;// 一条密钥都没有，失败
			}
		} else {
			// 有passid的话

			// 先判断passid做用户名有没有密钥，有就用
			ksName = KeyHandlerNative.findKsName(context, userName);
			if (ksName == null) {
				// 没有密钥就检查uname做用户名有没有密钥
				ksName = KeyHandlerNative.findKsName(context, uname);
				if (ksName == null) {
					return null;// 一条密钥都没有，失败
				}
			}
		}
		// Hands the found file name to native gb and returns its result unchanged, including null.
		return gb(ksName);
	}

	private static native String gb(String ksName);

	public static boolean replaceKsByUser(Context context, String uname, String ua, String ksNaf, long maxPeriod,
			String btid, long vts, String naflist, String nafUrl) {
		// 1.存储以hashpassid为ksid的密钥
		String ksid = hashKsName(uname, context);
		g(StringHashUtils.hash(uname), ua, ksNaf, maxPeriod, btid, vts, naflist, nafUrl);
		return g(ksid, ua, ksNaf, maxPeriod, btid, vts, naflist, nafUrl);
	}

	private static native boolean g(String uname, String ua, String ksNaf, long maxPeriod,
			String btid, long vts, String naflist, String nafUrl);

	public static String getToken(Context context, String uname, String clientVer, long sqn) {
		// 先用passid查找密钥，找不到再用uname查找
		String userName = AuthCache.getPassid(context, uname);
		Log.debug("uname[" + uname + "], sourceid[" + clientVer + "], sqn[" + sqn + "], passid[" + userName + "].");

		// The passid goes straight to findKsName; when it is empty, findKsName returns null and
		// the uname search below runs.
		String ksName = findKsName(context, userName);
		if (TextUtils.isEmpty(ksName)) {
			// 新密钥没找着，找uname的老密钥
			Log.info("trying to find old format ks[not named by passid].");
			ksName = findKsName(context, uname);
			if (TextUtils.isEmpty(ksName)) {
				return null;
			}
		}

		// The token is built natively from the key file, the passid lookup result (not uname), the
		// client version and sqn.
		String token = d(ksName, userName, clientVer, sqn);
		Log.debug("token[" + (TextUtils.isEmpty(token) ? token : "******") + "].");

		// Empty text and the literal "null" both mean no token; otherwise the last character is
		// dropped, so "abc1234X" becomes "abc1234".
		if (!TextUtils.isEmpty(token) && !"null".equals(token)) {
			token = token.substring(0, token.length() - 1); // 去掉末尾的一个字符
		} else {
			token = null;
		}
		return token;
	}

	private static native String d(String ksName, String usrId, String clientVer, long sqn);

	/**
	 * Checks up to four names: ID-bound and name-only, for both passid and uname; each file is
	 * deleted only if it exists.
	 */
	public static void deleteKsFiles(Context context, String uname) {
		String passid = AuthCache.getPassid(context, uname);

		File newKs = new File(ksDirectory + "/" + hashKsName(passid, context));
		if (newKs.exists()) {
			Log.debug("delete new ks name with passid");
			FileUtils.deleteFile(newKs.getPath());
		}

		newKs = new File(ksDirectory + "/" + hashKsName(uname, context));
		if (newKs.exists()) {
			Log.debug("delete old ks name with username");
			FileUtils.deleteFile(newKs.getPath());
		}

		// 以下是兼容之前的密钥文件命名，老文件名只对key做哈希
		newKs = new File(ksDirectory + "/" + StringHashUtils.hash(passid));
		if (newKs.exists()) {
			Log.debug("delete old ks name with passid");
			FileUtils.deleteFile(newKs.getPath());
		}

		newKs = new File(ksDirectory + "/" + StringHashUtils.hash(uname));
		if (newKs.exists()) {
			Log.debug("delete old ks name with username");
			FileUtils.deleteFile(newKs.getPath());
		}
	}
}

/*
 * Exercises the key store through the static KeyHandlerNative calls: a key is stored only with a
 * matching mac, tokens are built from it, keys expire, key files stay in the app's own directory,
 * and keys are deleted per user or all at once. SdkTest.startSdk calls initNative, so every test
 * starts with an empty store. store() always uses nonce "n1", rand "rand1", btid "b1@x" and
 * NAFLIST, and varies only the user, the lifetime and the mac.
 */
package com.cmcc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.config.SsoConfig;
import com.cmcc.sso.util.FileUtils;
import com.cmcc.sso.util.StringHashUtils;

import java.io.File;

import org.junit.Test;

/** The native key store's rules, through KeyHandlerNative. */
public class KeyStoreTest extends SdkTest {
	/**
	 * The same string is stored with the key and hashed into the mac, so store() and mac() must
	 * both use it.
	 */
	private static final String NAFLIST = "UP Nonce=\"n1\",BTID=\"b1@x\"";

	private boolean store(String name, long lifetime, String mac) {
		return KeyHandlerNative.storeKsByUser(context, name, "n1", "rand1", lifetime, "b1@x", 1, NAFLIST, mac);
	}

	/**
	 * The accepted mac is hash(hash(nonce + rand) + naflist). The inner hash(n1rand1) is the key
	 * that token macs are later derived from.
	 */
	private static String mac() {
		return StringHashUtils.hash(StringHashUtils.hash("n1" + "rand1") + NAFLIST);
	}

	@Test
	public void aKeyIsStoredOnlyWithTheRightMac() {
		// A refused store leaves nothing behind, so findKsName gives null for the user.
		assertFalse(store("alice", 3600, StringHashUtils.hash("wrong")));
		assertNull(KeyHandlerNative.findKsName(context, "alice"));
		assertTrue(store("alice", 3600, mac()));
		assertEquals("b1@x", KeyHandlerNative.readKsContent(context, "alice"));
	}

	@Test
	public void aTokenCarriesBtidAndSqnAndChangesWithSqn() {
		store("alice", 3600, mac());
		// The token is "btid,sqn,mac". For sqn 5 its parts are "b1@x", "5" and
		// hash(hash("n1rand1") + "001001" + "5"), so sqn 6 gives a different third part and a
		// different token.
		String token = KeyHandlerNative.getToken(context, "alice", "001001", 5);
		String[] parts = token.split(",");
		assertEquals("b1@x", parts[0]);
		assertEquals("5", parts[1]);
		assertEquals(StringHashUtils.hash(StringHashUtils.hash("n1rand1") + "001001" + "5"), parts[2]);
		assertNotEquals(token, KeyHandlerNative.getToken(context, "alice", "001001", 6));
	}

	@Test
	public void anExpiredKeyGivesNoToken() {
		// A lifetime of 0 still stores the key, but the key is already expired at first use, so
		// getToken and readKsContent both return null.
		assertTrue(store("alice", 0, mac()));
		assertNull(KeyHandlerNative.getToken(context, "alice", "001001", 5));
		assertNull(KeyHandlerNative.readKsContent(context, "alice"));
	}

	@Test
	public void keysStayInTheAppsOwnFiles() {
		// One key directory is under external storage and one under the app's files directory,
		// which Phone.setUp empties for each phone.
		File sdcard = new File(SsoConfig.getKsPath(Environment.getExternalStorageDirectory().getPath()));
		File ks = new File(SsoConfig.getKsDir(context.getFilesDir().getPath()));
		assertTrue(store("alice", 3600, mac()));
		assertEquals(0, sdcard.list().length);
		assertTrue(ks.list().length > 0);
		// A key file copied to the SD card as "older" stands for a key left there; loadKsLibrary
		// must move it into the private directory and leave the SD card directory empty.
		FileUtils.copyFile(ks.listFiles()[0].getPath(), sdcard + "/older");
		KeyHandlerNative.loadKsLibrary(context);
		assertEquals(0, sdcard.list().length);
		assertTrue(new File(ks, "older").exists());
	}

	@Test
	public void deletingAUsersKeysAndClearingAll() {
		// Linking passid "p1" to number 13800138000 is why deleting by the number also removes the
		// key stored under "p1", while bob's key stays.
		AuthCache.updateUserIds(context, "p1", "13800138000", "", "CMCC");
		store("p1", 3600, mac());
		store("13800138000", 3600, mac());
		store("bob", 3600, mac());
		KeyHandlerNative.deleteKsFiles(context, "13800138000");
		assertNull(KeyHandlerNative.findKsName(context, "p1"));
		assertNull(KeyHandlerNative.findKsName(context, "13800138000"));
		assertNotNull(KeyHandlerNative.findKsName(context, "bob"));
		// initNative also drops bob's key, which deleteKsFiles had kept.
		KeyHandlerNative.initNative();
		assertNull(KeyHandlerNative.findKsName(context, "bob"));
	}
}

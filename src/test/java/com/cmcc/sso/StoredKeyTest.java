/*
 * Tests tokens made from a key stored by password login: command 3 by username or for the last
 * user, command 4 for a chosen user, the key update once lastUpdateKsTime is old enough, logout
 * when the server no longer knows the btid, and the sip password for SIP_APP. login() signs the
 * app in and then logs in by password, so each test starts with a key stored.
 */
package com.cmcc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.util.Prefs;

import org.junit.Test;

/** Tokens from the stored key: commands 3 and 4, the key update and the sip password. */
public class StoredKeyTest extends SdkTest {
	private static final String LOGIN_TYPES = "wap,datasms,mannal";

	private Bundle login(String appId, String username, String password) throws InterruptedException {
		signIn(appId);
		return run(command(5, "appid", appId, "username", username, "password", password));
	}

	/**
	 * The sqn is the token's second comma-separated part.
	 */
	private static String sqnOf(Bundle answer) {
		return answer.getString("token").split(",")[1];
	}

	@Test
	public void tokensFromTheStoredKeyWithRisingSqn() throws Exception {
		Bundle login = login(APP, "13800138000", "alice-pass-1");
		// With the server unreachable, tokens must come from the stored key alone, and each sqn is
		// one more than the last: a login sqn n gives n+1 by name, n+2 for the last user and n+3
		// by command 4.
		System.setProperty("sso.server", "http://127.0.0.1:9");
		try {
			Bundle byName = run(command(3, "appid", APP, "username", "13800138000", "logintype", LOGIN_TYPES));
			assertEquals(102000, byName.getInt("resultCode"));
			assertEquals(Integer.parseInt(sqnOf(login)) + 1, Integer.parseInt(sqnOf(byName)));
			// Without a username, command 3 answers for the last logged-in user.
			Bundle last = run(command(3, "appid", APP, "logintype", LOGIN_TYPES));
			assertEquals("13800138000", last.getString("username"));
			assertEquals(Integer.parseInt(sqnOf(byName)) + 1, Integer.parseInt(sqnOf(last)));
			Bundle chosen = run(command(4, "appid", APP, "username", "13800138000"));
			assertEquals(102000, chosen.getInt("resultCode"));
			assertEquals(Integer.parseInt(sqnOf(last)) + 1, Integer.parseInt(sqnOf(chosen)));
		} finally {
			System.setProperty("sso.server", com.cmcc.stubs.SsoServer.URL);
		}
	}

	@Test
	public void aKeyRefreshedOnAnEarlierDayIsUpdated() throws Exception {
		Bundle login = login(APP, "13800138000", "alice-pass-1");
		// With lastUpdateKsTime two days back, command 4 gets a new key: the btid in the token
		// changes and readKsContent returns the new btid.
		Prefs.putLong(context, "lastUpdateKsTime" + "passid1000001", System.currentTimeMillis() - 2 * 86400000L);
		Bundle renewed = run(command(4, "appid", APP, "username", "13800138000"));
		assertEquals(102000, renewed.getInt("resultCode"));
		assertNotEquals(login.getString("token").split(",")[0], renewed.getString("token").split(",")[0]);
		assertEquals(renewed.getString("token").split(",")[0], KeyHandlerNative.readKsContent(context, "13800138000"));
	}

	@Test
	public void anUnknownBtidLogsTheUserOut() throws Exception {
		login(APP, "13800138000", "alice-pass-1");
		// An update time of 1 ms forces a key update, and after server.restart the btid is unknown
		// to the server. The SDK answers 103122 and drops both the cached user and the key.
		Prefs.putLong(context, "lastUpdateKsTime" + "passid1000001", 1);
		server.restart();
		Bundle answer = run(command(3, "appid", APP, "username", "13800138000", "logintype", LOGIN_TYPES));
		assertEquals(103122, answer.getInt("resultCode"));
		assertNull(AuthCache.getUserByUsername(context, "13800138000"));
		assertNull(KeyHandlerNative.findKsName(context, "13800138000"));
	}

	@Test
	public void sipAppsGetTheirPassword() throws Exception {
		login(SIP_APP, "13800138000", "alice-pass-1");
		// For SIP_APP the answer carries the user's sip password and passid, and for bob it is
		// 102209.
		Bundle sip = run(command(3, "appid", SIP_APP, "username", "13800138000", "logintype", LOGIN_TYPES));
		assertEquals(102000, sip.getInt("resultCode"));
		assertEquals("sip-alice-1", sip.getString("password"));
		assertEquals("passid1000001", sip.getString("passid"));

		login(SIP_APP, "bob@example.com", "bob-pass-2");
		assertEquals(102209,
				run(command(3, "appid", SIP_APP, "username", "bob@example.com", "logintype", LOGIN_TYPES)).getInt("resultCode"));
	}

	@Test
	public void tokenForAChosenUserRefusals() throws Exception {
		login(APP, "13800138000", "alice-pass-1");
		// Command 4 for a user never logged in gives 102299, and for SIP_APP it gives 102207.
		assertEquals(102299, run(command(4, "appid", APP, "username", "carol@example.com")).getInt("resultCode"));
		login(SIP_APP, "13800138000", "alice-pass-1");
		assertEquals(102207, run(command(4, "appid", SIP_APP, "username", "13800138000")).getInt("resultCode"));
	}
}

/*
 * Checks that command 3, with "gba" first in its login types, gets a token through the bound
 * GbaService, and that a wrong challenge answer moves the login on to WAP. Each test installs a
 * fresh GbaService and enables GBA in AuthCache before any command is sent. The logintype stored
 * for the cached user shows which channel succeeded.
 */
package com.cmcc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.auth.AuthCache;
import com.cmcc.stubs.GbaService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** GBA login through the device's GBA service, and the fallback when it fails. */
public class GbaLoginTest extends SdkTest {
	private GbaService gba;

	@Before
	public void bindGba() {
		gba = GbaService.install();
		AuthCache.enableGba(context);
		// Running the main looper delivers the service binding that was posted there, so
		// isGbaAvailable is true before any command is sent.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GbaHelper.isGbaAvailable(context));
	}

	@After
	public void unbindGba() {
		// GbaHelper.service is static, so clearing it keeps the next test from reusing this test's
		// binder.
		GbaHelper.service = null;
	}

	private String loginType() throws Exception {
		// getUsernames returns a JSON array of cached users, and its first entry records the login
		// channel.
		return new JSONArray(AuthCache.getUsernames(context)).getJSONObject(0).getString("logintype");
	}

	@Test
	public void gbaLoginGivesAToken() throws Exception {
		signIn(APP);
		Bundle answer = run(command(3, "appid", APP, "logintype", "gba,wap,mannal"));
		assertEquals(answer.getString("resultString"), 102000, answer.getInt("resultCode"));
		assertEquals("13800138000", answer.getString("username"));
		assertEquals("gba", loginType());
		// The private challenge of the last requestKs_NAF is read by reflection, and no "cmcc-sso"
		// log line may contain it.
		String challenge = ReflectionHelpers.getField(gba, "challenge");
		for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("cmcc-sso")) {
			assertFalse(line.msg, line.msg.contains(challenge));
		}
	}

	@Test
	public void aWrongChallengeAnswerFallsBackToTheNextChannel() throws Exception {
		// With a psk that differs from the SDK's, sha256(challenge + psk) no longer equals the
		// SDK's ak, so respondChall answers AUTH_FAILED and the SDK tries wap next.
		gba.psk = "another key";
		signIn(APP);
		Bundle answer = run(command(3, "appid", APP, "logintype", "gba,wap,mannal"));
		assertEquals(102000, answer.getInt("resultCode"));
		assertEquals("wap", loginType());
	}
}

/*
 * Exercises AuthCache directly, reading Prefs where the stored form itself is checked.
 */
package com.cmcc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.util.Prefs;

import org.json.JSONArray;
import org.junit.Test;

/** The user cache that every login rests on. */
public class AuthCacheTest extends SdkTest {

	@Test
	public void aPhoneNumberOrEmailIsBoundToOnePassidOnly() throws Exception {
		AuthCache.updateUserIds(context, "p1", "13800138000", "a@example.com", "CMCC");
		AuthCache.updateUserIds(context, "p2", "13800138000", "b@example.com", "CUCC");
		assertEquals("p2", AuthCache.getPassid(context, "13800138000"));
		assertEquals("p1", AuthCache.getPassid(context, "a@example.com"));
		assertEquals("CUCC", AuthCache.getOperator(context, "b@example.com"));
		assertNull(AuthCache.getPassid(context, "13900000000"));

		AuthCache.updateUserIds(context, "p1", "13700000000", "b@example.com", "CMCC");
		assertEquals("p1", AuthCache.getPassid(context, "b@example.com"));
		assertEquals("p2", AuthCache.getPassid(context, "13800138000"));
		assertEquals(2, new JSONArray(Prefs.getString(context, "userids", "")).length());

		AuthCache.updateUserInfo(context, "b@example.com", "p2", false, -1, "mannal");
		AuthCache.updateUserIds(context, "p1", "13700000000", "b@example.com", "CMCC");
		assertEquals("", new JSONArray(AuthCache.getUsernames(context)).getJSONObject(0).getString("username"));
	}

	@Test
	public void effectiveUpdateTimePrefersThePassidTime() {
		AuthCache.updateUserIds(context, "p1", "13800138000", "", "CMCC");
		// Example: passid time 10000 and phone time 14000 give 14000; a phone time of 16000 gives
		// 10000; a passid time of 0 gives 16000.
		Prefs.putLong(context, "p1", 10000);
		Prefs.putLong(context, "13800138000", 14000);
		assertEquals(14000, AuthCache.getEffectiveUpdateTime(context, "13800138000"));
		Prefs.putLong(context, "13800138000", 16000);
		assertEquals(10000, AuthCache.getEffectiveUpdateTime(context, "13800138000"));
		Prefs.putLong(context, "p1", 0);
		assertEquals(16000, AuthCache.getEffectiveUpdateTime(context, "13800138000"));
	}

	@Test
	public void btidAndSqnAreReadFromTheirCachedForm() {
		// Cached btid and sqn are read back by passid as btid@x and "7".
		AuthCache.updateBtidCache(context, "13800138000", "p1", "btid@x", 7, 0);
		assertEquals("btid@x", AuthCache.readBtid(context, null, "p1", 0));
		assertEquals("7", AuthCache.readSqn(context, null, "p1", 0));
		// A BTID_p2 value in this form yields no btid, and p3, with nothing stored, yields no sqn.
		Prefs.putString(context, "BTID_p2", "______3");
		assertNull(AuthCache.readBtid(context, null, "p2", 0));
		assertNull(AuthCache.readSqn(context, null, "p3", 0));
	}
}

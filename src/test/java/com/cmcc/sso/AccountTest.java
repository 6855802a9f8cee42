/*
 * Runs numbered commands through SdkTest and checks the result codes the SDK returns, reading
 * issued SMS codes from the test server. Tests that need a signed-in app call signIn first, and
 * smsCode both requests a code and returns it, so each call issues a new one.
 */
package com.cmcc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.KeyHandlerNative;

import org.junit.Test;

/** Account operations, SMS-code login and log out against the server stand-in. */
public class AccountTest extends SdkTest {

	private int code(Bundle command) throws InterruptedException {
		return run(command).getInt("resultCode");
	}

	/**
	 * Requests a login code, asserting 102000, then reads the code the server last issued for that
	 * user.
	 */
	private String smsCode(String username) throws InterruptedException {
		assertEquals(102000, code(command(13, "appid", APP, "username", username, "busitype", "login")));
		return server.lastSmsCode(username);
	}

	private int login(String username, String password) throws InterruptedException {
		return code(command(5, "appid", APP, "username", username, "password", password));
	}

	@Test
	public void smsCodesAreIssuedAndVerified() throws Exception {
		// A username that is not a phone number is refused with 103106.
		assertEquals(103106, code(command(13, "appid", APP, "username", "alice", "busitype", "login")));
		String sms = smsCode("13900139000");
		Bundle verify = command(17, "appid", APP, "username", "13900139000", "busitype", "login", "validcode", "000000");
		// The guess 000000 passes only if it happens to equal the issued code, so either outcome
		// is allowed.
		assertEquals(sms.equals("000000") ? 102000 : 103271, code(verify));
		smsCode("13900139000");
		verify.putString("validcode", server.lastSmsCode("13900139000"));
		// Verifying with the most recently issued code succeeds.
		assertEquals(102000, code(verify));
	}

	@Test
	public void registerChangeAndResetPassword() throws Exception {
		signIn(APP);
		String user = "13700000001";
		assertEquals(102000, code(command(10, "appid", APP, "username", user, "password", "pw-1", "validcode", smsCode(user))));
		// Registering the same number again gives 103265.
		assertEquals(103265, code(command(10, "appid", APP, "username", user, "password", "pw-1", "validcode", smsCode(user))));
		Bundle change = command(12, "appid", APP, "username", user, "password", "wrong", "newpassword", "pw-2");
		// A wrong old password gives 103213, and a new password equal to the old one gives 103130.
		assertEquals(103213, code(change));
		change.putString("password", "pw-1");
		change.putString("newpassword", "pw-1");
		assertEquals(103130, code(change));
		change.putString("newpassword", "pw-2");
		assertEquals(102000, code(change));
		assertEquals(102000, code(command(18, "appid", APP, "username", user, "password", "pw-3", "validcode", smsCode(user))));
		// After the reset, login with the new password succeeds.
		assertEquals(102000, login(user, "pw-3"));
		// Resetting an unregistered number gives 103103.
		assertEquals(103103, code(command(18, "appid", APP, "username", "13700000009", "password", "x", "validcode",
				smsCode("13700000009"))));
	}

	@Test
	public void validateAndCancelAnAccount() throws Exception {
		signIn(APP);
		String user = "13700000002";
		code(command(10, "appid", APP, "username", user, "password", "pw", "validcode", smsCode(user)));
		// Validation with a wrong password gives 103266; with the right one, 102000.
		assertEquals(103266, code(command(11, "appid", APP, "username", user, "password", "no", "validcode", smsCode(user))));
		assertEquals(102000, code(command(11, "appid", APP, "username", user, "password", "pw", "validcode", smsCode(user))));
		smsCode(user);
		// A code has just been issued, but a wrong one gives 103271.
		assertEquals(103271, code(command(19, "appid", APP, "username", user, "password", "pw", "validcode", "x")));
		assertEquals(102000, code(command(19, "appid", APP, "username", user, "password", "pw", "validcode", smsCode(user))));
		// After cancellation the account logs in like an unknown user, 103103.
		assertEquals(103103, login(user, "pw"));
	}

	@Test
	public void smsCodeLogin() throws Exception {
		signIn(APP);
		// Command 6 takes the SMS code in the password field.
		Bundle login = run(command(6, "appid", APP, "username", "13900139000", "password", smsCode("13900139000")));
		assertEquals(102000, login.getInt("resultCode"));
		assertEquals("passid1000002", login.getString("passid"));
		assertNotNull(login.getString("token"));
		smsCode("13900139000");
		// After expiry the latest code gives 103109.
		server.expireSmsCode("13900139000");
		assertEquals(103109, code(command(6, "appid", APP, "username", "13900139000", "password",
				server.lastSmsCode("13900139000"))));
	}

	@Test
	public void logOut() throws Exception {
		signIn(APP);
		// Logout without a passid still returns 102000.
		assertEquals(102000, code(command(9, "appid", APP)));
		assertEquals(102000, login("13800138000", "alice-pass-1"));
		// Logging out passid1000001 removes the key and cached user of 13800138000.
		assertEquals(102000, code(command(9, "appid", APP, "passid", "passid1000001")));
		assertNull(KeyHandlerNative.findKsName(context, "13800138000"));
		assertNull(AuthCache.getUserByUsername(context, "13800138000"));
		// An unknown passid gives 103121.
		assertEquals(103121, code(command(9, "appid", APP, "passid", "nobody")));
	}

	@Test
	public void loggingOutTheSimUserZeroesTheSimsBtid() throws Exception {
		signIn(APP);
		assertEquals(102000, code(command(3, "appid", APP, "logintype", "wap")));
		assertEquals(102000, code(command(9, "appid", APP, "passid", "passid1000001")));
		// Logout of the wap user leaves readSqn with null names and 0 returning "0".
		assertEquals("0", AuthCache.readSqn(context, null, null, 0));
	}
}

/*
 * Tests the app sign check (command 2) and password login (command 5) against SsoServer, and how
 * HttpRequest handles an answer that is not a JSON object. Several tests make the server
 * unreachable by pointing the sso.server property at port 9 on the loopback. They restore
 * SsoServer.URL in finally, so later tests reach the server again whatever the outcome. Each case
 * is checked by its resultCode.
 */
package com.cmcc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;
import android.os.Bundle;

import com.cmcc.proxy.GbaProxy;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.util.ResponseCallback;
import com.cmcc.stubs.Phone;
import com.cmcc.stubs.SsoServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Shadows;

/** App sign check (command 2) and password login (command 5) against the server stand-in. */
public class SignInTest extends SdkTest {

	@Test
	public void appSignIsCheckedByTheServerFirstThenLocally() throws Exception {
		// command() puts nextcommandid as an int, so the answer's commandid is 7. After this
		// check, queryAppInfo has app info cached whose first field is "001001".
		Bundle first = run(command(2, "appid", APP, "appkey", "9ff3bcff2243182040e21a35f4d81590", "packagename",
				context.getPackageName(), "sdkVersion", "2.8.4.1", "nextcommandid", "7"));
		assertEquals(102000, first.getInt("resultCode"));
		assertEquals(7, first.getInt("commandid"));
		assertEquals("001001", GbaProxy.queryAppInfo(context, APP)[0]);

		// With the server unreachable, a second sign check still gives 102000 from what the first
		// check cached.
		System.setProperty("sso.server", "http://127.0.0.1:9");
		try {
			assertEquals(102000, signIn(APP).getInt("resultCode"));
		} finally {
			System.setProperty("sso.server", SsoServer.URL);
		}
	}

	@Test
	public void appSignRefusals() throws Exception {
		// An appid the server does not know gives 103119 with its message.
		Bundle unknown = run(command(2, "appid", "300011869999", "appkey", "9ff3bcff2243182040e21a35f4d81590"));
		assertEquals(103119, unknown.getInt("resultCode"));
		assertEquals("The appid does not exist", unknown.getString("resultString"));
		// Once the package signature no longer matches the registered one, the sign check gives
		// 103102 and no app info stays cached.
		Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.signatures = new Signature[] { new Signature("3082") };
		assertEquals(103102, signIn(APP).getInt("resultCode"));
		assertNull(GbaProxy.queryAppInfo(context, APP));
	}

	@Test
	public void passwordLogin() throws Exception {
		signIn(APP);
		// A correct password gives passid, operator and token, stores a key that can be read under
		// the username, and puts the user first in command 7's list.
		Bundle login = run(command(5, "appid", APP, "username", "13800138000", "password", "alice-pass-1"));
		assertEquals(102000, login.getInt("resultCode"));
		assertEquals("passid1000001", login.getString("passid"));
		assertEquals("CMCC", login.getString("operator"));
		assertTrue(login.getString("token").endsWith(login.getString("token").split(",")[2]));
		assertNotNull(KeyHandlerNative.readKsContent(context, "13800138000"));
		assertEquals("13800138000", new org.json.JSONArray(run(command(7)).getString("userlist")).getJSONObject(0)
				.getString("username"));
	}

	@Test
	public void passwordLoginRefusals() throws Exception {
		signIn(APP);
		// A wrong password gives 103105, an unknown user 103103, and SIP_APP, never signed in and
		// without a password, 102299.
		Bundle wrong = run(command(5, "appid", APP, "username", "13800138000", "password", "nope"));
		assertEquals(103105, wrong.getInt("resultCode"));
		assertEquals("Wrong password", wrong.getString("resultString"));
		assertEquals(103103, run(command(5, "appid", APP, "username", "carol@example.com", "password", "x"))
				.getInt("resultCode"));
		assertEquals(102299, run(command(5, "appid", SIP_APP, "username", "13800138000")).getInt("resultCode"));
	}

	@Test
	public void aKeyAnswerWithoutItsHeaderIsRefused() throws Exception {
		signIn(APP);
		// keysWithoutHeader makes the server send its key answer without the header, and the SDK
		// refuses it with 103117. The flag is reset in finally so later tests get normal answers.
		server.keysWithoutHeader = true;
		try {
			assertEquals(103117, run(command(5, "appid", APP, "username", "13800138000", "password", "alice-pass-1"))
					.getInt("resultCode"));
		} finally {
			server.keysWithoutHeader = false;
		}
	}

	@Test
	public void noServerIsANetworkError() throws Exception {
		signIn(APP);
		System.setProperty("sso.server", "http://127.0.0.1:9");
		try {
			Bundle answer = run(command(5, "appid", APP, "username", "13800138000", "password", "alice-pass-1"));
			// An unreachable server during login is reported as 102102.
			assertEquals(102102, answer.getInt("resultCode"));
		} finally {
			System.setProperty("sso.server", SsoServer.URL);
		}
	}

	@Test
	public void anAnswerThatIsNoJsonObject() throws Exception {
		// Port 0 lets the system pick a free port, which the request URL then reads back through
		// getAddress().getPort().
		HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		notJson.createContext("/", ex -> {
			// A JSON array is valid JSON but not an object, and HttpRequest must report it through
			// onError with 102224 rather than onResponse.
			byte[] body = "[\"a list\"]".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		notJson.start();
		CountDownLatch done = new CountDownLatch(1);
		AtomicInteger code = new AtomicInteger();
		Map data = new HashMap();
		data.put("rcData", "");
		new com.cmcc.sso.util.HttpRequest("http://127.0.0.1:" + notJson.getAddress().getPort() + "/", data,
				new ResponseCallback() {
					public void onResponse(Map response) {
						done.countDown();
					}

					public void onError(int errorCode) {
						code.set(errorCode);
						done.countDown();
					}
				}).sendDefault();
		assertTrue(Phone.await(done, 10));
		// The server is stopped before the assertion, so a failing check does not leave it
		// running.
		notJson.stop(0);
		assertEquals(102224, code.get());
	}
}

package com.cmcc.sso;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.service.core.BusinessThread;
import com.cmcc.stubs.Phone;
import com.cmcc.stubs.SsoServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A phone with the SDK started on it; run() hands the SDK a command and waits for its answer. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	public static final String APP = "300011860001";
	public static final String SIP_APP = "300011860002";

	protected Context context;
	protected BusinessThread sdk;
	protected SsoServer server;

	@Before
	public void startSdk() throws Exception {
		server = SsoServer.start();
		context = Phone.setUp();
		sdk = new BusinessThread();
		sdk.start(context);
		// Clears the native key store, so each test starts with no stored keys.
		KeyHandlerNative.initNative();
	}

	/** A command bundle: commandid plus key/value pairs; nextcommandid and simno are numbers. */
	protected static Bundle command(int id, String... pairs) {
		Bundle bundle = new Bundle();
		bundle.putInt("commandid", id);
		// i + 1 < length skips a trailing key that has no value.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			// These two keys are put as ints. A value that is not a number throws
			// NumberFormatException.
			if (pairs[i].equals("nextcommandid") || pairs[i].equals("simno")) {
				bundle.putInt(pairs[i], Integer.parseInt(pairs[i + 1]));
			} else {
				bundle.putString(pairs[i], pairs[i + 1]);
			}
		}
		return bundle;
	}

	/** The app sign check that an app makes before its other commands. */
	protected Bundle signIn(String appId) throws InterruptedException {
		// Every appid other than APP gets the second appkey.
		return run(command(2, "appid", appId, "appkey", appId.equals(APP) ? "9ff3bcff2243182040e21a35f4d81590"
				: "0a1b2c3d4e5f60718293a4b5c6d7e8f9", "packagename", context.getPackageName()));
	}

	protected Bundle run(Bundle command) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Bundle> answer = new AtomicReference<Bundle>();
		sdk.addSimplePacket(command, result -> {
			answer.set(result);
			done.countDown();
		});
		// Waits up to 30 seconds while running the main looper. A command that is never answered
		// fails the test with "no answer".
		assertTrue("no answer", Phone.await(done, 30));
		return answer.get();
	}
}

package com.cmcc.sso;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.service.core.BusinessThread;
import com.cmcc.stubs.Phone;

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

	@Before
	public void startSdk() {
		context = Phone.setUp();
		sdk = new BusinessThread();
		sdk.start(context);
		KeyHandlerNative.initNative();
	}

	/** A command bundle: commandid plus key/value string pairs. */
	protected static Bundle command(int id, String... pairs) {
		Bundle bundle = new Bundle();
		bundle.putInt("commandid", id);
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			bundle.putString(pairs[i], pairs[i + 1]);
		}
		return bundle;
	}

	protected Bundle run(Bundle command) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Bundle> answer = new AtomicReference<Bundle>();
		sdk.addSimplePacket(command, result -> {
			answer.set(result);
			done.countDown();
		});
		assertTrue("no answer", Phone.await(done, 30));
		return answer.get();
	}
}

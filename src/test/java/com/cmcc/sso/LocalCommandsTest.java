/*
 * Checks commands answered from the phone's own state: 7 lists the cached users, 8 removes one and
 * returns the rest, 36 reports the SIM cards, and 14 and several other ids give fixed codes. It
 * also checks that a failing command does not stop the commands queued behind it, and that
 * addPacket answers through its callback just as run() does with addSimplePacket.
 */
package com.cmcc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.stubs.Phone;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The commands that need no server, from BusinessThread.start(Context). */
public class LocalCommandsTest extends SdkTest {

	@Test
	public void userListAndRemovingAUserFromIt() throws Exception {
		// Two cached users, a number logged in by wap and a mail address entered by hand, so
		// command 7 lists two entries.
		AuthCache.updateUserInfo(context, "13800138000", "p1", true, 0, "wap");
		AuthCache.updateUserInfo(context, "bob@example.com", "p2", false, -1, "mannal");
		Bundle list = run(command(7));
		assertEquals(102000, list.getInt("resultCode"));
		assertEquals(2, new JSONArray(list.getString("userlist")).length());

		// Command 8 answers with the remaining list, and that list must equal what AuthCache now
		// stores.
		JSONArray rest = new JSONArray(run(command(8, "username", "13800138000", "sdkVersion", "1")).getString("userlist"));
		assertEquals(1, rest.length());
		assertEquals("bob@example.com", rest.getJSONObject(0).getString("username"));
		assertEquals(rest.toString(), AuthCache.getUsernames(context));
	}

	@Test
	public void simInfoWithOneAndWithTwoSims() throws Exception {
		Bundle one = run(command(36));
		assertEquals(1, one.getInt("simCount"));
		JSONObject sim = new JSONArray(one.getString("simInfo")).getJSONObject(0);
		assertEquals(0, sim.getInt("simId"));
		assertEquals(Phone.IMSI_CMCC, sim.getString("imsi"));
		assertEquals("CMCC", sim.getString("operator"));

		// Slot 1 gets CUCC with subscription id 1 and slot 2 gets CMCC with id 2; defaultSim(2)
		// makes id 2 the data default, which comes back as defaultDataSimId 2 and as the second
		// entry's simId. With one SIM, simId was 0.
		Phone.sims(Phone.IMSI_CUCC, Phone.IMSI_CMCC);
		Phone.defaultSim(2);
		Bundle two = run(command(36));
		assertEquals(2, two.getInt("simCount"));
		assertEquals(2, two.getInt("defaultDataSimId"));
		JSONArray sims = new JSONArray(two.getString("simInfo"));
		assertEquals("CUCC", sims.getJSONObject(0).getString("operator"));
		assertEquals(2, sims.getJSONObject(1).getInt("simId"));

		// With no IMSI, sims() sets SIM_STATE_ABSENT and an invalid default subscription, so
		// simCount drops to 0.
		Phone.sims();
		assertEquals(0, run(command(36)).getInt("simCount"));
	}

	@Test
	public void fixedAnswers() throws Exception {
		// Command 14 without an appid gives 102301, and each id in the list gives 102299 with
		// "Unknown error".
		assertEquals(102301, run(command(14)).getInt("resultCode"));
		for (int id : new int[] { 16, 37, 38, 99 }) {
			Bundle answer = run(command(id));
			assertEquals(102299, answer.getInt("resultCode"));
			assertEquals("Unknown error", answer.getString("resultString"));
		}
	}

	@Test
	public void aCommandThatFailsIsAnsweredAndTheNextIsServed() throws Exception {
		signIn(APP);
		// A second command 2 without an appkey fails with 102299, yet the command 7 after it is
		// still answered with 102000.
		assertEquals(102299, run(command(2, "appid", APP, "packagename", context.getPackageName())).getInt("resultCode"));
		assertEquals(102000, run(command(7)).getInt("resultCode"));
	}

	@Test
	public void aBoundCallerIsAnsweredThroughItsCallback() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Bundle> answer = new AtomicReference<Bundle>();
		// The answer is kept in an AtomicReference and signalled by the latch because the callback
		// runs apart from the test thread; Phone.await idles the main looper while it waits.
		sdk.addPacket(command(14), result -> {
			answer.set(result);
			done.countDown();
		});
		assertTrue(Phone.await(done, 10));
		assertEquals(102301, answer.get().getInt("resultCode"));
	}
}

/*
 * Tests command 3 when no key is stored, so the SDK logs in through the SIM: by WAP on mobile
 * data, by data SMS on Wi-Fi with one or two SIMs, or by hand when there is no SIM. It also tests
 * command 39, which names the SIM by number. Phone.setUp gives one CMCC SIM on mobile data, and
 * tests change the SIMs and network before signing in. Radio.answer is static, so it is set back
 * to SENT after each test.
 */
package com.cmcc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.util.Prefs;
import com.cmcc.sso.util.StringHashUtils;
import com.cmcc.stubs.Phone;
import com.cmcc.stubs.Radio;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

/** Logins with the SIM when no key is stored: WAP, data SMS with one and two SIMs, manual, command 39. */
public class SimLoginTest extends SdkTest {
	/**
	 * The channels command 3 may try, in order, when a login type is not narrowed.
	 */
	private static final String ALL = "wap,datasms,mannal";

	@After
	public void radioSendsAgain() {
		Radio.answer = Radio.Answer.SENT;
	}

	/**
	 * The app sign check comes first, because the SDK needs it before command 3.
	 */
	private Bundle token() throws InterruptedException {
		signIn(APP);
		return run(command(3, "appid", APP, "logintype", ALL));
	}

	private static void assertSubscriberToken(Bundle answer) {
		assertEquals(answer.getString("resultString"), 102000, answer.getInt("resultCode"));
		assertEquals("13800138000", answer.getString("username"));
		assertEquals("passid1000001", answer.getString("passid"));
		assertNotNull(answer.getString("token"));
	}

	@Test
	public void wapOnMobileData() throws Exception {
		Bundle answer = token();
		assertSubscriberToken(answer);
		// With one SIM on mobile data the token comes from simId 0.
		assertEquals(0, answer.getInt("simId"));
	}

	@Test
	public void aKeyUpdateKeepsTheSimSlotAndThePlainUsername() throws Exception {
		// CMCC sits in slot 2 as the default subscription, so the token comes from simId 2.
		Phone.sims(Phone.IMSI_CUCC, Phone.IMSI_CMCC);
		Phone.defaultSim(2);
		assertEquals(2, token().getInt("simId"));
		// Setting lastUpdateKsTime for passid1000001 three days back makes the next command 3
		// update the key. It must keep simId 2 and leave one cached user, still with simId 2.
		Prefs.putLong(context, "lastUpdateKsTime" + "passid1000001", System.currentTimeMillis() - 3 * 86400000L);
		Bundle updated = run(command(3, "appid", APP, "logintype", ALL));
		assertSubscriberToken(updated);
		assertEquals(2, updated.getInt("simId"));
		JSONArray users = new JSONArray(run(command(7)).getString("userlist"));
		assertEquals(1, users.length());
		assertEquals(2, users.getJSONObject(0).getInt("simId"));
	}

	@Test
	public void withoutLoginTypesNoChannelIsTried() throws Exception {
		signIn(APP);
		// Without a logintype no channel is tried, and the answer is 102205.
		assertEquals(102205, run(command(3, "appid", APP)).getInt("resultCode"));
	}

	@Test
	public void dataSmsWithOneSim() throws Exception {
		// On Wi-Fi the test expects the login to go by data SMS.
		Phone.wifi();
		assertSubscriberToken(token());
	}

	@Test
	public void dataSmsWithTwoSims() throws Exception {
		Phone.wifi();
		Phone.sims(Phone.IMSI_CUCC, Phone.IMSI_CMCC);
		Phone.defaultSim(2);
		Bundle answer = token();
		assertSubscriberToken(answer);
		assertEquals(2, answer.getInt("simId"));
	}

	@Test
	public void aDataSmsThatIsNotSentFailsTheLogin() throws Exception {
		Phone.wifi();
		Phone.sims(Phone.IMSI_CUCC, Phone.IMSI_CMCC);
		Phone.defaultSim(2);
		// Both a failed send and no answer from the radio end the login with 102208.
		Radio.answer = Radio.Answer.FAILED;
		assertEquals(102208, token().getInt("resultCode"));
		Radio.answer = Radio.Answer.SILENT;
		assertEquals(102208, run(command(3, "appid", APP, "logintype", ALL)).getInt("resultCode"));
	}

	@Test
	public void withoutSimTheAppLogsInByHand() throws Exception {
		Phone.wifi();
		// No SIM and a key stored for a user entered by hand, with a mac built as hash(hash(n + r)
		// + naflist). Command 3 then gives 102201 together with the cached user list.
		Phone.sims();
		com.cmcc.sso.auth.AuthCache.updateUserInfo(context, "bob@example.com", "passid1000002", false, -1, "mannal");
		String ks = StringHashUtils.hash("n" + "r");
		KeyHandlerNative.storeKsByUser(context, "bob@example.com", "n", "r", 60, "b@x", 1, "UP", StringHashUtils.hash(ks + "UP"));
		Bundle answer = token();
		assertEquals(102201, answer.getInt("resultCode"));
		assertEquals(com.cmcc.sso.auth.AuthCache.getUsernames(context), answer.getString("userlist"));
	}

	private Bundle tokenBySim(int simno) throws InterruptedException {
		// command() puts simno as an int.
		return run(command(39, "appid", APP, "logintype", ALL, "simno", "" + simno));
	}

	@Test
	public void tokenBySimOverWapAndOverDataSms() throws Exception {
		// First CMCC is in slot 1 on mobile data, so SIM 1 logs in by WAP with simId 1. Then on
		// Wi-Fi with CMCC_2 in the default slot 2, SIM 2 logs in by data SMS with simId 2. Finally
		// simno 0 is used with a single CMCC SIM on mobile data.
		Phone.sims(Phone.IMSI_CMCC, Phone.IMSI_CUCC);
		signIn(APP);
		Bundle wap = tokenBySim(1);
		assertSubscriberToken(wap);
		assertEquals(1, wap.getInt("simId"));

		Phone.wifi();
		Phone.sims(Phone.IMSI_CUCC, Phone.IMSI_CMCC_2);
		Phone.defaultSim(2);
		Bundle sms = tokenBySim(2);
		assertSubscriberToken(sms);
		assertEquals(2, sms.getInt("simId"));

		Phone.mobileData();
		Phone.sims(Phone.IMSI_CMCC);
		assertSubscriberToken(tokenBySim(0));
	}

	@Test
	public void aCachedSimUserIsAnsweredOnce() throws Exception {
		Phone.sims(Phone.IMSI_CMCC, Phone.IMSI_CUCC);
		signIn(APP);
		assertSubscriberToken(tokenBySim(1));
		AtomicInteger answers = new AtomicInteger();
		// A second command 39 for SIM 1 after the user is cached. Command 7 is then run and 200 ms
		// more pass, so a second answer would show up in the count.
		sdk.addSimplePacket(command(39, "appid", APP, "logintype", ALL, "simno", "1"), result -> answers.incrementAndGet());
		run(command(7));
		Thread.sleep(200);
		assertEquals(1, answers.get());
	}

	@Test
	public void tokenBySimRefusals() throws Exception {
		Phone.sims(Phone.IMSI_CMCC, Phone.IMSI_CUCC);
		// Before signIn the answer is 102299. With one SIM, simno 3 and simno 2 give 102203. SIM 2
		// holding CUCC gives 102201. With no SIM, simno 0 gives 102203.
		assertEquals(102299, tokenBySim(1).getInt("resultCode"));
		Phone.sims(Phone.IMSI_CMCC);
		signIn(APP);
		assertEquals(102203, tokenBySim(3).getInt("resultCode"));
		assertEquals(102203, tokenBySim(2).getInt("resultCode"));
		Phone.sims(Phone.IMSI_CMCC, Phone.IMSI_CUCC);
		assertEquals(102201, tokenBySim(2).getInt("resultCode"));
		Phone.sims();
		assertEquals(102203, tokenBySim(0).getInt("resultCode"));
	}
}

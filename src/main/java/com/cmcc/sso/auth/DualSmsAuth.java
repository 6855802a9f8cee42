/*
 * Runs HS authentication for one chosen SIM by sending a random token in a data SMS and then
 * sending the same token in the HTTP request, so a Ks can be derived from it. The constructor
 * registers a broadcast receiver for the SMS-sent intent, and release() must unregister it and
 * stop the timeout timer. startSmsAuth() creates the result handler, sends the SMS and schedules a
 * timeout after 8000 ms. startHttpAuth() runs the base request, whose reply goes through
 * handleKsResponse() and verifyKs().
 */
package com.cmcc.sso.auth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxy;
import com.cmcc.sso.config.ServerUrls;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.SignatureHelper;
import com.cmcc.sso.util.StringHashUtils;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * 双卡短信认证中心
 * 
 */

public final class DualSmsAuth extends BaseAuth {
	/**
	 * A hash of two SecureRandom longs, the current time and the Android ID; the same value goes
	 * into the SMS, into params and into the native Ks call.
	 */
	private String rand;	
	private String isSipApp = null;
	private PendingIntent sentIntent;
	/**
	 * sendDataSms() calls this on failure, so it must be set before any send.
	 */
	SmsResultHandler smsResult;
	Timer timer;
	SmsSentReceiver sentReceiver;

	public DualSmsAuth(Context context, String isSipApp, String appid) {
		super(context, "HS", appid);
		this.isSipApp = isSipApp;
		SecureRandom random = new SecureRandom();
		rand = StringHashUtils.hash(Long.toString(random.nextLong())
		        + Long.toString(random.nextLong())
		        + Long.toString(System.currentTimeMillis())
		        + GbaProxy.getAndroidId(context));
		timer = new Timer();
		// The action string here must match the one in the filter registered below, or the sent
		// receiver never fires.
		sentIntent = PendingIntent.getBroadcast(context, 0, new Intent(
		        "DEFAUTL_SOUTH_SSO_SMS_SENT"), 0);
		sentReceiver = new SmsSentReceiver(this);
		context.registerReceiver(sentReceiver, new IntentFilter(
		        "DEFAUTL_SOUTH_SSO_SMS_SENT"));
	}

	/**
	 * 注销短信发送广播接收器并取消超时计时
	 */
	void release() {
		// Clearing timer also makes a later startSmsAuth() report failure instead of scheduling a
		// timeout.
		context.unregisterReceiver(sentReceiver);
		if (timer != null) {
			try {
				timer.cancel();
				timer = null;
			} catch (Exception e) {}
		}
	}

	void startHttpAuth(AuthCallback callback) {
		super.start(callback);
	}
	
	private boolean sendDataSms(int simId) {
		Log.debug("DualSmsHttpDefault sendDataSMS use sim card "
				+ simId + ", time "
				+ Thread.currentThread().getName());
		// The message is one marker byte followed by the rand bytes, so a 32-byte rand gives a
		// 33-byte message.
		byte[] randBytes = rand.getBytes();
		int length = 1 + randBytes.length;
		byte[] message = new byte[length];
		// 加入标识符
		message[0] = (byte) 0x30;
		System.arraycopy(randBytes, 0, message, 1, randBytes.length);
				
		boolean sent;
		try {
			// Reflection finds the active subscription whose slot index plus one equals simId, so
			// simId 1 means slot 0.
			Object subscriptionManager = Class
			        .forName("android.telephony.SubscriptionManager")
			        .getMethod("from", Context.class).invoke(null, context);
			Iterator infoIterator = ((List) subscriptionManager.getClass()
			        .getMethod("getActiveSubscriptionInfoList").invoke(subscriptionManager)).iterator();
			sent = false;
			while (infoIterator.hasNext()) {
				Object subInfo = infoIterator.next();
				if((Integer)subInfo.getClass().getMethod("getSimSlotIndex").invoke(subInfo) + 1 != simId) {
					continue;
				}
				int subid = (Integer)subInfo.getClass().getMethod("getSubscriptionId").invoke(subInfo);
				Log.debug("Sending sms using subid: " + subid);
				Object smsMgr =SmsManager.class.getMethod("getSmsManagerForSubscriptionId", int.class).invoke(null, subid);
				if(smsMgr != null) {
					int operator = GbaProxy.getSimOperator(context, simId);
					String dst = ServerUrls.getDatasmsDst(context, operator);
					// Returns false without notifying smsResult when no destination is set for
					// this operator.
					if (TextUtils.isEmpty(dst)) {
						return false;
					}
					
					Class<?> managerCls = smsMgr.getClass();
					// Sent to port 2000 with no delivery report; only sentIntent reports the
					// outcome.
					managerCls.getMethod("sendDataMessage", String.class, String.class, short.class, byte[].class, PendingIntent.class, PendingIntent.class)
								.invoke(smsMgr, dst, null, (short) 2000, message, sentIntent, null);
					sent = true;
				}
				// Stops at the first matching slot even if no SmsManager was found for it, and
				// then reports failure.
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			sent = false;
		}
		// A failure, a thrown exception or the absence of a matching subscription is reported at
		// once as a failed send.
		if (!sent) {
			smsResult.onSmsSent(false);
		}
		return sent;
	}
	
	@Override
	protected final void fillParams() {
		// Sends rand both as plain text and encrypted as encckek.
		params.put("rand", rand);
		params.put("encckek", SignatureHelper.getInstance(context)
		        .encrypt(rand));
		params.put("isSipApp", isSipApp);
	}

	public final void startSmsAuth(AuthCallback callback,int simId) {
		smsResult = new SmsResultImpl(this, callback);
		
		// simId is 1-based; zero or a negative value fails at once without sending.
		if (simId <= 0) {
			Log.warn("specified sim sms send failed..., simId: "+simId);
			smsResult.onSmsSent(false);
		} else {
			sendDataSms(simId);
			// A null timer means release() already ran, so the attempt is reported as failed.
			if(timer == null) {
				smsResult.onSmsSent(false);
			} else {
				// Sets the sim id before any HTTP step, so btid cache reads and writes use this
				// SIM.
				super.setSimId(simId);
				Log.info("timer set 8000ms, schedule start...");
				// 启动超时
				timer.schedule(new SmsTimeoutTask(this, callback),
		                8000L);
			}
		}
	}

	@Override
	protected final void handleResponse(Map map) {
		handleKsResponse(map);
	}

	@Override
	protected final boolean verifyKs(String uname, String nonce, long lifetime,
	        String btid, long sqn, String ksExt, String mac) {
		// Stores the Ks through the native handler using the same rand that was sent by SMS; an
		// empty nonce returns false, which the base class reports as 103117.
		boolean flag = false;
		/**
		 * auth master sdk ks计算本地调用
		 */
	    if (TextUtils.isEmpty(nonce)) { 
	    	Log.debug("nonce is null");
		} else {
			flag = KeyHandlerNative.storeKsByUser(context, uname, nonce, rand, lifetime, btid, sqn, ksExt, mac);
		}
		return flag;
	}
}

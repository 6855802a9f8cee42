/*
 * Part of the phone stand-in: the radio behind SmsManager. A data SMS reaches the sign-in server
 * stand-in and the radio answers the "sent" intent with RESULT_OK, or with a failure (or not at all)
 * when a test sets that.
 */
package com.cmcc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class Radio extends ShadowSmsManager {
	public enum Answer { SENT, FAILED, SILENT }

	/** How the radio answers the next data SMS. */
	public static volatile Answer answer = Answer.SENT;

	@Override
	@Implementation
	protected void sendDataMessage(String destination, String scAddress, short port, byte[] data,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		super.sendDataMessage(destination, scAddress, port, data, sentIntent, deliveryIntent);
		if (answer == Answer.SENT) {
			try {
				SsoServer.start().receiveDataSms(destination, data);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		if (sentIntent != null && answer != Answer.SILENT) {
			// Android fires the PendingIntent itself; this stub broadcasts its saved intent with
			// the code.
			RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(sentIntent).getSavedIntent(), null, null,
					null, answer == Answer.SENT ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
		}
	}
}

/*
 * Stand-in for the phone (Robolectric is the host; this only sets it up): android id, SIM cards and
 * their subscriptions, mobile data or Wi-Fi, the app's signature, the native library directory, the
 * granted permissions, fixed storage directories (the app's private files, emptied for each new
 * phone, and the SD card), and the radio that answers data SMS.
 * Shared by the tests and the example.
 */
package com.cmcc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Phone {
	public static final String ANDROID_ID = "5f2b9c0e4d7a1368";
	/** The app's signing certificate, as Signature.toCharsString() gives it; stubs/apps.txt registers it. */
	public static final String APP_SIGNATURE = "3082019a30820103a00302010202045c1d2e3f";
	public static final String IMSI_CMCC = "460001234567890";
	public static final String IMSI_CMCC_2 = "460071234567891";
	public static final String IMSI_CUCC = "460011234567892";

	private Phone() {
	}

	/** A phone with one China Mobile SIM on mobile data, ready for the SDK. */
	public static Context setUp() {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		File sdcard = new File(new File(System.getProperty("sso.library")).getParent(), "phone/sdcard");
		sdcard.mkdirs();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File files = new File(sdcard.getParentFile(), "files");
		delete(files);
		files.mkdirs();
		ReflectionHelpers.setField(app.getBaseContext(), "mFilesDir", files);
		app.getApplicationInfo().nativeLibraryDir = new File(System.getProperty("sso.library")).getParent();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] { new Signature(APP_SIGNATURE) };
		sims(IMSI_CMCC);
		mobileData();
		return app;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** Puts a SIM with each IMSI in slots 1, 2, ...; the first is the default data and SMS SIM. */
	public static void sims(String... imsis) {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		SubscriptionInfo[] infos = new SubscriptionInfo[imsis.length];
		for (int slot = 0; slot < imsis.length; slot++) {
			int subId = slot + 1;
			infos[slot] = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(subId)
					.setSimSlotIndex(slot).buildSubscriptionInfo();
			TelephonyManager simTm = ReflectionHelpers.callConstructor(TelephonyManager.class,
					ClassParameter.from(Context.class, app), ClassParameter.from(int.class, subId));
			shadowOf(simTm).setSubscriberId(imsis[slot]);
			shadowOf(tm).setTelephonyManagerForSubscriptionId(subId, simTm);
		}
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
		shadowOf(tm).setSubscriberId(imsis.length > 0 ? imsis[0] : null);
		shadowOf(tm).setSimState(imsis.length > 0 ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
		defaultSim(imsis.length > 0 ? 1 : SubscriptionManager.INVALID_SUBSCRIPTION_ID);
	}

	/** Makes the SIM in slot (1 or 2) the default for mobile data and SMS. */
	public static void defaultSim(int slot) {
		ShadowSubscriptionManager.setDefaultDataSubscriptionId(slot);
		ShadowSubscriptionManager.setDefaultSmsSubscriptionId(slot);
	}

	public static void mobileData() {
		network(ConnectivityManager.TYPE_MOBILE);
	}

	public static void wifi() {
		network(ConnectivityManager.TYPE_WIFI);
	}

	private static void network(int type) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** Waits for the latch while running what the SDK posts to the main thread (broadcasts, binds). */
	public static boolean await(CountDownLatch latch, long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (latch.await(20, TimeUnit.MILLISECONDS)) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Stand-in for the device's GBA service (a device service of another app, not rebuilt here), bound
 * through Robolectric: initialize answers event 1, requestKs_NAF answers event 2 with a challenge
 * encrypted as SignatureHelper does, respondChall answers event 3 with "ks,btid" when
 * ak = sha256hex(challenge + psk), else an error status. The sign-in server stand-in looks up the ks
 * of a btid this service issued.
 */
package com.cmcc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.proxy.IGbaService;
import com.cmcc.proxy.RemoteEventListener;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

public final class GbaService extends Binder implements IGbaService {
	private static final int SUCCESS = 31;
	private static final int AUTH_FAILED = 40;
	private static final Map<String, String> issued = new ConcurrentHashMap<String, String>();

	/** The pre-shared key the service checks the answer against; the SDK uses PSK_KEY_PLACEHOLDER. */
	public volatile String psk = "PSK_KEY_PLACEHOLDER";
	private volatile String challenge;

	private GbaService() {
		attachInterface(this, DESCRIPTOR);
	}

	/** Installs the service on the phone so that GbaHelper can bind it. */
	public static GbaService install() {
		GbaService service = new GbaService();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(GbaHelper.ACTION).setPackage(GbaHelper.PACKAGE),
				new ComponentName(GbaHelper.PACKAGE, GbaHelper.PACKAGE + ".GbaService"), service);
		return service;
	}

	static String ksOf(String btid) {
		return btid == null ? null : issued.get(btid);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public void initialize(boolean reinit, RemoteEventListener listener) throws RemoteException {
		listener.onRemoteEvent(1, SUCCESS, null);
	}

	@Override
	public void requestKs_NAF(String nafId, byte[] clientCert, RemoteEventListener listener) throws RemoteException {
		try {
			challenge = SsoServer.sha256(Long.toString(new SecureRandom().nextLong())).substring(0, 32);
			String key = SsoServer.sha256(Phone.ANDROID_ID).substring(0, 16);
			listener.onRemoteEvent(2, SUCCESS, SsoServer.encrypt(key, challenge).getBytes());
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			listener.onRemoteEvent(2, AUTH_FAILED, null);
		}
	}

	@Override
	public void respondChall(String ak, RemoteEventListener listener) throws RemoteException {
		try {
			if (challenge == null || !SsoServer.sha256(challenge + psk).equals(ak)) {
				listener.onRemoteEvent(3, AUTH_FAILED, null);
				return;
			}
			String btid = "gba" + SsoServer.sha256(challenge).substring(0, 24) + "@bsf.example";
			String ks = SsoServer.sha256(btid + psk);
			issued.put(btid, ks);
			listener.onRemoteEvent(3, SUCCESS, (ks + "," + btid).getBytes());
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			listener.onRemoteEvent(3, AUTH_FAILED, null);
		}
	}
}

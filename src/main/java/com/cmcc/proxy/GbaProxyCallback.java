/*
 * Runs a three-step GBA exchange with a remote service. Each remote event carries an event code, a
 * status and optional data, and the handler either sends the next service request, with itself as
 * listener, or reports a failure or the final success through the supplied GbaCallback. Event 1
 * sends the client certificate from assets to requestKs_NAF. Event 2 decrypts the returned
 * challenge and answers it through respondChall. Event 3 splits the reply into key and BTID. The
 * callbackEnabled flag is on by default and gates every event.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.os.RemoteException;

import com.cmcc.sso.files.SsoFileUtils;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.SignatureHelper;
import com.cmcc.sso.util.StringHashUtils;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * 这个回调类是GBA功能类内部使用的，外部不需要使用以及了解。
 */
public final class GbaProxyCallback extends RemoteEventListener {

	/**
	 * When false, each incoming event is only logged and dropped, so the GbaCallback never
	 * receives a result for it.
	 */
	private boolean callbackEnabled = true;
	private GbaCallback callback = null;
	private Context context = null;
	
	public GbaProxyCallback(Context context, GbaCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public final void setCallbackEnabled(boolean callbackEnabled) {
		this.callbackEnabled = callbackEnabled;
	}

	public final boolean isCallbackEnabled() {
		return callbackEnabled;
	}

	// GBA代理的事件回调：依次处理初始化、requestKs_NAF和respondChall的结果，
	// 失败或最终成功时通过callback返回结果。
	@Override
	public final void onRemoteEvent(int eventCode, int statusCode, byte[] eventData) throws RemoteException {
		Log.info(GbaCodes.describe(eventCode, statusCode));

		if (!callbackEnabled) {
			Log.error("accept call back is not set, refuse gba proxy callback...");
			return;
		}

		switch (eventCode) {
		case 1:
			do {
				// A non-success status ends the flow here; break leaves only the do-while, and the
				// case's own break follows it.
				if (statusCode != GbaCodes.STATUS_SUCCESS) {
					Log.error("gba initialize error, errorCode: " + statusCode);
					callback.onResult(GbaProxy.failureResult());
					break;
				}

				// The asset is parsed as an X.509 certificate and its encoded bytes are sent;
				// failure to open or parse it, or an exception from the request call, is reported
				// as a failure result.
				try (InputStream inStream = SsoFileUtils.openAsset("clientCert.crt")) {
				    CertificateFactory certFactory =
                        CertificateFactory.getInstance("X.509");
				    Certificate certificate =
                        certFactory.generateCertificate(inStream);
					
					GbaHelper.service.requestKs_NAF(GbaCodes.getNafId(),
							certificate.getEncoded(), this);
					
				} catch (Exception e) {
					e.printStackTrace();
					Log.error("open public-cert failed, callback...!");
					callback.onResult(GbaProxy.failureResult());
				} 
			} while (false);
			break;
		case 2:
			do {
				// Decrypt the challenge code and respond to the challenge

				if (statusCode != GbaCodes.STATUS_SUCCESS || eventData == null) {
					Log.error("requestKs_Naf error, errorCode: " + statusCode + ", callback...");
					callback.onResult(GbaProxy.failureResult());
					break;
				}

				SignatureHelper signatureHelper = SignatureHelper.getInstance(context);
				String challengeCode = new String(eventData);
				// The event data is read as text and decrypted; a null or empty decrypted value
				// fails the flow just below.
				challengeCode = signatureHelper.decrypt(challengeCode);

				Log.info("chanllege code from gba proxy decrypted.");

				if (challengeCode == null || challengeCode.length() == 0) {
					Log.error("requestKs_NAF() return error: challenge code empty, callback...");
					callback.onResult(GbaProxy.failureResult());
					break;
				}

				// The answer is a hash of the challenge followed by a fixed suffix; passing this
				// listener makes the service's reply arrive here as event 3.
				String ak = StringHashUtils.hash(challengeCode + "PSK_KEY_PLACEHOLDER");
				GbaHelper.service.respondChall(ak, this);
			} while (false);
			break;
		case 3:
			do {
				// Process the result of respondChall()

				if (statusCode != GbaCodes.STATUS_SUCCESS) {
					Log.info("respondChall error, errorCode: " + statusCode + ", callback...");
					callback.onResult(GbaProxy.failureResult());
					break;
				}
				if (eventData == null || eventData.length == 0) {
					Log.info("respondChall NAF_ks is empty, callback...!");
					callback.onResult(GbaProxy.failureResult());
					break;
				}
				Log.info("respondChall chanllege SUCCEEDED!");
				// The reply text is split on commas: element 0 is the key and element 1 the BTID,
				// so the data must contain at least one comma.
				String[] resp = (new String(eventData)).split(",");
				String ks = resp[0];

				Log.info("++++ KS_NAF received");
				Log.info("++++ BTID: " + resp[1]);
				Log.info("get ks_naf and btid succeed");

				callback.onResult(GbaProxy.successResult(resp[1], ks));
				break;
			} while (false);
			break;
		}
	}
}

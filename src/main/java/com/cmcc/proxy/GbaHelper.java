/*
 * Binds to the device's GBA service by action and package, and keeps the local interface in a
 * shared volatile field that GbaProxy reads. The field is set when the connection arrives and
 * cleared on disconnect or when the binder is null.
 */
package com.cmcc.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cmcc.sso.util.Log;

// 绑定设备上的GBA服务
public final class GbaHelper {
	public static final String ACTION = "com.cmcc.gba.action.GBA_SERVICE";
	public static final String PACKAGE = "com.cmcc.gba";

	public static volatile IGbaService service = null;

	private static final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder's local interface is looked up by the service descriptor and cast; when
			// none is found, the field stays null.
			service = binder == null ? null : (IGbaService) binder.queryLocalInterface(IGbaService.DESCRIPTOR);
			Log.info("gba service connected: " + name);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static synchronized void initGba(Context context) {
		// An already connected service skips the bind call.
		if (service != null) {
			return;
		}
		try {
			// The application context is used, so the binding does not depend on the caller's
			// context; a bind that throws is logged and leaves service null.
			context.getApplicationContext().bindService(new Intent(ACTION).setPackage(PACKAGE), connection,
					Context.BIND_AUTO_CREATE);
		} catch (RuntimeException e) {
			Log.info("gba service not bound: " + e);
		}
	}

	public static boolean isGbaAvailable(Context context) {
		return service != null;
	}
}

/*
 * Commands come in as a Bundle plus one of two callback types, matching Packet's two constructors.
 */
package com.cmcc.sso.service;

import android.content.Context;
import android.os.Bundle;

// SSO核心对外提供的调用
public interface SsoServiceDao {
	void start(Context context);

	void addPacket(Bundle bundle, IPCCallback callback);

	void addSimplePacket(Bundle bundle, SimpleQuickHttpRequest.Callback callback);

	void cancelThread();
}

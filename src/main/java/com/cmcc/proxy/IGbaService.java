/*
 * Binder interface that the GBA service exposes, looked up by DESCRIPTOR; each call answers
 * asynchronously through the RemoteEventListener passed to it.
 */
package com.cmcc.proxy;

import android.os.IInterface;
import android.os.RemoteException;

// 设备上GBA服务的接口，由GbaHelper绑定得到
public interface IGbaService extends IInterface {
	/**
	 * GbaHelper looks up the binder's local interface with this string.
	 */
	String DESCRIPTOR = "com.cmcc.proxy.IGbaService";

	void initialize(boolean reinit, RemoteEventListener listener) throws RemoteException;

	void requestKs_NAF(String nafId, byte[] clientCert, RemoteEventListener listener) throws RemoteException;

	void respondChall(String ak, RemoteEventListener listener) throws RemoteException;
}

/*
 * Abstract listener through which GBA service calls report each event with its status and data
 * bytes.
 */
package com.cmcc.proxy;

import android.os.RemoteException;

// GBA服务的事件回调：1 初始化，2 requestKs_NAF，3 respondChall；状态31为成功
public abstract class RemoteEventListener {
	public abstract void onRemoteEvent(int eventCode, int statusCode, byte[] eventData) throws RemoteException;
}

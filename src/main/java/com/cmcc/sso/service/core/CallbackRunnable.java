/*
 * Pairs an IPCCallback with its result Bundle so delivery can run as a task; each run calls
 * onResult with that same Bundle, so callback must be non-null.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.service.IPCCallback;

// 把结果交给绑定服务的调用方
final class CallbackRunnable implements Runnable {
	private final BusinessThread thread;
	private final IPCCallback callback;
	private final Bundle data;

	CallbackRunnable(BusinessThread thread, IPCCallback callback, Bundle data) {
		this.thread = thread;
		this.callback = callback;
		this.data = data;
	}

	@Override
	public void run() {
		callback.onResult(data);
	}
}

/*
 * Pairs an in-process Callback with its result Bundle for delivery as a task; each run calls
 * onResult with that same Bundle, and callback must be non-null.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.service.SimpleQuickHttpRequest;

// 把结果交给同进程的调用方
final class SimpleCallbackRunnable implements Runnable {
	private final BusinessThread thread;
	private final SimpleQuickHttpRequest.Callback callback;
	private final Bundle data;

	SimpleCallbackRunnable(BusinessThread thread, SimpleQuickHttpRequest.Callback callback, Bundle data) {
		this.thread = thread;
		this.callback = callback;
		this.data = data;
	}

	@Override
	public void run() {
		callback.onResult(data);
	}
}

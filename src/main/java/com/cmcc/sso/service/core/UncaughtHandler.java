/*
 * The stack trace is logged only while Log is enabled, but the 102299 reply is sent regardless.
 */
package com.cmcc.sso.service.core;

import com.cmcc.sso.util.Log;

// 业务线程中未捕获的错误：记录日志并以102299回复正在等待的调用方
final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
	private final BusinessThread thread;

	UncaughtHandler(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Log.error("business thread died: " + android.util.Log.getStackTraceString(e));
		thread.sendResult(102299, null, 0);
	}
}

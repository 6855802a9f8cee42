/*
 * Lets the business thread's checkNewVersion be scheduled as a plain Runnable.
 */
package com.cmcc.sso.service.core;

// 每次返回结果后检查SDK新版本（每天一次）
final class NotifyRunnable implements Runnable {
	private final BusinessThread thread;

	NotifyRunnable(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		thread.checkNewVersion();
	}
}

/*
 * Holds one queued command, its parameter Bundle plus the callback for its reply. Each constructor
 * sets only one of the two callback kinds and leaves the other null, so a reader tells bound
 * callers from in-process ones by which getter is non-null.
 */
package com.cmcc.sso.model;

import android.os.Bundle;

import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;

// 一条待处理的命令：命令参数及其中一种回调
public final class Packet {
	private final Bundle bundle;
	private IPCCallback callback;
	private SimpleQuickHttpRequest.Callback simpleCallback;

	public Packet(Bundle bundle, IPCCallback callback) {
		this.bundle = bundle;
		this.callback = callback;
	}

	public Packet(Bundle bundle, SimpleQuickHttpRequest.Callback simpleCallback) {
		this.bundle = bundle;
		this.simpleCallback = simpleCallback;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public IPCCallback getCallback() {
		return callback;
	}

	public SimpleQuickHttpRequest.Callback getSimpleCallback() {
		return simpleCallback;
	}
}

/*
 * Base for code-only replies: onResult sends the mapped code with no data, and subclasses override
 * it to act before calling super.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;

/**
 * 只返回结果码的请求：服务器的103000回复为102000，其他结果码原样回复
 */
class ServerCodeCallback implements AuthCallback {
	final BusinessThread thread;

	ServerCodeCallback(BusinessThread thread) {
		this.thread = thread;
	}

	static int toSdkCode(Bundle result) {
		int code = result.getInt("resultCode");
		return code == 103000 ? 102000 : code;
	}

	@Override
	public void onResult(Bundle result) {
		thread.sendResult(toSdkCode(result), null, 0);
	}
}

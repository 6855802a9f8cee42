/*
 * Uses the inherited mapping: server 103000 reaches the caller as 102000.
 */
package com.cmcc.sso.service.core;

// 下发短信验证码（命令13）的结果
final class ValidCodeCallback extends ServerCodeCallback {
	ValidCodeCallback(BusinessThread thread) {
		super(thread);
	}
}

/*
 * Relies entirely on ServerCodeCallback's code mapping, with no extra handling here.
 */
package com.cmcc.sso.service.core;

// 以密码和验证码注销账号（命令19）的结果
final class SmsCodeCallback extends ServerCodeCallback {
	SmsCodeCallback(BusinessThread thread) {
		super(thread);
	}
}

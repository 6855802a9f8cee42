/*
 * No added behaviour; the inherited onResult sends the mapped code without data.
 */
package com.cmcc.sso.service.core;

// 校验短信验证码（命令17）的结果
final class ValidCodeVerifyCallback extends ServerCodeCallback {
	ValidCodeVerifyCallback(BusinessThread thread) {
		super(thread);
	}
}

/*
 * Plain ServerCodeCallback: 103000 becomes 102000 and other codes are passed on.
 */
package com.cmcc.sso.service.core;

// 重置密码（命令18）的结果
final class PasswordCallback extends ServerCodeCallback {
	PasswordCallback(BusinessThread thread) {
		super(thread);
	}
}

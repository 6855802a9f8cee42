/*
 * No overrides: ServerCodeCallback reports 102000 for 103000, other codes as received.
 */
package com.cmcc.sso.service.core;

// 修改密码（命令12）的结果
final class ChangePasswordCallback extends ServerCodeCallback {
	ChangePasswordCallback(BusinessThread thread) {
		super(thread);
	}
}

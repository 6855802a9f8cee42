/*
 * Pure ServerCodeCallback; any code besides 103000 reaches the caller unchanged.
 */
package com.cmcc.sso.service.core;

// 注册新用户（命令10）的结果
final class WapLoginCallback extends ServerCodeCallback {
	WapLoginCallback(BusinessThread thread) {
		super(thread);
	}
}

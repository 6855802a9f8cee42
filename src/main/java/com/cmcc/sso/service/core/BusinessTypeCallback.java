/*
 * Inherits ServerCodeCallback unchanged; 103000 maps to 102000, other codes pass through.
 */
package com.cmcc.sso.service.core;

// 以密码和验证码确认用户（命令11）的结果
final class BusinessTypeCallback extends ServerCodeCallback {
	BusinessTypeCallback(BusinessThread thread) {
		super(thread);
	}
}

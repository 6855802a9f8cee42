/*
 * HttpRequest invokes these from its own worker thread.
 */
package com.cmcc.sso.util;

import java.util.Map;

// HttpRequest的结果：服务器应答（JSON对象的各字段）或错误码
public interface ResponseCallback {
	void onResponse(Map response);

	void onError(int errorCode);
}

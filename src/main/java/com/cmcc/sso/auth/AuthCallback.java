/*
 * Single-method callback through which auth requests deliver their result Bundle.
 */
package com.cmcc.sso.auth;

import android.os.Bundle;

// 认证请求的结果：resultCode及服务器返回的信息
public interface AuthCallback {
	void onResult(Bundle result);
}

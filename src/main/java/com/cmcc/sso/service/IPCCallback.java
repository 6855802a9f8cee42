/*
 * One-method interface; CallbackRunnable calls it with the result Bundle.
 */
package com.cmcc.sso.service;

import android.os.Bundle;

// 绑定SSO服务的调用方接收结果的回调
public interface IPCCallback {
	void onResult(Bundle result);
}

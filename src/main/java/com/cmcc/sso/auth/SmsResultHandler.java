/*
 * Single callback that receives whether the data SMS was sent.
 */
package com.cmcc.sso.auth;

// 数据短信的发送结果
interface SmsResultHandler {
	void onSmsSent(boolean sent);
}

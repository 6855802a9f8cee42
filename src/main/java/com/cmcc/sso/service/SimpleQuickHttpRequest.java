/*
 * Serves only as the enclosing type of the in-process result Callback.
 */
package com.cmcc.sso.service;

import android.os.Bundle;

public final class SimpleQuickHttpRequest {
	// 同进程调用方接收结果的回调
	public interface Callback {
		void onResult(Bundle result);
	}
}

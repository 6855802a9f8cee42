/*
 * Adapts the HTTP layer's ResponseCallback to a BaseAuth by forwarding responses and error codes
 * to it, and turns response maps into result Bundles.
 */
package com.cmcc.sso.auth;

import android.os.Bundle;

import com.cmcc.sso.util.ResponseCallback;

import java.util.Iterator;
import java.util.Map;

// 把HttpRequest的应答交给发起请求的BaseAuth
final class AuthResponseHandler implements ResponseCallback {
	private final BaseAuth auth;

	AuthResponseHandler(BaseAuth auth) {
		this.auth = auth;
	}

	@Override
	public void onResponse(Map response) {
		auth.handleResponse(response);
	}

	@Override
	public void onError(int errorCode) {
		auth.handleError(errorCode);
	}

	// 应答的各字段放入结果，resultCode为整数
	static Bundle toResultBundle(Map response) {
		Bundle result = new Bundle();
		for (Iterator it = response.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			result.putString((String) entry.getKey(), (String) entry.getValue());
		}
		// resultCode is stored again as an int under the same key, replacing its string copy; a
		// missing or non-numeric code throws NumberFormatException.
		result.putInt("resultCode", Integer.parseInt((String) response.get("resultCode")));
		return result;
	}
}

/*
 * UP key auth that adds the username and the password encrypted with SignatureHelper; the
 * package-private constructor lets subclasses reuse it under another type.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.util.SignatureHelper;

// 用户名密码认证（UP）
public class PasswordLoginRequest extends KeyAuth {
	private final String password;

	public PasswordLoginRequest(Context context, String username, String password, String isSipApp, String appId) {
		this(context, "UP", username, password, isSipApp, appId);
	}

	/**
	 * SmsCodeLoginRequest calls this with type DUP and passes the SMS code as the password.
	 */
	PasswordLoginRequest(Context context, String type, String username, String password, String isSipApp,
			String appId) {
		super(context, type, isSipApp, appId);
		this.username = username;
		this.password = password;
	}

	@Override
	protected void fillParams() {
		super.fillParams();
		params.put("username", username);
		params.put("password", SignatureHelper.getInstance(context).encrypt(password));
	}
}

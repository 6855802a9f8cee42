/*
 * Each decrypt call throws UnsupportedOperationException, whatever string it is given.
 */
package com.cmcc.sso.util.crypto;

// 隐藏字符串的解密器：这些字符串不在本工程中解码，decrypt总是失败，
// KeyHandlerNative.getKeyByIndex因此返回null。
public final class AesCipher {
	public byte[] decrypt(String data) {
		throw new UnsupportedOperationException("hidden strings are not decoded here");
	}
}

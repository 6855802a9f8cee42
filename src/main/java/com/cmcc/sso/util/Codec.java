/*
 * Base64-encodes bytes on a single line, as NO_WRAP adds no line breaks.
 */
package com.cmcc.sso.util;

import android.util.Base64;

public final class Codec {
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}

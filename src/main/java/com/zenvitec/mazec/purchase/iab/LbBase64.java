/*
 * Wraps Android Base64 decoding so malformed input surfaces as the checked
 * LbBase64DecoderException instead of IllegalArgumentException.
 */
package com.zenvitec.mazec.purchase.iab;

import android.util.Base64;

public class LbBase64 {
	public static byte[] decode(String s) throws LbBase64DecoderException {
		try {
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new LbBase64DecoderException(e.getMessage());
		}
	}
}

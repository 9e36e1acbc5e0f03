/*
 * Checked exception that LbBase64.decode throws for malformed input, carrying the platform's
 * message.
 */
package com.zenvitec.mazec.purchase.iab;

public class LbBase64DecoderException extends Exception {
	public LbBase64DecoderException(String message) {
		super(message);
	}
}

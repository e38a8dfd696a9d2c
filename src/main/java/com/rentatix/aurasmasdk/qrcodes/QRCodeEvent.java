/*
 * Holds a parsed code result fixed at construction; each subclass supplies the event type that
 * handlers switch on.
 */
package com.rentatix.aurasmasdk.qrcodes;

import com.google.zxing.client.result.ParsedResult;

public abstract class QRCodeEvent {
	private ParsedResult result;
	
	protected QRCodeEvent(ParsedResult result) {
		this.result = result;
	}
	
	public ParsedResult getResult() {
		return result;
	}
	
	abstract QRCodeEventType getQRCodeEventType();

}

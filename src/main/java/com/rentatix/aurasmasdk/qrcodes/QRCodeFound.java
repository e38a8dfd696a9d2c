/*
 * Carries a parsed code result and reports the found event type, which the signaller switches on.
 */
package com.rentatix.aurasmasdk.qrcodes;

import com.google.zxing.client.result.ParsedResult;

public class QRCodeFound extends QRCodeEvent{
	
	public QRCodeFound(ParsedResult result) {
		super(result);
	}
	
	@Override
	QRCodeEventType getQRCodeEventType() {
		return QRCodeEventType.QR_CODE_FOUND;
	}

}

/*
 * Carries a parsed code result and reports the dropped event type, which the signaller switches
 * on.
 */
package com.rentatix.aurasmasdk.qrcodes;

import com.google.zxing.client.result.ParsedResult;

public class QRCodeDropped extends QRCodeEvent{
	
	public QRCodeDropped(ParsedResult result) {
		super(result);
	}

	@Override
	QRCodeEventType getQRCodeEventType() {
		return QRCodeEventType.QR_CODE_DROPPED;
	}
}

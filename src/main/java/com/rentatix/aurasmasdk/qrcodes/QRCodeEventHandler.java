/*
 * Callback contract through which code found and dropped events reach a listener.
 */
package com.rentatix.aurasmasdk.qrcodes;

public interface QRCodeEventHandler {
	
	void onQRCodeEvent(QRCodeEvent qrCodeEvent);

}

package com.rentatix.aurasmasdk.qrcodes;

/**
 * The kinds of QR code event that QRCodeSignaller switches on.
 */
enum QRCodeEventType {
	QR_CODE_FOUND,
	QR_CODE_DROPPED
}

/*
 * Throttles camera frames into background decodes and turns the stream of hits and misses into
 * code found and dropped events. Each accepted frame is copied and decoded on the context's
 * threading model. processQRCodeResult then compares the result with the last code seen, which is
 * kept in volatile fields. It hides the scanning animation when a new code appears and shows it
 * again once that code has been missed long enough.
 */
package com.rentatix.aurasmasdk.qrcodes;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.tracking.ScanningAnimationHandler;
import com.rentatix.aurasmasdk.util.ALog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

public class QRMatcherHelper {

	private static final ALog LOG = new ALog("QRMatcherHelper");
	private static int MISS_LIMIT = 3;
	/**
	 * Integer division gives 166 ms, the minimum gap between decode starts.
	 */
	private static int SCAN_INTERVAL = 500/MISS_LIMIT;

	private final ScanningAnimationHandler scanningAnimationHandler;
	private final QRCodeSignaller qrCodeSignaller;
	private final RentatixContext rentatixContext;

	private volatile long lastScan = 0;
	private volatile ParsedResult lastQRCode = null;
	private volatile int missCount = 0;

	public QRMatcherHelper(final ScanningAnimationHandler scanningAnimationHandler, final RentatixContext rentatixContext, final QRCodeSignaller qrCodeSignaller) {
		this.scanningAnimationHandler = scanningAnimationHandler;
		this.rentatixContext = rentatixContext;
		this.qrCodeSignaller = qrCodeSignaller;
	}

	public void getQRResult(final byte[] imageData, final int imageWidth, final int imageHeight) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastScan > SCAN_INTERVAL) {
			// Set before posting so that frames arriving while this decode is queued are skipped.
			// It is set again when the decode finishes, so the next gap is counted from the end of
			// the decode.
			lastScan = currentTime;
			// The camera reuses imageData once the frame callback returns, so the posted decode reads a copy.
			final byte[] frame = imageData.clone();
			rentatixContext.postOnThreadingModel(new Runnable() {
				@Override
				public void run() {
					// Only the left nine tenths of the width are read, at full height and without
					// flipping. For a 640-pixel-wide frame that is 640 - 64 = 576 columns.
					LuminanceSource source = new PlanarYUVLuminanceSource(frame, imageWidth, imageHeight, 0, 0, imageWidth - imageWidth / 10, imageHeight, false);
					BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
					Result result = null;
					try {
						result = new MultiFormatReader().decode(bitmap);
					} catch (NotFoundException e) {
						// no code in this frame, result stays null
					}
					try {
						processQRCodeResult(result);
					} catch (RentatixException e) {
						LOG.error("Error processing QR Code", e);
					}
					lastScan = System.currentTimeMillis();
				}
			});
		}
	}

	@IncreasedVisibilityForTests
	protected void processQRCodeResult(final Result currentResult) throws RentatixException {
		if (currentResult != null) {
			missCount = 0;
			ParsedResult parsedResult = ResultParser.parseResult(currentResult);
			// Codes are compared by their parsed text, so seeing the same code again raises no
			// event. A different code drops the old one before the new one is reported found.
			if (lastQRCode == null || !lastQRCode.toString().equals(parsedResult.toString())) {
				scanningAnimationHandler.hideScanningAnimation();
				if(lastQRCode != null){
					qrCodeSignaller.onQRCodeEvent(new QRCodeDropped(lastQRCode));
				}
				lastQRCode = parsedResult;
				qrCodeSignaller.onQRCodeEvent(new QRCodeFound(parsedResult));
			}
		} else if (missCount >= MISS_LIMIT) {
			// Reached on the fourth consecutive miss, because misses one to three only raise
			// missCount from 0 to 3. missCount is not reset here, so further misses come straight
			// back here with nothing left to drop.
			if(lastQRCode != null){
				scanningAnimationHandler.showScanningAnimation();
				ParsedResult parsedResultTemp = lastQRCode;
				// Cleared before signalling, so the next hit counts as a new code and is reported
				// found.
				lastQRCode = null;
				qrCodeSignaller.onQRCodeEvent(new QRCodeDropped(parsedResultTemp));
			}
		} else {
			// Any hit resets this counter to 0, so only consecutive misses count toward the limit.
			missCount++;
		}
	}

}

/*
 * Reports whether a scanned QR URI contains any entry of validUrls, lowercasing both sides in the
 * default locale so letter case never prevents a match.
 */
package com.hp.linkreadersdk.mic;

import java.util.Locale;

public class QRCodeMICVerifier {
    String[] validUrls = {
        "http://qr-vendor.example/go/qr"
    };

    public QRCodeMICVerifier() {}

    public boolean isSecureLabelQrCode(String qrCodeUri) {
        boolean result = false;

        for (String url: validUrls) {
            if (qrCodeUri.toLowerCase(Locale.getDefault()).contains(url.toLowerCase(Locale.getDefault()))) {
                result = true;
                break;
            }
        }

        return result;
    }
}

package com.hp.linkreadersdk.resolver.factories;

import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;

/**
 * Builds the dialer intent for a telephone QR code.
 */
public class PhoneIntentFactory {

    @Inject
    public PhoneIntentFactory() {
    }

    /**
     * The number is shown in the dialer, not called. "TEL:" is accepted in any case.
     */
    public Intent createPhoneIntentFromQRCode(String qrCode) {
        String number = qrCode.trim().replaceFirst("(?i)^tel:", "");
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
    }
}

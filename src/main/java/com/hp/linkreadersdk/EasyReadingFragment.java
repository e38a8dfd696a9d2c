package com.hp.linkreadersdk;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;
import com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory;
import com.hp.linkreadersdk.scan.ScanEntry;

/**
 * The scanning screen's fragment: starts what TriggerHandler found.
 */
public class EasyReadingFragment extends Fragment {
    private final long sessionStartMillis = SystemClock.elapsedRealtime();

    /**
     * Milliseconds since the scanning session began.
     */
    public String getSessionDuration() {
        return String.valueOf(SystemClock.elapsedRealtime() - sessionStartMillis);
    }

    public void startPayoffIntentForQRCode(Intent intent, QRCodeKnownTypes qrCodeType) {
        startActivity(intent);
    }

    public void startPayoffActivityForWatermark(String watermarkId, PayoffIntentFactory payoffIntentFactory, ScanEntry scanEntry) {
        Intent intent = payoffIntentFactory.fromWatermarkId(watermarkId);
        intent.putExtra("PARTIAL_SCAN_ENTRY", scanEntry);
        startActivity(intent);
    }
}

package com.hp.linkreadersdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.dialog.OpenQRCodeDialog;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;
import com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory;
import com.hp.linkreadersdk.scan.ScanEntry;
import com.hp.linkreadersdk.scan.TriggerHandler;

import javax.inject.Inject;

/**
 * The scanning screen's fragment: hands what is detected to TriggerHandler and starts what it
 * found.
 */
public class EasyReadingFragment extends Fragment implements OpenQRCodeDialog.QRCodeDialogListener {
    private final long sessionStartMillis = SystemClock.elapsedRealtime();
    @Inject
    TriggerHandler triggerHandler;
    @Inject
    IconRepositoryService iconRepositoryService;
    private Intent pendingPayoffIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injector.getObjectGraph().inject(this);
        triggerHandler.setScanFragment(this);
        // Also records the setup that each scan's log row refers to.
        iconRepositoryService.retrieveIconRepository();
    }

    /**
     * Milliseconds since the scanning session began.
     */
    public String getSessionDuration() {
        return String.valueOf(SystemClock.elapsedRealtime() - sessionStartMillis);
    }

    /**
     * A web address is shown for the user to accept before it opens; other codes open at once.
     */
    public void startPayoffIntentForQRCode(Intent intent, QRCodeKnownTypes qrCodeType) {
        if (qrCodeType == QRCodeKnownTypes.URL && intent.hasExtra("intentForQrCode")) {
            pendingPayoffIntent = intent;
            OpenQRCodeDialog dialog = OpenQRCodeDialog.newInstance((Intent) intent.getParcelableExtra("intentForQrCode"));
            dialog.setQRCodeDialogListener(this);
            dialog.show(getFragmentManager(), OpenQRCodeDialog.TAG);
        } else {
            startActivity(intent);
        }
    }

    public void startPayoffActivityForWatermark(String watermarkId, PayoffIntentFactory payoffIntentFactory, ScanEntry scanEntry) {
        Intent intent = payoffIntentFactory.fromWatermarkId(watermarkId);
        intent.putExtra("PARTIAL_SCAN_ENTRY", scanEntry);
        startActivity(intent);
    }

    @Override
    public void onAccept() {
        startActivity(pendingPayoffIntent);
    }

    @Override
    public void onCancel() {
        pendingPayoffIntent = null;
    }
}

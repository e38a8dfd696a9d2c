/*
 * Thin facade: asks QRCodeMICVerifier whether a scanned QR URI belongs to a secure label, and
 * shows the MIC redirection dialog through the given fragment's fragment manager.
 */
package com.hp.linkreadersdk.mic;

import android.support.v4.app.Fragment;

public class MicHelper {
    private QRCodeMICVerifier qrCodeMICVerifier;

    public MicHelper() {
        qrCodeMICVerifier = new QRCodeMICVerifier();
    }

    public boolean isSecureLabelQrCode(String qrCodeUri) {
        return qrCodeMICVerifier.isSecureLabelQrCode(qrCodeUri);
    }

    public void showRedirectionDialogToMic(Fragment fragment) {
        MICAppRedirectionDialog dialog = MICAppRedirectionDialog.createDialogForAppRedirection();
        dialog.show(fragment.getFragmentManager(), MICAppRedirectionDialog.TAG);
    }
}

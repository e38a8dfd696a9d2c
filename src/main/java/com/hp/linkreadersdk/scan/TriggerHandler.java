/*
 * Turns a detected QR code or watermark into a payoff. It records a ScanInfo log row, saves or
 * reuses an offline ScanEntry, and has the scan fragment either start the payoff or show an error
 * dialog. The ScanInfo under construction is kept in current: logScanInfo sets it, and the helper
 * methods then update and save it again, so logging must come first. setScanFragment must be
 * called before any detection method, since every path uses the fragment. The constructor
 * registers the instance on the event bus.
 */
package com.hp.linkreadersdk.scan;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;

import com.activeandroid.query.Select;
import com.talbemex.dms.helpers.camerahelper.CameraWrapper;
import com.google.common.base.Optional;
import com.hp.linkreadersdk.EasyReadingFragment;
import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.mic.MicHelper;
import com.hp.linkreadersdk.payoff.DialogsControl;
import com.hp.linkreadersdk.payoff.PayoffStatus;
import com.hp.linkreadersdk.presenter.ErrorPresenter;
import com.hp.linkreadersdk.resolver.PayloadSource;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;
import com.hp.linkreadersdk.resolver.ResolveStatus;
import com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory;
import com.hp.linkreadersdk.utils.FlashHelper;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class TriggerHandler {

    public static final String QR_CODE_TYPE_LABEL = "qrCodeTypeLabel";

    TelephonyManager telephonyManager;
    
    @Inject
    FlashHelper flashHelper;
    
    /**
     * Stored as the flash status in place of a camera flash mode when the device has no flash.
     */
    private static final String NO_FLASH = "NO FLASH";
    
    protected Context context;
    PayoffIntentFactory payoffIntentFactory;

    private MicHelper micHelper;
    private EasyReadingFragment scanFragment;
    private ScanInfo current;
    private Bus bus;


    DialogsControl dialogsControl;
    
    @Inject
    public TriggerHandler(Context context, PayoffIntentFactory payoffIntentFactory, FlashHelper flashHelper, DialogsControl dialogsControl, Bus bus) {
        this.context = context;
        this.payoffIntentFactory = payoffIntentFactory;
        this.flashHelper = flashHelper;
        this.dialogsControl = dialogsControl;
        this.micHelper = new MicHelper();
        this.bus = bus;
        this.bus.register(this);
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio.
     */
    public boolean isTelephonyServiceAvailable() {
        TelephonyManager telephonyManager =
                ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public void qrCodeDetected(String qrCodeUri, String detectorVersion) {
        // The byte order mark is stripped first, so the secure-label test, the log and the intent
        // lookup all see the same text.
        qrCodeUri = QRCodeKnownTypes.removeBOMFromURI(qrCodeUri);
        // Secure-label codes only get the redirection dialog; no ScanInfo is logged and no entry
        // is saved.
        if (micHelper.isSecureLabelQrCode(qrCodeUri)) { //If Secure Label, MIC Redirection
            micHelper.showRedirectionDialogToMic(scanFragment);
        } else {
            logScanInfo(PayloadSource.QR_CODE, qrCodeUri, detectorVersion);
            // Any exception while resolving or starting the payoff ends in the invalid-link dialog
            // instead of propagating.
            try {
                startPayoffActivityForQRCode(qrCodeUri);
            } catch (Exception e) {
                dialogsControl.showInvalidLinkDialog((AppCompatActivity)scanFragment.getActivity());
            }
        }
    }

    /**
     * Expects current to hold this scan's ScanInfo, which qrCodeDetected ensures. The entry is
     * saved or fetched before the intent is checked, so both outcomes link the ScanInfo to it.
     */
    public void startPayoffActivityForQRCode(String qrCodeUri) {
        Optional<Intent> optionalIntentForQrCode = payoffIntentFactory.fromUri(qrCodeUri);
        ScanEntry savedEntry = ScanEntryFacade.saveOfflineDataOrRetrieveExistingEntry(context.getString(R.string.offline_scan), PayloadSource.QR_CODE, qrCodeUri);
        if (optionalIntentForQrCode.isPresent()) {
            // Only intents with a target component carry the partial scan entry.
            if  (optionalIntentForQrCode.get().getComponent() != null && optionalIntentForQrCode.get().getComponent().getClassName() != null) {
                optionalIntentForQrCode.get().putExtra("PARTIAL_SCAN_ENTRY", savedEntry);
            }
            setScanInfoRelatedEntry(savedEntry);

            // Telephone and SMS codes need a telephony service on the device.
            if (optionalIntentForQrCode.get().hasExtra(QR_CODE_TYPE_LABEL) &&
                    (optionalIntentForQrCode.get().getExtras().get(QR_CODE_TYPE_LABEL).equals(QRCodeKnownTypes.TELEPHONE)
                            || optionalIntentForQrCode.get().getExtras().get(QR_CODE_TYPE_LABEL).equals(QRCodeKnownTypes.SMS)))
            {
                if (isTelephonyServiceAvailable()) {
                    scanFragment.startPayoffIntentForQRCode(optionalIntentForQrCode.get(), QRCodeKnownTypes.fromUri(qrCodeUri, context));
                }
                else {
                    // Here the payoff is not started; instead, the presentation status and the
                    // trigger error are saved with current.
                    current.setPresentationStatus(String.valueOf(ErrorPresenter.PresentationStatus.UNAVAILABLE_PHONE));
                    dialogsControl.showUnableToUsePhonePropertiesDialog((AppCompatActivity)scanFragment.getActivity());
                    setTriggerErrorOnLogEntry(ScanInfo.TriggerErrorEnum.QR_CODE_UNKNOWN.name());
                }

            } else {
                scanFragment.startPayoffIntentForQRCode(optionalIntentForQrCode.get(), QRCodeKnownTypes.fromUri(qrCodeUri, context));
            }
        } else {
            // current is saved with its statuses before it is linked to the entry, and the entry
            // is flagged as an error, so both records show the failed scan.
            current.setResolvingStatus(String.valueOf(ResolveStatus.StatusCode.NON_LPP_TYPE));
            current.setPayoffStatus(String.valueOf(PayoffStatus.StatusCode.UNSUPPORTED_TYPE));
            current.save();
            setScanInfoRelatedEntry(savedEntry);

            ScanEntryFacade.setErrorAndSave(true, savedEntry);
            dialogsControl.showUnsupportedQRCodeDialog((AppCompatActivity)scanFragment.getActivity());

            setTriggerErrorOnLogEntry(ScanInfo.TriggerErrorEnum.QR_CODE_UNKNOWN.name());
        }
    }

    public void setScanFragment(EasyReadingFragment scanFragment) {
        this.scanFragment = scanFragment;
    }

    private void logScanInfo(PayloadSource payloadSource, String payloadData, String detectorVersion) {
        // Each detection replaces current with a new ScanInfo, so the helpers update the latest
        // scan.
        long sessionDuration = Long.valueOf(scanFragment.getSessionDuration());
        current = new ScanInfo();
        current.setTimeToTrigger(sessionDuration);
        current.setPayloadSource(payloadSource);

        if(flashHelper.deviceHasFlash(context)) {
            // If reading the camera parameters throws SecurityException, the trace is printed and
            // the flash status is left unset.
            try {
                String flashMode = CameraWrapper.get().getCachedParameters().getFlashMode();
                current.setFlashStatus(flashMode);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            current.setFlashStatus(NO_FLASH);
        }

        // Watermark ids are stored with an empty payload data field; the id still reaches the
        // ScanEntry through watermarkDetected.
        if(payloadSource == PayloadSource.WATERMARK) {
            current.setPayloadData("");
        } else {
            current.setPayloadData(payloadData);
        }
        SetupInfo setupInfo = getRepositoryInfo(detectorVersion);

        current.setSetupInfo(setupInfo);
        current.save();
    }



    private SetupInfo getRepositoryInfo(String detectorVersion) {
        // Takes the SetupInfo row with the highest id. executeSingle gives null when the table is
        // empty, and a non-null detectorVersion would then throw. A null version keeps the stored
        // one, and the new version is only set on the in-memory object here.
        SetupInfo latestRepositoryInfo = new Select().from(SetupInfo.class).orderBy("id DESC").executeSingle();
        if(detectorVersion != null) latestRepositoryInfo.setDetectorVersion(detectorVersion);
        return latestRepositoryInfo;
    }

    private void setScanInfoRelatedEntry(ScanEntry savedEntry) {
        current.setScanEntry(savedEntry);
        current.save();
    }

    private void setTriggerErrorOnLogEntry(String triggerError) {
        current.setTriggerError(triggerError);
        current.save();
    }

    /**
     * Unlike the QR path, there is no intent lookup: the fragment gets the id, the factory and the
     * saved entry to start the watermark payoff.
     */
    public void watermarkDetected(String watermarkId, String detectorVersion) {
        logScanInfo(PayloadSource.WATERMARK, watermarkId, detectorVersion);
        ScanEntry savedEntry = ScanEntryFacade.saveOfflineDataOrRetrieveExistingEntry(context.getString(R.string.offline_scan), PayloadSource.WATERMARK, watermarkId);
        setScanInfoRelatedEntry(savedEntry);
        scanFragment.startPayoffActivityForWatermark(watermarkId, payoffIntentFactory, savedEntry);
    }
}

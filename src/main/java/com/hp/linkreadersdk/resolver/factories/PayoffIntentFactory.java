/*
 * Turns a scanned watermark payload or a QR code string into an Intent that opens PayoffActivity.
 * That Intent carries the payload source, the raw payload and, for QR codes, the type label and
 * usually a nested intent for the target action. fromUri classifies the string with
 * QRCodeKnownTypes and picks a per-type factory to build the nested intent. It wraps that intent
 * only when an activity resolves it, when it has an sms_body extra, or when the type is TELEPHONE.
 * The factories and the Context are field-injected, so injection or the constructor must run
 * before any method is called.
 */
package com.hp.linkreadersdk.resolver.factories;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbemex.dms.imported.utils.QRCodeResolver;
import com.google.common.base.Optional;
import com.hp.linkreadersdk.payoff.PayoffActivity;
import com.hp.linkreadersdk.resolver.PayloadSource;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;

import javax.inject.Inject;

public class PayoffIntentFactory {

    @Inject
    EmailIntentFactory emailIntentFactory;
    @Inject
    AddContactIntentFactory addContactIntentFactory;
    @Inject
    PhoneIntentFactory phoneIntentFactory;
    @Inject
    SMSIntentFactory smsIntentFactory;
    @Inject
    Context context;

    @Inject
    public PayoffIntentFactory() {
    }

    /**
     * Lets a caller supply the collaborators directly instead of relying on the injector.
     */
    public PayoffIntentFactory(EmailIntentFactory emailIntentFactory, AddContactIntentFactory addContactIntentFactory, SMSIntentFactory smsIntentFactory, Context context) {
        this.emailIntentFactory = emailIntentFactory;
        this.addContactIntentFactory = addContactIntentFactory;
        this.smsIntentFactory = smsIntentFactory;
        this.context = context;
    }

    /**
     * Intent to the payoff screen for a watermark payload.
     */
    public Intent fromWatermarkId(String payloadDataAsString) {
        // Watermark intents store the payload under "payload", whereas QR-code intents use
        // "payloadUrl", so the key to read depends on payloadSource.
        Intent intent = new Intent(context, PayoffActivity.class);
        intent.putExtra("payloadSource", PayloadSource.WATERMARK);
        intent.putExtra("payload", payloadDataAsString);
        return intent;
    }

    /**
     * A scan entry's watermark id goes through the same path as a payload string, producing an
     * identical intent.
     */
    public Intent fromWatermarkScanEntry(String watermarkId) {
        return fromWatermarkId(watermarkId);
    }

    /**
     * @param qrCodeUri
     * @return payoff activity {@link Intent} for the QR code uri, or absent if it cannot be handled
     */
    public Optional<Intent> fromUri(String qrCodeUri) {
        // Classification needs the injected context, so fromUri fails if injection has not
        // happened.
        QRCodeKnownTypes qrCodeType =
            QRCodeKnownTypes.fromUri(qrCodeUri, context);
        Uri parsedUri = Uri.parse(qrCodeUri);
        Intent intentForQrCode = null;
        // Link payoffs skip the nested-intent and resolve checks: they always give a present
        // result and never carry an intentForQrCode extra.
        if (QRCodeKnownTypes.LINK_PAYOFF.equals(qrCodeType)) {
            intentForQrCode = getPayoffActivityIntentForQRCode(qrCodeUri, qrCodeType);
            return Optional.of(intentForQrCode); //RETURN
        }

        if (QRCodeKnownTypes.EMAIL_MESSAGE.equals(qrCodeType)) {
            intentForQrCode = emailIntentFactory.getEmailMessageIntentFromQrCode(qrCodeUri);
        } else if (QRCodeKnownTypes.EVENT.equals(qrCodeType)) {
            // Events return directly, bypassing the resolveActivity check, so a calendar intent is
            // wrapped even if no installed app handles it. A new CalendarEventIntentFactory is
            // created on each call rather than injected.
            intentForQrCode = new CalendarEventIntentFactory().createForUri(qrCodeUri);
            return Optional.of(intentForQrCode);
        } else if (QRCodeKnownTypes.CONTACT.equals(qrCodeType)) {
            intentForQrCode = addContactIntentFactory.fromUri(qrCodeUri);
        } else if (QRCodeKnownTypes.TELEPHONE.equals(qrCodeType)) {
            intentForQrCode = phoneIntentFactory.createPhoneIntentFromQRCode(qrCodeUri);
        } else if (QRCodeKnownTypes.SMS.equals(qrCodeType)) {
            intentForQrCode = smsIntentFactory.createSMSSendIntent(qrCodeUri);
        } else {
            // Unrecognised types fall back to the generic resolver, which returns null if it
            // throws.
            intentForQrCode = getIntentFromQrCodeResolver(parsedUri);
        }

        /*
         * If some activity can handle the intent, wrap it in the payoff screen intent.
         */
        if (intentForQrCode != null &&
            intentForQrCode.resolveActivity(context.getPackageManager()) != null) {
            // A non-null resolveActivity result means at least one installed activity matches the
            // nested intent, so the payoff screen is given something it can launch.
            return Optional.of(getPayoffActivityIntentForQRCode(qrCodeUri, intentForQrCode,
                    qrCodeType)); // RETURN
        } else if (intentForQrCode != null && intentForQrCode.hasExtra("sms_body")) {
            /*
             * In case if the SMS, no default action so if its a SMS, we treat it same way.
             */
            return Optional.of(getPayoffActivityIntentForQRCode(qrCodeUri, intentForQrCode,
                    qrCodeType)); // RETURN
        } else if (intentForQrCode != null && QRCodeKnownTypes.TELEPHONE.equals(qrCodeType)) {
            // Telephone intents are wrapped even when no activity resolves them, matching the SMS
            // case above.
            return Optional.of(getPayoffActivityIntentForQRCode(qrCodeUri, intentForQrCode,
                    qrCodeType)); // RETURN
        }
        // Absent when the nested intent is null (for example, the resolver threw) or when it is
        // unresolvable with no sms_body extra and a type other than TELEPHONE.
        return Optional.absent();
    }

    private Intent getIntentFromQrCodeResolver(final Uri parsedUri) {

        Intent intentFromQrCode = null;

        // Any exception, checked or runtime, is only logged here, so for that input fromUri ends
        // with Optional.absent().
        try {
            intentFromQrCode = QRCodeResolver.intentForUri(parsedUri);
        } catch (Exception qrRle) {
            qrRle.printStackTrace();
        }
        return intentFromQrCode;
    }

    /**
     * Intent for payoff activity when QR code is received.
     */
    private Intent getPayoffActivityIntentForQRCode(String qrCodeUri, QRCodeKnownTypes qrCodeType) {
        // The variant without a nested intent, used only for LINK_PAYOFF; the enum type label goes
        // in as a Serializable extra.
        Intent intent = new Intent(context, PayoffActivity.class);
        intent.putExtra("payloadSource", PayloadSource.QR_CODE);
        intent.putExtra("payloadUrl", qrCodeUri);
        intent.putExtra("qrCodeTypeLabel", qrCodeType);
        return intent;
    }

    /**
     * Intent for payoff activity when QR code is received.
     */
    public Intent getPayoffActivityIntentForQRCode(String qrCodeUri, Intent
        intentForQrCode, QRCodeKnownTypes qrCodeType) {
        // Public, so a caller can wrap an intent it built itself; the nested Intent is stored as a
        // Parcelable extra alongside the raw URI and the type label.
        Intent intent = new Intent(context, PayoffActivity.class);
        intent.putExtra("payloadSource", PayloadSource.QR_CODE);
        intent.putExtra("payloadUrl", qrCodeUri);
        intent.putExtra("intentForQrCode", intentForQrCode);
        intent.putExtra("qrCodeTypeLabel", qrCodeType);
        return intent;
    }
}

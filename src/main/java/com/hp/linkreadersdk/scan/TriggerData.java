/*
 * Holds what a detected trigger needs to start its payoff: an optional ready-made intent, payload
 * text, payload URL and known QR code type, plus a start delay. fromBundle rebuilds it from the
 * extras keyed by the public constants. The has* checks guard the getters, which throw when their
 * value is absent. A trigger counts as a rich payoff only when it has a payload URL and the
 * LINK_PAYOFF type.
 */
package com.hp.linkreadersdk.scan;

import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;

public class TriggerData {

    public static final String PAYLOAD_URL = "payloadUrl";
    /**
     * Same key string as TriggerHandler.QR_CODE_TYPE_LABEL, so the type that handler reads from a
     * payoff intent's extras is found under this key too.
     */
    public static final String QR_CODE_TYPE = "qrCodeTypeLabel";

    // Delay applied before the payoff activity is started.
    private static final int QR_CODE_START_ACTIVITY_DELAY_MILLIS = 1000;

    public static final String INTENT_FOR_QR_CODE = "intentForQrCode";
    public static final String PAYLOAD = "payload";

    /**
     * Each value starts absent. The setters wrap with Optional.of, which throws
     * NullPointerException on null, so a value set through them is never null.
     */
    Optional<Intent> intentForQrCode = Optional.absent();
    Optional<String> payloadUrl = Optional.absent();
    Optional<QRCodeKnownTypes> qrCodeType = Optional.absent();
    Optional<String> payload = Optional.absent();

    /**
     * Milliseconds; stays 0 unless set, while fromBundle always sets 1000.
     */
    int delay;

    /**
     * Copies only the keys that are present, so missing extras stay absent. A key that is present
     * must hold a non-null value of the cast type, or the cast or setter throws. The delay is set
     * whatever the bundle holds.
     */
    public static TriggerData fromBundle(Bundle extras) {
        TriggerData triggerData = new TriggerData();
        if (extras.containsKey(TriggerData.INTENT_FOR_QR_CODE)) {
            triggerData.setQrCodeIntent((Intent) extras.getParcelable(TriggerData.INTENT_FOR_QR_CODE));
        }

        if (extras.containsKey(TriggerData.PAYLOAD_URL)) {
            triggerData.setPayloadURL(extras.getString(TriggerData.PAYLOAD_URL));
        }

        if (extras.containsKey(TriggerData.QR_CODE_TYPE)) {
            triggerData.setQrCodeType((QRCodeKnownTypes) extras.getSerializable(TriggerData.QR_CODE_TYPE));
        }

        triggerData.setStartActivityDelay(QR_CODE_START_ACTIVITY_DELAY_MILLIS);

        if (extras.containsKey(TriggerData.PAYLOAD)) {
            triggerData.setPayload(extras.getString(TriggerData.PAYLOAD));
        }

        return triggerData;
    }

    public void setPayload(String payload) {
        this.payload = Optional.of(payload);
    }

    public String getPayload() {
        return payload.get();
    }
    
    /**
     * Needs the type to be present (check hasQrCodeType first), since Optional.get throws
     * IllegalStateException when it is absent. Any known type other than URL returns true.
     */
    public boolean isNotUrlQrCodeType() {
        return qrCodeType.get() != QRCodeKnownTypes.URL;
    }

    public void setQrCodeIntent(Intent intent) {
        this.intentForQrCode = Optional.of(intent);
    }

    public Intent getQrCodeIntent() {
        return intentForQrCode.get();
    }

    public boolean hasPayload() {
        return payload.isPresent();
    }

    public boolean hasQrCodeType() {
        return qrCodeType.isPresent();
    }

    public boolean hasQrCodeIntent() {
        return intentForQrCode.isPresent();
    }

    public void setPayloadURL(String uri) {
        payloadUrl = Optional.of(uri);
    }

    public String getPayloadUrl() {
        return payloadUrl.get();
    }

    public void setQrCodeType(QRCodeKnownTypes type) {
        qrCodeType = Optional.of(type);
    }

    public QRCodeKnownTypes getQrCodeType() {
        return qrCodeType.get();
    }

    public int getStartActivityDelay() {
        return delay;
    }

    public void setStartActivityDelay(int delay) {
        this.delay = delay;
    }

    /**
     * For example, a LINK_PAYOFF type with no payload URL gives false, and so does a payload URL
     * with no type.
     */
    public boolean isValidRichPayoffQrCode() {
        return hasPayloadUrl() && this.isRichPayoffQrCodeType();
    }
        
    private boolean isRichPayoffQrCodeType() {
        return qrCodeType.isPresent() && QRCodeKnownTypes.LINK_PAYOFF.equals(qrCodeType.get());
    }

    public boolean hasPayloadUrl() {
        return payloadUrl.isPresent();
    }

    /**
     * Compares the same five fields that hashCode mixes in. Optional equality compares the wrapped
     * values, so two absent fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TriggerData that = (TriggerData) o;

        if (delay != that.delay) return false;
        if (intentForQrCode != null ? !intentForQrCode.equals(that.intentForQrCode) : that.intentForQrCode != null)
            return false;
        if (payload != null ? !payload.equals(that.payload) : that.payload != null) return false;
        if (payloadUrl != null ? !payloadUrl.equals(that.payloadUrl) : that.payloadUrl != null)
            return false;
        if (qrCodeType != null ? !qrCodeType.equals(that.qrCodeType) : that.qrCodeType != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = intentForQrCode != null ? intentForQrCode.hashCode() : 0;
        result = 31 * result + (payloadUrl != null ? payloadUrl.hashCode() : 0);
        result = 31 * result + (qrCodeType != null ? qrCodeType.hashCode() : 0);
        result = 31 * result + delay;
        result = 31 * result + (payload != null ? payload.hashCode() : 0);
        return result;
    }


}

/*
 * Records the measurements and statuses of one scan as a row in scans_info. These cover timing
 * values, bitmap byte counts, payload and payoff data, trigger and flash status strings, a
 * location string and a link to a SetupInfo row. Each ScanInfo points to its ScanEntry row through
 * a foreign key declared with cascading update and delete. Removing an entry, as the facade's
 * history cap does, therefore also removes its info rows wherever the database enforces foreign
 * keys. The class only holds values: callers fill it through the accessors and persist it with
 * save().
 */
package com.hp.linkreadersdk.scan;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.hp.linkreadersdk.resolver.PayloadSource;

@Table(name = "scans_info")
public class ScanInfo extends Model {

    /**
     * Stored as a reference to the scan_entries row, not a copy of that entry's fields; both the
     * update and delete actions are CASCADE.
     */
    @Column(name = "scan_entry", onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.CASCADE)
    ScanEntry scanEntry;

    /**
     * Status columns are free strings; nothing in this class limits their values.
     */
    @Column(name = "resolving_status")
    String resolvingStatus;

    /**
     * Time values are plain longs with no unit fixed here; setters store whatever they receive.
     */
    @Column(name = "time_to_trigger")
    long timeToTrigger;

    @Column(name = "time_to_load")
    long timeToLoad;

    @Column(name = "time_to_show")
    long timeToShow;

    @Column(name = "payload_data")
    String payloadData;

    /**
     * Private unlike the other columns, so even code in the same package reaches it only through
     * its accessors.
     */
    @Column(name = "payload_source")
    private PayloadSource payloadSource;

    @Column(name = "flash_status")
    String flashStatus;

    @Column(name = "trigger_error")
    String triggerError;

    /**
     * Read and written through getDataType and setDataType.
     */
    @Column(name = "data_type")
    String data_type;

    /**
     * Column name differs from the field name: SQL must use coins, while Java code uses coinsTime.
     */
    @Column(name = "coins")
    long coinsTime;

    /**
     * Likewise, SQL must use loading_animation for this field.
     */
    @Column(name = "loading_animation")
    long loadingAnimationTime;

    @Column(name = "payoff_data")
    String payoffData;

    @Column(name = "payoff_status")
    String payoffStatus;

    /**
     * Byte counts are ints, so a single count cannot go above Integer.MAX_VALUE.
     */
    @Column(name = "content_bitmap_bytes")
    int contentBitmapBytes;

    @Column(name = "coin1_bitmap_bytes")
    int coin1BitmapBytes;

    @Column(name = "coin2_bitmap_bytes")
    int coin2BitmapBytes;

    @Column(name = "coin3_bitmap_bytes")
    int coin3BitmapBytes;

    /**
     * Stored in column time_to_resolve, although the field and its accessors say linking time;
     * queries must use the column name.
     */
    @Column(name = "time_to_resolve")
    long linkingTime;

    @Column(name = "presentation_status")
    String presentationStatus;

    /**
     * Saved as the id of a separate SetupInfo row. A SetupInfo that has not been saved has no id
     * yet, so nothing links to it.
     */
    @Column(name = "setup_info")
    SetupInfo setupInfo;

    /**
     * Kept as a single string; no format is parsed or checked here.
     */
    @Column(name = "location")
    String location;

    public String getPresentationStatus() {
        return presentationStatus;
    }

    public void setPresentationStatus(String presentationStatus) {
        this.presentationStatus = presentationStatus;
    }

    public SetupInfo getSetupInfo() {
        return setupInfo;
    }

    public void setSetupInfo(SetupInfo setupInfo) {
        this.setupInfo = setupInfo;
    }

    /**
     * Has a single constant and is not the type of triggerError, which is a String column.
     */
    public enum TriggerErrorEnum {
        QR_CODE_UNKNOWN
    }

    public String getResolvingStatus() {
        return resolvingStatus;
    }

    public void setResolvingStatus(String resolvingStatus) {
        this.resolvingStatus = resolvingStatus;
    }

    public int getContentBitmapBytes() {
        return contentBitmapBytes;
    }

    public void setContentBitmapBytes(int contentBitmapBytes) {
        this.contentBitmapBytes = contentBitmapBytes;
    }

    public int getCoin1BitmapBytes() {
        return coin1BitmapBytes;
    }

    public void setCoin1BitmapBytes(int coin1BitmapBytes) {
        this.coin1BitmapBytes = coin1BitmapBytes;
    }

    public int getCoin2BitmapBytes() {
        return coin2BitmapBytes;
    }

    public void setCoin2BitmapBytes(int coin2BitmapBytes) {
        this.coin2BitmapBytes = coin2BitmapBytes;
    }

    public int getCoin3BitmapBytes() {
        return coin3BitmapBytes;
    }

    public void setCoin3BitmapBytes(int coin3BitmapBytes) {
        this.coin3BitmapBytes = coin3BitmapBytes;
    }

    public long getLinkingTime() {
        return linkingTime;
    }

    public void setLinkingTime(long linkingTime) {
        this.linkingTime = linkingTime;
    }

    public String getPayoffStatus() {
        return payoffStatus;
    }

    public void setPayoffStatus(String payoffStatus) {
        this.payoffStatus = payoffStatus;
    }

    public String getPayoffData() {
        return payoffData;
    }

    public void setPayoffData(String payoffData) {
        this.payoffData = payoffData;
    }

    public ScanEntry getScanEntry() {
        return scanEntry;
    }

    public void setScanEntry(ScanEntry scanEntry) {
        this.scanEntry = scanEntry;
    }


    public String getTriggerError() {
        return triggerError;
    }

    public void setTriggerError(String triggerError) {
        this.triggerError = triggerError;
    }

    public long getTimeToTrigger() {
        return timeToTrigger;
    }

    public void setTimeToTrigger(long timeToTrigger) {
        this.timeToTrigger = timeToTrigger;
    }

    public PayloadSource getPayloadSource() {
        return payloadSource;
    }

    public void setPayloadSource(PayloadSource payloadSource) {
        this.payloadSource = payloadSource;
    }

    public String getPayloadData() {
        return payloadData;
    }

    public void setPayloadData(String payloadData) {
        this.payloadData = payloadData;
    }

    public String getFlashStatus() {
        return flashStatus;
    }

    public void setFlashStatus(String flashStatus) {
        this.flashStatus = flashStatus;
    }


    public long getTimeToLoad() {
        return timeToLoad;
    }

    public void setTimeToLoad(long time) {
        this.timeToLoad = time;
    }

    public long getTimeToShow() {
        return timeToShow;
    }

    public void setTimeToShow(long time) {
        this.timeToShow = time;
    }

    public String getDataType() {
        return data_type;
    }

    public void setDataType(String type) {
        this.data_type = type;
    }


    public long getLoadingAnimationTime() {
        return loadingAnimationTime;
    }

    public void setLoadingAnimationTime(long loadingAnimationTime) {
        this.loadingAnimationTime = loadingAnimationTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Requires Model equality and then a match on every compared field. scanEntry is compared
     * through ScanEntry.equals, which checks that entry's columns, while payloadSource is compared
     * by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ScanInfo scanInfo = (ScanInfo) o;

        if (timeToTrigger != scanInfo.timeToTrigger) return false;
        if (linkingTime != scanInfo.linkingTime) return false;
        if (timeToLoad != scanInfo.timeToLoad) return false;
        if (timeToShow != scanInfo.timeToShow) return false;
        if (contentBitmapBytes != scanInfo.contentBitmapBytes) return false;
        if (coin1BitmapBytes != scanInfo.coin1BitmapBytes) return false;
        if (coin2BitmapBytes != scanInfo.coin2BitmapBytes) return false;
        if (coin3BitmapBytes != scanInfo.coin3BitmapBytes) return false;
        if (coinsTime != scanInfo.coinsTime) return false;
        if (loadingAnimationTime != scanInfo.loadingAnimationTime) return false;
        if (payloadSource != scanInfo.payloadSource) return false;
        if (payloadData != null ? !payloadData.equals(scanInfo.payloadData) : scanInfo.payloadData != null)
            return false;
        if (flashStatus != null ? !flashStatus.equals(scanInfo.flashStatus) : scanInfo.flashStatus != null)
            return false;
        if (triggerError != null ? !triggerError.equals(scanInfo.triggerError) : scanInfo.triggerError != null)
            return false;
        if (scanEntry != null ? !scanEntry.equals(scanInfo.scanEntry) : scanInfo.scanEntry != null)
            return false;
        if (resolvingStatus != null ? !resolvingStatus.equals(scanInfo.resolvingStatus) : scanInfo.resolvingStatus != null)
            return false;
        if (data_type != null ? !data_type.equals(scanInfo.data_type) : scanInfo.data_type != null)
            return false;
        if (payoffData != null ? !payoffData.equals(scanInfo.payoffData) : scanInfo.payoffData != null)
            return false;
        if (setupInfo != null ? !setupInfo.equals(scanInfo.setupInfo) : scanInfo.setupInfo != null)
            return false;
        if (payoffStatus != null ? !payoffStatus.equals(scanInfo.payoffStatus) : scanInfo.payoffStatus != null)
            return false;
        return location != null ? location.equals(scanInfo.location) : scanInfo.location == null;

    }

    /**
     * Uses the same field set as equals, in a different order. Each long is folded into an int as
     * v ^ (v >>> 32); for timeToTrigger = 4294967301, the high half 1 xor the low half 5 gives 4.
     * The linked entry's hash is included, so changing that entry's fields changes this hash too.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (int) (timeToTrigger ^ (timeToTrigger >>> 32));
        result = 31 * result + (payloadSource != null ? payloadSource.hashCode() : 0);
        result = 31 * result + (payloadData != null ? payloadData.hashCode() : 0);
        result = 31 * result + (flashStatus != null ? flashStatus.hashCode() : 0);
        result = 31 * result + (triggerError != null ? triggerError.hashCode() : 0);
        result = 31 * result + (scanEntry != null ? scanEntry.hashCode() : 0);
        result = 31 * result + (resolvingStatus != null ? resolvingStatus.hashCode() : 0);
        result = 31 * result + (data_type != null ? data_type.hashCode() : 0);
        result = 31 * result + (int) (linkingTime ^ (linkingTime >>> 32));
        result = 31 * result + (int) (timeToLoad ^ (timeToLoad >>> 32));
        result = 31 * result + (int) (timeToShow ^ (timeToShow >>> 32));
        result = 31 * result + (payoffData != null ? payoffData.hashCode() : 0);
        result = 31 * result + contentBitmapBytes;
        result = 31 * result + coin1BitmapBytes;
        result = 31 * result + coin2BitmapBytes;
        result = 31 * result + coin3BitmapBytes;
        result = 31 * result + (setupInfo != null ? setupInfo.hashCode() : 0);
        result = 31 * result + (int) (coinsTime ^ (coinsTime >>> 32));
        result = 31 * result + (int) (loadingAnimationTime ^ (loadingAnimationTime >>> 32));
        result = 31 * result + (payoffStatus != null ? payoffStatus.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        return result;
    }

    /**
     * Accessors for the coins column, placed after hashCode.
     */
    public long getCoinsTime() {
        return coinsTime;
    }

    public void setCoinsTime(long coinsTime) {
        this.coinsTime = coinsTime;
    }
}

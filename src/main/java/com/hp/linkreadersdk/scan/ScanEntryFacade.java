/*
 * Provides static operations on stored scan entries: creating or reusing one per scanned data
 * string, filling it in once the payload is resolved, flagging it invalid or in error, and
 * querying the history. A scan first goes through saveOfflineDataOrRetrieveExistingEntry. That
 * method returns the stored row for the same data with a refreshed updatedAt, or a newly saved
 * offline entry. Later resolution calls the update methods, which set source, type or link name,
 * clear the offline flag and save. Several of them write only while the entry is offline or when
 * its link name differs from the new value.
 */
package com.hp.linkreadersdk.scan;

import com.activeandroid.query.Select;
import com.hp.linkreadersdk.models.enums.LppPayoffType;
import com.hp.linkreadersdk.models.payoffs.LppPayoff;
import com.hp.linkreadersdk.resolver.PayloadSource;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;
import com.hp.linkreadersdk.resolver.preview.PreviewInfo;

import java.util.Date;
import java.util.List;

public class ScanEntryFacade {

    /**
     * Row count at which saving a new data string first deletes the least recently updated entry.
     */
    public static final int SCAN_ENTRIES_LIMIT_SIZE = 100;


    /**
     * A non-null title becomes the link name. Otherwise, an entry whose current type is LINK_SQR
     * gets its data as link name, and any other entry keeps its name. This test reads the old
     * type, so it must stay before setType, which replaces the type with the one mapped from the
     * payoff.
     */
    public static void updateResolvedPayoff(ScanEntry scanEntry,
                                            PayloadSource source, LppPayoff payoff,
                                            String title) {
        if (title != null) {
            scanEntry.setLinkName(title);
        } else if (QRCodeKnownTypes.LINK_SQR.toString().equals(scanEntry.getType())) {
            scanEntry.setLinkName(scanEntry.getData());
        }
        scanEntry.setSource(source);
        scanEntry.setType(getKnownTypesFromLppPayoff(payoff));
        scanEntry.setOfflineScan(false);
        scanEntry.save();
    }

    /**
     * Maps the payoff's type to the matching LINK_ constant and returns its string form; a type
     * with no case yields UNKNOWN. The payoff and its type are both dereferenced, so neither may
     * be null.
     */
    private static String getKnownTypesFromLppPayoff(LppPayoff payoff) {
        QRCodeKnownTypes type = QRCodeKnownTypes.UNKNOWN;
        LppPayoffType lppPayoffType = payoff.getLppPayoffType();
        switch (lppPayoffType) {
            case RICH:
                type = QRCodeKnownTypes.LINK_RICH;
                break;
            case URL:
                type = QRCodeKnownTypes.LINK_URL;
                break;
            case HTML:
                type = QRCodeKnownTypes.LINK_HTML;
                break;
            case SQR:
                type = QRCodeKnownTypes.LINK_SQR;
                break;
            case CUSTOM_DATA:
                type = QRCodeKnownTypes.LINK_CUSTOMDATA;
                break;
            default:
                break;
        }
        return type.toString();
    }

    /**
     * Marks the entry as a plain URL whatever its current type is.
     */
    public static void updateNonLppUrlPayoff(ScanEntry scanEntry, PayloadSource source) {
        scanEntry.setSource(source);
        scanEntry.setType(QRCodeKnownTypes.URL.toString());
        scanEntry.setOfflineScan(false);
        scanEntry.save();
    }

    /**
     * Skips the write when the entry is already resolved and its link name equals the title;
     * getLinkName() must not be null here. updateQrCodeRichPayoff only sets fields, so the save
     * below is what stores them.
     */
    public static void updateQrCodeRichPayoffScanEntry(String url, String title, ScanEntry scanEntry) {
        if (scanEntry.isOfflineScan() || !scanEntry.getLinkName().equals(title)) {
            ScanEntryFacade.updateQrCodeRichPayoff(title, QRCodeKnownTypes.LINK_PAYOFF.toString(), scanEntry);
            scanEntry.save();
        }
    }

    public static void updateWatermarkScanEntry(String name, ScanEntry scanEntry) {
        ScanEntryFacade.updateFromWatermark(name, scanEntry);
    }

    /**
     * Writes only for an offline entry or when the preview description differs from the current
     * link name, which must be non-null.
     */
    public static void updateSimplePayoffScanEntry(final PreviewInfo previewInfo, final PayloadSource source,
                                                   ScanEntry scanEntry) {
        if (scanEntry.isOfflineScan() || !scanEntry.getLinkName().equals(previewInfo.getDescription())) {
            ScanEntryFacade.updateFromPreviewInfo(previewInfo, source, scanEntry);
        }
    }

    /**
     * Uses the same guard, but compares against the url; on a write the url becomes the link name
     * and the type becomes text/html.
     */
    public static void updateSimplePayoffScanEntry(final String url, final PayloadSource source,
                                                   ScanEntry scanEntry) {
        if (scanEntry.isOfflineScan() || !scanEntry.getLinkName().equals(url)) {
            ScanEntryFacade.updateSimplePayoffFromUrl(url, source, scanEntry);
        }
    }

    /**
     * Accepts null; only clears the offline flag and saves, leaving other fields as they are.
     */
    public static void updateSimplePayoffScanEntry(ScanEntry scanEntry) {
        if (scanEntry != null && scanEntry.isOfflineScan()) {
            scanEntry.setOfflineScan(false);
            scanEntry.save();
        }
    }

    /**
     * Once an entry is no longer offline, later calls leave its source and type untouched.
     */
    public static void updateSimplePayoff(final PayloadSource source, final String type,
                                          ScanEntry scanEntry) {
        if (scanEntry.isOfflineScan()) {
            ScanEntryFacade.updateFromPayloadSource(source, type, scanEntry);
        }
    }

    public static void setInvalidAndSave(ScanEntry scanEntry, String url) {
        ScanEntryFacade.setInvalidAndSave(url, scanEntry);
    }

    /**
     * hasError is unboxed when it is stored, so it must not be null.
     */
    public static void setErrorAndSave(Boolean hasError, ScanEntry scanEntry) {
        ScanEntryFacade.setErrorAndSave(scanEntry, hasError);
    }

    public static ScanEntry saveOfflineDataOrRetrieveExistingEntry(final String url, PayloadSource source,
                                                                   String data) {
        // Ascending order puts the least recently updated entry at index 0, and that entry is the
        // one deleted.
        final List<ScanEntry> allResults = new Select()
                .from(ScanEntry.class)
                .orderBy("updated_at ASC")
                .execute();

        // drop the oldest entry once the history grows past the limit
        int size = allResults.size();
        // The count is taken before inserting, so a full history loses its oldest row only when a
        // new row will be inserted, and the insert brings it back to 100.
        if (size >= SCAN_ENTRIES_LIMIT_SIZE && new Select()
                .from(ScanEntry.class)
                .where("data = ?", data)
                .executeSingle() == null) {
            ScanEntry scanEntryForDelete = allResults.get(0);
            scanEntryForDelete.delete();
        }

        // Built with the url as link name and an empty type. It is saved only if no row holds the
        // same data.
        ScanEntry newScanEntry = new ScanEntry(source, data, url, "");

        ScanEntry entry = ScanEntryFacade.saveUniqueOrRetrieveExistingEntry(newScanEntry);
        return entry;
    }

    /**
     * Changes the field in memory only; the caller must save for it to reach the database.
     */
    public static void updateInvalidAccess(ScanEntry scanEntry) {
        scanEntry.setUpdatedAt(new Date());
    }

    /**
     * Sets the fields without saving; callers must call save() themselves.
     */
    protected static void updateQrCodeRichPayoff(String linkName, String type, ScanEntry scanEntry) {
        scanEntry.setLinkName(linkName);
        scanEntry.setType(type);
        scanEntry.setOfflineScan(false);
    }

    protected static void updateFromPreviewInfo(PreviewInfo previewInfo, PayloadSource source,
                                                ScanEntry scanEntry) {
        scanEntry.setSource(source);
        scanEntry.setLinkName(previewInfo.getDescription());
        scanEntry.setType(previewInfo.getMimeType());
        update(scanEntry);
    }

    protected static void updateSimplePayoffFromUrl(String url, PayloadSource source,
                                                    ScanEntry scanEntry) {
        scanEntry.setSource(source);
        scanEntry.setLinkName(url);
        scanEntry.setType("text/html");
        update(scanEntry);
    }

    protected static void updateFromPayloadSource(PayloadSource source, String type,
                                                  ScanEntry scanEntry) {
        scanEntry.setSource(source);
        scanEntry.setType(type);
        update(scanEntry);
    }

    protected static void updateFromWatermark(String name, ScanEntry scanEntry) {
        scanEntry.setLinkName(name);
        update(scanEntry);
    }

    /**
     * Shared tail of the update helpers: the offline flag is cleared before the single save.
     */
    private static void update(ScanEntry scanEntry) {
        scanEntry.setOfflineScan(false);
        scanEntry.save();
    }

    /**
     * Looks up the first row with the same data. On a hit, the passed object is dropped and the
     * stored row is returned with updatedAt set to now, keeping its own link name, source and
     * type. Otherwise the passed object is saved and returned with its new id.
     */
    private static ScanEntry saveUniqueOrRetrieveExistingEntry(ScanEntry newScanEntry) {
        ScanEntry scanEntry = new Select()
                .from(ScanEntry.class)
                .where("data = ?", newScanEntry.getData())
                .executeSingle();

        if (scanEntry != null) {
            scanEntry.setUpdatedAt(new Date());
            scanEntry.save();
        } else {
            newScanEntry.save();
            scanEntry = newScanEntry;
        }

        return scanEntry;
    }

    /**
     * Along with clearing the valid flag, the url replaces the link name.
     */
    protected static void setInvalidAndSave(String url, ScanEntry scanEntry) {
        scanEntry.setValid(false);
        scanEntry.setLinkName(url);
        scanEntry.save();
    }

    protected static void setErrorAndSave(ScanEntry scanEntry, Boolean hasError) {
        scanEntry.setError(hasError);
        scanEntry.save();
    }

    /**
     * Queries for all  the scanEntries in the db
     *
     * @return list of scanEntries ordered by the updated_at field
     */
    public static List<ScanEntry> selectAllOrderedByMostRecent() {
        return new Select()
                .from(ScanEntry.class)
                .orderBy("updated_at DESC")
                .execute();
    }

    /**
     * Queries for one specific scan entry.
     *
     * @param id scan entry id.
     * @return scan entry
     */
    public static ScanEntry load(Long id) {
        return ScanEntry.load(ScanEntry.class, id);
    }

    /**
     * Queries for all the non-error scanEntries in the db
     *
     * @return list of scanEntries ordered by the updated_at field
     */
    public static List<ScanEntry> selectAllNonErrorOrderedByRecent() {
        // Same ordering as selectAllOrderedByMostRecent, but rows with is_error set are left out.
        return new Select()
                .from(ScanEntry.class)
                .orderBy("updated_at DESC")
                .where("is_error = 0") // SQLITE has no boolean type, 0 == false 1 == true
                .execute();
    }
}

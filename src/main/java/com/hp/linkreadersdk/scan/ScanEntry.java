/*
 * Represents one scanned payload as an ActiveAndroid row in scan_entries. The facade uses the data
 * string to find duplicate rows. A new object starts as an offline, valid, error-free scan with
 * counter 1, and its creation and update times are the same. Setters are protected, so changes
 * come from this package, mainly the facade, which sets fields and then calls save(). Parcelling
 * carries only the row id, and the creator reloads the row, so a parcelled entry arrives with its
 * stored column values.
 */
package com.hp.linkreadersdk.scan;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.hp.linkreadersdk.resolver.PayloadSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Table(name = "scan_entries")
public class ScanEntry extends Model implements Parcelable {

    @Column(name = "payload_source")
    private PayloadSource source;

    @Column(name = "mime_type")
    private String type;

    @Column(name = "data")
    private String data;

    @Column(name = "created_at")
    private Date createdAt = new Date();

    /**
     * Starts as the very same Date object as createdAt, not a copy. setUpdatedAt replaces the
     * reference rather than mutating the shared object, so createdAt keeps its value.
     */
    @Column(name = "updated_at")
    private Date updatedAt = createdAt;

    @Column(name = "link_name")
    private String linkName;

    /**
     * Stays true until a facade update resolves the payload; several facade methods test it to
     * decide whether to overwrite fields.
     */
    @Column(name = "is_offline_scan")
    private boolean offlineScan = true;

    @Column(name = "counter")
    private int counter = 1;

    @Column(name = "is_valid")
    private boolean isValid = true;

    /**
     * Stored as 0 or 1, which the facade's non-error query filters on.
     */
    @Column(name = "is_error")
    private boolean error = false;

    public ScanEntry() {
        super();
    }

    /**
     * Runs the no-arg constructor first so the field defaults apply, then sets the four given
     * columns; nothing is saved here.
     */
    protected ScanEntry(PayloadSource source, String data, String linkName, String type) {
        this();
        setSource(source);
        setData(data);
        setLinkName(linkName);
        setType(type);
    }

    public PayloadSource getSource() {
        return source;
    }

    protected void setSource(PayloadSource source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    protected void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    protected void setData(String data) {
        this.data = data;
    }

    private Date getCreatedAt() {
        return createdAt;
    }

    private void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Formats updatedAt with the given pattern in the device's default locale, so month and day
     * names follow that locale. A new formatter is made on each call, since SimpleDateFormat is
     * not thread-safe.
     */
    public String getUpdatedAtAsString(final String format) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(updatedAt);
    }

    public String getLinkName() {
        return linkName;
    }

    protected void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    protected boolean isOfflineScan() {
        return offlineScan;
    }

    protected void setOfflineScan(boolean offlineScan) {
        this.offlineScan = offlineScan;
    }

    private int getCounter() {
        return counter;
    }

    private void setCounter(int counter) {
        this.counter = counter;
    }

    private Date getUpdatedAt() {
        return updatedAt;
    }

    protected void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isValid() {
        return isValid;
    }

    protected void setValid(boolean valid) {
        isValid = valid;
    }

    public boolean isError() {
        return error;
    }

    protected void setError(boolean error) {
        this.error = error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * For an entry that already has an id nothing is saved, so field changes made after its last
     * save do not travel with the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the database id is parcelled; unsaved entries are saved first to obtain one
        dest.writeLong((getId() == null) ? save() : getId());
    }

    /**
     * Requires Model equality first and then a match on every column field; source is compared
     * with != and so by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ScanEntry scanEntry = (ScanEntry) o;

        if (offlineScan != scanEntry.offlineScan) return false;
        if (counter != scanEntry.counter) return false;
        if (isValid != scanEntry.isValid) return false;
        if (error != scanEntry.error) return false;
        if (source != scanEntry.source) return false;
        if (type != null ? !type.equals(scanEntry.type) : scanEntry.type != null) return false;
        if (data != null ? !data.equals(scanEntry.data) : scanEntry.data != null) return false;
        if (linkName != null ? !linkName.equals(scanEntry.linkName) : scanEntry.linkName != null)
            return false;
        if (createdAt != null ? !createdAt.equals(scanEntry.createdAt) : scanEntry.createdAt != null)
            return false;
        return updatedAt != null ? updatedAt.equals(scanEntry.updatedAt) : scanEntry.updatedAt == null;

    }

    /**
     * Combines the same fields as equals by multiplying by 31 at each step, with null counting as
     * 0 and booleans as 1 or 0, so equal entries hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (linkName != null ? linkName.hashCode() : 0);
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        result = 31 * result + (offlineScan ? 1 : 0);
        result = 31 * result + counter;
        result = 31 * result + (isValid ? 1 : 0);
        result = 31 * result + (error ? 1 : 0);
        return result;
    }

    /**
     * Rebuilds an entry by loading the row whose id writeToParcel wrote, so the receiver sees the
     * database state at read time.
     */
    @SuppressWarnings({"UnusedDeclaration", "ParcelCreator"})
    public static final Creator<ScanEntry> CREATOR
            = new Creator<ScanEntry>() {
        @Override
        public ScanEntry createFromParcel(Parcel in) {
            return ScanEntry.load(ScanEntry.class, in.readLong());
        }

        @Override
        public ScanEntry[] newArray(int size) {
            return new ScanEntry[size];
        }
    };
}

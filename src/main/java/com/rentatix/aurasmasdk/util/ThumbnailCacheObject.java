package com.rentatix.aurasmasdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.util.db.CachingPeriods;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Date;

/**
 * Represents a cached thumbnail stored in the database.
 */
@DatabaseTable(tableName = "thumbnails")
public class ThumbnailCacheObject {

    /**
     * Refer to this constant when querying by expiry so that queries keep matching the column name
     * if it changes.
     */
    public static final String EXPIRE_TIME_COLUMN_NAME = "expireTime";
    public static final String ID_COLUMN_NAME = "id";

    @Keep
    @DatabaseField(id = true, columnName = ID_COLUMN_NAME)
    private String id;

    @Keep
    @DatabaseField(dataType = DataType.STRING)
    private String md5;

    @Keep
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] thumbnailData;

    @Keep
    @DatabaseField(columnName = EXPIRE_TIME_COLUMN_NAME, dataType = DataType.DATE_LONG)
    private Date expireTime;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows; the fields are then
     * filled from the columns.
     */
    @Keep
    protected ThumbnailCacheObject() {

    }

    /**
     * Creates a new ThumbnailCacheObject. Note the {@link Date} associated with the thumbnail will
     * be set 1 hour from creation date.
     *
     * @param id {@link String} id associated with the thumbnail.
     * @param md5 {@link String} md5 associated associated with the thumbnail.
     * @param thumbnailData byte array of thumbnail data.
     */
    public ThumbnailCacheObject(final String id, final String md5, byte[] thumbnailData) {
        this.id = id;
        this.md5 = md5;
        this.thumbnailData = thumbnailData;
        // Expiry is now plus THUMBNAIL_CACHE_TIME, e.g. 3,600,000 ms, so one hour after
        // construction.
        this.expireTime = new Date(System.currentTimeMillis() + CachingPeriods.THUMBNAIL_CACHE_TIME);
    }

    /**
     * Returns the {@link java.util.Date} associated with the thumbanil.
     *
     * @return date associated with the thumbnail.
     */
    public Date getExpireTime() {
        return this.expireTime;
    }

    /**
     * Refreshes the expire time to 1 hour in the future from when this method is called.
     */
    public void refreshExpireTime() {
        // This rebases the expiry on the current time rather than extending the old value, so
        // refreshing an expired object makes it valid for a full period again.
        this.expireTime = new Date(System.currentTimeMillis() + CachingPeriods.THUMBNAIL_CACHE_TIME);
    }

    /**
     * Sets the expire Time to the specified {@link java.util.Date}.
     *
     * @param date The date to set the expire time as.
     */
    public void setExpireTime(final Date date) {
        this.expireTime = date;
    }

    /**
     * Returns the associated thumbnail as a {@link android.graphics.Bitmap}.
     *
     * @return {@link android.graphics.Bitmap} associated with this ThumbnailCacheObject.
     */
    public Bitmap getBitmap() {
        // Callers must handle null, both when no data is stored and when BitmapFactory cannot
        // decode the bytes.
        return (this.thumbnailData == null) ? null : BitmapFactory.decodeByteArray(this.thumbnailData, 0, this.thumbnailData.length);
    }

    /**
     * Gets the id of this ThumbnailCacheObject.
     *
     * @return id of this ThumbnailCacheObject.
     */
    @IncreasedVisibilityForTests
    public String getId() {
        return this.id;
    }

    /**
     * Gets the md5 of the thumbnail associated to this ThumbnailCacheObject.
     *
     * @return md5 of the thumbnail.
     */
    public String getMd5() {
        return this.md5;
    }

    /**
     * Gets the array of bytes associated to this ThumbnailCacheObject.
     *
     * @return array of bytes representing this ThumbnailCacheObject.
     */
    @IncreasedVisibilityForTests
    public byte[] getRawBitampData() {
        return this.thumbnailData;
    }

    /**
     * Whether or not the given {@link Object} is the same as this ThumbnailCacheObject.
     *
     * @param obj {@link Object} to be compared to this ThumbnailCacheObject.
     * @return boolean True if {@link Object} is equal to this ThumbnailCacheObject, false otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = false;

        if (obj instanceof ThumbnailCacheObject && obj != null) {
            ThumbnailCacheObject other = (ThumbnailCacheObject) obj;

            // Each field is compared null-safely.
            boolean idEqual = (this.id == null && other.id == null) || (this.id != null && this.id.equals(other.id));
            boolean md5Equal = (this.md5 == null && other.md5 == null) || (this.md5 != null && this.md5.equals(other.md5));
            // Arrays.equals compares contents and treats two null arrays as equal, so identical
            // bytes in different arrays count as equal.
            boolean thumbnailDataEqual = (this.thumbnailData == null && other.thumbnailData == null) || (Arrays.equals(this.thumbnailData, other.thumbnailData));
            // Date equality compares millisecond values, so two objects built from the same data a
            // millisecond apart are not equal.
            boolean expireTimeEqual = (this.expireTime == null && other.expireTime == null) || (this.expireTime != null && this.expireTime.equals(other.expireTime));

            if (idEqual && md5Equal && thumbnailDataEqual && expireTimeEqual) {
                isEqual = true;
            }
        }
        return isEqual;
    }
}

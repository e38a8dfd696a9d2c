/*
 * Holds one channel's details both as a row in the OrmLite "channels" table and as an object
 * Jackson builds from server JSON through the annotated constructor. That constructor turns
 * epoch-millisecond longs into Dates, maps the privacy string onto ChannelPrivacy, and sets an
 * expiry one hour after construction. refreshExpireTime and setExpireTime later move that expiry.
 */
package com.rentatix.aurasmasdk;

import android.text.format.DateUtils;

import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Represents the basic information of a channel in the Rentatix system.
 */
@DatabaseTable(tableName = "channels")
public final class Channel extends JacksonConstructable {

    /**
     * The id is the primary key, so saving two channels with the same id targets a single row.
     */
    @DatabaseField(id = true, columnName = ID_COLUMN_NAME)
    @Keep
    private String id;

    @DatabaseField(dataType = DataType.STRING, index = true)
    @Keep
    private String rev;

    @DatabaseField(dataType = DataType.STRING)
    @Keep
    private String name;

    @DatabaseField(dataType = DataType.STRING)
    @Keep
    private String description;

    @DatabaseField(dataType = DataType.STRING)
    @Keep
    private String ownerId;

    @DatabaseField(dataType = DataType.DATE_LONG)
    @Keep
    private Date creationTime;

    @DatabaseField(dataType = DataType.DATE_LONG)
    @Keep
    private Date updateTime;

    /**
     * The column name comes from EXPIRE_TIME_COLUMN_NAME, so other code can refer to this column
     * by that constant, and DATE_LONG stores it as a long.
     */
    @DatabaseField(dataType = DataType.DATE_LONG, columnName = EXPIRE_TIME_COLUMN_NAME)
    @Keep
    private Date expireTime;

    /**
     * ENUM_INTEGER stores the constant's ordinal, so reordering ChannelPrivacy would change how
     * rows already saved are read.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    @Keep
    private ChannelPrivacy privacy;

    @DatabaseField(dataType = DataType.BOOLEAN)
    @Keep
    private boolean isDefault;

    /**
     * Every field stays null or false until OrmLite fills it from a row.
     */
    protected Channel() {
        // needed by OrmLite
    }

    @JsonCreator
    public Channel(
            @JsonProperty("id") final String id,
            @JsonProperty("rev") final String rev,
            @JsonProperty("name") final String name,
            @JsonProperty("creationTime") final long creationTime,
            @JsonProperty("updateTime") final long updateTime,
            @JsonProperty("description") final String description,
            @JsonProperty("ownerId") final String ownerId,
            @JsonProperty("privacy") final String privacy,
            @JsonProperty("isDefault") final Boolean isDefault) {
        this.id = id;
        this.rev = rev;
        this.name = name;
        this.description = description;
        this.ownerId = ownerId;
        // These parameters are primitive longs, so under Jackson's default settings a missing
        // value arrives as 0 and becomes the epoch.
        this.creationTime = new Date(creationTime);
        this.updateTime = new Date(updateTime);
        // The expiry is set from the local clock, not from the server: a channel built at time t
        // ms expires at t + 3,600,000.
        this.expireTime = new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);

        // parsing the server's privacy strings by capitalizing them to match the enum names
        // If not sent from server, default to Unknown
        if (privacy == null || privacy.length() == 0) {
            this.privacy = ChannelPrivacy.Unknown;
        } else {
            // "PUBLIC" or "public" becomes "Public". A string matching no constant makes valueOf
            // throw IllegalArgumentException, in which case Unknown is used as well.
            try {
                // A one-letter string such as "x" becomes "X", matches no constant and falls back
                // to Unknown.
                this.privacy = ChannelPrivacy.valueOf(privacy.substring(0, 1).toUpperCase()
                        + privacy.substring(1).toLowerCase());
            } catch (IllegalArgumentException e) {
                this.privacy = ChannelPrivacy.Unknown;
            }
        }
        // Comparing against Boolean.TRUE turns a null or absent flag into false instead of failing
        // on unboxing.
        this.isDefault = Boolean.TRUE.equals(isDefault);
    }

    @KeepFullSDK
    public String getId() {
        return id;
    }

    @KeepFullSDK
    public String getRev() {
        return rev;
    }

    @KeepFullSDK
    public Date getCreationTime() {
        return creationTime;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public void refreshExpireTime() {
        // Applies the constructor's rule again, giving an expiry one hour after this call.
        expireTime = new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
    }

    @KeepFullSDK
    public Date getUpdateTime() {
        return updateTime;
    }

    @KeepFullSDK
    public String getName() {
        return name;
    }

    @KeepFullSDK
    public String getDescription() {
        return description;
    }

    @KeepFullSDK
    public String getOwnerId() {
        return ownerId;
    }

    @KeepFullSDK
    public boolean isDefaultChannel() {
        return isDefault;
    }

    @KeepFullSDK
    public ChannelPrivacy getPrivacy() {
        return privacy;
    }

    public static final String EXPIRE_TIME_COLUMN_NAME = "expireTime";
    public static final String ID_COLUMN_NAME = "id";

    /**
     * Unlike refreshExpireTime, this stores whatever Date is passed, including one already in the
     * past.
     */
    public void setExpireTime(final Date expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public String toString() {
        return getClass().toString() + " {\n id: " + id + "\n rev: " + rev + "\n creationTime: "
                + creationTime
                + "\n updateTime: " + updateTime + "\n expireTime: " + expireTime + "\n name: "
                + name
                + "\n description: " + description + "\n ownerId:" + ownerId
                + "\n privacy: " + privacy + "\n isDefault: " + isDefault
                + "\n}";
    }
}

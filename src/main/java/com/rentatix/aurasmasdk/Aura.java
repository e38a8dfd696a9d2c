/*
 * Holds one aura as an ORMLite row in the "auras" table that can also be built from JSON by
 * Jackson. The links, location and tracking info are kept twice: as objects in memory, and as
 * serialized byte blobs, which are the only form stored in the database. Both constructors fill
 * the objects and the blobs together. The getters use the object if it is set, and otherwise
 * deserialize the blob once and cache the result. The expiry time is set one hour ahead on
 * construction and on refreshExpireTime.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.ByteArraySerializer;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.rentatix.aurasmasdk.util.LatLong;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.Date;

@DatabaseTable(tableName = "auras")
public final class Aura extends JacksonConstructable {
    private static final ALog LOG = new ALog("Aura");

    public static final String ID_COLUMN_NAME = "id";
    public static final String EXPIRE_TIME_COLUMN_NAME = "expireTime";

    /**
     * ORMLite builds rows loaded from the database through this no-arg constructor. Such an
     * instance has only its column fields set, so links, location and trackingInfo start null
     * until their getters rebuild them from the blobs.
     */
    protected Aura() {
    }

    /**
     * Here name, channelId, creationTime, updateTime, location and locationBlob stay null. The
     * three permission flags keep Java's default of false, unlike the JSON constructor, which
     * defaults them to true. The tracking weight is left null.
     */
    public Aura(String id, String rev, String triggerId, Link[] links, String trackGroup, int priority) {
        this.id = id;
        this.rev = rev;
        this.triggerId = triggerId;
        this.links = links;
        trackingInfo = new TrackingInfo(trackGroup, null);
        // Expires one hour from now
        expireTime = new Date(System.currentTimeMillis() + 60 * 60 * 1000);
        // If serialization fails, both blobs are nulled while links and trackingInfo stay set in
        // memory. Getters on this instance still work, but a copy saved and reloaded from the
        // database would have no links or tracking info.
        try {
            linksBlob = ByteArraySerializer.serialize(links);
            trackingInfoBlob = ByteArraySerializer.serialize(trackingInfo);
        } catch (IOException e) {
            LOG.error("Serialization to a blob failed.");
            linksBlob = null;
            trackingInfoBlob = null;
        }
        this.priority = priority;
    }

    @JsonCreator
    public Aura(@JsonProperty("id") String id,
                @JsonProperty("rev") String rev,
                @JsonProperty("channelId") String channelId,
                @JsonProperty("creationTime") long creationTime,
                @JsonProperty("name") String name,
                @JsonProperty("triggerId") String triggerId,
                @JsonProperty("updateTime") long updateTime,
                @JsonProperty("ratingPrompt") boolean ratingPrompt,
                @JsonProperty("trackGroup") String trackGroup,
                @JsonProperty("trackWeight") Integer trackWeight,
                @JsonProperty("latitude") Double latitude,
                @JsonProperty("longitude") Double longitude,
                @JsonProperty("priority") Integer priority,
                @JsonProperty("links") Link[] links,
                @JsonProperty("viewport") String viewportId,
                @JsonProperty("permissions") AuraPermissions permissions) {
        this.id = id;
        this.rev = rev;
        // creationTime and updateTime are read as epoch milliseconds and wrapped in Dates.
        this.creationTime = new Date(creationTime);
        this.triggerId = triggerId;
        this.name = name;
        this.channelId = channelId;
        this.updateTime = new Date(updateTime);
        // Expires one hour from now
        expireTime = new Date(System.currentTimeMillis() + 60 * 60 * 1000);
        this.ratingPrompt = ratingPrompt;
        // The tracking group falls back to the trigger id: with trackGroup null and triggerId
        // "t1", the group becomes "t1".
        this.trackingInfo = new TrackingInfo(trackGroup != null ? trackGroup : triggerId, trackWeight);
        // A location is built only when both coordinates are present; if either is missing,
        // location stays null.
        if (latitude != null && longitude != null) {
            location = new LatLong(latitude, longitude);
        }
        // Priority defaults to 50 when the JSON omits it.
        this.priority = priority == null ? 50 : priority;
        this.links = links;
        // One failure nulls all three blobs, including any that were already written before the
        // exception.
        try {
            linksBlob = ByteArraySerializer.serialize(links);
            locationBlob = ByteArraySerializer.serialize(location);
            trackingInfoBlob = ByteArraySerializer.serialize(trackingInfo);
        } catch (IOException e) {
            LOG.error("Serialization to a blob failed.");
            linksBlob = null;
            locationBlob = null;
            trackingInfoBlob = null;
        }

        this.viewportId = viewportId;

        // With no permissions object, all three actions are allowed. When one is given,
        // AuraPermissions has already turned each missing flag into true.
        this.allowScreenshot = permissions == null ? true : permissions.getAllowScreenshot();
        this.allowVideo = permissions == null ? true : permissions.getAllowVideo();
        this.allowSocialSharing = permissions == null ? true : permissions.getAllowSocialSharing();
    }

    /**
     * This is the primary key; its column name "id" matches ID_COLUMN_NAME.
     */
    @Keep
    @DatabaseField(columnName = "id", id = true)
    private String id;

    @Keep
    @DatabaseField(dataType = DataType.STRING, index = true)
    private String rev;

    @Keep
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date creationTime;

    @Keep
    @DatabaseField(dataType = DataType.STRING)
    private String triggerId;

    @Keep
    @DatabaseField(dataType = DataType.STRING)
    private String channelId;

    @Keep
    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @Keep
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date updateTime;

    @Keep
    @DatabaseField(dataType = DataType.STRING)
    private String viewportId;

    /**
     * The column name comes from EXPIRE_TIME_COLUMN_NAME, so queries that filter on expiry can use
     * the same constant.
     */
    @Keep
    @DatabaseField(dataType = DataType.DATE_LONG, columnName = EXPIRE_TIME_COLUMN_NAME)
    private Date expireTime;

    @Keep
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean ratingPrompt;

    @Keep
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean allowScreenshot;

    @Keep
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean allowVideo;

    @Keep
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean allowSocialSharing;

    /**
     * This field has no column; after a load it is rebuilt from trackingInfoBlob by
     * getTrackingInfo.
     */
    private TrackingInfo trackingInfo;

    @Keep
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] trackingInfoBlob;

    private LatLong location;

    @Keep
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] locationBlob;

    @Keep
    @DatabaseField(dataType = DataType.INTEGER)
    private int priority;

    private Link[] links;

    @Keep
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] linksBlob;

    @KeepFullSDK
    public String getId() {
        return id;
    }

    @KeepFullSDK
    public String getRev() {
        return rev;
    }

    @KeepFullSDK
    public boolean getAllowScreenshot() { return allowScreenshot; }

    @KeepFullSDK
    public boolean getAllowVideo() { return allowVideo; }

    @KeepFullSDK
    public boolean getAllowSocialSharing() { return allowSocialSharing; }

    @KeepFullSDK
    public Date getCreationTime() {
        return creationTime;
    }

    @KeepFullSDK
    public Date getUpdateTime() {
        return updateTime;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    /**
     * Sets the expiry to one hour (3,600,000 ms) after the current time: called at t, it expires
     * at t + 3,600,000.
     */
    public void refreshExpireTime() {
        expireTime = new Date(System.currentTimeMillis() + 60 * 60 * 1000);
    }

    /**
     * The in-memory array wins over the blob; the blob is only read when links is null, as after a
     * database load.
     */
    public Link[] getLinks() {
        if (links != null) {
            return links;
        }
        if (linksBlob != null) {
            Link[] linksLocal = null;
            try {
                linksLocal = (Link[]) ByteArraySerializer.deserialize(linksBlob);
            } catch (IOException e) {
                LOG.error("Link deserialization failed.", e);
            } catch (ClassNotFoundException e) {
                LOG.error("Link deserialization failed.", e);
            }
            // If deserialization fails, null is both cached and returned. Because links is still
            // null, the next call tries the blob again.
            links = linksLocal;
            return links;
        }
        // Reached only when neither the array nor the blob exists.
        return null;
    }

    @KeepFullSDK
    public String getChannelId() {
        return channelId;
    }

    @KeepFullSDK
    public LatLong getLocation() {
        if (location != null) {
            return location;
        }
        if (locationBlob != null) {
            LatLong latLong = null;
            try {
                latLong = (LatLong) ByteArraySerializer.deserialize(locationBlob);
            } catch (IOException e) {
                LOG.error("Location deserialization failed.", e);
            } catch (ClassNotFoundException e) {
                LOG.error("Location deserialization failed.", e);
            }
            location = latLong;
            return location;
        }
        return null;
    }

    @KeepFullSDK
    public String getName() {
        return name;
    }

    @KeepFullSDK
    public String getTriggerId() {
        return triggerId;
    }

    /**
     * Package-private. It works like getLinks: it returns the cached object, or deserializes the
     * blob and caches the result, keeping null on failure so the next call retries.
     */
    TrackingInfo getTrackingInfo() {
        if (trackingInfo != null) {
            return trackingInfo;
        }
        if (trackingInfoBlob != null) {
            TrackingInfo trackingInfoLocal = null;
            try {
                trackingInfoLocal = (TrackingInfo) ByteArraySerializer.deserialize(trackingInfoBlob);
            } catch (IOException e) {
                LOG.error("TrackingInfo deserialization failed.", e);
            } catch (ClassNotFoundException e) {
                LOG.error("TrackingInfo deserialization failed.", e);
            }
            trackingInfo = trackingInfoLocal;
            return trackingInfo;
        }
        return null;
    }

    public int getPriority() {
        return priority;
    }

    public String getViewportId() {
        return viewportId;
    }

    /**
     * Overrides the one-hour default with any value, including null.
     */
    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public String toString() {
        String linksString = "";
        // Going through getLinks means printing can trigger deserialization and caching of the
        // links.
        Link[] allLinks = getLinks();
        if (allLinks != null) {
            for (Link link : allLinks) {
                linksString += link.toString();
            }
        }
        // location and trackingInfo are printed from their fields directly, so they show null on a
        // loaded row until getLocation or getTrackingInfo has run.
        return getClass().toString() + " {\n id: " + id + "\n rev: " + rev + "\n creationTime: " + creationTime
                + "\n updateTime: " + updateTime + "\n expireTime: " + expireTime + "\n links: {" + linksString
                + "}\n channelId: " + channelId + "\n location: " + location + "\n name: " + name + "\n triggerId: " + triggerId
                + "\n viewportId:" + viewportId + "\n ratingPrompt: " + ratingPrompt + "\n priority: "
                + priority + "\n trackingInfo: " + trackingInfo + "\n" + "}";
    }
}

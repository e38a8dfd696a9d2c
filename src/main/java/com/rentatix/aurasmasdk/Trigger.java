package com.rentatix.aurasmasdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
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

/**
 * A trigger (visual, audio or geographic) with its identity, location and
 * model data. Triggers are stored in the {@code triggers} database table and
 * can be passed around as parcels.
 */
@DatabaseTable(tableName = "triggers")
public final class Trigger extends JacksonConstructable implements Parcelable {

    /**
     * Name of the {@code id} column of the triggers database table.
     */
    public static final String ID_COLUMN_NAME = "id";

    /**
     * Name of the {@code expireTime} column of the triggers database table.
     */
    public static final String EXPIRE_TIME_COLUMN_NAME = "expireTime";

    private static final ALog LOG = new ALog(Trigger.class.getSimpleName());

    /**
     * Parcels are rebuilt through the Parcel constructor, which must read fields in the same order
     * that writeToParcel writes them.
     */
    public static final Parcelable.Creator<Trigger> CREATOR
            = new Parcelable.Creator<Trigger>() {
        public Trigger createFromParcel(Parcel in) {
            return new Trigger(in);
        }

        public Trigger[] newArray(int size) {
            return new Trigger[size];
        }
    };

    // SQL stuff
    @Keep
    @DatabaseField(columnName = ID_COLUMN_NAME, id = true)
    private String id;

    @Keep
    @DatabaseField(dataType = DataType.STRING, index = true)
    private String rev;

    @Keep
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date creationTime;

    @Keep
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date updateTime;

    /**
     * The time after which this trigger will not be used. This is set to
     * an hour after the trigger is loaded and can be pushed back with
     * {@link #refreshExpireTime()}.
     */
    @Keep
    @DatabaseField(columnName = EXPIRE_TIME_COLUMN_NAME, dataType = DataType.DATE_LONG)
    private Date expireTime;

    /* Private members */
    private LatLong location;

    @Keep
    @DatabaseField(dataType = DataType.DOUBLE)
    private double geographicRange;

    @Keep
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private TriggerType type;

    // Can be null
    @Keep
    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @Keep
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private Status status;

    @Keep
    @DatabaseField(dataType = DataType.STRING)
    private String dataSignature;

    @Keep
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] serialization;

    @Keep
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean hasHeading = false;

    @Keep
    @DatabaseField(dataType = DataType.FLOAT)
    private float heading = 0;


    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    @Keep
    private byte[] locationBlob;

    /**
     * ORMLite builds rows through a no-argument constructor. Every field here is left at its
     * default until the table columns are filled in.
     */
    protected Trigger() {
        // Do nothing.
    }

    public Trigger(String id, String rev, LatLong location, float heading) {
        this.id = id;
        this.rev = rev;
        this.location = location;
        try {
            // The location is also kept as a blob because only locationBlob is a database column.
            // getLocation rebuilds location from this blob after a trigger is loaded. If
            // serialization fails, the blob stays null and the location cannot be recovered later.
            locationBlob = ByteArraySerializer.serialize(location);
        } catch (IOException e) {
            LOG.error("Serialization to a blob failed.");
            locationBlob = null;
        }
        // A heading of exactly 0 counts as "no heading" in this constructor, so a real heading of
        // 0 degrees reports hasHeading false.
        this.hasHeading = heading != 0;
        this.heading = heading;

        // 3600000 ms is 60 × 60 × 1000, so the trigger expires one hour after construction.
        expireTime = new Date(System.currentTimeMillis()
                + 3600000L);
    }

    @JsonCreator()
    public Trigger(@JsonProperty("id") String id,
            @JsonProperty("rev") String rev,
            @JsonProperty("latitude") Double latitude,
            @JsonProperty("longitude") Double longitude,
            @JsonProperty("geoRange") Double geographicRange,
            @JsonProperty("heading") Float head,
            @JsonProperty("creationTime") long creationTime,
            @JsonProperty("updateTime") long updateTime,
            @JsonProperty("status") String status,
            @JsonProperty("type") String type) {
        this.id = id;
        this.rev = rev;
        // Both coordinates must be present. If either is missing, location stays null.
        if (latitude != null && longitude != null) {
            location = new LatLong(latitude, longitude);
        }
        try {
            locationBlob = ByteArraySerializer.serialize(location);
        } catch (IOException e) {
            LOG.error("Serialization to a blob failed.");
            locationBlob = null;
        }
        // Unlike the other constructor, any heading present in the JSON, including 0, sets
        // hasHeading.
        if (head != null) {
            hasHeading = true;
            heading = head;
        }
        this.creationTime = new Date(creationTime);
        this.updateTime = new Date(updateTime);

        expireTime = new Date(System.currentTimeMillis()
                + 3600000L);
        this.status = Status.fromString(status);
        // An unrecognised or null type string becomes TriggerType.Unknown rather than null.
        this.type = TriggerType.fromString(type);
        // Only geographic triggers get a range. When the JSON omits it, the range defaults to 100.
        // Every other type keeps 0.0.
        if (this.type == TriggerType.Geographic) {
            if (geographicRange != null) {
                this.geographicRange = geographicRange;
            } else {
                this.geographicRange = (double) 100;
            }
        }
    }

    /**
     * ModelData encapsulates necessary data to populate a Trigger.
     */
    public static class ModelData extends JacksonConstructable {
        private final String id;
        private final String rev;
        private final String dataSignature;
        private final byte[] data;

        public ModelData(@JsonProperty("id") String id,
                @JsonProperty("rev") String rev,
                @JsonProperty("signature") String dataSignature,
                @JsonProperty("data") String serialization) {
            this.id = id;
            this.rev = rev;
            this.dataSignature = dataSignature;
            // Base64.decode throws IllegalArgumentException on malformed input. A null string
            // leaves data null.
            this.data = serialization != null ? Base64.decode(serialization,
                                                              Base64.DEFAULT)
                    : null;
        }

        public String getId() {
            return id;
        }

        /*package */String getRev() {
            return rev;
        }

        /*package */String getDataSignature() {
            return dataSignature;
        }

        /*package */byte[] getData() {
            return data;
        }
    }

    public void setModelData(ModelData model) {
        // Model data is applied only when both id and rev are set and equal the model's. On any
        // mismatch the call returns silently and leaves the trigger unchanged.
        if (id == null || rev == null
                || !id.equals(model.getId()) || !rev.equals(model.getRev())) {
            return;
        }

        this.dataSignature = model.dataSignature;
        this.serialization = model.data;
    }

    public Trigger(Parcel in) {
        // The size 11 must match the number of flags written in writeToParcel. Each flag says
        // whether the matching optional value follows in the parcel.
        boolean[] availability = new boolean[11];
        in.readBooleanArray(availability);
        id = availability[0] ? in.readString() : null;
        rev = availability[1] ? in.readString() : null;
        creationTime = availability[2] ? (Date) in.readSerializable() : null;
        updateTime = availability[3] ? (Date) in.readSerializable() : null;
        expireTime = availability[4] ? (Date) in.readSerializable() : null;
        status = availability[5] ? Status.fromString(in.readString()) : null;
        type = availability[6] ? TriggerType.fromString(in.readString())
                : null;
        name = availability[7] ? in.readString() : null;
        if (availability[8]) {
            double coordinates[] = new double[2];
            // Two doubles are read in the order they are written: latitude, then longitude.
            in.readDoubleArray(coordinates);
            location = new LatLong(coordinates[0], coordinates[1]);
        }
        dataSignature = availability[9] ? in.readString() : null;
        if (availability[10]) {
            serialization = in.createByteArray();
        }
        // The heading flag, heading and range are always written last, whether or not the
        // optional values before them were present.
        hasHeading = in.readInt() != 0;
        heading = in.readFloat();
        geographicRange = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Does each property exist?
        boolean[] availability =
                new boolean[] { id != null, rev != null, creationTime != null,
                        updateTime != null, expireTime != null, status != null,
                        type != null, name != null, location != null,
                        dataSignature != null, serialization != null };
        // The flags go first so the reader knows which of the following values to read.
        dest.writeBooleanArray(availability);
        // Write each property whose existence was established above.
        if (id != null) {
            dest.writeString(id);
        }
        if (rev != null) {
            dest.writeString(rev);
        }
        if (creationTime != null) {
            dest.writeSerializable(creationTime);
        }
        if (updateTime != null) {
            dest.writeSerializable(updateTime);
        }
        if (expireTime != null) {
            dest.writeSerializable(expireTime);
        }
        if (status != null) {
            dest.writeString(status.name);
        }
        if (type != null) {
            // The enum's short name field is written, for example "geo". TriggerType.fromString
            // matches it when reading back.
            dest.writeString(type.name);
        }
        if (name != null) {
            dest.writeString(name);
        }
        if (location != null) {
            dest.writeDoubleArray(new double[] { location.getLatitude(),
                    location.getLongitude() });
        }
        if (dataSignature != null) {
            dest.writeString(dataSignature);
        }
        if (serialization != null) {
            dest.writeByteArray(serialization);
        }
        dest.writeInt(this.hasHeading ? 1 : 0);
        dest.writeFloat(this.heading);
        dest.writeDouble(this.geographicRange);
    }


    /**
     * Retrieves the Trigger's ID.
     *
     * @return the Trigger's ID
     */
    @KeepFullSDK
    public String getId() {
        return id;
    }

    /**
     * Retrieves the Trigger's revision.
     *
     * @return The Trigger's revision
     */
    @KeepFullSDK
    public String getRev() {
        return rev;
    }

    /**
     * Retrieves the date this trigger was created.
     *
     * @return The creation time
     */
    @KeepFullSDK
    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * Retrieves the time this trigger was last updated.
     *
     * @return The last update time
     */
    @KeepFullSDK
    public Date getUpdateTime() {
        return updateTime;
    }

    /**
     * Retrieves the Trigger's location.
     *
     * @return The Trigger's location as a {@link LatLong}
     */
    @KeepFullSDK
    public LatLong getLocation() {
        // Only locationBlob is stored in the database. After a load, location is null until it is
        // rebuilt here. The result is cached on first access.
        if (location != null) {
            return location;
        }
        if (locationBlob != null) {
            LatLong deserialization = null;
            try {
                deserialization = (LatLong) ByteArraySerializer
                        .deserialize(locationBlob);
            } catch (IOException e) {
                LOG.error("Location deserialization failed.", e);
            } catch (ClassNotFoundException e) {
                LOG.error("Location deserialization failed.", e);
            }
            // On a deserialization failure this caches null, and later calls return null without
            // retrying.
            location = deserialization;
            return location;
        } else {
            return null;
        }
    }

    /**
     * Retrieves the geographic range of the trigger location.
     *
     * @return Geographic distance
     */
    @KeepFullSDK
    public double getGeographicRange() {
        return geographicRange;
    }

    /**
     * Retrieves the Trigger's type.
     *
     * @return The trigger type
     */
    @KeepFullSDK
    public TriggerType getType() {
        return type;
    }

    /**
     * Retrieves the Trigger's name.
     *
     * @return The trigger name
     */
    @KeepFullSDK
    public String getName() {
        return name;
    }

    /**
     * Retrieves the Trigger's status.
     *
     * @return The Trigger's status
     */
    @KeepFullSDK
    public Status getStatus() {
        return status;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    /**
     * Sets the trigger's expire time to one hour from now.
     */
    public void refreshExpireTime() {
        // Sets the expiry one hour (3600000 ms) from now.
        expireTime = new Date(System.currentTimeMillis()
                + 3600000L);
    }

    @IncreasedVisibilityForTests
    protected void setExpireTime(Date time) {
        expireTime = time;
    }

    public boolean hasHeading() {
        return hasHeading;
    }

    public float getHeading() {
        return heading;
    }

    /**
     * Creates an empty trigger with only an ID and revision with a given model data.
     * @param modelData ModelData object to use as the model data.
     * @param triggerType The type of trigger it is (visual, audio, geographic, etc.).
     * @return An empty trigger with only an ID and revision.
     */
    public static Trigger createFromModeData(final Trigger.ModelData modelData,
                                             final TriggerType triggerType) {
        // Heading 0 gives hasHeading false. The ids come from the model, so setModelData accepts
        // it unless id or rev is null.
        Trigger trigger = new Trigger(modelData.getId(), modelData.getRev(), null, 0);
        trigger.setModelData(modelData);
        // The constructor leaves type null, so it is set here.
        trigger.type = triggerType;

        return trigger;
    }

    @Override
    @KeepFullSDK
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().toString()).append(" {\n");
        builder.append(" id: ").append(id).append("\n");
        builder.append(" rev: ").append(rev).append("\n");
        builder.append(" creationTime: ").append(creationTime).append("\n");
        builder.append(" updateTime: ").append(updateTime).append("\n");
        builder.append(" expireTime: ").append(expireTime).append("\n");
        builder.append(" location: ").append(location).append("\n");
        builder.append(" geographicRange: ").append(geographicRange).append("\n");
        builder.append(" type:").append(type).append("\n");
        builder.append(" name: ").append(name).append("\n");
        builder.append(" status: ").append(status).append("\n");
        builder.append(" dataSignature: ").append(dataSignature).append("\n");
        // This appends the array reference, not the bytes.
        builder.append(" serialization: ").append(serialization).append("\n");
        builder.append(" hasHeading: ").append(hasHeading).append("\n");
        builder.append(" heading: ").append(heading).append("\n");
        builder.append("}");
        return builder.toString();
    }
}

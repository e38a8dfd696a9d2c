/*
 * Holds one overlay's metadata as an ORMLite row of the overlays table, built three ways: from
 * plain values and an integer type code, from JSON through Jackson, or from an Android Parcel. The
 * asset list lives in memory and is mirrored into a serialized byte array, which is what the
 * database keeps, and getAssets rebuilds the list from those bytes after a load. The two
 * value-taking constructors set the expiry one hour ahead, and refreshExpireTime renews it.
 * writeToParcel and the Parcel constructor share one field order and one presence mask, so they
 * must change together.
 */
package com.rentatix.aurasmasdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.ByteArraySerializer;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Encapsulates overlay data. Stored in the database, built from JSON and passed around as a Parcelable.
 */
@DatabaseTable(tableName = "overlays")
public final class Overlay extends JacksonConstructable implements Parcelable {
    /**
     * Column names are constants so queries can refer to the id key and the expiry column by the
     * same names the annotations below use.
     */
    public static final String ID_COLUMN_NAME = "id";
    public static final String EXPIRE_TIME_COLUMN_NAME = "expireTime";

    private static final ALog LOG = new ALog(Overlay.class.getSimpleName());

    /**
     * Android rebuilds overlays from a Parcel through this creator; createFromParcel delegates to
     * the Parcel constructor, which reads fields in the order writeToParcel writes them.
     */
    public static final Creator<Overlay> CREATOR
            = new Creator<Overlay>() {

        @Override
        public Overlay createFromParcel(final Parcel parcel) {
            return new Overlay(parcel);
        }


        @Override
        public Overlay[] newArray(final int size) {
            return new Overlay[size];
        }
    };

    @DatabaseField(columnName = ID_COLUMN_NAME, id = true)
    @Keep
    private String id;

    @DatabaseField(dataType = DataType.STRING, index = true)
    @Keep
    private String rev;

    @DatabaseField(dataType = DataType.DATE_LONG)
    @Keep
    private Date creationTime;

    @DatabaseField(dataType = DataType.DATE_LONG)
    @Keep
    private Date updateTime;

    @DatabaseField(columnName = EXPIRE_TIME_COLUMN_NAME, dataType = DataType.DATE_LONG)
    @Keep
    private Date expireTime;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    @Keep
    private Status status;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    @Keep
    private OverlayType type;

    @DatabaseField(dataType = DataType.STRING)
    @Keep
    private String name;

    @DatabaseField(dataType = DataType.BOOLEAN)
    @Keep
    private boolean fixToPlane;

    @DatabaseField(dataType = DataType.BOOLEAN)
    @Keep
    private boolean ignoreGravity;

    @DatabaseField(dataType = DataType.BOOLEAN)
    @Keep
    private boolean loop;

    @DatabaseField(dataType = DataType.BOOLEAN)
    @Keep
    private boolean preload;

    @DatabaseField(dataType = DataType.STRING)
    @Keep
    private String url;

    @DatabaseField(dataType = DataType.STRING)
    @Keep
    private String streamUrl;

    /**
     * In-memory list only, with no database column, so after an ORMLite load it is null until
     * getAssets rebuilds it from assetsBlob.
     */
    private List<String> assets;

    /**
     * Serialized copy of assets kept by setAssets; the database stores the asset list in this
     * form.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    @Keep
    private byte[] assetsBlob;

    @DatabaseField(dataType = DataType.INTEGER)
    @Keep
    private int height;

    @DatabaseField(dataType = DataType.INTEGER)
    @Keep
    private int width;

    @DatabaseField(dataType = DataType.INTEGER)
    @Keep
    private int rotation;

    /**
     * Has no database column; it is carried only through the Parcel and set through
     * setPreviewAnchors.
     */
    @Keep
    private Anchors previewAnchors;

    /**
     * No-argument constructor for ORMLite.
     */
    protected Overlay() {
    }

    /**
     * Builds an overlay from plain values. augType goes through OverlayType.getFromCVal, so a code
     * no constant has, such as 3, gives Unknown, and preload is the negation of noPreload. name,
     * status, creation and update times and assets stay null, and width, height and rotation stay
     * 0.
     */
    public Overlay(String overlayId, String augRev, int augType, String dataUrl, String dataStreamUrl, boolean loops, boolean noPreload){
        id = overlayId;
        rev = augRev;
        type = OverlayType.getFromCVal(augType);
        url = dataUrl;
        streamUrl = dataStreamUrl;
        loop = loops;
        preload = !noPreload;

        // 1000 * 60 * 60 = 3,600,000 ms, which is one hour and fits in int arithmetic, so the
        // overlay expires an hour after construction.
        final long hr = 1000 * 60 * 60;
        expireTime = new Date(System.currentTimeMillis() + hr);
    }

    /**
     * The full constructor for deserialization from json objects.
     *
     */
    @JsonCreator
    public Overlay(@JsonProperty("id") final String id,
                   @JsonProperty("rev") final String rev,
                   @JsonProperty("name") final String name,
                   @JsonProperty("type") final String type,
                   @JsonProperty("url") final String url,
                   @JsonProperty("streamUrl") final String streamUrl,
                   @JsonProperty("assets") final List<String> assets,
                   @JsonProperty("loop") final boolean loops,
                   @JsonProperty("width") final Integer width,
                   @JsonProperty("height") final Integer height,
                   @JsonProperty("status") final String status,
                   @JsonProperty("creationTime") final long creationTime,
                   @JsonProperty("updateTime") final long updateTime,
                   @JsonProperty("rotation") final int rotation,
                   @JsonProperty("fixToPlane") final boolean fixToPlane,
                   @JsonProperty("ignoreGravity") final boolean ignoreGravity,
                   @JsonProperty("noPreload") final boolean noPreload) {
        this.id = id;
        this.rev = rev;
        this.name = name;
        // Type strings match the OverlayType names case-insensitively; null or an unmatched string
        // gives Unknown.
        this.type = OverlayType.fromString(type);
        this.url = url;
        this.streamUrl = streamUrl;
        // Goes through setAssets so assetsBlob is filled too and the database row carries the
        // list.
        setAssets(assets);
        this.loop = loops;

        // Times arrive as epoch milliseconds and are wrapped in Date.
        this.creationTime = new Date(creationTime);
        this.updateTime = new Date(updateTime);
        final long hr = 1000 * 60 * 60;
        this.expireTime = new Date(System.currentTimeMillis() + hr);
        // Missing width or height defaults to 1, so JSON with only width 640 gives a 640 by 1
        // overlay; the boxed Integer parameters are what let absence show up as null.
        this.width = width==null?1:width;
        this.height = height==null?1:height;
        this.status = Status.fromString(status);
        this.rotation = rotation;
        this.fixToPlane = fixToPlane;
        this.ignoreGravity = ignoreGravity;
        // JSON carries noPreload, so preload is stored inverted: noPreload true means preload
        // false.
        this.preload = !noPreload;
    }

    /**
     * Reads in exactly the order writeToParcel writes. First come three ints, then a four-entry
     * boolean array whose entries land in fixToPlane, ignoreGravity, loop and preload. Next is a
     * twelve-entry presence mask, and then only the fields whose mask entry is true. Changing
     * either side without the other misaligns every later read.
     */
    public Overlay(final Parcel parcel) {
        this.height = parcel.readInt();
        this.width = parcel.readInt();
        this.rotation = parcel.readInt();
        final boolean[] nonNullRefs = new boolean[4];
        parcel.readBooleanArray(nonNullRefs);
        this.fixToPlane = nonNullRefs[0];
        this.ignoreGravity = nonNullRefs[1];
        this.loop = nonNullRefs[2];
        this.preload = nonNullRefs[3];

        // Entry i is true when field i was non-null on the writing side; fields whose entry is
        // false stay null here.
        final boolean[] hasFields = new boolean[12];
        parcel.readBooleanArray(hasFields);
        if (hasFields[0]) this.id = parcel.readString();
        if (hasFields[1]) this.rev = parcel.readString();
        if (hasFields[2]) this.creationTime = (Date) parcel.readSerializable();
        if (hasFields[3]) this.updateTime = (Date) parcel.readSerializable();
        if (hasFields[4]) this.expireTime = (Date) parcel.readSerializable();
        if (hasFields[5]) this.status = (Status) parcel.readSerializable();
        if (hasFields[6]) this.type = (OverlayType) parcel.readSerializable();
        if (hasFields[7]) this.name = parcel.readString();
        if (hasFields[8]) this.url = parcel.readString();
        if (hasFields[9]) this.streamUrl = parcel.readString();
        // Assets go through setAssets so the blob is rebuilt on this side as well.
        if (hasFields[10]) {
            final ArrayList<String> parts = new ArrayList<String>();
            parcel.readStringList(parts);
            setAssets(parts);
        }
        if (hasFields[11]) this.previewAnchors = (Anchors) parcel.readSerializable();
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

    @KeepFullSDK
    public Date getUpdateTime() {
        return updateTime;
    }

    @KeepFullSDK
    public Status getStatus() {
        return status;
    }

    @KeepFullSDK
    public OverlayType getType() {
        return type;
    }

    @KeepFullSDK
    public String getName() {
        return name;
    }

    @KeepFullSDK
    public int getHeight() {
        return height;
    }

    @KeepFullSDK
    public int getWidth() {
        return width;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    /**
     * Resets expiry to one hour from now, by the same rule the constructors use.
     */
    public void refreshExpireTime() {
        final long hr = 1000 * 60 * 60;
        expireTime = new Date(System.currentTimeMillis() + hr);
    }

    public boolean isFixToPlane() {
        return fixToPlane;
    }

    public boolean isIgnoreGravity() {
        return ignoreGravity;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isPreload() {
        return preload;
    }

    public String getUrl() {
        return url;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * Returns the cached list if there is one. On the first call after a database load, it
     * deserializes assetsBlob and caches the result. If deserialization fails, it logs, caches
     * null and returns null, so the next call tries the blob again. With neither list nor blob, it
     * returns null.
     */
    List<String> getAssets() {
        if (assets != null) {
            return assets;
        }
        if (assetsBlob != null) {
            List<String> assetsLocal = null;
            try {
                assetsLocal = (List<String>) ByteArraySerializer.deserialize(assetsBlob);
            } catch (IOException e) {
                LOG.error("Assets deserialization failed.", e);
            } catch (ClassNotFoundException e) {
                LOG.error("Assets deserialization failed.", e);
            }
            assets = assetsLocal;
            return assets;
        }
        return null;
    }

    /**
     * Keeps the list and its serialized blob in step. If serialization throws, the error is
     * logged, assetsBlob keeps its previous value and assets holds the new list.
     */
    private void setAssets(final List<String> assets) {
        this.assets = assets;
        try {
            assetsBlob = ByteArraySerializer.serialize(assets);
        } catch (final IOException ie) {
            LOG.error("Serialization to a blob failed.");
        }
    }

    int  getRotation() {
        return rotation;
    }

    /**
     * Lets tests set an exact expiry instead of now plus one hour.
     */
    @IncreasedVisibilityForTests
    protected void setExpireTime(final Date date){
        this.expireTime = date;
    }

    void setPreviewAnchors(final Anchors previewAnchors) {
        this.previewAnchors = previewAnchors;
    }

    Anchors getPreviewAnchors() {
        return this.previewAnchors;
    }

    @Override
    @KeepFullSDK
    public String toString() {
        // previewAnchors and assetsBlob are left out; assets prints the cached field, so it shows
        // null until getAssets has loaded it.
        return getClass().toString() + " {" +
                "\n id: " + id +
                "\n rev: " + rev +
                "\n creationTime: " + creationTime +
                "\n updateTime: " + updateTime +
                "\n expireTime: " + expireTime +
                "\n status: " + status +
                "\n type:" + type +
                "\n name: " + name +
                "\n fixToPlane: " + fixToPlane +
                "\n ignoreGravity: " + ignoreGravity +
                "\n loop: " + loop +
                "\n preload: " + preload +
                "\n url: " + url +
                "\n streamUrl: " + streamUrl +
                "\n assets: " + assets +
                "\n height: " + height +
                "\n width: " + width +
                "\n rotation: " + rotation +
                "\n}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The layout must match the Parcel constructor: three ints, four flag booleans, a twelve-entry
     * presence mask, then each non-null field in mask order.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(this.height);
        parcel.writeInt(this.width);
        parcel.writeInt(this.rotation);
        parcel.writeBooleanArray(new boolean[]{
                fixToPlane,
                ignoreGravity,
                loop,
                preload
        });

        // Assets are fetched through getAssets so that a list held only in assetsBlob after a
        // database load is still written.
        final List<String> localAssets = getAssets();
        // The order of this mask fixes the write order below and the read order in the Parcel
        // constructor.
        parcel.writeBooleanArray(new boolean[]{
                id != null,
                rev != null,
                creationTime != null,
                updateTime != null,
                expireTime != null,
                status != null,
                type != null,
                name != null,
                url != null,
                streamUrl != null,
                localAssets != null,
                previewAnchors != null
        });
        if (id != null) parcel.writeString(id);
        if (rev != null) parcel.writeString(rev);
        if (creationTime != null) parcel.writeSerializable(creationTime);
        if (updateTime != null) parcel.writeSerializable(updateTime);
        if (expireTime != null) parcel.writeSerializable(expireTime);
        if (status != null) parcel.writeSerializable(status);
        if (type != null) parcel.writeSerializable(type);
        if (name != null) parcel.writeString(name);
        if (url != null) parcel.writeString(url);
        if (streamUrl != null) parcel.writeString(streamUrl);
        if (localAssets != null) parcel.writeStringList(localAssets);
        if (previewAnchors != null) parcel.writeSerializable(previewAnchors);
    }
}

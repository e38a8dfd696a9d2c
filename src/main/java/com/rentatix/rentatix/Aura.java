package com.rentatix.rentatix;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.rentatix.aurasmasdk.util.LatLong;

/**
 * An aura as the older version's screens show it: the server's aura (id, revision, name, channel, location)
 * with what was loaded beside it: the name shown with it and its likes (by Find's action), its thumbnail (by
 * the screen that shows it). It is parcelled without them.
 */
public final class Aura implements Parcelable {

    public static final Parcelable.Creator<Aura> CREATOR = new AuraCreator();

    private final String id;
    private final String rev;
    private final String name;
    private final String channelId;
    private final LatLong location;
    private String creatorName;
    private int likeCount;
    private Bitmap thumbnail;

    public Aura(com.rentatix.aurasmasdk.Aura aura) {
        id = aura.getId();
        rev = aura.getRev();
        name = aura.getName();
        channelId = aura.getChannelId();
        location = aura.getLocation();
    }

    Aura(Parcel in) {
        id = in.readString();
        rev = in.readString();
        name = in.readString();
        channelId = in.readString();
        location = in.readByte() == 1 ? new LatLong(in.readDouble(), in.readDouble()) : null;
    }

    public String getId() {
        return id;
    }

    public String getRev() {
        return rev;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return getName();
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * Where its trigger is, or null when it has no place.
     */
    public LatLong getLocation() {
        return location;
    }

    /**
     * The name shown with it in lists, its channel's, once loaded; else null.
     */
    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    /**
     * Its likes, once loaded; else 0 (none shown).
     */
    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    /**
     * The key of its picture on the server: the aura's own id, under which the server's image routes
     * answer its trigger's picture.
     */
    public String getImageKey() {
        return id;
    }

    public String getImagePath() {
        return getImageKey();
    }

    /**
     * The key under which the status of its content is kept: its revision, which changes with the content.
     */
    public String getStatusKey() {
        return rev;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Its thumbnail scaled to the given size (as it is while the size is not known), or null before it was
     * given one.
     */
    public Bitmap getImageSize(int width, int height) {
        if (thumbnail == null || width <= 0 || height <= 0) {
            return thumbnail;
        }
        return Bitmap.createScaledBitmap(thumbnail, width, height, true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(rev);
        dest.writeString(name);
        dest.writeString(channelId);
        dest.writeByte((byte) (location != null ? 1 : 0));
        if (location != null) {
            dest.writeDouble(location.getLatitude());
            dest.writeDouble(location.getLongitude());
        }
    }

    static final class AuraCreator implements Parcelable.Creator<Aura> {

        @Override
        public Aura createFromParcel(Parcel in) {
            return new Aura(in);
        }

        @Override
        public Aura[] newArray(int size) {
            return new Aura[size];
        }
    }
}

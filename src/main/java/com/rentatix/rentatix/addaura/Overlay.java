package com.rentatix.rentatix.addaura;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.rentatix.aurasmasdk.OverlayType;
import com.rentatix.aurasmasdk.Point3d;

/**
 * An overlay as the older version's create screens show it: the server's overlay (the main SDK's Overlay,
 * which the positioning step takes as it is), whether its owner has it enabled, and the picture a screen
 * shows of it. It is parcelled with its picture, when it has one.
 */
public final class Overlay implements Parcelable {

    public static final Parcelable.Creator<Overlay> CREATOR = new OverlayCreator();

    private final com.rentatix.aurasmasdk.Overlay overlay;
    private boolean enabled;
    private Bitmap image;

    public Overlay(com.rentatix.aurasmasdk.Overlay overlay, boolean enabled) {
        this.overlay = overlay;
        this.enabled = enabled;
    }

    Overlay(Parcel in) {
        overlay = in.readParcelable(com.rentatix.aurasmasdk.Overlay.class.getClassLoader());
        enabled = in.readByte() == 1;
        image = in.readParcelable(Bitmap.class.getClassLoader());
    }

    /**
     * The server's overlay.
     */
    public com.rentatix.aurasmasdk.Overlay getOverlay() {
        return overlay;
    }

    public String getIdentifier() {
        return overlay.getId();
    }

    public String getName() {
        return overlay.getName();
    }

    public OverlayType getType() {
        return overlay.getType();
    }

    public int getWidth() {
        return overlay.getWidth();
    }

    public int getHeight() {
        return overlay.getHeight();
    }

    /**
     * The scale it is shown at: the server keeps none, so its own size.
     */
    public double getScale() {
        return 1.0;
    }

    /**
     * The corners it is shown at: the server keeps none, so it is shown at its size (null).
     */
    public Point3d[] getCorners() {
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(overlay, flags);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeParcelable(image, flags);
    }

    static final class OverlayCreator implements Parcelable.Creator<Overlay> {

        @Override
        public Overlay createFromParcel(Parcel in) {
            return new Overlay(in);
        }

        @Override
        public Overlay[] newArray(int size) {
            return new Overlay[size];
        }
    }
}

/*
 * Parcelable holder of one status string from image validation. writeToParcel and CREATOR must
 * handle the same fields in the same order.
 */
package com.hp.linkreadersdk.models.components;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of the image checker's validation of an image.
 */
public class ImageValidationResult implements Parcelable {

    private String status;

    public String getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue writes a type tag before the value, so a null status round-trips as null.
        dest.writeValue(status);
    }

    public static final Creator<ImageValidationResult> CREATOR = new Creator<ImageValidationResult>() {

        @Override
        public ImageValidationResult createFromParcel(Parcel in) {
            ImageValidationResult instance = new ImageValidationResult();
            // This reads back exactly what writeToParcel wrote; a status written as null comes
            // back as null.
            instance.status = (String) in.readValue((String.class.getClassLoader()));
            return instance;
        }

        @Override
        public ImageValidationResult[] newArray(int size) {
            return new ImageValidationResult[size];
        }
    };
}

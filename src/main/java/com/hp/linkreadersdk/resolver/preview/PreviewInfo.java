/*
 * Immutable link preview holding an image URL, a description, a MIME type and a page URL. The main
 * constructor normalizes the image URL. Parceling writes the whole object as one Gson JSON string,
 * and the Parcel constructor reads it back and copies the four fields, so writeToParcel and the
 * Parcel constructor must stay in step.
 */
package com.hp.linkreadersdk.resolver.preview;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

public class PreviewInfo implements Parcelable {

    private final String imageUrl;
    private final String description;
    private final String mimeType;
    private final String url;

    public PreviewInfo(String imageUrl, String description, String mimeType, String url) {
        // Null and empty both end up as null, so hasImage is false for either.
        if (imageUrl == null || imageUrl.isEmpty()) {
            this.imageUrl = null;
        } else {
            // Protocol-relative URLs get an explicit scheme
            this.imageUrl = imageUrl.startsWith("//") ? "http:" + imageUrl : imageUrl;
        }
        this.description = description;
        this.mimeType = mimeType;
        this.url = url;
    }

    public static PreviewInfo fromUrlAndMimeType(String url, String mimeType) {
        // There is no image, and the URL doubles as the description, so it is what the preview
        // shows as its title.
        return new PreviewInfo(null, url, mimeType, url);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasImage() {
        return !TextUtils.isEmpty(imageUrl);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static PreviewInfo fromJson(String previewInfoAsJson) {
        // Gson fills the fields without running the four-argument constructor, so the image URL is
        // taken exactly as stored in the JSON.
        return new Gson().fromJson(previewInfoAsJson, PreviewInfo.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.toJson());
    }

    public PreviewInfo(Parcel in) {
        // Final fields can only be set in a constructor, so the parsed copy's values are
        // transferred one by one.
        PreviewInfo parsedPreviewInfo = PreviewInfo.fromJson(in.readString());
        imageUrl = parsedPreviewInfo.getImageUrl();
        description = parsedPreviewInfo.getDescription();
        mimeType = parsedPreviewInfo.getMimeType();
        url = parsedPreviewInfo.getUrl();
    }

    public static final Creator<PreviewInfo> CREATOR = new Creator<PreviewInfo>() {
        @Override
        public PreviewInfo createFromParcel(Parcel source) {
            return new PreviewInfo(source);
        }

        @Override
        public PreviewInfo[] newArray(int size) {
            return new PreviewInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        PreviewInfo that = (PreviewInfo) o;

        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (imageUrl != null ? !imageUrl.equals(that.imageUrl) : that.imageUrl != null)
            return false;
        if (mimeType != null ? !mimeType.equals(that.mimeType) : that.mimeType != null)
            return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, each null counting as 0 and combined with the usual
        // factor 31, so equal objects hash alike.
        int result = imageUrl != null ? imageUrl.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // One field per line, with nulls printed as "null".
        return imageUrl + " \n" +
                description + "\n" +
                mimeType + "\n" +
                url;
    }
}

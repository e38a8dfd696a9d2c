/*
 * Describes one video to upload: its path, an optional thumbnail, an optional crop rectangle, and
 * an aspect ratio of height over width, with -1 meaning unknown. It is built either from a picked
 * content Uri, where path and resolution are read from MediaStore, or from explicit values, which
 * is what the Parcelable creator uses. It also checks format and size, copies the file into a tmp
 * folder on external storage, and writes itself to a Parcel in a fixed order that
 * VideoUploadCreator reads back.
 */
package com.rentatix.rentatix.data;

import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class VideoUpload extends Upload {
    public static final Parcelable.Creator<VideoUpload>     CREATOR =
                                                                new VideoUploadCreator();

    private Bitmap                                          thumbnail;
    private Rect                                            cropRect = null;
    /**
     * Height over width, or -1 when the resolution is missing or not numeric.
     */
    private double                                          aspectRatio = -1.0;

    public VideoUpload(ContextWrapper wrapper, Intent intent) {
        Cursor cursor = queryCursor(wrapper, intent);
        try {
            readPath(cursor);
            int index = cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION);
            if (index >= 0) {
                String resolution = cursor.getString(index);
                if (resolution != null) {
                    // For example "1280x720" gives 720 / 1280 = 0.5625; a non-numeric part leaves
                    // -1.
                    String[] tokens = resolution.split("x");
                    try {
                        double width = Integer.parseInt(tokens[0]);
                        double height = Integer.parseInt(tokens[1]);
                        aspectRatio = height / width;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } finally {
            // The cursor is closed even when reading fails.
            cursor.close();
        }
    }

    public VideoUpload(String path, Bitmap thumbnail, Rect cropRect, double aspectRatio) {
        super(path);
        this.thumbnail = thumbnail;
        this.cropRect = cropRect;
        this.aspectRatio = aspectRatio;
    }

    @Override
    public final Bitmap getThumbnail() {
        if (thumbnail == null) {
            // Made once and cached; MICRO_KIND is the smallest kind, and the result is null when
            // the video cannot be decoded.
            thumbnail = ThumbnailUtils.createVideoThumbnail(path,
                                    MediaStore.Video.Thumbnails.MICRO_KIND);
        }
        return thumbnail;
    }

    public final double getAspectRatio() {
        return aspectRatio;
    }

    public final Rect getCropRect() {
        return cropRect;
    }

    /**
     * Copies the video into "tmp" under external storage as name, replacing a file of that name,
     * and returns the copy's absolute path; both channels are closed even on failure.
     */
    public final String copyToTmp(String name) throws IOException {
        FileChannel src = null, dst = null;
        File sdcard = Environment.getExternalStorageDirectory();
        File tmpFolder = new File(sdcard.getAbsolutePath() + "/tmp/");

        if (!tmpFolder.exists()) {
            tmpFolder.mkdir();
        }
        File retVal = new File(tmpFolder, name);
        try {
            src = new FileInputStream(path).getChannel();
            dst = new FileOutputStream(retVal).getChannel();
            dst.transferFrom(src, 0, src.size());
        } finally {
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }

        return retVal.getAbsolutePath();
    }

    public final boolean isTooLarge() {
        File file = new File(path);
        // 20 MB
        return file.length() > 20971520L;
    }

    public final boolean isSupportedVideo() {
        // An extension the MimeTypeMap doesn't know gives null, which matches none of these.
        String format = getMimeType();
        return     ("video/mp4").equals(format)
                || ("video/3gpp").equals(format)
                || ("video/mpeg").equals(format)
                || ("video/m4v").equals(format)
                || ("video/x-ms-wmv").equals(format);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match VideoUploadCreator: two presence flags, the bitmap if present,
        // left/top/right/bottom if present, the aspect ratio, then the path.
        boolean isThumb = thumbnail != null;
        boolean isCrop = cropRect != null;
        dest.writeBooleanArray(new boolean[]{isThumb, isCrop});
        if (isThumb) {
            dest.writeParcelable(thumbnail, flags);
        }
        if (isCrop) {
            int[] rectArray = new int[]{
                    cropRect.left, cropRect.top, cropRect.right, cropRect.bottom};
            dest.writeIntArray(rectArray);
        }
        dest.writeDouble(aspectRatio);
        dest.writeString(path);
    }

    /**
     * Reads what writeToParcel wrote: the thumbnail and crop when present, the aspect ratio and the path.
     */
    static final class VideoUploadCreator implements Parcelable.Creator<VideoUpload> {
        @Override
        public VideoUpload createFromParcel(Parcel source) {
            // Sized 2 to match the flags array written by writeToParcel.
            boolean[] present = new boolean[2];
            source.readBooleanArray(present);
            Bitmap thumbnail = present[0] ? (Bitmap) source.readParcelable(Bitmap.class.getClassLoader()) : null;
            Rect cropRect = null;
            if (present[1]) {
                int[] rect = new int[4];
                source.readIntArray(rect);
                cropRect = new Rect(rect[0], rect[1], rect[2], rect[3]);
            }
            double aspectRatio = source.readDouble();
            // The path is read last because it was written last.
            return new VideoUpload(source.readString(), thumbnail, cropRect, aspectRatio);
        }

        @Override
        public VideoUpload[] newArray(int size) {
            return new VideoUpload[size];
        }
    }
}

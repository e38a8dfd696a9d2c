/*
 * Loads images for display at a bounded size and reads video rotation metadata. Both
 * getResizedImage overloads first read only the image bounds. They then pick a power-of-two
 * inSampleSize that keeps the decoded pixel count at or below the requested size, and decode
 * again. The Uri overload also rotates the result to match its EXIF orientation.
 * createCircularBitmapDrawable turns a bitmap into a centre-cropped circular drawable.
 */
package com.rentatix.rentatix4.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageHelper {

    /**
     * size is a target pixel count (width times height), not a side length. The method returns
     * null when the bounds cannot be read, which BitmapFactory reports as -1 dimensions.
     */
    public static Bitmap getResizedImage(String filePath, int size) {
        BitmapFactory.Options boundBitmapOptions = new BitmapFactory.Options();
        boundBitmapOptions.inJustDecodeBounds = true;
        Bitmap resizedBitmap = null;

        BitmapFactory.decodeFile(filePath, boundBitmapOptions);
        if ((boundBitmapOptions.outHeight != -1) && (boundBitmapOptions.outWidth != -1)) {
            double scale = 1;
            int originalSize = (boundBitmapOptions.outWidth * boundBitmapOptions.outHeight);
            // Sampling by n on each side divides the pixel count by n squared, so ratio is half
            // the log2 of the excess. For example, 4000x3000 = 12,000,000 pixels with size
            // 1,000,000 gives ratio 0.5 * log2(12) ≈ 1.79, ceil 2 and scale 4, decoding to
            // 1000x750 = 750,000 pixels.
            double ratio = (0.5 * (Math.log(originalSize) - Math.log(size))) / Math.log(2);
            if (ratio > 0) {
                // Rounding the exponent up keeps the result at or under size; ratio <= 0 means the
                // image already fits and is decoded at full size.
                scale = Math.pow(2, Math.ceil(ratio));
            }
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = (int) scale;
            resizedBitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);
        }
        return resizedBitmap;
    }

    public static Bitmap getResizedImage(Context context, Uri imageUri, String currentPhotoPath, int size) throws FileNotFoundException, IOException {
        BitmapFactory.Options boundBitmapOptions = new BitmapFactory.Options();
        boundBitmapOptions.inJustDecodeBounds = true;
        Bitmap resizedBitmap = null;

        // A content stream can be read only once, so the bounds, the pixels and the EXIF data each
        // open a fresh stream from imageUri.
        InputStream imageStreamBounds = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(imageStreamBounds, null, boundBitmapOptions);
        if (imageStreamBounds != null) {
            imageStreamBounds.close();
        }
        if ((boundBitmapOptions.outHeight != -1) && (boundBitmapOptions.outWidth != -1)) {
            double scale;
            int originalSize = (boundBitmapOptions.outWidth * boundBitmapOptions.outHeight);
            double ratio = (0.5 * (Math.log(originalSize) - Math.log(size))) / Math.log(2);
            if (ratio > 0) {
                scale = Math.pow(2, Math.ceil(ratio));
            } else {
                scale = 1;
            }
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = (int) scale;
            InputStream imageStream = context.getContentResolver().openInputStream(imageUri);
            try {
                resizedBitmap = BitmapFactory.decodeStream(imageStream, null, bitmapOptions);
            } finally {
                if (imageStream != null) {
                    imageStream.close();
                }
            }

            InputStream exifStream = null;
            try {
                //read the metadata
                ExifInterface exif = null;
                // ExifInterface reads from a stream only on newer SDKs; older ones need a file
                // path, and without currentPhotoPath no rotation is applied.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    exifStream = context.getContentResolver().openInputStream(imageUri);
                    exif = new ExifInterface(exifStream);
                } else if (currentPhotoPath != null) {
                    exif = new ExifInterface(currentPhotoPath);
                }

                //the image may be rotated according to its metadata
                int rotationAngle = 0;
                if(exif!=null) {
                    // Mirrored or transposed orientations fall to the default case and are left
                    // unrotated.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotationAngle = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotationAngle = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotationAngle = 270;
                            break;
                        default:
                            break;
                    }
                }
                if (rotationAngle!=0 && resizedBitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationAngle);

                    // The filter flag smooths the rotated pixels; for 90 and 270 degrees the
                    // output has width and height swapped.
                    resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
                            resizedBitmap.getWidth(),
                            resizedBitmap.getHeight(), matrix, true);
                }

            } finally {
                if (exifStream != null) {
                    exifStream.close();
                }
            }
        }
        return resizedBitmap;
    }

    /**
     * Returns null for a null bitmap. Otherwise it crops to the centred square of the shorter side
     * before making the drawable circular; for example, 400x300 keeps columns 50 to 350 and all
     * rows.
     */
    public static RoundedBitmapDrawable createCircularBitmapDrawable(Context context, Bitmap bitmap, boolean recycle) {
        RoundedBitmapDrawable drawable = null;
        if (bitmap != null) {
            Bitmap croppedBitmap;

            //Crop first, so that rounded image looks the same size regardless of initial photo size
            int bitmapSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int xCrop = (bitmap.getWidth() - bitmapSize) / 2;
            int yCrop = (bitmap.getHeight() - bitmapSize) / 2;
            croppedBitmap = Bitmap.createBitmap(bitmap, xCrop, yCrop, bitmapSize, bitmapSize);

            // The source is recycled only when a crop happened, because a full-size createBitmap
            // can return the source bitmap itself, which the drawable then uses.
            if (recycle && (xCrop != 0 || yCrop != 0)) {
                bitmap.recycle();
            }

            drawable = RoundedBitmapDrawableFactory.create(context.getResources(), croppedBitmap);
            drawable.setCircular(true);
        }
        return drawable;
    }

    /**
     * Get rotation of video, based on meta data.
     * @param overlayPath File path to the video to get the rotation information for
     */
    public static int getVideoRotation(String overlayPath) throws NumberFormatException {
        int videoRotation = 0;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(overlayPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String rotationString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                videoRotation = Integer.parseInt(rotationString);
            }
        } finally {
            try {
                // release runs even when setDataSource or parsing throws, and its own failure is
                // ignored so it cannot replace the original exception.
                metadataRetriever.release();
            } catch (Exception e) {
                // nothing further to free
            }
        }
        return videoRotation;
    }
}

/*
 * Represents an image to upload, coming from a media-store pick, a file path, or a bitmap already
 * in memory. getThumbnail decodes the file lazily at a reduced size, rotates it by the stored
 * orientation and caches the result. getSourceFile encodes that bitmap as PNG for a multipart
 * body. Parcelling writes the cached bitmap when one exists and otherwise the path and decode
 * settings, and ImageUploadCreator reads them back in the same order.
 */
package com.rentatix.rentatix.data;

import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;

import java.io.ByteArrayOutputStream;

public class ImageUpload extends Upload {
    
    public static final Parcelable.Creator<ImageUpload> CREATOR = // NO_UCD
            new ImageUploadCreator();
    
    /**
     * targetSize is compared with the square root of the pixel count when choosing a decode scale;
     * orientation is a rotation in degrees applied after decoding.
     */
    private final int orientation, targetSize;
    private Bitmap bitmap = null;
    
    public ImageUpload(ContextWrapper contextWrapper, Intent data, int targetSize) {
        Cursor cursor = queryCursor(contextWrapper, data);
        readPath(cursor);
        // The cursor is closed only after the orientation column has been read from it.
        this.orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
        cursor.close();
        this.targetSize = targetSize;
    }
    
    public ImageUpload(String path, int orientation, int target) {
        super(path);
        this.orientation = orientation;
        targetSize = target;
    }
    
    public ImageUpload(Bitmap bitmap) {
        super("image.png");
        this.orientation = 0;
        this.targetSize = -1;
        this.bitmap = bitmap;
    }
    
    @Override
    public final Bitmap getThumbnail() {
        if (bitmap == null) {
            final BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels; -1 in either
            // dimension means the file could not be decoded.
            bfoOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bfoOptions);
            
            if (bfoOptions.outHeight == -1 || bfoOptions.outWidth == -1) {
                return null;
            }
            
            int picSize = bfoOptions.outWidth * bfoOptions.outHeight;
            // Picks the smallest power of two that brings the square root of the pixel count down
            // to targetSize: 4000x3000 gives about 3464, divided by a target of 800 is 4.33, log2
            // 2.11, ceiling 3, so a sample size of 8 and a 500x375 decode; ratios at or below 1
            // decode at full size.
            double log = 0.5 * Math.log(picSize) - Math.log(targetSize);
            double sampleVar = log / Math.log(2);
            final int sampleSize = (sampleVar > 0) ? (int)Math.pow(2, Math.ceil(sampleVar)) : 1;
            
            BitmapFactory.Options bfopts = new BitmapFactory.Options();
            bfopts.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, bfopts);
            
            if (bitmap == null) {
                return null;
            } else if (orientation != 0){
                final Matrix m = new Matrix();
                m.postRotate(orientation);
                final Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(),
                        m, true);
                // The unrotated decode is freed once the rotated copy exists, so only one full
                // bitmap stays in memory.
                bitmap.recycle();
                bitmap = tmp;
            }
            this.bitmap = bitmap;
        }
        
        return bitmap;
    }
    
    @Override
    public final ContentBody getSourceFile() {
        final Bitmap thumbnail2 = getThumbnail();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail2.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        final byte[] data = bytes.toByteArray();
        
        return new ByteArrayBody(data, getFileName());
    }
    
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        boolean hasBitmap = bitmap != null;
        // The flag goes first so the creator knows which of the two layouts follows; once
        // getThumbnail has cached a bitmap, the bitmap is sent instead of the path, and the copy
        // is rebuilt through the bitmap constructor.
        dest.writeBooleanArray(new boolean[] { hasBitmap });
        if (hasBitmap) {
            dest.writeParcelable(bitmap, flags);
        } else {
            dest.writeIntArray(new int[] {orientation, targetSize});
            dest.writeString(path);
        }
    }
    

    /**
     * Reads what writeToParcel wrote: the bitmap, or the orientation, target size and path.
     */
    static final class ImageUploadCreator implements Parcelable.Creator<ImageUpload> {
        @Override
        public ImageUpload createFromParcel(Parcel source) {
            boolean[] hasBitmap = new boolean[1];
            source.readBooleanArray(hasBitmap);
            if (hasBitmap[0]) {
                return new ImageUpload((Bitmap) source.readParcelable(Bitmap.class.getClassLoader()));
            }
            int[] sizes = new int[2];
            source.readIntArray(sizes);
            return new ImageUpload(source.readString(), sizes[0], sizes[1]);
        }

        @Override
        public ImageUpload[] newArray(int size) {
            return new ImageUpload[size];
        }
    }
}

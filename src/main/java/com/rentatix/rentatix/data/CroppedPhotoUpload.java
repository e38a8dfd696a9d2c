/*
 * Turns a raw preview frame into a cropped, rotated bitmap and hands it to ImageUpload as an
 * in-memory image, so the upload never reads a file. cropBitmap builds a bitmap from the pixel
 * array using the preview size kept by DataManager, checks the crop rectangle against it, and
 * copies out the rotated region. Out-of-memory errors and bad crops become
 * RentatixNumberedException. The rotation is written to parcels before the bitmap, and the creator
 * reads them back in that order.
 */
package com.rentatix.rentatix.data;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;

public class CroppedPhotoUpload extends ImageUpload {
    
    protected final static Logger logger = new Logger("CroppedPhoto");
    
    public static final Parcelable.Creator<CroppedPhotoUpload> CREATOR = // NO_UCD
            new CroppedPhotoUploadCreator();
    
    /**
     * Degrees applied once in cropBitmap; the Bitmap constructor only stores the value and does
     * not rotate again.
     */
    private final int rotation;
    
    public CroppedPhotoUpload(int[] imagePixels, int rotation, Rect cropRect)
            throws RentatixNumberedException {
        super(cropBitmap(imagePixels, cropRect, rotation));
        this.rotation = rotation;
    }
    
    private static Bitmap cropBitmap(int[] imagePixels, Rect cropRect, int rotation)
            throws RentatixNumberedException {
        int imageWidth = DataManager.getInstance().getPreviewSize().getWidth();
        int imageHeight = DataManager.getInstance().getPreviewSize().getHeight();
        
        Bitmap bitmap;
        
        try {
            bitmap = Bitmap.createBitmap(imagePixels, imageWidth, imageHeight, Bitmap.Config.RGB_565);
        }
        catch (OutOfMemoryError e) {
            throw new RentatixNumberedException(R.string.rentatix_auraWorldOutOfMemory);
        }
        
        // Only the right and bottom edges are checked: with a 640x480 preview, a crop at left 100
        // with width 600 reaches 700 and fails.
        if (bitmap == null
                || cropRect.left + cropRect.width() > bitmap.getWidth()
                || cropRect.top + cropRect.height() > bitmap.getHeight()) {
            throw new RentatixNumberedException(R.string.rentatix_auraWorldCropFailed);
        }
        
        Matrix m = new Matrix();
        m.postRotate(rotation);
        
        Bitmap retBitmap = null;
        try {
            retBitmap =
                    Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(),
                            cropRect.height(), m, true);
        }
        catch (OutOfMemoryError e) {
            throw new RentatixNumberedException(R.string.rentatix_auraWorldOutOfMemory);
        }
        
        // createBitmap can hand back its source when the region and matrix change nothing, so the
        // source is recycled only when a new bitmap came back.
        if (bitmap != retBitmap) {
            bitmap.recycle();
        }
        
        return retBitmap;
    }
    
    public CroppedPhotoUpload(Bitmap bitmap, int rotation) {
        super(bitmap);
        this.rotation = rotation;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rotation);
        // When the bitmap given at construction is non-null, getThumbnail returns it as is, so no
        // file is decoded here.
        dest.writeParcelable(this.getThumbnail(), flags);
    }
    

    /**
     * Reads what writeToParcel wrote: the rotation, then the cropped picture.
     */
    static final class CroppedPhotoUploadCreator implements Parcelable.Creator<CroppedPhotoUpload> {
        @Override
        public CroppedPhotoUpload createFromParcel(Parcel source) {
            int rotation = source.readInt();
            return new CroppedPhotoUpload((Bitmap) source.readParcelable(Bitmap.class.getClassLoader()), rotation);
        }

        @Override
        public CroppedPhotoUpload[] newArray(int size) {
            return new CroppedPhotoUpload[size];
        }
    }
}

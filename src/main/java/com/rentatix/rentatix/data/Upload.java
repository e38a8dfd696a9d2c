/*
 * Base for a picked media file sent as a multipart file body. It reads the file path from the
 * MediaStore DATA column of the intent's content row and derives the MIME type and file name from
 * that path. Subclasses provide the thumbnail and the Parcelable writing.
 */
package com.rentatix.rentatix.data;

import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

import java.io.File;

public abstract class Upload implements Parcelable {
    protected String                            path;

    protected Upload() {
    }

    protected Upload(String path) {
        this.path = path;
    }

    /**
     * Moves to the first row; the caller reads from it and must close it. An empty result leaves
     * no row to read.
     */
    protected static Cursor queryCursor(ContextWrapper wrapper, Intent intent) {
        Cursor cursor = wrapper.getContentResolver().query(
                                            intent.getData(), new String[] {"*"},
                                            null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    protected final void readPath(Cursor cursor) {
        int i = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        path = cursor.getString(i);
    }

    protected final String getMimeType() {
        // Only the text after the last dot counts: "clip.MP4" gives "mp4", then video/mp4; a path
        // with no dot uses the whole path.
        String[] ext = path.split("\\.");
        String extension = ext[ext.length - 1].toLowerCase();

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }

    public abstract Bitmap      getThumbnail();

    public ContentBody          getSourceFile() {
        return new FileBody(new File(path));
    }

    protected final String getFileName() {
        // Last path segment, e.g. "/sdcard/a/clip.mp4" gives "clip.mp4".
        File file = new File(path);
        return file.getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

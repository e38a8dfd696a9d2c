package com.rentatix.aurasmaplugin.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.rentatix.aurasmasdk.util.ALog;

/**
 * Has the media scanner scan a saved file, so that it shows in the gallery right away.
 */
public class NotifyGallery implements MediaScannerConnection.MediaScannerConnectionClient {

    private static final ALog LOG = new ALog("NotifyGallery");

    private final MediaScannerConnection connection;
    private final String path;
    private final String mimeType;

    /**
     * @param mimeType null lets the scanner work it out from the file extension
     */
    public NotifyGallery(Context context, String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(path, mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        LOG.debug("Scanned " + path + ": " + uri);
        connection.disconnect();
    }
}

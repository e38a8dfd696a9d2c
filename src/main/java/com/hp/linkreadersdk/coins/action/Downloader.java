/*
 * Downloads a file into the public Downloads directory through the system DownloadManager and
 * reports its local URI to a listener. If a file named after the URI's last path segment already
 * exists there, the listener receives it at once and nothing is queued. Otherwise the download is
 * queued, and a broadcast receiver registered on the caller's context waits for that download's
 * completion, checks its status and reports success or an error.
 */
package com.hp.linkreadersdk.coins.action;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.hp.linkreadersdk.utils.Log;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Downloader {

    public static interface Listener {

        public void onFinish(Uri downloadedFileUri);

        public void onError(Exception e);
    }

    @Inject
    DownloadManager downloadManager;

    public void downloadFile(Context context, Uri fileToDownloadUri, Listener listener) {

        // checkFileExistence already calls onFinish when it returns true, so this branch runs only
        // when nothing has been reported yet.
        if (!checkFileExistence(fileToDownloadUri, listener)) {
            Log.d("LIVELINK_SDK", "Downloading " + fileToDownloadUri, null);

            long downloadId = downloadManager.enqueue(createDownloadRequest(fileToDownloadUri));

            // One receiver per download. It handles only the completion broadcast for its own id,
            // checks that id's status at that moment, then unregisters.
            context.registerReceiver(createReceiver(listener, downloadId), new IntentFilter(DownloadManager
                    .ACTION_DOWNLOAD_COMPLETE));
        }
    }

    private boolean checkFileExistence(Uri fileToDownloadUri, Listener listener) {

        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Existence is judged by file name alone, so a different URI ending in the same segment
        // reuses the file already there.
        File file = new File(folder, fileToDownloadUri.getLastPathSegment());

        if (file.exists()) {
            listener.onFinish(Uri.fromFile(file));
            return true;
        }
        return false;
    }

    private BroadcastReceiver createReceiver(final Listener listener, final long downloadId) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                        && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == downloadId) {
                    Uri downloadedFileUri = getDownloadedFileLocalUri(downloadId);
                    if (downloadedFileUri == null) {
                        listener.onError(new IllegalStateException("Could not download file"));
                    } else {
                        listener.onFinish(downloadedFileUri);
                    }
                    // Unregistering ends this one-shot receiver once it has reported for its
                    // download.
                    context.unregisterReceiver(this);
                }
            }
        };
    }

    private Uri getDownloadedFileLocalUri(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor query1 = downloadManager.query(query);
        try {
            // An empty cursor or any status other than successful, such as failed, yields null,
            // which the receiver reports through onError.
            if (query1.moveToFirst()) {
                int columnIndex = query1.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = query1.getInt(columnIndex);
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    return Uri.parse(query1.getString(query1.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                }
            }
            return null;
        } finally {
            // Closes the cursor on every path, including the early return of the URI.
            query1.close();
        }
    }

    private DownloadManager.Request createDownloadRequest(Uri fileToDownloadUri) {
        return new DownloadManager.Request(fileToDownloadUri)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileToDownloadUri
                        .getLastPathSegment());
    }

}

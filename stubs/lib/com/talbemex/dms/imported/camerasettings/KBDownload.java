/*
 * Stand-in for the download of the camera settings knowledge base. The KB server is not named in the code, so no
 * download is ever made: an attempt fails at once, and only a KB given in the reader options is used.
 */
package com.talbemex.dms.imported.camerasettings;

public class KBDownload {
    private static final KBDownload mInstance = new KBDownload();

    private boolean mLastDownloadSuccessful = false;

    public static KBDownload getInstance() {
        return mInstance;
    }

    void download() {
        mLastDownloadSuccessful = false;
    }

    public boolean isLastDownloadSuccesful() {
        return mLastDownloadSuccessful;
    }

    public boolean isPendingDownload() {
        return false;
    }
}

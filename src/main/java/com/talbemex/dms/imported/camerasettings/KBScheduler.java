package com.talbemex.dms.imported.camerasettings;

/**
 * Runs the camera settings KB download in the background: once when started, and again on each reset.
 */
public class KBScheduler {
    private boolean mStarted = false;

    public void start() {
        mStarted = true;
        scheduleDownload();
    }

    /**
     * Reattempts the download; does nothing before start.
     */
    public void reset() {
        if (mStarted)
            scheduleDownload();
    }

    private void scheduleDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                KBDownload.getInstance().download();
            }
        }, "KBScheduler").start();
    }
}

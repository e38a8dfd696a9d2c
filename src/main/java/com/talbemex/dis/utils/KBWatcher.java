/*
 * Polls a camera settings JSON file in the app's private "camerasettings" directory on its own
 * thread, once a second, and restarts the camera on the given surface view when that file's
 * knowledge-base version changes. The constructor records the file's modification time and version
 * as a baseline, then starts the thread at once. When the time differs from the baseline, the
 * thread reads the version. If it differs from the baseline and the camera is running, the thread
 * posts stop and start messages to a main-thread handler and ends; a matching version also ends
 * the thread. stop() ends polling early.
 */
package com.talbemex.dis.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;

public class KBWatcher {

    private static final String TAG = "KBWatcher";

    /**
     * Message codes handled by UIHandler to stop and restart the camera preview.
     */
    private static final int Msg_Start_Preview = 1;
    private static final int Msg_Stop_Preview = 2;

    private String mKBVersion;
    private File mKBFile;
    /**
     * Baseline modification time, or 0 when the file was absent; it is set only in the
     * constructor.
     */
    private long mKBTimestamp;
    /**
     * Loop flag written by the polling thread and by stop().
     */
    private boolean mDone;
    private Thread mThread;
    private UIHandler mHandler;
    private CameraSurfaceView mSurfaceView;

    /**
     * Both the first delay and the gap between polls, in milliseconds.
     */
    private static final int SLEEP_TIME = 1000;


    /**
     * Bound to the main looper so camera start and stop run on the UI thread; the weak reference
     * lets the watcher be collected while messages are still queued.
     */
    private static class UIHandler extends Handler {
        private final WeakReference<KBWatcher> mState;

        UIHandler(KBWatcher state) {
            super(Looper.getMainLooper());
            mState = new WeakReference<>(state);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;

            KBWatcher state = mState.get();
            if (state == null) return;

            switch(msg.what) {
                case Msg_Start_Preview:
                    state.mSurfaceView.startCamera();
                    break;
                case Msg_Stop_Preview:
                    state.mSurfaceView.stopCamera();
                    break;

                default:
                    super.dispatchMessage(msg);
                    break;
            }
        }
    }



    public KBWatcher(Context context, CameraSurfaceView surfaceView) {
        mDone = false;

        mHandler = new UIHandler(this);
        mSurfaceView = surfaceView;

        File f = context.getDir("camerasettings", Context.MODE_PRIVATE);
        mKBFile = new File(f, "CameraSettingsKB_Android.json");
        // Captures the baseline that later polls compare against.
        if (mKBFile.exists())
        {
            mKBTimestamp = mKBFile.lastModified();
            mKBVersion = KBUtils.getKBVersion(mKBFile.getAbsolutePath());
            Log.d(TAG, "KB: file timestamp: " + mKBTimestamp + ", version: " + mKBVersion);
        }
        else {
            Log.d(TAG, "KB: file doesn't exist");
            mKBTimestamp = 0;
            mKBVersion = null;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "KB: entering runnable");

                try {
                    // An interrupt here only shortens the delay; if stop() already set mDone, the
                    // loop below is never entered.
                    Thread.sleep(SLEEP_TIME); // initial delay before polling
                } catch (InterruptedException e) {
                    Log.d(TAG, "KB: sleep interrupted");
                }
                Log.d(TAG,"KB: Runnable starting");

                while (!mDone) {
                    // has the KB file been updated?
                    long timestamp = 0;
                    // A missing file reads as 0, so it matches a baseline taken when the file was
                    // also absent and is not treated as a change.
                    if (mKBFile.exists()) {
                        timestamp = mKBFile.lastModified();
                    }

                    // Compared with the constructor's baseline, not the last value seen, so once
                    // the file changes this holds on every pass until the loop ends.
                    if (timestamp != mKBTimestamp)
                    {
                        // timestamp changed - read version
                        Log.d(TAG, "KB: timestamp has changed");
                        String version = KBUtils.getKBVersion(mKBFile.getAbsolutePath());
                        // Null means the file was unreadable or not JSON; polling continues and
                        // retries on the next pass.
                        if (version != null)
                        {
                            Log.d(TAG, "KB: new version: " + version);
                            // only restart camera if version changed
                            mDone = true;
                            // Case-insensitive, and a null baseline always counts as different: a
                            // baseline of "1.2" and a new "1.2" end the loop with no restart,
                            // while "1.3" leads to a restart.
                            if (mKBVersion == null || mKBVersion.compareToIgnoreCase(version) != 0) {
                                Log.d(TAG, "KB: versions don't match");
                                // Only restart the camera if it is running; otherwise keep polling and try again later
                                if (mSurfaceView != null && mSurfaceView.isCameraRunning()) {
                                    try {
                                        Log.d(TAG, "KB: stopping camera");
                                        // Both messages go to the same handler, so the main thread
                                        // stops the camera before it starts it again.
                                        mHandler.obtainMessage(Msg_Stop_Preview).sendToTarget();
                                        Log.d(TAG, "KB: restarting camera");
                                        mHandler.obtainMessage(Msg_Start_Preview).sendToTarget();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.d(TAG, "KB: CameraSurfaceView doesn't exist or camera isn't running, we'll try again shortly");
                                    mDone = false;
                                }
                            }
                        }
                        else {
                            Log.d(TAG, "KB: version is null");
                        }
                    }

                    try {
                        // Skips the wait once finishing, so the thread exits without a final
                        // one-second delay.
                        if (!mDone) {
                            Thread.sleep(SLEEP_TIME);
                        }
                    } catch (InterruptedException e) {
                        Log.d(TAG, "KB: sleep interrupted");
                    }
                }

                Log.d(TAG, "KB: exiting runnable");
            }
        };
        mThread = new Thread(runnable);
        mThread.start();
    }

    /**
     * Sets the flag and interrupts the sleep so the loop sees it promptly; it does not wait for
     * the thread to finish, and messages already posted still run.
     */
    public void stop() {
        Log.d(TAG, "KB: Stopping thread");
        mDone = true;
        mThread.interrupt();
    }
}

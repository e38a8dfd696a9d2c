/*
 * Keeps a camera refocusing in a loop: each autofocus completion posts a delayed message to a
 * main-looper handler, which calls autoFocus again with this callback. The active flag gates the
 * loop, and stopping drops queued focus requests and queues a cancel. The handler holds the
 * callback weakly, so its messages do nothing once the callback is collected.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

final class AutoFocusCB implements Camera.AutoFocusCallback {

  private static final String TAG = AutoFocusCB.class.getSimpleName();

  /**
   * Pause between a finished focus and the next request, 1.5 seconds.
   */
  private static final long AUTOFOCUS_WAIT_MS = 1500L;
  private static final int MSG_DO_FOCUS = 100;
  private static final int MSG_END_FOCUS = 101;

  private final Camera mCamera;
  private final FocusHandler mHandler = new FocusHandler(this);
  private boolean mIsActive;

  private AutoFocusCB(final Camera theCamera) {
    mCamera = theCamera;
    start();
  }

  @Override
  public synchronized void onAutoFocus(final boolean success, final Camera theCamera) {
    // The success flag is ignored, so a failed focus still schedules the next attempt.
    startAFOperation();
  }

  // Schedules the next autofocus attempt after a fixed delay while active.
  private void startAFOperation() {
    if (mIsActive) {
      final Message msg = mHandler.obtainMessage(MSG_DO_FOCUS);
      mHandler.sendMessageDelayed(msg, AUTOFOCUS_WAIT_MS);
    }
  }

  private synchronized void start() {
    if (!mIsActive) {
      mIsActive = true;
      startAFOperation();
    }
  }

  private synchronized void stop() {
    if (mIsActive) {
      mIsActive = false;
      // Queued focus requests go first so no stale autoFocus from the queue runs after the cancel.
      mHandler.removeMessages(MSG_DO_FOCUS);
      mHandler.obtainMessage(MSG_END_FOCUS).sendToTarget();
    }
  }

  static class FocusHandler extends Handler {

    private final WeakReference<AutoFocusCB> mState;

    FocusHandler(final AutoFocusCB theState) {
      // Messages are handled on the main thread, whichever thread sends them.
      super(Looper.getMainLooper());
      mState = new WeakReference<>(theState);
    }

    @Override
    public void handleMessage(final Message theMsg) {
      final AutoFocusCB state = mState.get();
      if (state == null) {
        return;
      }
      switch (theMsg.what) {
        case MSG_DO_FOCUS:
          try {
            state.mCamera.autoFocus(state);
          } catch (final RuntimeException e) {
            Log.w(TAG, "Unexpected exception during focusing", e);
          }
          break;
        case MSG_END_FOCUS:
          try {
            state.mCamera.cancelAutoFocus();
          } catch (final RuntimeException e) {
            Log.w(TAG, "Unexpected exception during focus cancelling", e);
          }
          // Clears anything still queued so the loop ends with this cancel.
          removeMessages(MSG_END_FOCUS);
          removeMessages(MSG_DO_FOCUS);
          break;
        default:
          super.dispatchMessage(theMsg);
      }
    }
  }
}

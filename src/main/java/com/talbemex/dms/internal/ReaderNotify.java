/*
 * Moves reader callbacks from whatever thread raises them onto the main thread. Each notify method
 * wraps its argument in a Message for a Handler bound to the main looper. When the message is
 * handled, the handler calls the base reader's onRead or onError, or the status listener and then
 * the completion listener. The handler holds this object only weakly and drops a message if the
 * object is gone or no base reader is set.
 */
package com.talbemex.dms.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.StatusListenerInterface;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A helper class that encapsulates a notifier handler for read results.
 *
 */
public class ReaderNotify {

	/**
	 * While this is null the handler returns early on every message, so listener notifications are
	 * dropped too, not only read and error ones.
	 */
	private BaseCaptureReader mBaseReader;
    /**
     * Only set and read through readerEnable() and isReaderEnabled(); the handler in this class
     * does not check it.
     */
    private boolean readerEnabled = true;		// Should reads be posted to listener

	/**
	 * Values of Message.what; handleMessage switches on them to pick the callback.
	 */
	private static final int MSG_NOTIFY_READ = 1;
	private static final int MSG_NOTIFY_ERROR = 2;
	private static final int MSG_NOTIFY_LISTENER = 3;

	/**
	 * Called on the main thread after the status listener, with the same metadata, even when that
	 * listener is null.
	 */
	private NotificationCompleteListener mCompleteListener;

	public void setNotificationCompleteListener(NotificationCompleteListener listener) {
		mCompleteListener = listener;
	}

    /**
     * Carries all three notifyListener arguments in the single Message.obj slot.
     */
    private class ListenerData {
		StatusListenerInterface mListener;
        public DataDictionary mMetadata;
        boolean mIsImage;

		ListenerData(StatusListenerInterface listener, DataDictionary dataDictionary, boolean isImage) {
			mListener = listener;
            mMetadata = dataDictionary;
            mIsImage = isImage;
		}
	}

    protected void readerEnable(boolean enabled) {
        readerEnabled = enabled;
    }

    protected boolean isReaderEnabled() {
        return readerEnabled;
    }

	/**
	 *
	 * This signature exists for classes that contain ReaderNotify as a member.
	 */
	public ReaderNotify()
	{

	}

	public ReaderNotify(BaseCaptureReader baseCaptureReader)
	{
		mBaseReader = baseCaptureReader;
	}

    /*
     *  needed by classes that have ReaderNotify as a member
     */
    public void setBaseReader(BaseCaptureReader baseCaptureReader) {
        mBaseReader = baseCaptureReader;
    }

	/**
	 * Created in a field initializer, so both constructors have a handler before any notify call.
	 */
	private ReaderNotifyHandler mNotifyHandler = new ReaderNotifyHandler(this);

	/**
	 * Static, with a weak reference back, so queued messages do not keep the ReaderNotify alive.
	 */
	private static class ReaderNotifyHandler extends Handler {
		private final static String TAG = "ReaderNotifyHandler";
		private final WeakReference<ReaderNotify> mState;

		ReaderNotifyHandler(ReaderNotify readNotify) {
			// Binding to the main looper means every callback runs on the UI thread whatever
			// thread posted it.
			super(Looper.getMainLooper());
			mState = new WeakReference<>(readNotify);
		}

		@Override
		public void handleMessage(Message msg) {
			ReaderNotify theState = mState.get();

			if (theState == null || theState.mBaseReader == null) {
				return;
			}

			switch (msg.what) {
				case MSG_NOTIFY_READ:
					List<ReadResult> results;
					try {
						// If obj is not a List the cast throws, and onRead still runs but receives
						// null.
						results = (List<ReadResult>)msg.obj;
					}
					catch (Exception ex) {
						ex.printStackTrace();
						results = null;
					}
					theState.mBaseReader.onRead(results);
					break;
				case MSG_NOTIFY_ERROR:
					BaseReader.ReaderError error = (BaseReader.ReaderError)msg.obj;
					theState.mBaseReader.onError(error);
					break;
				case MSG_NOTIFY_LISTENER:
                    ListenerData listenerData;
					try {
                        listenerData = (ListenerData) msg.obj;
					}
					catch (Exception ex) {
						ex.printStackTrace();
                        listenerData = null;
					}

                    if(listenerData.mListener != null) {
                        if(listenerData.mIsImage)
                            listenerData.mListener.onImageOperationComplete(listenerData.mMetadata);
                        else
                            listenerData.mListener.onAudioOperationComplete(listenerData.mMetadata);
                    }

                    // Fires even when mListener is null.
                    if(theState.mCompleteListener != null)
						theState.mCompleteListener.onStatusNotifyComplete(listenerData.mMetadata);

					break;
				default:
					Log.d(TAG, "unknown msg received");
					super.dispatchMessage(msg);
					break;
			}
		}
	}

	/**
	 * The Message holds the caller's list itself, so it should not change before the main thread
	 * handles it.
	 */
	public void notifyOfReadResults(List<ReadResult> results) {
		mNotifyHandler.obtainMessage(MSG_NOTIFY_READ, results).sendToTarget();
	}

	public void notifyOfError(BaseReader.ReaderError error) {
		mNotifyHandler.obtainMessage(MSG_NOTIFY_ERROR, error).sendToTarget();
	}

    public void notifyListener(StatusListenerInterface listener, DataDictionary dataDictionary, boolean isImage) {
        ListenerData listenerData = new ListenerData(listener, dataDictionary, isImage);
		mNotifyHandler.obtainMessage(MSG_NOTIFY_LISTENER, listenerData).sendToTarget();
	}

}

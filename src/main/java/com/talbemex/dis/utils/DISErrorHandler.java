package com.talbemex.dis.utils;

import android.content.Context;
import android.util.Log;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISErrorListener;

/**
 * Internal utility class that assists in passing errors from within DIS utilities back to
 * the {@link DISErrorListener}.  See {@link DMSDetectorView.DISError} for list of DIS errors
 * that are sent to the {@link DISErrorListener}.
 */
public class DISErrorHandler {

    private static final String TAG = "DISErrorHandler";

    /**
     * Single shared instance. It stays null until create() is called, and each create() replaces
     * it, so a listener set on the earlier instance is dropped.
     */
    private static DISErrorHandler mThis = null;

    private DISErrorListener mErrorListener = null;

    private DISErrorMsgDialog mErrorMsgDialog = null;

    private Context mContext = null;

    /**
     * Private constructor.  Use {@link DISErrorHandler#create(Context)} to instantiate and {@link DISErrorHandler#get()} to invoke.
     * @param context
     */
    private DISErrorHandler(Context context) {
        mContext = context;
    }

    /**
     * Instantiates the {@link DISErrorHandler} singleton.
     * @param context
     */
    public static void create(Context context) {
        mThis = new DISErrorHandler(context);
    }

    /**
     * Gets singleton instance of this class.
     * @return {@link #mThis}
     */
    public static DISErrorHandler get() {
        return mThis;
    }

    /**
     * Tests if the {@link DISErrorHandler} class has been initialized.
     * @return whether or not the {@link #mThis} member and {@link #mErrorListener} member are non-null.
     */
    public boolean isInitialized() {
        // Any instance reached through get() means create() has run, so mThis is non-null here.
        // The result in practice depends only on whether a listener has been set.
        return mThis != null && mErrorListener != null;
    }

    /**
     * Sets an error listener to which this instance issues error notifications.
     * @param listener
     */
    public void setErrorListener(DISErrorListener listener) {
        mErrorListener = listener;
    }

    /**
     * Issues an error to the current error listener, or shows it in a dialog if no listener is set.
     * @param id error identifier.
     * @param title internal error title.
     * @param msg Error message string.
     */
    public void raiseError(DMSDetectorView.DISError id, String title, String msg) {
        // A listener takes precedence: when one is set, the title is dropped and no dialog is
        // shown.
        if (mErrorListener != null) {
            sendError(id, msg);
        }
        else {
            showMsg(title, msg);
        }
    }

    /**
     * Issues an error to the current error listener.  String resources
     * for title and message are identified with unique integral resource identifiers.
     * @param id
     * @param titleStringRes
     * @param messageStringRes
     */
    public void raiseError(DMSDetectorView.DISError id, int titleStringRes, int messageStringRes)
    {
        // Both ids are resolved through the Context passed to create(). An id that is not a string
        // resource makes getString() throw.
        raiseError(id, mContext.getResources().getString(titleStringRes),
                mContext.getResources().getString(messageStringRes));
    }

    /**
     * Issues an error to the current error listener.
     * @param id error identifier.
     * @param titleStringRes Resource identifier for the error title.
     * @param messageStrring Error message string.
     */
    public void raiseError(DMSDetectorView.DISError id, int titleStringRes, String messageStrring) {
        raiseError(id, mContext.getResources().getString(titleStringRes),messageStrring);
    }

    private void sendError(DMSDetectorView.DISError id, String msg) {
        mErrorListener.onError(id, msg);
    }

    /**
     * Displays error message using the {@link DISErrorMsgDialog} class.
     * @param title Title of the dialog to popup; nothing is shown if title or msg is empty.
     * @param msg Message to display to the user.
     */
    public void showMsg(String title, String msg)
    {
        try {
            // A null or empty title or message skips both the log line and the dialog.
            if ((title == null ) || title.isEmpty() || (msg == null) || msg.isEmpty()) {
                return;
            }

            // The title is used as the log tag.
            Log.d(title, msg);

            // Only one dialog at a time. A new one is built only when none exists yet or the last
            // one was closed with OK. Otherwise the message is logged but not shown.
            if (mErrorMsgDialog == null || mErrorMsgDialog.Dismissed()) {
                mErrorMsgDialog = new DISErrorMsgDialog(mContext, title, msg, false);
            }

        } catch(Exception e) { Log.i(TAG, "DIS.ShowMsg", e);}
    }

}

/*
 * Asks the user to confirm opening a scanned destination. The intent given to newInstance is kept
 * in the fragment arguments, and its data URI is shown in a scrolling text area. The listener
 * receives onAccept from OK, and onCancel from Cancel, the back key or a tap outside. The handlers
 * call the listener directly, so it must be set through setQRCodeDialogListener before the user
 * responds. A one-time pre-draw hook caps the scroll area's height so that long URIs stay within a
 * fixed size.
 */
package com.hp.linkreadersdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hp.linkreadersdk.R;

public class OpenQRCodeDialog extends BaseDialog {
    public static final String TAG = OpenQRCodeDialog.class.getSimpleName();
    public static final String INTENT_BUNDLE_KEY = "intent";

    public interface QRCodeDialogListener {
        void onAccept();
        void onCancel();
    }

    private Intent intent;
    private QRCodeDialogListener qrCodeDialogListener;

    ScrollView scrollView;
    TextView openDialogContent;

    public static OpenQRCodeDialog newInstance(Intent intent) {
        OpenQRCodeDialog fragment = new OpenQRCodeDialog();

        Bundle arguments = new Bundle();
        arguments.putParcelable(INTENT_BUNDLE_KEY, intent);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so the intent is available before onCreateDialog reads its data URI.
        this.intent = getArguments().getParcelable(INTENT_BUNDLE_KEY);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The framework calls this when the dialog is cancelled by the back key or an outside
        // touch, so those routes reach the listener the same way the Cancel button does.
        super.onCancel(dialog);
        qrCodeDialogListener.onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = View.inflate(getActivity(), R.layout.open_qrcode_dialog, null);
        scrollView = (ScrollView) view.findViewById(R.id.scrollview);

        openDialogContent = (TextView) view.findViewById(R.id.open_dialog_content);
        openDialogContent.setText(intent.getData().toString());

        //The cancel button notifies the listener through onCancel
        final AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
                .setTitle(R.string.Take_me_to_my_destination)
                .setView(view)
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel(dialog);
                    }
                })
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK does not start the intent itself; acting on the destination is left
                        // to the listener.
                        qrCodeDialogListener.onAccept();
                    }
                })
                .create();

        dialog.setCanceledOnTouchOutside(true);

        //Limit the scroll view height to max_url_height
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // The listener removes itself on its first call, so the height check runs once, on
                // the first draw after layout.
                scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                int maxHeight = getResources().getDimensionPixelSize(R.dimen.max_url_height);
                boolean accept = true;
                // Returning false cancels this draw pass so that the next pass uses the reduced
                // height. For example, a measured height of 900 px against a max_url_height of 300
                // px sets the height to 300 and skips the frame.
                if (scrollView.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                    params.height = maxHeight;
                    scrollView.setLayoutParams(params);
                    accept = false;
                }
                return accept;
            }
        });

        return dialog;
    }

    public void setQRCodeDialogListener(QRCodeDialogListener qrCodeDialogListener) {
        this.qrCodeDialogListener = qrCodeDialogListener;
    }
}

/*
 * Builds a modal dialog from a fixed layout with a message and two buttons, each of which
 * dismisses the dialog and then runs an optional Runnable. The constructors take string resource
 * ids and treat 0 as no message or no title. The setters change texts, button listeners and
 * cancel-button visibility on the views that the main constructor looks up once.
 */
package com.rentatix.rentatix4.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentatix.rentatix.R;

/**
 * Our custom alert dialog
 *
 * Runnables are run on ok / cancel click
 *
 */
public class CustomAlertDialog extends Dialog {

    private final TextView message;
    private final Button okButton;
    private final Button cancelButton;

    /**
     * message and title are string resource ids; 0 keeps the layout's own message text and hides
     * the title bar.
     */
    public CustomAlertDialog(Context context, int message, int title, final Runnable okClickRunnable, final Runnable cancelClickRunnable) {
        super(context, R.style.rentatix_rounded_dark_gray_dialog);

        if (title != 0) {
            this.setTitle(title);
        } else {
            // Must run before setContentView, because Android rejects window feature requests once
            // content has been added.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.rentatix_custom_dialog);
        // Back presses and outside touches cannot close the dialog, so only the two buttons
        // dismiss it.
        this.setCancelable(Boolean.FALSE);

        this.message = (TextView) findViewById(R.id.rentatix_errorMessage);
        if (message != 0) {
            this.message.setText(message);
        }

        this.okButton = (Button) findViewById(R.id.rentatix_okButton);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal comes before the runnable, so a null runnable simply closes the
                // dialog.
                CustomAlertDialog.this.dismiss();
                if (okClickRunnable != null) {
                    okClickRunnable.run();
                }
            }
        });

        this.cancelButton = (Button) findViewById(R.id.rentatix_cancelButton);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomAlertDialog.this.dismiss();
                if (cancelClickRunnable != null) {
                    cancelClickRunnable.run();
                }
            }
        });
    }

    public CustomAlertDialog(Context context, int message, final Runnable okClickRunnable, final Runnable cancelClickRunnable) {
        this(context, message, 0, okClickRunnable, cancelClickRunnable);
    }

    public CustomAlertDialog(Context context) {
        this(context, 0, 0, null, null);
    }

    public void setMessageText(String messageText) {
        this.message.setText(messageText);
    }

    public void setOkText(String okText) {
        this.okButton.setText(okText);

        // Replacing the layout params with wrap-content sizing drops any width or weight the
        // layout gave the button, so it shrinks to fit its new text; the resource-id overload
        // below keeps the layout's sizing.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.okButton.setLayoutParams(lp);
    }

    public void setOkText(int okTextNum) {
        this.okButton.setText(okTextNum);
    }

    public String getOkText() {
        return this.okButton.getText().toString();
    }

    public void setCancelText(String cancelText) {
        this.cancelButton.setText(cancelText);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.cancelButton.setLayoutParams(lp);
    }

    public void setCancelText(int cancelTextNum) {
        this.cancelButton.setText(cancelTextNum);
    }

    public String getCancelText() {
        return this.cancelButton.getText().toString();
    }

    /**
     * Update the ok click runnable used by the Ok button
     *
     * @param okClickRunnable new runnable to run with ok click
     */
    public void setOkClickRunnable(final Runnable okClickRunnable) {
        // Replaces the listener set in the constructor rather than adding to it, and the new one
        // still dismisses first.
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomAlertDialog.this.dismiss();
                if (okClickRunnable != null) {
                    okClickRunnable.run();
                }
            }
        });
    }

    public void setCancelClickRunnable(final Runnable cancelClickRunnable) {
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomAlertDialog.this.dismiss();
                if (cancelClickRunnable != null) {
                    cancelClickRunnable.run();
                }
            }
        });
    }

    /**
     * Takes a View visibility constant such as View.GONE.
     */
    public void setCancelButtonVisibility(int visibility) {
        this.cancelButton.setVisibility(visibility);
    }
}

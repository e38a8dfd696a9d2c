/*
 * Names a new overlay and creates it on the server from one of two sources given by the starting
 * intent: a video picked in the Blinkx search, or uploaded media. The create button requires a
 * non-blank name, shows a progress dialog, then sends a CreateOverlayRequest for a video or an
 * OverlayUploadRequest for media. Both result listeners clear their request and hand the overlay
 * to finishWith, which returns it as the "Overlay" extra or shows an error. Cancelling the
 * progress dialog, or destroying the screen, cancels whichever request is pending.
 */
package com.rentatix.rentatix2.addaura;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.CreateOverlayRequest;
import com.rentatix.rentatix.actions.OverlayUploadRequest;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.data.Upload;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix2.views.ActivityHelper;

public class CreateOverlayActivity extends Activity
{
    /**
     * Media upload in flight, or null; only one of the two requests is sent per tap, chosen by
     * fromBlinkx.
     */
    OverlayUploadRequest uploadRequest;
    ProgressDialog progressDialog;
    CreateOverlayRequest overlayRequest;
    Bitmap blinkxThumbnail;
    String blinkxVideoName;
    Button createButton;
    String overlayTitle;
    String blinkxVideoUrl;
    Upload overlayMedia;
    /**
     * True when the intent's "blinkx_add" extra is true; then the video fields are used instead of
     * overlayMedia.
     */
    boolean fromBlinkx;
	final ResultListener<Overlay> createListener;

	/**
	 * Both listeners are final and built with the activity, one here and one in the constructor.
	 */
	final ResultListener<Overlay> uploadListener = new OverlayUploadResultListener(this);
	private long touchDownTime;
	
	String blinkxThumbnailUrl;
	
	public CreateOverlayActivity()
	{
		super();
		progressDialog = null;
		overlayRequest = null;
		
		createListener = new OverlayCreateResultListener(this);
	}

    static void dismissProgressDialog(CreateOverlayActivity activity)
    {
        if(activity.progressDialog != null && activity.progressDialog.isShowing())
            activity.dismissDialog(0);
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        DataManager.init(getApplicationContext());
        ActivityHelper.setupWindow(this);
        setContentView(R.layout.rentatix_create_overlay);
        ActivityHelper.setTitle(this, R.string.rentatix_create_overlay_name);
        createButton = (Button)findViewById(R.id.rentatix_createOverlayBtn);
        // The starting intent must carry extras or getExtras() returns null and this throws; a
        // missing "blinkx_add" reads as false and picks the upload path.
        fromBlinkx = getIntent().getExtras().getBoolean("blinkx_add");
        if(fromBlinkx)
        {
            // These keys match the extras BlinkxActivity returns for a picked video.
            blinkxVideoUrl = getIntent().getExtras().getString("blinkxVideoUrl");
            blinkxVideoName = getIntent().getExtras().getString("blinkxVideoName");
            blinkxThumbnailUrl = getIntent().getExtras().getString("blinkxVideoThumbnailUrl");
            blinkxThumbnail = (Bitmap)getIntent().getParcelableExtra("blinkxVideoThumbnail");
        } else
        {
            overlayMedia = (Upload)getIntent().getParcelableExtra("overlayMedia");
        }
    }

    protected void onResume()
    {
        super.onResume();
        DataManager.init(getApplicationContext());
        // Set on each resume, replacing the previous listener with an identical one.
        createButton.setOnClickListener(new CreateOverlayClickListener(this));
    }

    protected void onDestroy()
    {
        if(overlayRequest != null)
        {
            overlayRequest.cancel();
            overlayRequest = null;
        }
        if(uploadRequest != null)
        {
            uploadRequest.cancel();
            uploadRequest = null;
        }
        super.onDestroy();
    }

    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The tap duration runs from ACTION_DOWN to ACTION_UP. A tap of 150 ms or less counts as
        // quick.
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            touchDownTime = SystemClock.elapsedRealtime();
            break;

        case MotionEvent.ACTION_UP:
            // a quick tap may close the soft keyboard, depending on the name field
            if(SystemClock.elapsedRealtime() - touchDownTime <= 150L && UiHelper.isTouchOutside(event, findViewById(R.id.rentatix_overlayName)))
                hideKeyboard();
            break;
        }
        return super.dispatchTouchEvent(event);
    }

    final void hideKeyboard()
    {
        // With no focused view there is nothing to hide from.
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if(view != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected Dialog onCreateDialog(int id, Bundle bundle)
    {
        Dialog dialog;
        // Id 0 is the progress dialog, built once and reused; any other id is a string resource
        // shown in an ErrorDialog.
        if(id == 0)
        {
            if(progressDialog == null)
            {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(true);
                // Cancelling the progress dialog also cancels whichever request is pending.
                progressDialog.setOnCancelListener(new OverlayProgressCancelListener(this));
            }
            dialog = progressDialog;
        } else
        {
            // The error dialog's listener puts focus back on the name field so the user can try
            // again.
            dialog = new ErrorDialog(this, id, new CreateOverlayDialogListener(this));
        }
        return dialog;
    }

    /**
     * The create button: a name is needed; then the picked media (or the found video) is made an
     * overlay on the server.
     */
    static final class CreateOverlayClickListener implements View.OnClickListener
    {
        private final CreateOverlayActivity activity;

        CreateOverlayClickListener(CreateOverlayActivity activity)
        {
            this.activity = activity;
        }

        public void onClick(View view)
        {
            activity.overlayTitle = ((EditText)activity.findViewById(R.id.rentatix_overlayName)).getText().toString().trim();
            // The title is trimmed first, so a name of only spaces counts as empty and shows the
            // no-name error.
            if(activity.overlayTitle.length() == 0)
            {
                activity.showDialog(R.string.rentatix_no_name_error);
                return;
            }
            // The keyboard is closed before the progress dialog covers the screen.
            activity.hideKeyboard();
            activity.showDialog(0);
            // fromBlinkx chooses the request: a video becomes an overlay from its URL and
            // thumbnail, media goes through an upload.
            if(activity.fromBlinkx)
            {
                activity.overlayRequest = new CreateOverlayRequest(activity.overlayTitle, activity.blinkxVideoUrl, activity.blinkxThumbnail, activity.createListener);
                DataManager.getInstance().execute(activity.overlayRequest);
            } else
            {
                activity.uploadRequest = new OverlayUploadRequest(activity.overlayTitle, activity.overlayMedia, activity.uploadListener);
                DataManager.getInstance().execute(activity.uploadRequest);
            }
        }
    }

    /**
     * The overlay made of the picked media: the screen ends with it; a failure says so.
     */
    static final class OverlayUploadResultListener implements ResultListener<Overlay>
    {
        private final CreateOverlayActivity activity;

        OverlayUploadResultListener(CreateOverlayActivity activity)
        {
            this.activity = activity;
        }

        public void handleResult(Overlay overlay, Throwable error)
        {
            // Cleared before finishing so neither onDestroy nor the cancel listener cancels an
            // answered request.
            activity.uploadRequest = null;
            // The error is not used; a null overlay alone marks failure.
            finishWith(activity, overlay);
        }
    }

    /**
     * The overlay made of the found video, as the upload's.
     */
    static final class OverlayCreateResultListener implements ResultListener<Overlay>
    {
        private final CreateOverlayActivity activity;

        OverlayCreateResultListener(CreateOverlayActivity activity)
        {
            this.activity = activity;
        }

        public void handleResult(Overlay overlay, Throwable error)
        {
            // Cleared before finishing so neither onDestroy nor the cancel listener cancels an
            // answered request.
            activity.overlayRequest = null;
            finishWith(activity, overlay);
        }
    }

    static void finishWith(CreateOverlayActivity activity, Overlay overlay)
    {
        // The progress dialog is dismissed first, so the error dialog or the finish is not hidden
        // behind it.
        dismissProgressDialog(activity);
        if(overlay == null)
        {
            activity.showDialog(R.string.rentatix_overlayCreationError);
            return;
        }
        // The caller reads the created overlay from the "Overlay" extra.
        activity.setResult(RESULT_OK, new Intent().putExtra("Overlay", overlay));
        activity.finish();
    }

    /**
     * The progress dialog cancelled: the request is given up.
     */
    static final class OverlayProgressCancelListener implements DialogInterface.OnCancelListener
    {
        private final CreateOverlayActivity activity;

        OverlayProgressCancelListener(CreateOverlayActivity activity)
        {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog)
        {
            // Only the request that was sent is non-null; each one is cancelled and cleared so its
            // listener state stays consistent.
            if(activity.overlayRequest != null)
            {
                activity.overlayRequest.cancel();
                activity.overlayRequest = null;
            }
            if(activity.uploadRequest != null)
            {
                activity.uploadRequest.cancel();
                activity.uploadRequest = null;
            }
        }
    }

    /**
     * The error read: the user can name the overlay again.
     */
    static final class CreateOverlayDialogListener implements Runnable
    {
        private final CreateOverlayActivity activity;

        CreateOverlayDialogListener(CreateOverlayActivity activity)
        {
            this.activity = activity;
        }

        public void run()
        {
            activity.findViewById(R.id.rentatix_overlayName).requestFocus();
        }
    }
}

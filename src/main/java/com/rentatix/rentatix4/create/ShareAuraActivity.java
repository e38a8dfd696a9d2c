/*
 * Shows a newly created aura's name and a rotated crop of its captured image, then lets the user
 * share a link for the aura's channel through the system share chooser. It reads the intent extras
 * "auraname", "fullImageBytes", "cropRect" and "auraid", and fetches the query and social services
 * once in initPage. The first press of the share button looks up the channel id with getAura and
 * caches it in channelId; later presses go straight to shareChannel, which requests a link and
 * passes it to launchShareDialog. The done label shows a pending toast while the polling service
 * is alive, then closes the activity.
 */
package com.rentatix.rentatix4.create;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

@SuppressWarnings("PMD")
public class ShareAuraActivity extends Activity {
    private static final ALog LOG = new ALog("ShareAuraActivity");
    private String auraName;
    private Button shareButton;
    private SocialService socialService;
    private QueryService queryService;
    /**
     * Stays null until a getAura call succeeds; once set, share presses skip the lookup.
     */
    private String channelId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rentatix_create_share);
        initPage();
    }

    private void setContent() {
        auraName = getIntent().getStringExtra("auraname");
        TextView tv = (TextView) findViewById(R.id.rentatix_create_share_auraname);
        tv.setText(auraName);
        Matrix matrix = new Matrix();
        // The crop is taken from the unrotated decoded image and then turned 90 degrees, so a
        // 320x240 crop region is shown as 240x320.
        matrix.postRotate(90);

        byte[] fullImageBytes = getIntent().getByteArrayExtra("fullImageBytes");
        Rect cropRect = getIntent().getParcelableExtra("cropRect");

        // Both "fullImageBytes" and "cropRect" must be present in the launching intent, and the
        // rectangle must lie inside the decoded bitmap, or createBitmap throws.
        Bitmap fullBitmap = BitmapFactory.decodeByteArray(fullImageBytes, 0, fullImageBytes.length);
        Bitmap triggerBitmap = Bitmap.createBitmap(fullBitmap, cropRect.left, cropRect.top, cropRect.width(),cropRect.height(), matrix, true);


        ImageView iv = (ImageView) findViewById(R.id.rentatix_create_share_trigger);
        iv.setImageBitmap(triggerBitmap);
    }

    private void initPage() {
        // A failure here is only logged and leaves the service null; the share click handler
        // checks for that before it uses either service.
        try {
            socialService = SocialService.getService(RentatixContextHolder.getRentatixContext(this));
            queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(this));
        } catch (RentatixException e) {
            LOG.error("Failed to get service, errorType: ", e);
        }

        setContent();
        shareButton = (Button) findViewById(R.id.rentatix_create_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the press with a toast instead of dereferencing a service that initPage
                // could not obtain.
                if (socialService == null || queryService == null) {
                    Toast.makeText(ShareAuraActivity.this, R.string.rentatix_aura_get_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                if (channelId == null) {
                    queryAndShareChannel();
                } else {
                    shareChannel();
                }
            }
        });
        TextView done = (TextView) findViewById(R.id.rentatix_shareaura_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyPending();
                ShareAuraActivity.this.finish();
            }
        });
    }

    private void notifyPending() {
        // The toast appears only while AuraStatusPollingService reports itself alive; otherwise
        // done simply closes the screen.
        if (AuraStatusPollingService.isServiceAlive()){
            Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.rentatix_create_pending),Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void queryAndShareChannel() {
        try {
            // Looks up the aura whose id came in the "auraid" extra; errors reach the user either
            // through the handler's throwable or through the thrown RentatixException.
            queryService.getAura(getIntent().getStringExtra("auraid"), null, new ResultHandler<Aura>() {
                @Override
                public void handleResult(Aura result, Throwable throwable) {
                    if (throwable != null) {
                        LOG.error("getAura failed:", throwable);
                        ErrorDialog.showErrorDialog(ShareAuraActivity.this, R.string.rentatix_aura_get_failed, throwable);
                    } else {
                        // The id is cached before sharing, so a retry after a failed share request
                        // skips the aura lookup.
                        channelId = result.getChannelId();
                        shareChannel();
                    }
                }
            });
        } catch (RentatixException e) {
            LOG.error("Failed to get socialService, errorType: ", e);
            ErrorDialog.showErrorDialog(this, R.string.rentatix_aura_get_failed, e);
        }
    }

    private void shareChannel() {
        try {
            // Asks for a shareable link for the cached channel; a failure shows the no-link error
            // dialog instead of the chooser.
            socialService.shareLinkForChannel(channelId, new ResultHandler<String>() {
                @Override
                public void handleResult(String result, Throwable throwable) {
                    if (throwable != null) {
                        LOG.error("shareLInkForChannel return error ", throwable);
                        ErrorDialog.showErrorDialog(ShareAuraActivity.this, R.string.rentatix_facebook_no_link_to_post, throwable);
                    } else {
                        launchShareDialog(result);
                    }
                }
            });
        } catch (RentatixException e) {
            LOG.error("Failed to get socialService, errorType: ", e);
            ErrorDialog.showErrorDialog(ShareAuraActivity.this, R.string.rentatix_facebook_no_link_to_post, e);
        }
    }

    private void launchShareDialog(String s) {
        // The shared text is the share-text string resource, a space, then the returned link.
        String shareText = getString(R.string.rentatix_share_text) + " " + s;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        final Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.rentatix_share_dialog_header));

        // The result handler may not run on the UI thread, so starting the chooser is posted to
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(chooserIntent);
            }
        });
    }


}

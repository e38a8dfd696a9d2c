/*
 * Fragment standing in for an embedded YouTube player. setUp stores the preview image, the
 * loading, play and fail views, the activity, the finish callback and Picasso. setUpForRichPayoff
 * dereferences all of these, so it must run afterwards. The play button hands the payoff URL to
 * whichever activity handles ACTION_VIEW, so no playback happens in this fragment.
 */
package com.hp.linkreadersdk.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.android.youtube.player.YouTubePlayer;
import com.hp.linkreadersdk.fragment.RichPayoffFragment;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;
import com.hp.linkreadersdk.resolver.FinishCallback;
import com.squareup.otto.Bus;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * A rich payoff's YouTube clip: its preview image, and a play button that opens the clip in the
 * app that plays YouTube links (the YouTube player API is not served).
 */
public class CustomYoutubePlayer extends Fragment {
    private ImageView previewImage;
    private View loadingView;
    private View playButton;
    private Activity activity;
    private FinishCallback finishCallback;
    private View failView;
    private Picasso picasso;

    /**
     * Always false, because nothing in this class enters fullscreen; setFullscreenModeOff
     * therefore has nothing to undo.
     */
    public boolean isFullScreenMode() {
        return false;
    }

    public void setFullscreenModeOff() {
    }

    public void setUp(ImageView previewImage, View loadingView, View playButton, Activity activity, FinishCallback finishCallback,
                      YouTubePlayer.OnFullscreenListener fullscreenListener, View failView, RichPayoffFragment fragment,
                      Picasso picasso, Bus bus) {
        this.previewImage = previewImage;
        this.loadingView = loadingView;
        this.playButton = playButton;
        this.activity = activity;
        this.finishCallback = finishCallback;
        this.failView = failView;
        this.picasso = picasso;
    }

    public void setUpForRichPayoff(final LayoutPayoff richPayoff) {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no installed activity handles the parsed URL, startActivity throws
                // ActivityNotFoundException.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(richPayoff.getUrl())));
            }
        });
        // Both outcomes hide the loading view and call onFinish once, so the finish callback fires
        // whether or not the preview arrives. Success reveals the play button; failure shows the
        // fail view instead.
        picasso.load(richPayoff.getImageUrl()).into(previewImage, new Callback() {
            @Override
            public void onSuccess() {
                loadingView.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                finishCallback.onFinish();
            }

            @Override
            public void onError() {
                loadingView.setVisibility(View.GONE);
                failView.setVisibility(View.VISIBLE);
                finishCallback.onFinish();
            }
        });
    }
}

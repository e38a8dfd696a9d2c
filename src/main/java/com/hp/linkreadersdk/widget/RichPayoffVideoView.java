package com.hp.linkreadersdk.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.hp.linkreadersdk.fragment.RichPayoffFragment;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;
import com.hp.linkreadersdk.resolver.FinishCallback;
import com.squareup.otto.Bus;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * A rich payoff's video: its preview image with a play button, then the video itself. A video that
 * fails to play shows the cover that offers the browser.
 */
public class RichPayoffVideoView extends VideoView {
    public boolean isInFullscreenMode;

    private ImageView previewImage;
    private View loadingView;
    private View playButton;
    private View pauseButton;
    private View failView;
    private Picasso picasso;
    private int previewImageBytes;

    public RichPayoffVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUp(ImageView previewImage, View loadingView, View playButton, View pauseButton, View coverTop,
                      View coverBottom, RichPayoffFragment fragment, View failView, Picasso picasso, Bus bus) {
        this.previewImage = previewImage;
        this.loadingView = loadingView;
        this.playButton = playButton;
        this.pauseButton = pauseButton;
        this.failView = failView;
        this.picasso = picasso;
    }

    public void setUpForRichPayoff(final LayoutPayoff richPayoff, final FinishCallback finishCallback) {
        setVideoURI(Uri.parse(richPayoff.getUrl()));
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                failView.setVisibility(VISIBLE);
                return true;
            }
        });
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                resume();
            }
        });
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pause();
            }
        });
        picasso.load(richPayoff.getImageUrl()).into(previewImage, new Callback() {
            @Override
            public void onSuccess() {
                loadingView.setVisibility(GONE);
                finishCallback.onFinish();
            }

            @Override
            public void onError() {
                loadingView.setVisibility(GONE);
                failView.setVisibility(VISIBLE);
                finishCallback.onFinish();
            }
        });
    }

    public int getPreviewImageBytes() {
        return previewImageBytes;
    }

    public void onParentFragmentStop() {
        stopPlayback();
    }

    public void setFullscreenModeOff() {
        isInFullscreenMode = false;
    }

    @Override
    public void pause() {
        super.pause();
        pauseButton.setVisibility(GONE);
        playButton.setVisibility(VISIBLE);
    }

    @Override
    public void resume() {
        previewImage.setVisibility(GONE);
        playButton.setVisibility(GONE);
        pauseButton.setVisibility(VISIBLE);
        start();
    }
}

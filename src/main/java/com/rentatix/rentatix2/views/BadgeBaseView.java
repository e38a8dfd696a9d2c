package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A grid image that shows how far its content has come: grey with no progress, in full colour with all of
 * it (the saturation of the view's colour matrix is the progress).
 */
public abstract class BadgeBaseView extends FadingCenterCroppedImageView implements GridImageView {

    private float progress = 1.0f;

    protected BadgeBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected BadgeBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setProgress(float progress, boolean isDownloaded) {
        this.progress = isDownloaded ? 1.0f : progress;
        getColorMatrix().setSaturation(this.progress);
    }

    /**
     * How bright the badge is drawn: half as bright while none of the content has come.
     */
    protected final float pulseFactor() {
        return 0.5f + 0.5f * progress;
    }
}

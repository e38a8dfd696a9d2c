/*
 * A View that controls a "listening" indicator built from views it looks up elsewhere. It finds
 * the layout view and an ImageView with a fixed id in the given Activity or root View, or else in
 * itself. It builds a scale animation on that image that repeats forever. Visibility set on this
 * view is also applied to the found layout view. The animation only runs once startAnimation() is
 * called.
 */
package com.talbemex.dis.views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talbemex.dms.R;

public class ListeningIcon extends View {
    /**
     * Scale range for both axes: the image grows from 65% to full size in each cycle.
     */
    private static final float ANIMATION_START = 0.65f;
    private static final float ANIMATION_END = 1f;
    private static final int ANIMATION_DURATION = 2500;

    private int mParentHeight;
    private float mVOffset = 0;

    private ObjectAnimator mVizAnim = null;
    private View mLayoutView = null;
    private ImageView mVizCircle = null;
    private float mVerticalPercentage = 0;

    public ListeningIcon (Context context, int iconLayoutId) {
        super (context);
        initialize (context, iconLayoutId);
    }

    public ListeningIcon (@NonNull Context context, @Nullable AttributeSet attrs, int iconLayoutId) {
        super (context, attrs);
        initialize (context, iconLayoutId);
    }

    public ListeningIcon (@NonNull Context context, @NonNull View rootLayout, @Nullable AttributeSet attrs, int iconLayoutId) {
        super (context, attrs);
        initialize (rootLayout, iconLayoutId);
    }

    /**
     * Takes Object so one routine serves both an Activity and a root View, and picks the lookup
     * source by runtime type; an id of 0 falls back to R.id.visualizer. The last branch searches
     * this view itself, which has no children.
     */
    private void initialize(Object context, int iconLayoutId) {
        if (iconLayoutId == 0) {
            iconLayoutId = R.id.visualizer;
        }

        if (context instanceof Activity) {
            mLayoutView = ((Activity) context).findViewById(iconLayoutId);
            mVizCircle = (ImageView) ((Activity) context).findViewById(R.id.viz_circle);
        }
        else if (context instanceof View) {
            mLayoutView = ((View) context).findViewById(iconLayoutId);
            mVizCircle = (ImageView) ((View) context).findViewById(R.id.viz_circle);
        }
        else {
            mLayoutView = findViewById(iconLayoutId);
            mVizCircle = (ImageView) ((View) this).findViewById(R.id.viz_circle);
        }

        // One animator drives scaleX and scaleY together so the circle keeps its proportions, and
        // RESTART jumps back to 0.65 at each cycle instead of reversing.
        mVizAnim = ObjectAnimator.ofPropertyValuesHolder(mVizCircle, PropertyValuesHolder.ofFloat("scaleX", ANIMATION_START, ANIMATION_END), PropertyValuesHolder.ofFloat("scaleY", ANIMATION_START, ANIMATION_END));
        mVizAnim.setRepeatCount(ValueAnimator.INFINITE);
        mVizAnim.setRepeatMode(ValueAnimator.RESTART);
        mVizAnim.setDuration(ANIMATION_DURATION);
    }

    /**
     * The found layout view is updated only when the lookup found it.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mLayoutView != null)
            mLayoutView.setVisibility(visibility);
    }

    public void startAnimation() {
        mVizAnim.start();
    }

    /**
     * The offset is a percentage, so 25 stores 0.25 in mVerticalPercentage.
     */
    public void setVerticalOffset(int offset) {
        mVerticalPercentage = (float)offset/100.0f;
        mVOffset = ((float) mParentHeight * (float)offset);
    }

}

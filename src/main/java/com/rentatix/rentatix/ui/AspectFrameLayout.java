package com.rentatix.rentatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;

import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix4.views.FittedFrameLayout;

/**
 * The frame of the camera's picture: it lays its children out at the camera preview's aspect, filling the
 * frame (the main version's FittedFrameLayout, which also gives a crop view among them the preview's
 * offsets), and can be suspended while the camera is away.
 */
public final class AspectFrameLayout extends FittedFrameLayout {

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DataManager dataManager = DataManager.getInstance();
        Size preview = dataManager == null ? null : dataManager.getPreviewSize();
        if (preview != null) {
            setFittingSize(new com.rentatix.aurasmasdk.util.Size(preview.getWidth(), preview.getHeight()));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Hides its content; when dimmed (the screen is off) it only darkens it.
     */
    public void suspend(boolean dimmed) {
        if (dimmed) {
            setAlpha(0.5f);
        } else {
            setVisibility(INVISIBLE);
        }
    }

    public void restore() {
        setAlpha(1f);
        setVisibility(VISIBLE);
    }

    /**
     * Its width and height.
     */
    public int[] getFrameSize() {
        return new int[] {getWidth(), getHeight()};
    }
}

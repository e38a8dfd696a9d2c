package com.rentatix.rentatix4.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the first-time guide. Its background image spans all the guide's pages and moves more
 * slowly than the pages do as they are swiped.
 */
public class FirstTimeGuideViewPager extends ViewPager {

    private Bitmap background;
    private int maxPages = 1;
    private final Rect source = new Rect();
    private final Rect destination = new Rect();

    public FirstTimeGuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewPager draws nothing of its own unless told to.
        setWillNotDraw(false);
    }

    public void setMaxPages(int maxPages) {
        this.maxPages = Math.max(1, maxPages);
        invalidate();
    }

    public void setBackgroundAsset(int drawableRes) {
        background = BitmapFactory.decodeResource(getResources(), drawableRes);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (background != null && getWidth() > 0 && getHeight() > 0) {
            // The image is scaled to the pager's height; the part of it in view moves from its left
            // edge on the first page to its right edge on the last.
            float scale = (float) getHeight() / background.getHeight();
            int visibleWidth = Math.min(background.getWidth(), Math.round(getWidth() / scale));
            int range = background.getWidth() - visibleWidth;
            int pagesWidth = getWidth() * (maxPages - 1);
            float progress = pagesWidth > 0 ? Math.max(0f, Math.min(1f, (float) getScrollX() / pagesWidth)) : 0f;
            int left = Math.round(range * progress);
            source.set(left, 0, left + visibleWidth, background.getHeight());
            // The canvas is already scrolled with the pages, so the image is drawn where the view is.
            destination.set(getScrollX(), 0, getScrollX() + getWidth(), getHeight());
            canvas.drawBitmap(background, source, destination, null);
        }
        super.onDraw(canvas);
    }
}

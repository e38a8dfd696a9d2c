package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.talbemex.dis.interfaces.DISReticleOffset;

/**
 *  <p>
 *      A simple View that draws a "+" reticle in the middle of the view.  The size of the
 *      reticle is derived from the view's shortest dimension.
 *  </p>
 *  <p>
 *      To override the positioning of the {@link DISReticuleDrawable} and move it to another location, use
 *      {@link #setCenterOffset(int)} or {@link #setCenterOffset(float, float)}.
 *  </p>
 */
public class DISReticuleDrawable extends View implements DISReticleOffset {

    private static final String TAG = "DISReticuleDrawable";

    /**
     * The view's shortest dimension divided by {@link #PADDING_FACTOR} gives the number of pixels
     * between the center and the first path point.
     */
    private static final int PADDING_FACTOR = 12;

    /**
     * The view's shortest dimension divided by {@link #LINE_FACTOR} gives the length in pixels
     * of each line drawn after the first path point.
     */
    private static final float LINE_FACTOR = 10.0f;


    private static final int STROKE_WIDTH = 2;

    private Path mReticulePath;
    private Paint mPaint;

    private int mParentWidth;
    private int mParentHeight;

    private float mHOffset = 0;
    private float mVOffset = 0;

    /**
     * Fraction of the parent height set by setCenterOffset(int). It is reapplied on each layout
     * change, since the height is only known then.
     */
    private float mVerticalPercentage = 0;

    /**
     * Constructor for the {@link DISReticuleDrawable} class
     * @param context {@link Context} in which to place the object.
     * @param attrs {@link AttributeSet} of the view.
     */
    public DISReticuleDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        mReticulePath = new Path();
        mPaint = new Paint();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if( changed ) {
            int id = right - left;
            int ih = bottom - top;

            // Halving then doubling rounds odd sizes down to even: 1081 becomes 1080. When a side
            // is 0 or 1 the half is 0, and top/right is used instead, so the stored size becomes
            // twice that coordinate.
            int ph = (ih / 2);
            if( ph == 0 ) ph = top;
            int pw = (id / 2);
            if( pw == 0 ) pw = right;

            mParentWidth = (pw * 2);
            mParentHeight = (ph * 2);

            if( mVerticalPercentage != 0 ) {
                mVOffset = ((float) mParentHeight * mVerticalPercentage);
            }

            drawReticule();
        }
    }

    /**
     * Sets an offset in pixels by which this {@link DISReticuleDrawable} is moved from its
     * laid-out position.
     * @param x horizontal offset to display the {@link DISReticuleDrawable}.
     * @param y vertical offset to display the {@link DISReticuleDrawable}.
     */
    public void setCenterOffset(float x, float y)
    {
        mHOffset = x;
        mVOffset = y;
        drawReticule();
    }

    /**
     * Moves the {@link DISReticuleDrawable} vertically by a percentage of the parent's height.
     * @param offset Percentage of the total height to move the {@link DISReticuleDrawable} off the center.
     */
    @Override
    public void setCenterOffset(int offset) {
        // offset is a whole percent: 25 gives 0.25, and with mParentHeight 1600 that is a 400 px
        // move down.
        mVerticalPercentage = (float)offset/100.0f;
        mHOffset = 0 ;
        mVOffset = ((float) mParentHeight * mVerticalPercentage);
        drawReticule();
    }

    private void drawReticule() {

        // Light grey stroke, 2dp wide in pixels
        int borderW = (int)(2.0f * getContext().getResources().getDisplayMetrics().density + 0.5f);
        int drawColorRGB = 204;
        mPaint.setARGB(255, drawColorRGB, drawColorRGB, drawColorRGB);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(borderW);

        int w = this.getWidth();
        int h = this.getHeight();
        int cw = (w >> 1);
        int ch = (h >> 1);
        int chord;
        // chord is the shorter side. For 1080x1920 it is 1080, giving a 90 px gap and 108 px arms.
        if (w > h) {
            chord = h;
        } else {
            chord = w;
        }

        // Integer division happens before the float conversion: a chord of 1000 gives 83, not
        // 83.33.
        float padding = chord/PADDING_FACTOR;
        float lineLength = (float)((float)chord/LINE_FACTOR);

        Log.d(TAG,"RET: w: "+w+", h: "+h+", cX: "+cw+", cY: "+ch);
        mReticulePath = null;
        mReticulePath = new Path();
        // Four separate arms, each starting padding px from the center, so the center itself stays
        // empty.
        mReticulePath.moveTo(cw, ch - padding);
        mReticulePath.lineTo(cw, ch - padding - lineLength);
        mReticulePath.moveTo(cw, ch + padding);
        mReticulePath.lineTo(cw, ch + padding + lineLength);
        mReticulePath.moveTo(cw - padding, ch);
        mReticulePath.lineTo(cw - padding - lineLength, ch);
        mReticulePath.moveTo(cw + padding, ch);
        mReticulePath.lineTo(cw + padding + lineLength, ch);

        // The offsets move the view from its laid-out place, so another call or layout change keeps
        // it there, and a zero offset brings it back.
        setTranslationX(mHOffset);
        setTranslationY(mVOffset);

        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);
        canvas.drawPath(mReticulePath, mPaint);
    }

}

package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A simple View that outlines the image detection region. The region is given in fractions
 * (0..1) of the view's width and height, as the readers take it.
 */
public class RegionView extends View {

    private static final int STROKE_WIDTH = 3;

    private final Paint mPaint = new Paint();
    private final RectF mDrawRect = new RectF();
    private RectF mRegion = null;

    public RegionView(Context context) {
        this(context, null);
    }

    public RegionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.YELLOW);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
    }

    public void setRegion(RectF region) {
        mRegion = new RectF(region);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRegion != null) {
            mDrawRect.set(mRegion.left * getWidth(), mRegion.top * getHeight(),
                    mRegion.right * getWidth(), mRegion.bottom * getHeight());
            canvas.drawRect(mDrawRect, mPaint);
        }
    }
}

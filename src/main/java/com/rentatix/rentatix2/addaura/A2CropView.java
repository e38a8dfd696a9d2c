package com.rentatix.rentatix2.addaura;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentatix.rentatix.R$color;
import com.rentatix.rentatix.R$drawable;
import com.rentatix.rentatix.application.Logger;

/**
 * View that draws a crop rectangle over an image through CropHelper. It dims everything outside
 * the rectangle and lets the user resize it by dragging its corners.
 */
public class A2CropView extends View
{
    static final Logger LOG;
    private static final int resizeHandleDrawable;
    private CropHelper cropHelper;
    // corner being dragged: 3 top-left, 4 top-right, 5 bottom-left, 6 bottom-right
    private int dragHandle;
    /**
     * Set to 1 only when a touch begins inside the crop rectangle. Move events resize the
     * rectangle only while it is 1.
     */
    private int dragging;
    int imageHeight;
    int imageWidth;
    private PointF touchStart;
    private final Rect maskRect;
    private Paint maskPaint;

    static
    {
        LOG = new Logger("Cropper");
        resizeHandleDrawable = R$drawable.rentatix_resizesel;
    }

    public A2CropView(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public A2CropView(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        cropHelper = null;
        dragging = 0;
        dragHandle = 0;
        imageWidth = 0;
        imageHeight = 0;
        touchStart = new PointF();
        new PointF();
        maskRect = new Rect();
        maskPaint = new Paint();
        
        Resources resources = context.getResources();
       
        cropHelper = new CropHelper(this, resizeHandleDrawable);
        maskPaint.setColor(context.getResources().getColor(R$color.rentatix_cropview_background));
    }

    /**
     * Resources are handed to CropHelper on every layout pass, so they are reloaded whenever the
     * view is laid out again.
     */
    public void onLayout(boolean flag, int i, int j, int k, int l)
    {
        super.onLayout(flag, i, j, k, l);
        Resources resources = getContext().getResources();
        cropHelper.loadResources(resources);
    }

    /**
     * Expects ai[0] as width and ai[1] as height. Every new size resets the crop rectangle.
     */
    public final void setImageSize(int ai[])
    {
        imageWidth = ai[0];
        imageHeight = ai[1];
        cropHelper.reset();
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        cropHelper.draw(canvas);
        RectF rectf = cropHelper.getCropRect();
        // darken everything outside the crop rectangle
        maskRect.set(0, 0, Math.round(rectf.left), getResources().getDisplayMetrics().heightPixels);
        canvas.drawRect(maskRect, maskPaint);
        maskRect.set(Math.round(rectf.right), 0, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        canvas.drawRect(maskRect, maskPaint);
        // The top and bottom strips span only from left to right, because the side strips already
        // cover the corners. The top strip starts at the top padding.
        maskRect.set(Math.round(rectf.left), getPaddingTop(), Math.round(rectf.right), Math.round(rectf.top));
        canvas.drawRect(maskRect, maskPaint);
        maskRect.set(Math.round(rectf.left), Math.round(rectf.bottom), Math.round(rectf.right), getResources().getDisplayMetrics().heightPixels);
        canvas.drawRect(maskRect, maskPaint);
    }

    /**
     * True when (f, f1) lies within 65 pixels (60 plus 5) of the corner (f2, f3) on both axes,
     * giving a square hit area. For example, a corner at (100, 100) accepts touches from (35, 35)
     * to (165, 165).
     */
    private static boolean isWithinHandle(float f, float f1, float f2, float f3)
    {
        float f4 = Math.abs(f - f2);
        float f5 = Math.abs(f1 - f3);
        return f4 >= 0.0F && f4 <= 5F + 60F && f5 >= 0.0F && f5 <= 60F + 5F;
    }

    public boolean onTouchEvent(MotionEvent motionevent)
    {
        float f = motionevent.getX();
        float f1 = motionevent.getY();
        // Masking with 0xff drops the pointer index, so a pointer-up from any finger arrives as 6
        // (ACTION_POINTER_UP). 0 is down, 1 is up and 2 is move.
        switch(motionevent.getAction() & 0xff)
        {
        case 0:
            touchStart.set(f, f1);
            dragHandle = 0;
            Logger logger = LOG;
            if(cropHelper.contains(f, f1))
            {
                dragging = 1;
                RectF rectf = cropHelper.getCropRect();
                float f2 = rectf.left;
                float f3 = rectf.top;
                float f4 = rectf.right;
                float f5 = rectf.top;
                float f6 = rectf.left;
                float f7 = rectf.bottom;
                // Corners are tried bottom-right, bottom-left, top-right, then top-left. On a
                // small rectangle a touch can be near several corners, and the first match wins.
                if(isWithinHandle(f, f1, rectf.right, rectf.bottom))
                {
                    dragHandle = 6;
                } else
                if(isWithinHandle(f, f1, f6, f7))
                {
                    dragHandle = 5;
                } else
                if(isWithinHandle(f, f1, f4, f5))
                {
                    dragHandle = 4;
                } else
                if(isWithinHandle(f, f1, f2, f3))
                {
                    dragHandle = 3;
                }
            }
            break;

        case 1:
        // A secondary finger lifting ends the drag just as the last finger lifting does.
        case 6:
            dragging = 0;
            Logger logger1 = LOG;
            break;

        case 2:
            if(dragging == 1)
            {
                if(dragHandle == 6)
                    cropHelper.moveBottomRight(f, f1);
                else
                if(dragHandle == 3)
                    cropHelper.moveTopLeft(f, f1);
                else
                if(dragHandle == 4)
                    cropHelper.moveTopRight(f, f1);
                else
                if(dragHandle == 5)
                    cropHelper.moveBottomLeft(f, f1);
                invalidate();
            }
            break;
        }
        // Every event is consumed, so after a down the view keeps receiving the move and up
        // events.
        return true;
    }

}

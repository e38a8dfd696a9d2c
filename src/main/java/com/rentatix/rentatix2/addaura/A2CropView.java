/*
 * Shows a crop rectangle over an image and lets the user resize it by dragging its corners.
 * CropHelper owns the rectangle: the view sends it resources on layout, asks it to draw, reads its
 * rectangle back to darken the area outside it, and forwards corner drags to its move methods.
 * ACTION_DOWN picks a corner, ACTION_MOVE applies it and redraws, and a lift ends the drag.
 * setImageSize resets the helper's rectangle for each new image.
 */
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

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.Logger;

public class A2CropView extends View
{
    static final Logger LOG;
    /**
     * Drawable resource id for the corner handles, given to CropHelper when the view is built.
     */
    private static final int resizeHandleDrawable;
    private CropHelper cropHelper;
    // corner being dragged: 3 top-left, 4 top-right, 5 bottom-left, 6 bottom-right
    private int dragHandle;
    /**
     * 1 from an ACTION_DOWN inside the crop rectangle until a finger lifts, else 0; ACTION_MOVE
     * acts only while it is 1.
     */
    private int dragging;
    /**
     * Set together with imageWidth by setImageSize.
     */
    int imageHeight;
    int imageWidth;
    /**
     * Where the latest ACTION_DOWN landed, stored in place rather than reallocated per touch.
     */
    private PointF touchStart;
    /**
     * One Rect reused for all four mask strips, so onDraw allocates nothing per frame.
     */
    private final Rect maskRect;
    private Paint maskPaint;

    static
    {
        LOG = new Logger("Cropper");
        resizeHandleDrawable = R.drawable.rentatix_resizesel;
    }

    public A2CropView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public A2CropView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        cropHelper = null;
        dragging = 0;
        dragHandle = 0;
        imageWidth = 0;
        imageHeight = 0;
        touchStart = new PointF();
        maskRect = new Rect();
        maskPaint = new Paint();

        // Every other method delegates to cropHelper, so it is built here, before any layout, draw
        // or touch can reach the view.
        cropHelper = new CropHelper(this, resizeHandleDrawable);
        maskPaint.setColor(context.getResources().getColor(R.color.rentatix_cropview_background));
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        Resources resources = getContext().getResources();
        // Runs on every layout pass, so the helper gets the current Resources each time the view
        // is laid out.
        cropHelper.loadResources(resources);
    }

    /**
     * Expects size[0] as width and size[1] as height. Every new size resets the crop rectangle.
     */
    public final void setImageSize(int size[])
    {
        imageWidth = size[0];
        imageHeight = size[1];
        cropHelper.reset();
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The helper draws first and the mask after, so the dark strips cover whatever the helper
        // drew outside the crop rectangle.
        cropHelper.draw(canvas);
        RectF cropRect = cropHelper.getCropRect();
        // darken everything outside the crop rectangle
        maskRect.set(0, 0, Math.round(cropRect.left), getResources().getDisplayMetrics().heightPixels);
        canvas.drawRect(maskRect, maskPaint);
        maskRect.set(Math.round(cropRect.right), 0, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        canvas.drawRect(maskRect, maskPaint);
        maskRect.set(Math.round(cropRect.left), getPaddingTop(), Math.round(cropRect.right), Math.round(cropRect.top));
        canvas.drawRect(maskRect, maskPaint);
        maskRect.set(Math.round(cropRect.left), Math.round(cropRect.bottom), Math.round(cropRect.right), getResources().getDisplayMetrics().heightPixels);
        canvas.drawRect(maskRect, maskPaint);
    }

    /**
     * True when (x, y) lies within 65 pixels (60 plus 5) of the corner (cornerX, cornerY) on both
     * axes, giving a square hit area. For example, a corner at (100, 100) accepts touches from
     * (35, 35) to (165, 165).
     */
    private static boolean isWithinHandle(float x, float y, float cornerX, float cornerY)
    {
        float dx = Math.abs(x - cornerX);
        float dy = Math.abs(y - cornerY);
        return dx >= 0.0F && dx <= 5F + 60F && dy >= 0.0F && dy <= 60F + 5F;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        // Masking drops the pointer index, so a pointer-up from any finger arrives as
        // ACTION_POINTER_UP.
        switch(event.getAction() & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_DOWN:
            // dragHandle is reset first, so a touch inside the rectangle but away from every
            // corner sets dragging to 1 with no corner to move.
            touchStart.set(x, y);
            dragHandle = 0;
            // A touch outside the crop rectangle leaves dragging at 0, so the moves that follow do
            // nothing.
            if(cropHelper.contains(x, y))
            {
                dragging = 1;
                RectF cropRect = cropHelper.getCropRect();
                // Corners are tried bottom-right, bottom-left, top-right, top-left, and the first
                // hit wins. On a rectangle 100 px wide, a touch at the middle of the bottom edge
                // is 50 px from both bottom corners and picks bottom-right (6).
                if(isWithinHandle(x, y, cropRect.right, cropRect.bottom))
                {
                    dragHandle = 6;
                } else
                if(isWithinHandle(x, y, cropRect.left, cropRect.bottom))
                {
                    dragHandle = 5;
                } else
                if(isWithinHandle(x, y, cropRect.right, cropRect.top))
                {
                    dragHandle = 4;
                } else
                if(isWithinHandle(x, y, cropRect.left, cropRect.top))
                {
                    dragHandle = 3;
                }
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // Any finger lifting ends the drag, even while another finger is still down.
            dragging = 0;
            break;

        case MotionEvent.ACTION_MOVE:
            if(dragging == 1)
            {
                // With dragHandle 0 none of these run, but invalidate below still asks for a
                // redraw.
                if(dragHandle == 6)
                    cropHelper.moveBottomRight(x, y);
                else
                if(dragHandle == 3)
                    cropHelper.moveTopLeft(x, y);
                else
                if(dragHandle == 4)
                    cropHelper.moveTopRight(x, y);
                else
                if(dragHandle == 5)
                    cropHelper.moveBottomLeft(x, y);
                // Requests a redraw so onDraw paints the moved rectangle and the mask around it.
                invalidate();
            }
            break;
        }
        // Every event is reported as handled; claiming ACTION_DOWN is what makes Android deliver
        // the gesture's later MOVE and UP events here.
        return true;
    }

}

/*
 * Sizes children to cover the whole frame while keeping the fitting size's aspect ratio, with that
 * size's width and height swapped, then centres them so the overflow is cropped equally on each
 * side. onMeasure computes the child size; onLayout uses it to place children and passes the
 * overflow and fitting size to any A2CropView child. setFittingSize takes effect at the next
 * measure.
 */
package com.rentatix.rentatix4.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.rentatix.aurasmasdk.util.Size;

/**
 * A frame layout that enforces a set aspect ratio and expands to fill the screen.
 */
public class FittedFrameLayout extends FrameLayout
{
  private int childWidth;
  private int childHeight;
  private Size sizeToFit;

  public FittedFrameLayout(Context context)
  {
    super(context);
  }

  public FittedFrameLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public FittedFrameLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public void setFittingSize(Size size)
  {
    this.sizeToFit = size;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The frame always takes the full offered size, whatever the spec mode.
    int w = MeasureSpec.getSize(widthMeasureSpec);
    int h = MeasureSpec.getSize(heightMeasureSpec);
    int viewWidth = w;
    int viewHeight = h;
    setMeasuredDimension(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    if (sizeToFit != null)
    {
      int previewWidth = sizeToFit.height;
      int previewHeight = sizeToFit.width;
      // Scale up the preview.
      if (viewWidth * previewHeight > viewHeight * previewWidth)
      {
        // If we exhaust the width, then scale up to that.
        childWidth = w;
        childHeight = w * previewHeight / previewWidth;
      } else
      {
        // If we exhaust the height, then scale up to that.
        childHeight = h;
        childWidth = h * previewWidth / previewHeight;
      }
    } else
    {
      childWidth = w;
      childHeight = h;
    }
    for (int i = 0; i < getChildCount(); i++)
    {
      View view = getChildAt(i);
      if (view.getVisibility() != GONE)
      {
        measureChildWithMargins(view,
            MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
            0,
            MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY),
            0);
      }
    }
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b)
  {
    int width = r - l;
    int height = b - t;
    if (sizeToFit == null)
    {
      super.onLayout(changed, l, t, r, b);
    } else
    {
      // Half the overflow on each axis, e.g. (1440 - 1080) / 2 = 180; children shift left and up
      // by it, so the frame shows their middle.
      int xpadding = (childWidth - width) / 2;
      int ypadding = (childHeight - height) / 2;
      int[] offsets = new int[] {xpadding, ypadding};
      for (int i = 0; i < getChildCount(); i++)
      {
        View view = getChildAt(i);
        view.layout(-xpadding,
            -ypadding,
            childWidth - xpadding,
            childHeight - ypadding);
        if (view instanceof A2CropView)
        {
          ((A2CropView) view).setOffsets(offsets, sizeToFit);
        }
      }
    }
  }

}

package com.rentatix.rentatix2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.rentatix.rentatix.R;

/**
 *
 * An image view showing the pull-to-refresh arrow, drawn rotated by a given
 * angle
 *
 */
public class NoAnimationRotateArrow extends ImageView {
	private int rotation = 0;

	/**
	 * Standard constructor
	 *
	 * @param context
	 * @param attrs
	 */
	public NoAnimationRotateArrow(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Standard constructor
	 *
	 * @param context
	 * @param attrs
	 * @param defstyle
	 */
	public NoAnimationRotateArrow(final Context context,
			final AttributeSet attrs, final int defstyle) {
		super(context, attrs, defstyle);
		init();
	}

	private void init() {
		final Drawable draw = getResources().getDrawable(
				R.drawable.rentatix_ic_pulltorefresh_arrow);
		setImageDrawable(draw);
		// Unscaled and centered, so turning about the view center keeps the arrow in place.
		setScaleType(ScaleType.CENTER);
	}

	/**
	 * Angle in degrees, as Canvas.rotate expects.
	 */
	public final void setArrowRotation(final int angle) {
		rotation = angle;
		invalidate();
	}

	@Override
	public void onDraw(final Canvas canvas) {
		// Save and restore keep the rotation from affecting later drawing on this canvas.
		canvas.save();
		final Rect bounds = canvas.getClipBounds();
		// Pivot at the view center, offset by the clip's top-left corner.
		final int tx = bounds.left + getWidth() / 2;
		final int ty = bounds.top + getHeight() / 2;
		canvas.rotate(rotation, tx, ty);
		super.onDraw(canvas);
		canvas.restore();
	}
}

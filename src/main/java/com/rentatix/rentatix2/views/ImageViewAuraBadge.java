/*
 * Draws an image with a translucent right-triangle badge in its top left corner; the badge's color
 * comes from a label index, and the badge can pulse. setActive and setProgress move a small state
 * machine through off, armed and animating. onDraw advances that state machine on each frame and
 * asks for another frame while it is animating. The triangle path, the RGB table and the pulse
 * phase are static, so every instance shares them, and the path is built from the width of the
 * first view laid out.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.rentatix.rentatix.R;

/**
 * Image view that draws a pulsing colored badge in its top left corner
 */
public class ImageViewAuraBadge extends BadgeBaseView implements GridImageView {
	private final Paint paint = new Paint();
	private static Path badgePath = null;

	/**
	 * Holds one RGB triple per entry of badgeColorIds, in the same order, and each constructor
	 * refills it from resources.
	 */
	private static final int[][] colorRgb = new int[][] { new int[3],
			new int[3], new int[3], new int[3] };
	// blue, teal, purple, gray
	private static final int[] badgeColorIds = new int[] {
			R.color.rentatix_badge_blue, R.color.rentatix_badge_teal,
			R.color.rentatix_badge_purple, R.color.rentatix_badge_gray };
	private int colorIndex = 0;

	/**
	 * Label value for which no badge is drawn, only the image itself
	 */
	public static final int NO_BADGE_LABEL = 10;

	/** current pulse phase, shared by all badges */
	private static float pulseValue = 0f;
	private static final long startTime = SystemClock.uptimeMillis();

	/**
	 * Badge states.
	 */
	private static final int STATE_OFF = 2;
	private static final int STATE_ANIMATION_ARMED = 0;
	private static final int STATE_ANIMATING = 1;

	/**
	 * Starts off. setActive with isNewBadge arms it, the first onDraw after that starts the
	 * animation, and onDraw later returns it to off.
	 */
	private int state = STATE_OFF;

	/**
	 * Set when a stop is asked for mid-pulse. onDraw honours it only when the pulse is near zero,
	 * so the badge stops near its regular offset and alpha instead of mid-swing.
	 */
	private boolean stopRequested = false;

	private final Matrix matrix = new Matrix();

	public ImageViewAuraBadge(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaintAndColors();
	}

	public ImageViewAuraBadge(final Context context, final AttributeSet attrs,
			final int defstyle) {
		super(context, attrs, defstyle);
		initPaintAndColors();
	}

	private void initPaintAndColors() {
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(200);

		for (int i = 0; i < badgeColorIds.length; ++i) {
			final int color = getResources().getColor(badgeColorIds[i]);
			colorRgb[i][0] = Color.red(color);
			colorRgb[i][1] = Color.green(color);
			colorRgb[i][2] = Color.blue(color);
		}
	}

	/**
	 *
	 * @param badgeLabelId
	 *            index of the badge color, or NO_BADGE_LABEL for no badge
	 * @param isNewBadge
	 *            true to start the pulse animation, false to stop it
	 */
	@Override
	public final void setActive(final int badgeLabelId, final boolean isNewBadge) {
		// Any index at or beyond the color count, other than NO_BADGE_LABEL, throws before any
		// state changes.
		if (badgeLabelId != NO_BADGE_LABEL
				&& badgeLabelId >= badgeColorIds.length) {
			throw new IndexOutOfBoundsException(
					"Ack! ye hae gain an' speart fur an index 'at overflows th' length ay th' array.");
		}

		if (isNewBadge && state == STATE_OFF) {
			state = STATE_ANIMATION_ARMED;
		}
		// A new badge cancels any pending stop, so a quick stop-then-restart keeps the running
		// pulse going.
		if (isNewBadge) {
			stopRequested = false;
		}

		if (!isNewBadge && state != STATE_OFF) {
			stopRequested = true;
		}

		colorIndex = badgeLabelId;
		invalidate();
	}

	@Override
	protected void onLayout(final boolean changed, final int left,
			final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Lets onDraw run even if the base view set the skip-drawing flag.
		setWillNotDraw(false);

		// For a view 200 px wide: w=50 and h=(int)(50·√3)=86, so the triangle spans 65 px across
		// and 111.8 px down from the corner.
		if (badgePath == null) {
			final int w = (int) (getWidth() * 0.25f);
			final int h = (int) (w / Math.tan(Math.PI / 6));
			final float ah = h * 1.3f;
			final float aw = 1.3f * w;
			badgePath = new Path();
			badgePath.moveTo(0, 0);
			badgePath.lineTo(aw, 0);
			badgePath.lineTo(0, ah);
			badgePath.close();
		}
	}

	@Override
	public void onDraw(final Canvas c) {

		if (colorIndex == NO_BADGE_LABEL) {
			super.onDraw(c);
			return;
		}

		final int w = (int) (getWidth() * 0.25f);
		final float aw = 1.3f * w;
		// Shifts the triangle left by its 30% overhang (−15 when w=50), so its visible leg matches
		// w.
		final int regularBadgeX = (int) -(aw - w);
		int badgeOffsetX = regularBadgeX;
		final int pulseSize = 80;
		final int pulseSizeDiff = 120;
		boolean hide = false;
		int alpha = 200;
		final int msecDuration = 3000;
		final float thresholdForStop = 0.1f;
		switch (state) {
		case STATE_ANIMATION_ARMED:
			state = STATE_ANIMATING;
			break;
		case STATE_ANIMATING:
			// Takes the sine of the elapsed time with a 3000 ms period; the start time is static,
			// so all badges pulse in step.
			pulseValue = (float) Math.sin((SystemClock.uptimeMillis() - startTime)
					/ (float) msecDuration * 2 * Math.PI);
			if (Math.abs(pulseValue) < thresholdForStop && stopRequested) {
				state = STATE_OFF;
				stopRequested = false;
				hide = true;
			}
			// Alpha runs from 200 when the pulse crosses zero down to 80 at its peaks.
			alpha = (int) (pulseSize + pulseSizeDiff * (1.0f - Math
					.abs(pulseValue)));
			// Scales the offset by 1+pulse: from −15 it swings between −30 at pulse 1 and 0 at
			// pulse −1.
			badgeOffsetX += (pulseValue * badgeOffsetX);
			break;
		// In the off state the badge is still drawn at its regular offset with alpha 200, but no
		// further frame is asked for.
		default:
			hide = true;
			break;
		}

		// The image is drawn inside its own save and restore, so the translation below moves only
		// the badge.
		int count = c.save();
		super.onDraw(c);
		c.restoreToCount(count);
		count = c.save();
		matrix.setTranslate(badgeOffsetX, 0);
		c.concat(matrix);
		// The color channels are scaled by pulseFactor() from the base view, and alpha comes from
		// the switch above.
		final float brightnessFactor = pulseFactor();
		paint.setARGB(alpha,
				(int) (brightnessFactor * colorRgb[colorIndex][0]),
				(int) (brightnessFactor * colorRgb[colorIndex][1]),
				(int) (brightnessFactor * colorRgb[colorIndex][2]));
		c.drawPath(badgePath, paint);
		c.restoreToCount(count);

		if (!hide) {
			invalidate();
		}
	}

	private boolean wasLowered = false;
	@Override
	public final void setProgress(final float p, final boolean isDownloaded) {
		super.setProgress(p, isDownloaded);
		// While progress is below half, a running pulse is asked to stop and this is remembered.
		// Once progress reaches half again, the pulse restarts with the same color.
		if (p < 0.5) {
			if (state != STATE_OFF) {
				setActive(colorIndex, false);
				wasLowered = true;
			}
		} else if (wasLowered) {
			wasLowered = false;
			setActive(colorIndex, true);
		}
	}

}

/*
 * Cross-fades between two drawables that take turns in a front slot and a back slot, each scaled
 * to cover the padded content area or, for CENTER_INSIDE, to fit inside it. setDrawable fills the
 * slots in turn, recomputes the slot matrices through updateMatrices and sets up the fade fields.
 * onDraw then runs drawFaded, which moves currentAlpha along over time and invalidates until the
 * fade ends. currentAlpha is the back layer's opacity and the front is drawn with its complement,
 * so before contentAlpha scales them the two add up to full opacity. Reference-counted drawables
 * are acquired when set and released when replaced, handed out by releaseDrawables or dropped by
 * reset.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.rentatix.rentatix2.graphics.DrawableReleaseCallback;
import com.rentatix.rentatix2.graphics.ReferenceCountedDrawable;

public class FadingCenterCroppedImageView extends ImageView {

    /**
     * The slot filled on even setDrawable calls; drawn first, with opacity 255 minus currentAlpha.
     */
    Drawable frontDrawable;
    /**
     * The slot filled on odd calls; drawn over the front only once two drawables have been set.
     */
    Drawable backDrawable;

    /**
     * Maps the front drawable from its intrinsic bounds onto the content area; null means it is
     * drawn with its bounds as set and no transform.
     */
    private Matrix frontMatrix;
    private Matrix backMatrix;

    private boolean useAlpha = true;

    /**
     * 0 means a fade is set up and waits for its start time, 1 means it is running, 2 means idle;
     * drawFaded moves 0 to 1 on the next draw.
     */
    private int fadeState = 2;
    private static final int FADE_DURATION = 250;
    private int fadeDuration = FADE_DURATION;
    private long fadeStartTime;
    private int fadeFromAlpha;
    private int fadeToAlpha;
    /**
     * Full length of the current fade, kept so that a reversal can work out how much of it
     * remains.
     */
    private int fadeSavedDuration;
    /**
     * True while the fade runs toward 0, that is back toward the front layer.
     */
    private boolean fadeReversed;
    /**
     * Opacity of the back layer, from 0 to 255.
     */
    private int currentAlpha = 0;

    /**
     * Counts setDrawable calls since construction, reset or releaseDrawables; its parity picks the
     * slot.
     */
    private int drawCount = 0;

    private ColorMatrix colorMatrix;
    ColorMatrixColorFilter colorFilter;
    boolean colorFilterEnabled = true;

    /**
     * Multiplies the alpha of both layers; at 0.5, a frame with currentAlpha 127 draws the front
     * at 64 and the back at 63.
     */
    private float contentAlpha = 1.0f;

    public FadingCenterCroppedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(false);
    }

    public FadingCenterCroppedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(false);
    }

    /**
     * Builds fresh identity matrices and clears the drawable held by ImageView itself; the colour
     * matrix and filter are built only on first construction, so a reset keeps any saturation
     * already set.
     */
    private void initialize(boolean isReset) {
        frontMatrix = new Matrix();
        backMatrix = new Matrix();

        setImageDrawable(null);

        if (!isReset) {
            colorMatrix = new ViewColorMatrix(this);
            colorFilter = new ColorMatrixColorFilter(colorMatrix);
        }
    }

    protected final ColorMatrix getColorMatrix() {
        return colorMatrix;
    }

    /**
     * Applies the shared filter, or none, to whichever slots are filled; a call with the current
     * value does nothing. setDrawable gives later drawables the filter only while it is enabled.
     */
    protected final void setColorFilterEnabled(boolean enabled) {
        if (enabled != colorFilterEnabled) {
            ColorMatrixColorFilter newFilter = enabled ? colorFilter : null;

            if (frontDrawable != null) {
                frontDrawable.setColorFilter(newFilter);
            }

            if (backDrawable != null) {
                backDrawable.setColorFilter(newFilter);
            }

            colorFilterEnabled = enabled;
        }
    }

    /**
     * Takes effect on the next draw; no invalidate is issued here.
     */
    public final void setContentAlpha(float contentAlpha) {
        this.contentAlpha = contentAlpha;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        return changed;
    }

    /**
     * Recomputes both slot matrices for the content size, which is the view size minus padding,
     * and does nothing unless some drawable reports a nonzero intrinsic width and height.
     * frontDrawable is dereferenced without a check, so it must be set.
     */
    private void updateMatrices() {
        if (getLargestIntrinsicWidth() != 0 && getLargestIntrinsicHeight() != 0) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();

            boolean frontChanged = false;
            boolean backChanged = false;

            // A slot persists, needing no matrix, when each intrinsic dimension is either negative
            // or already equal to the content size.
            boolean frontPersists = (getFrontWidth() < 0 || width == getFrontWidth()) &&
                                    (getFrontHeight() < 0 || height == getFrontHeight());

            boolean backPersists = (getBackWidth() < 0 || width == getBackWidth()) &&
                                   (getBackHeight() < 0 || height == getBackHeight());

            // A positive intrinsic size keeps the drawable at its own size and leaves the scaling
            // to the matrix; otherwise it is stretched to the content area and drawn
            // untransformed.
            if ((getFrontWidth() > 0) && (getFrontHeight() > 0)) {
                frontDrawable.setBounds(0, 0, getFrontWidth(), getFrontHeight());
                frontChanged = true;
            }
            else {
                frontDrawable.setBounds(0, 0, width, height);
                frontMatrix = null;
            }

            if (backDrawable != null) {
                if ((getBackWidth() > 0) && (getBackHeight() > 0)) {
                    backDrawable.setBounds(0, 0, getBackWidth(), getBackHeight());
                    backChanged = true;
                }
                else {
                    backDrawable.setBounds(0, 0, width, height);
                    backMatrix = null;
                }
            }

            // A drawable that already matches the content size needs no matrix, which overrides
            // the choice made above.
            if (frontPersists) {
                frontChanged = false;
                frontMatrix = null;
            }

            if ((backDrawable != null) && backPersists) {
                backChanged = false;
                backMatrix = null;
            }

            // Example: content 200x100 and drawable 100x100 give a width ratio of 2 and a height
            // ratio of 1. Cropping takes 2, so the image becomes 200x200 and is shifted by (0,
            // -50), losing 50 px at the top and 50 px at the bottom. CENTER_INSIDE takes 1 and
            // shifts by (50, 0).
            if (frontChanged) {
                frontMatrix = new Matrix();

                float scale = 0.0f;

                // CENTER_INSIDE fits the whole drawable inside; every other scale type is handled
                // as a center crop.
                if (getScaleType() == ScaleType.CENTER_INSIDE) {
                    float scaleWidth = (float)width / (float)getFrontWidth();
                    float scaleHeight = (float)height / (float)getFrontHeight();

                    scale = Math.min(scaleWidth, scaleHeight);
                }
                else {
                    float scaleWidth = (float)width / (float)getFrontWidth();
                    float scaleHeight = (float)height / (float)getFrontHeight();

                    scale = Math.max(scaleWidth, scaleHeight);
                }

                // Centres the scaled image with half the leftover space on each side; the offset
                // is negative when the image overflows.
                float xLoc = 0.5f * (width - scale * getFrontWidth());
                float yLoc = 0.5f * (height - scale * getFrontHeight());

                frontMatrix.setScale(scale, scale);
                frontMatrix.postTranslate(xLoc, yLoc);
            }

            // Same computation as the front matrix, for the back slot.
            if (backChanged) {
                backMatrix = new Matrix();

                float scale = 0.0f;

                if (getScaleType() == ScaleType.CENTER_INSIDE) {
                    float scaleWidth = (float)width / (float)getBackWidth();
                    float scaleHeight = (float)height / (float)getBackHeight();

                    scale = Math.min(scaleWidth, scaleHeight);
                }
                else {
                    float scaleWidth = (float)width / (float)getBackWidth();
                    float scaleHeight = (float)height / (float)getBackHeight();

                    scale = Math.max(scaleWidth, scaleHeight);
                }

                float xLoc = 0.5f * (width - scale * getBackWidth());
                float yLoc = 0.5f * (height - scale * getBackHeight());

                backMatrix.setScale(scale, scale);
                backMatrix.postTranslate(xLoc, yLoc);
            }
        }
    }

    /**
     * Intrinsic sizes of the slots; an empty slot counts as 0, and a drawable without an intrinsic
     * size reports a negative value.
     */
    private int getFrontWidth() {
        return (frontDrawable != null) ? frontDrawable.getIntrinsicWidth() : 0;
    }

    private int getBackWidth() {
        return (backDrawable != null) ? backDrawable.getIntrinsicWidth() : 0;
    }

    private int getFrontHeight() {
        return (frontDrawable != null) ? frontDrawable.getIntrinsicHeight() : 0;
    }

    private int getBackHeight() {
        return (backDrawable != null) ? backDrawable.getIntrinsicHeight() : 0;
    }

    private int getLargestIntrinsicWidth() {
        return Math.max(getFrontWidth(), getBackWidth());
    }

    private int getLargestIntrinsicHeight() {
        return Math.max(getFrontHeight(), getBackHeight());
    }

    /**
     * Puts drawable in the slot picked by the parity of the call count, releases the drawable it
     * replaces and sets up a fade; drawable must not be null. The new drawable is acquired before
     * the old one is released, so setting the same drawable again keeps it alive.
     */
    public final void setDrawable(Drawable drawable, boolean animated) {
        if (drawable instanceof ReferenceCountedDrawable) {
            ((ReferenceCountedDrawable)drawable).acquire();
        }

        if (colorFilterEnabled) {
            drawable.setColorFilter(colorFilter);
        }

        if ((drawCount % 2) == 0) {
            if (frontDrawable != null) {
                if (frontDrawable instanceof ReferenceCountedDrawable) {
                    ((ReferenceCountedDrawable)frontDrawable).release();
                }
            }

            frontDrawable = drawable;
        }
        else {
            if (backDrawable != null) {
                if (backDrawable instanceof ReferenceCountedDrawable) {
                    ((ReferenceCountedDrawable)backDrawable).release();
                }
            }

            backDrawable = drawable;
        }

        // The first drawable has no partner to fade with, so it is shown through a posted
        // DeferredDrawStarter once the view has had a chance to lay out.
        if (drawCount > 0) {
            updateMatrices();

            if ((drawCount % 2) == 0) {
                int realFadeDuration = animated ? FADE_DURATION : 0;

                long now = SystemClock.uptimeMillis();
                // A fade still in progress is reversed from the current opacity. Example: a fade
                // toward 255 with 250 ms saved that started 100 ms ago turns toward 0 over 100 ms;
                // had it been heading to 0, it would turn toward 255 over 250 - 100 = 150 ms.
                // fadeState 0 makes the next draw restart the clock.
                if (now - fadeStartTime <= fadeDuration) {
                    fadeReversed = !fadeReversed;
                    fadeFromAlpha = currentAlpha;
                    fadeToAlpha = fadeReversed ? 0 : 255;

                    fadeDuration =
                        (int)(fadeReversed ? (now - fadeStartTime)
                                          : (fadeSavedDuration - (now - fadeStartTime)));

                    fadeState = 0;
                }
                else {
                    // Otherwise a fresh fade starts from the side now showing: 0 to 255 toward the
                    // back when currentAlpha is 0, else 255 to 0 toward the front. Without
                    // animation the duration is 0.
                    if (currentAlpha == 0) {
                        fadeFromAlpha = 0;
                        fadeToAlpha = 255;
                        currentAlpha = 0;
                        fadeReversed = false;
                    }
                    else {
                        fadeFromAlpha = 255;
                        fadeToAlpha = 0;
                        currentAlpha = 255;
                        fadeReversed = true;
                    }

                    fadeSavedDuration = realFadeDuration;
                    fadeDuration = realFadeDuration;

                    fadeState = 0;

                    invalidate();
                }
            }
            else {
                // A new back always fades in over the front, starting from 0.
                int realFadeDur = animated ? FADE_DURATION : 0;

                fadeFromAlpha = 0;
                fadeToAlpha = 255;
                currentAlpha = 0;

                fadeSavedDuration = realFadeDur;
                fadeDuration = realFadeDur;
                fadeReversed = false;
                fadeState = 0;

                invalidate();
            }
        }
        else {
            post(new DeferredDrawStarter(this));
        }

        // Incremented last, so the parity tests above see the count from before this call.
        ++drawCount;
    }

    /**
     * Hands each slot's reference-counted drawable to its callback while this view still holds its
     * reference, then releases and clears both slots and stops any fade. Returns 1 when the back
     * layer was more than half visible (currentAlpha above 127), else 0. A callback may be null
     * only when its slot holds no reference-counted drawable.
     */
    public final int releaseDrawables(
        DrawableReleaseCallback frontCallback, DrawableReleaseCallback backCallback) {
        ReferenceCountedDrawable frontReference =
            (frontDrawable != null) && (frontDrawable instanceof ReferenceCountedDrawable) ?
            (ReferenceCountedDrawable)frontDrawable : null;

        ReferenceCountedDrawable backReference =
            (backDrawable != null) && (backDrawable instanceof ReferenceCountedDrawable) ?
            (ReferenceCountedDrawable)backDrawable : null;

        drawCount = 0;

        if (frontReference != null) {
            frontCallback.onDrawableReleasing(frontReference);
        }

        if (backReference != null) {
            backCallback.onDrawableReleasing(backReference);
        }

        if ((frontDrawable != null) && (frontDrawable instanceof ReferenceCountedDrawable)) {
            ((ReferenceCountedDrawable)frontDrawable).release();
        }

        frontDrawable = null;

        if (backDrawable != null) {
            if (backDrawable instanceof ReferenceCountedDrawable) {
                ((ReferenceCountedDrawable)backDrawable).release();
            }

            backDrawable = null;
        }

        // Worked out from currentAlpha before it is cleared below.
        int visibleLayer = (currentAlpha > 127) ? 1 : 0;

        currentAlpha = 0;
        fadeState = 2;

        invalidate();

        return visibleLayer;
    }

    /**
     * Clears the slot fields before releasing the drawables, so the fields never point at released
     * drawables, then rebuilds the matrices while keeping the colour filter.
     */
    public final void reset() {
        drawCount = 0;
        currentAlpha = 0;
        fadeState = 2;

        Drawable front = frontDrawable;
        Drawable back = backDrawable;

        frontDrawable = null;
        backDrawable = null;

        if ((front != null) && (front instanceof ReferenceCountedDrawable)) {
            ((ReferenceCountedDrawable)front).release();
        }

        if ((back != null) && (back instanceof ReferenceCountedDrawable)) {
            ((ReferenceCountedDrawable)back).release();
        }

        initialize(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing goes only through drawFaded; ImageView's own drawing is not used.
        drawFaded(canvas, true);
    }

    /**
     * With animate false the fade state is left alone, the current opacities are drawn as they
     * stand, and no further redraw is requested.
     */
    protected final void drawFaded(Canvas canvas, boolean animate) {
        if ((frontDrawable != null || backDrawable != null) &&
            getLargestIntrinsicWidth() != 0 && getLargestIntrinsicHeight() != 0) {
            boolean done = true;

            if (animate) {
                switch (fadeState) {
                // First frame of a fade: the clock starts here, so the time between setDrawable
                // and the first draw does not count.
                case 0:
                    fadeStartTime = SystemClock.uptimeMillis();
                    fadeState = 1;
                    done = false;
                    break;

                case 1:
                    if (fadeStartTime >= 0) {
                        // Example: 125 ms into a 250 ms fade from 0 to 255 gives 0.5 and
                        // currentAlpha 127. Past the end the time is clamped to 1, so alpha lands
                        // exactly on fadeToAlpha.
                        float normalizedTime =
                            (float)(SystemClock.uptimeMillis() - fadeStartTime) / fadeDuration;

                        done = normalizedTime >= 1.0f;

                        float alpha = (float)fadeFromAlpha + (float)(fadeToAlpha - fadeFromAlpha) *

                                      Math.min(normalizedTime, 1.0f);

                        currentAlpha = (int)alpha;
                    }
                    break;
                }
            }

            int alphaLocal = currentAlpha;
            boolean useAlphaL = useAlpha;

            Drawable front = frontDrawable;

            if (useAlphaL) {
                int alphaToUse = (int)(contentAlpha * (255 - alphaLocal));
                front.setAlpha(alphaToUse);
            }

            // Each layer's matrix is applied inside its own save, so it does not carry over to the
            // other layer or to the caller.
            int saveCount = canvas.getSaveCount();
            canvas.save();

            if (frontMatrix != null) {
                canvas.concat(frontMatrix);
            }

            front.draw(canvas);

            canvas.restoreToCount(saveCount);

            // Alpha goes back to 255 after each layer is drawn, so the fade opacity does not stay
            // on the drawable.
            if (useAlphaL) {
                front.setAlpha(255);
            }

            // The back is drawn only once two drawables have been set and it has some opacity.
            if ((alphaLocal > 0) && (drawCount > 1)) {
                Drawable back = backDrawable;

                back.setAlpha((int)(alphaLocal * contentAlpha));

                saveCount = canvas.getSaveCount();
                canvas.save();

                if (backMatrix != null) {
                    canvas.concat(backMatrix);
                }

                back.draw(canvas);

                canvas.restoreToCount(saveCount);

                back.setAlpha(255);
            }

            // alpha animation is not finished so invalidate
            if (!done && animate) {
                invalidate();
            }
        }
    }

    /**
     * The view's colour matrix: a change of its saturation reaches the view's drawables at once.
     */
    static final class ViewColorMatrix extends ColorMatrix {
        private final FadingCenterCroppedImageView view;

        ViewColorMatrix(FadingCenterCroppedImageView view) {
            this.view = view;
        }

        @Override
        public void setSaturation(float saturation) {
            super.setSaturation(saturation);
            // A new filter is built from the changed values and pushed to both slots only while
            // filtering is enabled; otherwise it waits for setColorFilterEnabled or setDrawable.
            view.colorFilter = new ColorMatrixColorFilter(this);
            if (view.colorFilterEnabled) {
                if (view.frontDrawable != null) {
                    view.frontDrawable.setColorFilter(view.colorFilter);
                }
                if (view.backDrawable != null) {
                    view.backDrawable.setColorFilter(view.colorFilter);
                }
            }
            view.invalidate();
        }
    }

    /**
     * Shows the first drawable once the view is laid out: it gets its matrix and is drawn.
     */
    static final class DeferredDrawStarter implements Runnable {
        private final FadingCenterCroppedImageView view;

        DeferredDrawStarter(FadingCenterCroppedImageView view) {
            this.view = view;
        }

        @Override
        public void run() {
            // Runs after setDrawable has returned; if a reset happens in between, the front is
            // empty and only the invalidate runs.
            if (view.frontDrawable != null) {
                view.updateMatrices();
            }
            view.invalidate();
        }
    }
}

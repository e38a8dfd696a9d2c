package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.talbemex.dis.interfaces.DISReticleOffset;
import com.talbemex.dms.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple View that extends the {@link ImageView} and spins a single resource image by rotating
 * the canvas a fixed number of degrees on each step.
 */
public class DISSpinnerView extends ImageView implements DISReticleOffset {

    // Fields that identify the spinner and its resource images.
    private int mSingleImage;
    /**
     * Steps times degrees gives one turn: the defaults of 20 x 18 make 360.
     */
    private int mSteps;
    private int mDegrees;

    // The following members manage their usage protected by a ReentrantLock.
    private ReentrantLock _lock = new ReentrantLock();
    private int mSpinnerIndex = 0;

    // Time related members, time in units of milliseconds.
    public static int ONE_SECOND_MILLISECS = 1000;
    /**
     * 1000 / 20 = 50 ms per step, so a default turn of 20 steps takes 1 s.
     */
    private int CIRCLE_D_MILLISECS = (ONE_SECOND_MILLISECS / 20);
    /**
     * hide() waits this long before making the view invisible.
     */
    private int CIRCLE_D_MILLISECS_MIN_DISPLAY_TIME_MS = 600;

    // Handler message arguments.
    private static final int HANDLE_SPINNER = 100;
    private static final int SHOW_SPINNER = 101;

    private int mMillisecs = CIRCLE_D_MILLISECS;

    private SpinnerHandler mHandler = new SpinnerHandler(this);

    private Bitmap mOverlayImage = null;
    private int mBackgroundColor = 0;
    private int mBackgroundOpacity = 255;
    private boolean mStopFlag = false;
    private float mVerticalPercentage = 0;

    // Handy objects used in onDraw()
    private Paint mPaint;
    private Rect mViewRect;
    private Rect mSrcRect;
    private Rect mDestRect;

    private CountDownTimer mCtimer = null;

    private static final String TAG = "SpinnerView";

    /**
     * Void constructor.
     *
     * @param context
     */
    public DISSpinnerView(Context context) {
        super(context);
        initObjects();
    }

    /**
     * Attribute based constructor.
     *
     * @param context
     * @param attrs
     */
    public DISSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initObjects();
    }

    /**
     * Attribute and style based constructor.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public DISSpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initObjects();
    }

    @Override
    public void setCenterOffset(int offset) {
        // The stored fraction is reapplied against mParentHeight on the next layout change.
        mVerticalPercentage = (float)offset/100.0f;
        mHOffset = 0;
        mVOffset = ((float) mParentHeight * (float)offset);
    }


    /**
     * Initializes local regions used with onDraw() override and sets the default spinner image.
     */
    private void initObjects() {

        mPaint = new Paint();
        mViewRect = new Rect();
        mSrcRect = new Rect();
        mDestRect = new Rect();

        // Default: one full turn in 20 steps of 18 degrees.
        setSingleImage(R.drawable.spinner, 20, 18);

    }

    /**
     * Sets the image to spin.
     *
     * @param singleImage drawable resource id of the image.
     * @param steps Number of rotation steps before the index restarts.
     * @param degrees Number of degrees the image is rotated per step.
     */
    public void setSingleImage(int singleImage, int steps, int degrees) {
        mSingleImage = singleImage;
        mSteps = steps;
        mDegrees = degrees;
    }

    /**
     * Protected members
     */

    protected int mParentHeight;
    protected int mParentWidth;
    protected float mHOffset = 0;
    protected float mVOffset = 0;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if( changed ) {
            int id = right - left;
            int ih = bottom - top;

            // The whole side is doubled here, so the stored sizes are twice the view size: a 200
            // px tall view gives 400. When a side is 0, top/right is used instead.
            int ph = ih;
            if( ph == 0 ) ph = top;
            int pw = id;
            if( pw == 0 ) pw = right;

            mParentWidth = (pw * 2);
            mParentHeight = (ph * 2);

            if( mVerticalPercentage != 0 ) {
                mVOffset = ((float) mParentHeight * mVerticalPercentage);
            }

            updateLocation();
        }
    }

    /**
     * Moves the {@link DISSpinnerView} from its laid-out position by half of the given
     * horizontal and vertical offsets.
     *
     * @param x horizontal offset in pixels.
     * @param y vertical offset in pixels.
     */
    public void setCenterOffset(float x, float y) {
        mHOffset = x;
        mVOffset = y;
        updateLocation();
        invalidate();
    }

    /**
     * Only half of each offset is applied, from the laid-out position: setCenterOffset(0, 100)
     * places the view 50 px below it, however often it is called.
     */
    private void updateLocation() {
        setTranslationX(mHOffset / 2);
        setTranslationY(mVOffset / 2);
    }

    /**
     * Sets the color used to fill the view behind the spinner.
     */
    public void SetBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void SetBackgroundOpacity(int opacity) {
        mBackgroundOpacity = opacity;
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Block on the single thread that updates this objects physical location on the screen.
            _lock.lock();

            // Flood fill the entire backing view with the background color.
            if (mBackgroundColor != 0) {
                mPaint.setColor(mBackgroundColor);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setAlpha(mBackgroundOpacity);
                mViewRect.set(0, 0, getWidth(), getHeight());
                canvas.drawRect(mViewRect, mPaint);
            }

            // Draw the spinner rotated by the current interval.
            canvas.save();
            // Rotation is index times mDegrees around the view center: with the defaults, index 5
            // draws at 90 degrees. Index -1 after StopTimer() gives minus mDegrees.
            canvas.rotate(mDegrees * mSpinnerIndex, getWidth() / 2, getHeight() / 2);
            super.onDraw(canvas);
            canvas.restore();

            // Draw the overlay image on top so the rotating image does not cover it.
            if (mOverlayImage != null && mSpinnerIndex != -1) {
                // Create the source & destination rects.
                int oiWidth = mOverlayImage.getWidth();
                int oiHeight = mOverlayImage.getHeight();
                // The overlay is drawn at its own pixel size and centered. With odd leftovers, the
                // extra pixel falls right and below. It is skipped while the index is -1.
                if (oiWidth > 0 && oiHeight > 0) {
                    mSrcRect.set(0, 0, oiWidth, oiHeight);
                    int left = (canvas.getWidth() - oiWidth) / 2;
                    int top = (canvas.getHeight() - oiHeight) / 2;
                    mDestRect.set(left, top, left + oiWidth, top + oiHeight);
                    canvas.drawBitmap(mOverlayImage, mSrcRect, mDestRect, null);
                }
            }
            _lock.unlock();
        }
        catch(Exception e) {
            Log.d(TAG, "DMSSpinnerView.onDraw", e);
        }
    }

    /**
     * Sets a bitmap that is drawn centered on top of the spinner.
     *
     * @param image Bitmap to draw over the spinner, or null for none.
     */
    public void SetOverlayImage(Bitmap image) {
        try {
            // Block on the single thread that updates this objects physical location on the screen.
            _lock.lock();

            mOverlayImage = image;

            _lock.unlock();

            invalidate();
        }
        catch(Exception e) {
            Log.d(TAG, "DMSSpinnerView.SetOverlayImage", e);
        }
    }

    /**
     * Shows the view and starts the spinner by posting a message to the {@link #mHandler} handler.
     */
    public void start() {
	
        activateSpinner(true);
    }
	
    /**
     * Posts a message to the {@link #mHandler} handler that hides the view after a minimum
     * display time.
     */	
    public void stop() {
        activateSpinner(false);
    }

    /**
     * Runs on the main thread via SHOW_SPINNER. The lock is reentrant, so StopTimer() can take it
     * again here. The -1 it sets is replaced by 0, and the first step is queued immediately.
     */
    private void startSpinner() {
        try {
            _lock.lock();

            // Kill all outstanding timers.
            StopTimer();

            setImageResource(mSingleImage);
            mSpinnerIndex = 0;
            updateSpinner(true);

            _lock.unlock();
        }
        catch(Exception e) {
            Log.d(TAG, "DMSSpinnerView.Start", e);
        }
    }

    private void stopSpinner() {
        // Takes and releases the lock without changing any state. Pending step messages are left
        // in place.
        _lock.lock();
        _lock.unlock();
    }

    private void StopTimer() {
        try {
            _lock.lock();

            // Removing queued steps is what ends the self-rescheduling loop. The value -1 marks
            // the spinner stopped and hides the overlay.
            mHandler.removeMessages(HANDLE_SPINNER);
            mSpinnerIndex = -1;

            _lock.unlock();
        }
        catch(Exception e) {
            Log.d(TAG, "DMSSpinnerView.StopTimer", e);
        }
    }

    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }



    private void updateSpinner(boolean now) {

        // Post the update message to the main thread's handler, either now or after mMillisecs.
        Message msg = mHandler.obtainMessage(HANDLE_SPINNER);
        // With now, the step is queued at once; otherwise it runs after mMillisecs (50 ms by
        // default).
        if (now)
            msg.sendToTarget();
        else
            mHandler.sendMessageDelayed(msg, mMillisecs);
    }

    private void show() {
        if (mCtimer != null) {
            mCtimer.cancel();
            mCtimer = null;
        }
        if(!this.isShown())
        {
            this.setVisibility(VISIBLE);
        }
    }

    private void hide() {
        // isShown() is also false when an ancestor is hidden or the view is detached. In that case
        // no timer is started.
        if(!this.isShown())
            return;

        // A repeated hide restarts the full 600 ms wait.
        if (mCtimer != null)
            mCtimer.cancel();
        mCtimer = new CountDownTimer(CIRCLE_D_MILLISECS_MIN_DISPLAY_TIME_MS, CIRCLE_D_MILLISECS_MIN_DISPLAY_TIME_MS)
        {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish()
            {
                DISSpinnerView spinnerView = DISSpinnerView.this;
                spinnerView.setVisibility(INVISIBLE);
            }
        };
        mCtimer.start();
    }

	/*
	 * Posts a show/hide message to the {@link #mHandler} handler, so the state of this view
	 * can be changed from any thread.
	 */
    private void activateSpinner(boolean show) {
        // arg1 carries the flag: 1 shows, 0 hides. Going through the main-looper handler lets
        // callers use any thread.
        Message msg = mHandler.obtainMessage(SHOW_SPINNER, (show) ? 1 : 0, 0, null);
        msg.sendToTarget();
    }
	
    private static class SpinnerHandler extends Handler
    {
        private final WeakReference<DISSpinnerView> mState;

        SpinnerHandler(DISSpinnerView state) {
            super(Looper.getMainLooper());
            mState = new WeakReference<>(state);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;

            // The weak reference lets the view be collected while step messages are queued.
            DISSpinnerView dmsSpinnerView = mState.get();
            if (dmsSpinnerView == null) return;

            switch(msg.what) {
                case HANDLE_SPINNER:
                    // Advance the spinner by one step and schedule the next update.
                    try {
                        dmsSpinnerView._lock.lock();


                        if (dmsSpinnerView.mStopFlag) {
                            dmsSpinnerView.mStopFlag = false;
                            dmsSpinnerView.StopTimer();
                        }

                        // Restart the index once a full turn is complete.
                        if (dmsSpinnerView.mSpinnerIndex <= 0 || dmsSpinnerView.mSpinnerIndex >= dmsSpinnerView.mSteps)
                            dmsSpinnerView.mSpinnerIndex  = 0;

                        // invalidate() only schedules a draw. onDraw() runs later on this same
                        // thread and sees the incremented index, so the drawn indices cycle 1 to
                        // mSteps.
                        dmsSpinnerView.invalidate();

                        // Since the index is at least 0 before this, it is at least 1 after. The
                        // next step below is therefore always posted, and the loop ends only when
                        // StopTimer() removes the queued message.
                        dmsSpinnerView.mSpinnerIndex++;

                        // Release the lock.
                        dmsSpinnerView._lock.unlock();

                        // Schedule the next update.
                        if (dmsSpinnerView.mSpinnerIndex != 0)
                            dmsSpinnerView.updateSpinner(false);
                    }
                    catch(Exception ex) {
                        Log.e(TAG, "SpinnerView.UpdateSpinnerRunnable.run", ex);
                    }
                    break;

                case SHOW_SPINNER:
                    // Showing makes the view visible at once. Hiding makes it invisible only after
                    // the 600 ms wait.
                    boolean showSpinner = (msg.arg1 != 0);

                    if (showSpinner) {
                        dmsSpinnerView.show();
                        dmsSpinnerView.startSpinner();
                    } else {
                        dmsSpinnerView.stopSpinner();
                        dmsSpinnerView.hide();
                    }
                    break;

                default:
                    super.dispatchMessage(msg);
                    break;
            }
        }
    }

}

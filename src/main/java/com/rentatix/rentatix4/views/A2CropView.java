/*
 * Shows a resizable cropping rectangle over a camera preview and reports the selection in camera
 * pixels. The view shades everything outside the rectangle and draws two drawables around it. The
 * inner Img class holds the rectangle, the view and camera sizes and the scale factors between
 * them. Construction creates Img, onLayout loads the drawables and centres the rectangle, and
 * setOffsets (called by the enclosing layout after sizing) re-centres it using the preview
 * overflow and camera size. Touches near a corner resize the rectangle symmetrically about its
 * centre, and getImageRect maps the result to camera coordinates.
 */
package com.rentatix.rentatix4.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.Size;

public class A2CropView extends View
{
    private static final ALog LOG = new ALog ("Cropper");

    private Img mImg = null;

    static final int NONE            = 0;
    static final int DRAG            = 1;
    static final int ZOOM            = 2;
    /**
     * mode is DRAG from a touch-down within the hit area until a pointer lifts; submode names the
     * grabbed corner, or NONE when no corner was hit.
     */
    int mode                         = NONE;
    int submode                      = NONE;
    /**
     * Negated layout padding from setOffsets: negative on an axis where the preview is larger than
     * the frame and overflows it.
     */
    private int xoffset              = 0;
    private int yoffset              = 0;
    PointF start                     = new PointF ();
    /**
     * Touch tolerance in pixels, used both for the corner hit zones and for the enlarged hit area
     * of the rectangle.
     */
    static final float DELTA         = 65;
    static final int DRAG_TL         = 3;
    static final int DRAG_TR         = 4;
    static final int DRAG_BL         = 5;
    static final int DRAG_BR         = 6;

    /**
     * Distance, in pixels, that the drawables extend beyond each edge of the rectangle.
     */
    static final int ARROW_SIZE      = 40;
    private static final int TOP_IMAGE_ID    = R.drawable.rentatix_takepic_braces;
    private static final int BOTTOM_IMAGE_ID = R.drawable.rentatix_takepic_grid;
    private final Rect tempRect = new Rect ();
    final Paint background = new Paint ();


    public A2CropView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Img is created before the view has a size, so its metrics stay zero until onLayout
        // reloads them.
        init(context);
    }

    public A2CropView(Context context)
    {
        this(context, null);
    }

    public A2CropView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    private void init(Context context)
    {
        Resources res = context.getResources();
        // Load our resources
        mImg = new Img(R.drawable.rentatix_takepic_braces,
                R.drawable.rentatix_takepic_grid, res);
        background.setColor(context.getResources().getColor(R.color.rentatix_cropview_background));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right,
            int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        Resources res = getContext().getResources();
        // Runs on every layout pass: it re-reads metrics, reloads the drawables and re-centres the
        // rectangle, which discards any resizing the user has done.
        mImg.load(res);
    }

    public Rect getImageRect()
    {
        return mImg.getCameraRect();
    }
    
    /**
     * offsets holds the padding by which the preview extends past the frame on each side; negating
     * it makes overflow negative. resetMargins re-reads getWidth and getHeight, so this belongs
     * after layout, as FittedFrameLayout calls it.
     */
    public void setOffsets(int[] offsets, Size cameraSize)
    {
        xoffset = -offsets[0];
        yoffset = -offsets[1];
        mImg.resetMargins(cameraSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF croppingRectangle = mImg.getRect();

        // Shades four bands: full-height strips left and right of the rectangle, then the top and
        // bottom bands between them, so no area is painted twice. The top band starts at the top
        // padding rather than at zero.
        tempRect.set (0,                                                               0,
                Math.round (croppingRectangle.left),                        canvas.getHeight());
        canvas.drawRect (tempRect, background);
        tempRect.set (Math.round (croppingRectangle.right),                          0,
                canvas.getWidth(),                                            canvas.getHeight());
        canvas.drawRect (tempRect, background);
        tempRect.set (Math.round (croppingRectangle.left),                             getPaddingTop (),
                Math.round (croppingRectangle.right),                    Math.round (croppingRectangle.top));
        canvas.drawRect (tempRect, background);
        tempRect.set (Math.round (croppingRectangle.left),                             Math.round (croppingRectangle.bottom),
                Math.round (croppingRectangle.right),          canvas.getHeight());
        canvas.drawRect (tempRect, background);
        // Draw to canvas
        mImg.draw(canvas);
    }

    /**
     * True when the point lies in a 130 px square centred on the reference point; e.g. a touch at
     * (1000, 1480) is near a corner at (1050, 1500) because both distances (50 and 20) are at most
     * 65.
     */
    private boolean aroundPoint(float inPointx, float inPointy, float refx, float refy) {
        float deltax = Math.abs(inPointx - refx);
        float deltay = Math.abs(inPointy - refy);
        boolean bret = false;
        float fthreshold = DELTA;
        if (deltax >= 0 && deltax <= fthreshold && deltay >= 0 && deltay <= fthreshold) {
            bret = true;}
        return bret;
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        // Get the touched X, Y
        float eventx = event.getX();
        float eventy = event.getY();;

        // How did it touch?
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

        // User has touched the screen
        case MotionEvent.ACTION_DOWN:
            start.set(eventx,eventy);
            // Figure out for sure whether they were touching the Rentatix image
            LOG.info("mode=DRAG");
            // Only touches within DELTA of the rectangle start a drag; a touch inside it but away
            // from all corners leaves submode NONE, so the following moves change nothing.
            if ( mImg.containsPoint( eventx, eventy ) ) {
                mode = DRAG;
                submode = NONE;
                RectF croppingRectangle = mImg.getRect();
                // Corners are tested bottom-right, bottom-left, top-right, top-left; when a side
                // is shorter than 130 px the hit zones overlap and the earlier corner wins.
                float TLx = croppingRectangle.left;
                float TLy = croppingRectangle.top;
                float TRx = croppingRectangle.right;
                float TRy = croppingRectangle.top;
                float BLx = croppingRectangle.left;
                float BLy = croppingRectangle.bottom;
                float BRx = croppingRectangle.right;
                float BRy = croppingRectangle.bottom;

                // Pick the corner being dragged, if any
                if (aroundPoint(eventx,eventy,BRx,BRy)) {
                    submode = DRAG_BR;
                } else if (aroundPoint(eventx,eventy,BLx,BLy)) {
                    submode = DRAG_BL;

                } else if (aroundPoint(eventx,eventy,TRx,TRy)) {
                    submode = DRAG_TR;
                } else if (aroundPoint(eventx,eventy,TLx,TLy)) {
                    submode = DRAG_TL;

                }
            }

            break;


        // A second pointer lifting also ends the drag, even if another finger stays down.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            mode = NONE;
            LOG.info("mode=NONE");
            break;

            // Detect mouse drags
        case MotionEvent.ACTION_MOVE:
            // Each move re-derives the whole rectangle from the finger position; if the new size
            // is rejected the previous rectangle stays, but the view still redraws.
            if (mode == DRAG) {
                if (submode == DRAG_BR) {
                    mImg.setBR(eventx,eventy);
                } else if (submode == DRAG_TL) {
                    mImg.setTL(eventx,eventy);
                } else if (submode == DRAG_TR) {
                    mImg.setTR(eventx,eventy);
                } else if (submode == DRAG_BL) {
                    mImg.setBL(eventx,eventy);
                }
                invalidate();
            }
            break;
        }

        // Eat all events
        return true;
    }

    /**
     * Holds the cropping rectangle and the images drawn around it.
     */
    class Img {

        private final int resTopImageId;
        private final int resBottomImageId;
        private Drawable drawableTopImage;
        private Drawable drawableBottomImage;
        private int height;
        private int width;
        private float centerX;
        private float centerY;
        private int viewWidth;
        private int viewHeight;
        private int cropViewTop;
        private int cropViewLeft;
        /**
         * Current cropping rectangle in view coordinates; it stays null until setPos first runs,
         * which load does during layout.
         */
        private RectF croppingRectngle;
        /**
         * Minimum gap, in pixels, kept between the rectangle and the visible frame edges while
         * resizing.
         */
        private static final int X_MARGIN = 50;
        private static final int Y_MARGIN = 50;
        private Size cameraSize;
        /**
         * Camera pixels per view pixel; the camera height maps to the view width and the camera
         * width to the view height. Both stay zero until a camera size is supplied.
         */
        private float widthScale;
        private float heightScale;
        /**
         * One eighth of the view area; resizing below it is rejected.
         */
        private int minArea;
        /**
         * Fraction of the visible width and height that the rectangle covers when centred.
         */
        private static final float INITIAL_SCALE = 0.66f;

        /**
         * @param resTopImageId
         *          Drawable drawn on top of the cropping rectangle.
         * @param resBottomImageId
         *          Drawable drawn beneath the top image.
         * @param res
         *          Gives access to resources.
         */
        private Img(int resTopImageId, int resBottomImageId, Resources res) {
            super();
            this.resTopImageId = resTopImageId;
            this.resBottomImageId = resBottomImageId;

            getMetrics();
        }

        private void resetMargins(Size cameraSize) {
            this.cameraSize = cameraSize;
            getMetrics();
            setInitialPosition();
        }

        /**
         * Results depend on when this runs, since it reads the view's current size; the context
         * must be an Activity or the cast fails. Example: a 540x960 view with camera size
         * 1920x1080 gives widthScale 1080/540 = 2, heightScale 1920/960 = 2 and minArea 64800.
         */
        private void getMetrics() {
            viewWidth = getWidth();
            viewHeight = getHeight();

            Point size = new Point();
            ((Activity)getContext()).getWindowManager()
                    .getDefaultDisplay().getSize(size);

            Rect globalRect = new Rect();
            getGlobalVisibleRect(globalRect);
            cropViewTop = globalRect.top;
            cropViewLeft = globalRect.left;

            minArea = (viewWidth * viewHeight) / 8;

            if (cameraSize != null) {
                widthScale = (float)cameraSize.height / viewWidth;
                heightScale = (float)cameraSize.width / viewHeight;
            }
        }

        /**
         * Prepares the object for being used.
         *
         * @param res
         *          Gives access to resources.
         */
        public void load(Resources res) {
            getMetrics();

            drawableTopImage = res.getDrawable(resTopImageId);
            drawableBottomImage = res.getDrawable(resBottomImageId);

            // Set up the drawables and content rect
            width = drawableTopImage.getIntrinsicWidth();
            height = drawableTopImage.getIntrinsicHeight();
            setInitialPosition();
        }

        /**
         * Centres the rectangle and sizes it to INITIAL_SCALE of the visible area. When either
         * offset is negative, the overflow is removed first: a 1440-wide view with xoffset -180
         * gives (1440 - 360) * 0.66 = 712.8 px of target width, which is divided by the drawable
         * width to give the scale.
         */
        public void setInitialPosition() {
            float centerX = (int) viewWidth / 2;
            float centerY = (int) viewHeight / 2;

            float scaleX = INITIAL_SCALE, scaleY = INITIAL_SCALE;
            if (!((xoffset >= 0) && (yoffset >= 0))) {
                scaleX = (float)((viewWidth + 2 * xoffset)  * INITIAL_SCALE) / width; 
                scaleY = (float)((viewHeight + 2 * yoffset) * INITIAL_SCALE) / height; 
            } else {
                scaleX *= (float)viewWidth / width;
                scaleY *= (float)viewHeight / height;
            }

            setPos(centerX, centerY, scaleX, scaleY);
        }

        /**
         * Frees resources.
         */
        public void unload() {
            // Free resources
            drawableTopImage = null;
            drawableBottomImage = null;
        }

        /**
         * Builds the rectangle from the drawable's intrinsic size times the scales; width/2 is
         * integer division, so an odd width loses half a pixel before scaling. Example: width 200
         * and scaleX 3.564 give a half-width of 356.4 on each side of the centre.
         */
        private boolean setPos(float centerX, float centerY, float scaleX, float scaleY)
        {
            float widthSpace = (width/2) * scaleX;
            float heightSpace = (height/2) * scaleY;

            float newMinX = centerX - widthSpace;
            float newMinY = centerY - heightSpace;
            float newMaxX = centerX + widthSpace;
            float newMaxY = centerY + heightSpace;

            this.centerX = centerX;
            this.centerY = centerY;
            RectF newRect = new RectF(newMinX, newMinY, newMaxX, newMaxY);
            setRect(newRect);

            return true;
        }

        /**
         * Hit test against the rectangle grown by DELTA on every side, so touches on the handles
         * just outside the rectangle still count.
         */
        public boolean containsPoint(float scrnX, float scrnY) {
            if(scrnX >= croppingRectngle.left - DELTA && scrnX <= croppingRectngle.right + DELTA &&
                    scrnY >= croppingRectngle.top - DELTA && scrnY <= croppingRectngle.bottom + DELTA) {
                return true;
            }
            return false;
        }

        /**
         * Both drawables share bounds 40 px beyond each edge; the bottom image is drawn first so
         * the top image covers it.
         */
        public void draw (final Canvas canvas)
        {
            drawableBottomImage.setBounds((int)croppingRectngle.left-ARROW_SIZE, (int)croppingRectngle.top-ARROW_SIZE,
                    (int)croppingRectngle.right+ARROW_SIZE , (int)croppingRectngle.bottom+ARROW_SIZE);
            drawableBottomImage.draw(canvas);

            drawableTopImage.setBounds((int)croppingRectngle.left-ARROW_SIZE, (int)croppingRectngle.top-ARROW_SIZE,
                    (int)croppingRectngle.right+ARROW_SIZE , (int)croppingRectngle.bottom+ARROW_SIZE);
            drawableTopImage.draw(canvas);
        }

        /**
         * Accepts a rectangle only if it has positive width and height, covers at least minArea,
         * and keeps left, top and right at least 50 px inside the visible frame. With no overflow
         * that frame is the view itself; otherwise the margin grows by the overflow, e.g. xoffset
         * -180 requires left >= 230.
         */
        private boolean validateSize(RectF innerRectangle) {
            boolean retVal = false;

            if ((innerRectangle.left < innerRectangle.right) &&
                    (innerRectangle.top < innerRectangle.bottom))
            {
                if ((xoffset >= 0) && (yoffset >= 0)
                        && (innerRectangle.left >= X_MARGIN) && (innerRectangle.top >= Y_MARGIN) && 
                            (innerRectangle.right <= viewWidth - X_MARGIN) 
                            && (croppingRectngle.bottom <= viewHeight - Y_MARGIN)
                            && (innerRectangle.width() * innerRectangle.height() >= minArea)) {
                        retVal = true;

                } else if ((innerRectangle.left >= X_MARGIN - xoffset) && 
                            (innerRectangle.top >= Y_MARGIN - yoffset) && 
                            (innerRectangle.right <= viewWidth - X_MARGIN + xoffset) 
                            && (croppingRectngle.bottom <= viewHeight - Y_MARGIN + yoffset)
                            && (innerRectangle.width() * innerRectangle.height() >= minArea)) {
                    // Camera preview is larger, so allow max
                    retVal = true;
                }
            }

            return retVal;
        }

        /**
         * Invalid sizes are dropped silently, leaving the previous rectangle in place.
         */
        private void setSize(float left, float top, float right, float bottom) {
            RectF newRect = new RectF(left, top, right, bottom);
            if (validateSize(newRect)) setRect(newRect);
        }

        /**
         * Each corner setter mirrors the finger through the stored centre, so the rectangle stays
         * centred and grows symmetrically. Example: centre (540, 900) and finger (100, 200) give
         * left 100, top 200, right 980, bottom 1600.
         */
        void setTL(float x, float y){
            setSize(x, y,
                    x + ((centerX - x) * 2),
                    y + ((centerY - y) * 2));
        }

        void setBR(float x, float y){
            setSize(x - ((x - centerX) * 2),
                    y - ((y - centerY) * 2),
                    x, y);
        }

        /**
         * The right and top edges follow the finger; left and bottom are their mirror images.
         */
        void setTR(float x, float y){
            setSize(x - ((x - centerX) * 2),
                    y,
                    x,
                    y + ((centerY - y) * 2));
        }


        void setBL(float x, float y){
            setSize(x,
                    y - ((y - centerY) * 2),
                    x + ((centerX - x) * 2),
                    y);
        }

        private void setRect(RectF rectangle){
            croppingRectngle = rectangle;
        }

        private RectF getRect() {
            return croppingRectngle;
        }

        /**
         * Transposes the axes while scaling: camera left and right come from the view's top and
         * bottom, and camera top and bottom from its left and right. Ceil and floor round inward.
         * Example with both scales 2: view rect (100, 200, 400, 700) becomes (400, 200, 1400,
         * 800).
         */
        private Rect getCameraRect() {
            Rect scaledRect = new Rect((int)Math.ceil(heightScale * croppingRectngle.top),
                    (int)Math.ceil(widthScale * croppingRectngle.left),
                    (int)Math.floor(heightScale * croppingRectngle.bottom),
                    (int)Math.floor(widthScale * croppingRectngle.right));
            LOG.debug("scaledRect: " + scaledRect);
            return scaledRect;
        }


    }
}

package com.rentatix.aurasmasdk.view;

import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.rentatix.aurasmasdk.ARController;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.jni.TouchWrapper;
import com.rentatix.aurasmasdk.util.Size;

/**
 * This Touch Listener listens to touch events on the GL SurfaceView holder
 * in ARView and passes messages to the Scene Controller depending on the user's input
 */
public class GLTouchListener implements View.OnTouchListener {

    /**
     * Meta state value marking touch events that are to be ignored
     */
    public static final int METASTATE_IGNORE_NUMBER = 4291;

    /**
     * Thresholds are in GL units, after getTransformedXYPosn. MOVE_THRESHOLD is used three ways:
     * as the press-to-pan distance, as the minimum two-finger spacing, and as the unit that zoom
     * change is measured in. ROTATE_THRESHOLD is pi/36, i.e. 5 degrees, the unit that rotation
     * change is measured in.
     */
    private static final float MOVE_THRESHOLD = 10f;
    private static final float ROTATE_THRESHOLD = (float) Math.PI / 36f;
    /**
     * A second tap has to finish within this many milliseconds of the first to count as a double
     * tap.
     */
    private static final int DOUBLE_TAP_THRESHOLD_MS = 500;

    /**
     * Reference to the RentatixViewOrientation
     * This contains information on how to transform the touch event co-ordinates
     * Depending on the orientation
     */
    private final RentatixViewOrientation orientation;
    private ARController controller;
    private Size glSize;
    private TouchWrapper touchWrapper;

    private float downX;
    private float downY;
    private Rect cameraLayoutRect;

    //Multi-Touch Information
    private int multiPointId1;
    private int multiPointId2;
    private float multiInitialSpacing;
    private float multiLastSpacing;

    private float multiInitialRot;
    private float multiLastRotation;

    private boolean touchDisabled;

    enum GestureType {NONE, PRESS, PAN, MULTI, ZOOM, ROTATE}
    private GestureType currentGesture = GestureType.NONE;
    private boolean currentlyInAction = false;

    private final Handler handler;
    private Runnable pendingTapRunnable;

    private boolean ignoreTouches;

    /** Full constructor. */
    @IncreasedVisibilityForTests
    GLTouchListener(ARController controller, RentatixViewOrientation orientation,
                    Handler handler, Rect initialRect){
        this.controller = controller;
        this.glSize = controller.getGLSize();
        this.touchWrapper = controller.getTouchWrapper();
        this.orientation = orientation;
        this.handler = handler;
        this.cameraLayoutRect = initialRect;
    }

    /**
     * Constructor
     * @param controller Controller to which events are to be passed
     * @param orientation View orientation so screen to world co-ordinates can be accurately calculated
     */
    public GLTouchListener(ARController controller, RentatixViewOrientation orientation) {
        // The 640x480 rect is used until setCameraRectLayoutValues is called. new Handler() binds
        // to the calling thread's Looper, so this constructor must run on a thread that has one,
        // and delayed taps are delivered on that thread.
        this(controller, orientation, new Handler(), new Rect(0, 0, 640, 480));
    }

    /**
     * @param left location of the left side of the area on the screen the camera image is covering
     * @param top location of the top of the area on the screen the camera image is covering
     * @param right location of the right side of the area on the screen the camera image is covering
     * @param bottom location of the bottom of the area on the screen the camera image is covering
     */
    void setCameraRectLayoutValues(int left, int top, int right, int bottom) {
        this.cameraLayoutRect = new Rect(left, top, right, bottom);
    }

    public void setTouchDisabled(boolean disabled) {
        this.touchDisabled = disabled;
    }

    /**
     * Whether or not the GLView OnTouchListener should currently ignore screen touch events.
     *
     * This is used when the display is currently showing something which takes up the whole
     *  screen, such as a video, overlaying the GLView.
     *
     * @param ignoreTouchEvents true = ignore any touchEvents, false = process touchEvents
     */
    public void setIgnoreGLTouches(boolean ignoreTouchEvents) {
        this.ignoreTouches = ignoreTouchEvents;
    }

    /**
     * Handles the android touch event and depending on the type of event passes the appropriate
     * message to the Rentatix scene controller. The controller then passes information on to the
     * currently tracked/viewed media object
     * @param view View which has recieved the touch event
     * @param event The touch event stream that the view has recieved
     * @return Returns true - consumed the touch event, false - did not consume the event
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves the event for other listeners. That happens when touches are
        // ignored or the event carries METASTATE_IGNORE_NUMBER. When touch is only disabled, the
        // event is consumed with no gesture work.
        boolean result = false;
        if (!ignoreTouches) {
            //Ignore events carrying the ignored meta state
            if (event.getMetaState() != GLTouchListener.METASTATE_IGNORE_NUMBER) {
                if (touchDisabled) {
                    //Consume the event without processing it
                    result = true;
                } else {
                    try {
                        //HANDLE CANCEL EVENTS
                        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                            // A cancel drops the gesture without any end call to the touch
                            // wrapper.
                            downX = -1;
                            downY = -1;
                            currentGesture = GestureType.NONE;
                            currentlyInAction = false;
                            result = true;
                        } else {
                            //TRANSFORM XY COORDINATES FOR CURRENT ORIENTATION
                            float[] xy = getTransformedXYPosn(event.getX(), event.getY());
                            float xPress = xy[0];
                            float yPress = xy[1];

                            //TOUCH DOWN EVENT
                            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                //End any gesture that was previously being done
                                if (getCurrentGesture() != GestureType.NONE) {
                                    // A new down while a gesture is still set closes that gesture
                                    // first, so the wrapper always sees an end before the next
                                    // start.
                                    finishCurrentGesture(xPress, yPress);
                                }

                                //Save information on the current point for later
                                downX = xPress;
                                downY = yPress;
                                currentGesture = GestureType.PRESS;
                                result = true;
                            }
                            // POINTER(S) MOVED
                            else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                                switch (getCurrentGesture()) {
                                    case PRESS:
                                        // Manhattan distance: moving 6 across and 5 down gives 11
                                        // > 10, so the press becomes a pan. No swipe is sent on
                                        // this move; it starts on the next one.
                                        if (Math.abs(xPress - downX) + Math.abs(yPress - downY) > MOVE_THRESHOLD) {
                                            currentGesture = GestureType.PAN;
                                        }
                                        break;

                                    case PAN:
                                        if (!currentlyInAction) {
                                            // The swipe starts from the original down point, so
                                            // the distance covered while still a PRESS is not
                                            // lost.
                                            touchWrapper.startSwipe(downX, downY);
                                            currentlyInAction = true;
                                        }

                                        touchWrapper.continueSwipe(xPress, yPress);
                                        break;

                                    case MULTI:
                                    case ZOOM:
                                    case ROTATE:
                                        //MULTI POINT GESTURE

                                        float newSpacing = getMultipointDistance(event);
                                        float newRotation = getMultipointRotation(event);

                                        /* Normalise Zoom and Rotational Distances depending on the threshold constraints
                                            Find a dominant GESTURE */
                                        boolean isZoom = (Math.abs(newSpacing - multiLastSpacing) / MOVE_THRESHOLD >
                                                Math.min(Math.abs(newRotation - multiLastRotation),
                                                        Math.abs(newRotation - multiLastRotation -
                                                                Math.PI * 2)) / ROTATE_THRESHOLD);

                                        //Perform ZOOM
                                        if (isZoom) {
                                            //If the previous gesture was rotation, then end that gesture
                                            if (getCurrentGesture() == GestureType.ROTATE) {
                                                // When switching from rotate to zoom, the rotation
                                                // is ended and the initial values are rebased to the
                                                // latest ones, so the new zoom segment starts at
                                                // scale 1.
                                                touchWrapper.endRotate(downX, downY, multiLastRotation - multiInitialRot);
                                                currentlyInAction = false;
                                                multiInitialRot = multiLastRotation;
                                                multiInitialSpacing = multiLastSpacing;
                                            }

                                            //Calculate the scale factor
                                            float scale = newSpacing / multiInitialSpacing;

                                            //If starting a zoom, tell the wrapper
                                            if (!currentlyInAction) {
                                                touchWrapper.startZoom(downX, downY, 1.0, multiInitialRot);
                                                currentlyInAction = true;
                                            }

                                            //Tell the wrapper about further zoom data
                                            touchWrapper.continueZoom(downX, downY, scale, multiInitialRot);
                                            currentGesture = GestureType.ZOOM;
                                        }
                                        //PERFORM ROTATION
                                        else {
                                            //If the previous gesture was zoom, then end that gesture
                                            if (getCurrentGesture() == GestureType.ZOOM) {
                                                touchWrapper.endZoom(downX, downY, multiLastSpacing / multiInitialSpacing, multiInitialRot);
                                                currentlyInAction = false;
                                                multiInitialRot = multiLastRotation;
                                                multiInitialSpacing = multiLastSpacing;
                                            }

                                            //Begin the rotation
                                            if (!currentlyInAction) {
                                                // The rotation is reported relative to
                                                // multiInitialRot, so it always starts at 0.
                                                touchWrapper.startRotate(downX, downY, 0.0);
                                                currentlyInAction = true;
                                            }

                                            //Tell the rotation
                                            touchWrapper.continueRotate(downX, downY, newRotation - multiInitialRot);
                                            currentGesture = GestureType.ROTATE;
                                        }

                                        //Store last operation details
                                        multiLastSpacing = newSpacing;
                                        multiLastRotation = newRotation;
                                        break;

                                    default:
                                        break;
                                }

                                result = true;
                            }
                            //TOUCH UP EVENT
                            //Finish the current operation (Tap, Pan, Zoom or Rotate)
                            else if (event.getAction() == MotionEvent.ACTION_UP) {
                                finishCurrentGesture(xPress, yPress);
                                result = true;
                            }
                            //TOUCH 2ND POINT DOWN
                            //Start a Zoom event
                            else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {

                                // This runs only when the pointer count becomes exactly two; a
                                // third finger never restarts it. IDs are kept because pointer
                                // indices can shift between events.
                                multiPointId1 = event.getPointerId(0);
                                multiPointId2 = event.getPointerId(1);

                                float pointSpacing = getMultipointDistance(event);
                                // Fingers 10 units apart or closer start no multi gesture, and the
                                // current gesture stays as it was.
                                if (pointSpacing > MOVE_THRESHOLD) {
                                    currentGesture = GestureType.MULTI;
                                    multiInitialSpacing = pointSpacing;
                                    multiLastSpacing = pointSpacing;

                                    multiInitialRot = getMultipointRotation(event);
                                    multiLastRotation = multiInitialRot;

                                    //TRANSFORM XY COORDINATES FOR CURRENT ORIENTATION
                                    float[] xy2 = getTransformedXYPosn(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                                    float xPress2 = xy2[0];
                                    float yPress2 = xy2[1];

                                    //Set the centre reference point
                                    downX = (xPress + xPress2) / 2;
                                    downY = (yPress + yPress2) / 2;
                                }
                                result = true;
                            }
                            //TOUCH 2ND (or other) POINT UP
                            //Finish the Zoom or Rotate event
                            else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                                //Get the ID of the point that was released
                                int upPeerId = event.getPointerId(event.getActionIndex());

                                //If its one of the tracked pointers, end the gesture
                                if (upPeerId == multiPointId1 || upPeerId == multiPointId2) {
                                    finishCurrentGesture(xPress, yPress);
                                    result = true;
                                }

                                //Otherwise, doesn't matter
                            }
                        }
                    } catch (Exception e) {
                        Log.w("GLTouchListener", "Touch event handling failed", e);
                        downX = -1;
                        downY = -1;
                        currentGesture = GestureType.NONE;
                        currentlyInAction = false;
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Transform screen touch co-ordinates into GL world framework co-ordinates.
     * This function needs to account for the orientation of the device's screen and
     *  the nature of the co-ordinate transform.
     *
     * @param x The x co-ordinate of the touch input on the screen
     * @param y The y co-ordinate of the touch input on the screen
     * @return The [x, y] co-ordinate in the world
     */
    @IncreasedVisibilityForTests
    float[] getTransformedXYPosn(float x, float y) {
        // Normalises the touch to 0..1 inside the camera rect, mirrors x for any camera position
        // other than 0, then swaps or flips axes per orientation and scales to glSize. Example:
        // rect 0,0,640,480 and touch (320,120) give (0.5,0.25). LANDSCAPE_LEFT with a 1280x720
        // glSize then gives (640,180), and the default case gives (320,360). The float division
        // means a zero-width or zero-height rect yields infinity or NaN rather than an exception.
        float[] xy = new float[2];

        //Location and Camera Offset
        float x_virt = (x - cameraLayoutRect.left)/(cameraLayoutRect.width());
        float y_virt = (y - cameraLayoutRect.top)/(cameraLayoutRect.height());

        //Switch to front camera if needed
        if (controller.getCameraPosition() != 0) {
            x_virt = 1 - x_virt;
        }

        //Layout Transform
        switch (orientation) {
            case LANDSCAPE_LEFT:
                xy[0] = x_virt * glSize.width;
                xy[1] = y_virt * glSize.height;
                break;

            case REVERSE_PORTRAIT:
                xy[0] = (1 - y_virt) * glSize.width;
                xy[1] = x_virt * glSize.height;
                break;

            case LANDSCAPE_RIGHT:
                xy[0] = (1 - x_virt) * glSize.width;
                xy[1] = (1 - y_virt) * glSize.height;
                break;

            default:
                xy[0] = y_virt * glSize.width;
                xy[1] = (1 - x_virt) * glSize.height;
                break;
        }

        return xy;
    }

    /**
     * Get the distance between two screen points
     * @param event The ANDROID touch event data type, which holds all the points on the screen
     * @return Euclidean Distance between two touch points
     */
    private float getMultipointDistance(MotionEvent event) {


        float[] xy = getMultipointSeperation(event);

        return(float)Math.sqrt(xy[0] * xy[0] + xy[1] * xy[1]);
    }

    /**
     * Finds out the rotation between 2 points
     * @param event The ANDROID touch event data type, which holds all the points on the screen
     * @return Rotation in radians;
     */
    private float getMultipointRotation(MotionEvent event) {

        float[] xy = getMultipointSeperation(event);

        return (float)Math.atan2(xy[1], xy[0]);
    }

    /**
     * @param event
     * @return an array of size 2 containing the x and y displacements between the 2 points
     */
    @IncreasedVisibilityForTests
    float[] getMultipointSeperation(MotionEvent event) {
        float[] result = new float[2];

        //Find the index of points given our IDs
        int p1Index = event.findPointerIndex(multiPointId1);
        int p2Index = event.findPointerIndex(multiPointId2);

        //Transform the co-ordinate of each point
        float[] xy1 = getTransformedXYPosn(event.getX(p1Index), event.getY(p1Index));
        float[] xy2 = getTransformedXYPosn(event.getX(p2Index), event.getY(p2Index));

        //Difference between the points
        result[0] =  xy1[0] - xy2[0];
        result[1] =  xy1[1] - xy2[1];

        return result;
    }

    @IncreasedVisibilityForTests
    GestureType getCurrentGesture() {
        return currentGesture;
    }

    /**
     * Finish a Gesture and relay the closure of the gesture to the TOUCH WRAPPER that
     *  communicates with the C++ module
     * @param xPress
     * @param yPress
     */
    @IncreasedVisibilityForTests
    void finishCurrentGesture(float xPress, float yPress) {

        currentlyInAction = false;

        switch (getCurrentGesture()) {
            // The first tap only schedules didTap after DOUBLE_TAP_THRESHOLD_MS. A second tap
            // finishing before that cancels it and reports one double tap at the second tap's
            // position. A single tap therefore always arrives 500 ms late.
            case PRESS: {
                if (pendingTapRunnable != null) {
                    handler.removeCallbacks(pendingTapRunnable);
                    pendingTapRunnable = null;
                    touchWrapper.didDoubleTap(xPress, yPress);
                } else {
                    pendingTapRunnable = new Runnable() {
                        @Override
                        public void run() {
                            touchWrapper.didTap(xPress, yPress);
                            pendingTapRunnable = null;
                        }
                    };
                    handler.postDelayed(pendingTapRunnable, DOUBLE_TAP_THRESHOLD_MS);
                }
                break;
            }

            case PAN:
                touchWrapper.endSwipe(xPress, yPress);
                break;

            case ZOOM:
                // The final scale is relative to the spacing at the start of the current zoom
                // segment.
                touchWrapper.endZoom(downX, downY, multiLastSpacing / multiInitialSpacing, multiInitialRot);
                break;

            case ROTATE:
                touchWrapper.endRotate(downX, downY, multiLastRotation - multiInitialRot);
                break;

            default:
                break;
        }

        //CLEAR THE VALUES
        downX = -1;
        downY = -1;
        currentGesture = GestureType.NONE;
    }
}

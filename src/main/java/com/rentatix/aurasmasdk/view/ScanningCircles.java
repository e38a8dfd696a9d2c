package com.rentatix.aurasmasdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A view class that draws an ever flowing set of circles to inform the user that the camera is
 *  working behind the scenes
 */
public class ScanningCircles extends View {

    //In rest position the circles are as follows
    // 0 0
    //0 0 0
    // 0 0
    //This represents that position
    private int centrex;
    /**
     * Centre is measured from the view's own top-left corner, not from its parent.
     */
    private int centrey;
    //Maximum displacement
    private float amplitude;

    //Radius of the individual circles
    private float circleRadius;

    //The rate of change of the wave
    private static final double ANGULAR_VELOCITY = 0.0017951958020513104; //eq to 2pi at 3.5s
    /**
     * ANGULAR_VELOCITY * REPEAT_PERIOD = 2*pi, so the sine completes exactly one cycle per period.
     */
    private static final long REPEAT_PERIOD = 3500; //milliseconds
    private long timeLastLooped;
    private long timeSinceLooped;

    private float displacement;
    private float halfDisplacement;
    private float shortenedDisplacement;

    //Whether to start drawing
    private boolean doDraw;

    private boolean hasStarted = false;

    private final Paint opac60pc;
    private final Paint opac100pc;

    /**
     * Default constructor
     * @param context
     */
    public ScanningCircles(Context context) {
        super(context);

        opac60pc = new Paint();
        opac100pc = new Paint();

        opac100pc.setStyle(Paint.Style.FILL);
        opac100pc.setColor(Color.WHITE);
        opac100pc.setAntiAlias(true);

        opac60pc.set(opac100pc);
        opac60pc.setAlpha(153); //q: why 60%?: A: 0.6*255=153
    }

    @Override
    protected void onDraw(Canvas c) {
        // While doDraw is set, each frame calls invalidate() to request the next. After hide(),
        // the next onDraw skips that call and the animation stops.
        if (doDraw) {
            //If this is the very first time onDraw has been called
            if(!hasStarted) {
                //Keep track of when this has been started
                timeLastLooped = System.currentTimeMillis();
                hasStarted = true;
            }

            //Work out how much time has passed since we started
            timeSinceLooped = System.currentTimeMillis() - timeLastLooped;
            //If we are over-time, reset things
            if(timeSinceLooped > REPEAT_PERIOD) {
                // Advancing by exactly one period keeps the phase unbroken; since sin has period
                // 2*pi, a frame with timeSinceLooped just over 3500 draws the same as one just
                // after 0.
                timeLastLooped += REPEAT_PERIOD;
            }

            //Work out the position of the outer circles
            displacement = amplitude * (float)Math.sin(ANGULAR_VELOCITY * timeSinceLooped);

            //.5 * displacement
            halfDisplacement = 0.5f * displacement;

            //(coeff of) sin(60deg)* displacement
            shortenedDisplacement = 0.8660254f * displacement;

            //Draw the centre circle
            c.drawCircle(centrex, centrey, circleRadius, opac100pc);

            //Draw top circle
            c.drawCircle(centrex, centrey - displacement, circleRadius, opac60pc);

            //Draw top left circle
            c.drawCircle(centrex - shortenedDisplacement,
                    centrey - halfDisplacement,
                    circleRadius,
                    opac60pc);

            //Draw top right circle
            c.drawCircle(centrex + shortenedDisplacement,
                    centrey - halfDisplacement,
                    circleRadius,
                    opac60pc);

            //Draw bottom left circle
            c.drawCircle(centrex - shortenedDisplacement,
                    centrey + halfDisplacement,
                    circleRadius,
                    opac60pc);

            //Draw bottom right circle
            c.drawCircle(centrex + shortenedDisplacement,
                    centrey + halfDisplacement,
                    circleRadius,
                    opac60pc);

            //Draw bottom circle
            c.drawCircle(centrex, centrey + displacement, circleRadius, opac60pc);

            //Redraw for the next frame
            invalidate();
        }
    }

    /**
     * Constrain the drawing using the layout co-ordinates of the view
     * @param l
     * @param t
     * @param r
     * @param b
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        //Work out the centre and amplitude (maximum amount the circls move out) from the size
        centrex = (r-l)/2;
        centrey = (b-t)/2;
        amplitude = Math.min(centrex, centrey)*1.19f;

        //individual circles (approximately) 1/12 of the amplitude
        circleRadius = (amplitude*0.083333f)/1.19f;
        super.layout(l, t, r, b);
    }

    /**
     * Show the circles
     */
    public void show() {
        doDraw = true;
        postInvalidate();
    }

    /**
     * Hide the circles
     */
    public void hide() {
        doDraw = false;
        hasStarted = false;
    }
}

/*
 * Turns each recorded byte buffer into a short array on the calling thread and swaps it in under
 * the view's lock. onDraw takes the latest array under the same lock and draws it as a line, one
 * segment per pixel column.
 */
package com.talbemex.dms.helpers.audiohelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the waveform of the last buffer of PCM16 samples that the AudioHelper recorded.
 */
public class VisualizationView extends View {

    private final Paint mPaint = new Paint();
    private short[] mSamples = new short[0];

    public VisualizationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(2);
    }

    /**
     * Callable from any thread; the view redraws on the main thread.
     */
    public void updateSamples(byte[] data, int byteCount) {
        short[] samples = new short[byteCount / 2];
        for (int i = 0; i < samples.length; i++) {
            // Little-endian: the low byte is masked and the high byte keeps its sign, so 0x00,
            // 0x80 gives -32768; an odd last byte is dropped.
            samples[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        synchronized (this) {
            mSamples = samples;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        short[] samples;
        synchronized (this) {
            samples = mSamples;
        }
        int width = getWidth();
        float middle = getHeight() / 2f;
        if (samples.length < 2 || width == 0) {
            return;
        }
        float lastX = 0;
        float lastY = middle;
        for (int x = 1; x < width; x++) {
            // Column x shows sample x*(n-1)/(width-1), so the last column shows the last sample,
            // and Short.MAX_VALUE reaches the top edge.
            float y = middle - middle * samples[x * (samples.length - 1) / (width - 1)] / Short.MAX_VALUE;
            canvas.drawLine(lastX, lastY, x, y, mPaint);
            lastX = x;
            lastY = y;
        }
    }
}

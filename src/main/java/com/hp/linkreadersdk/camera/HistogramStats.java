/*
 * Computes the weighted mean and standard deviation of a range of histogram bins, inclusive at
 * both ends. Each bin holds a count, and the bin's value is its index modulo getOffset. Callers
 * pass the result of getAvg into getStdDev as avg.
 */
package com.hp.linkreadersdk.camera;

public class HistogramStats {

    public static float getAvg(int[] histogram, int histogramStart, int histogramEnd, int getOffset) {
        long sum = 0;
        long valueSum = 0;
        for (int i = histogramStart; i <= histogramEnd; i++) {
            sum += histogram[i];
            // With getOffset 256, bin 300 is weighted as value 44, so bins past the offset fold
            // back onto the same value range.
            valueSum += (long) histogram[i] * (i % getOffset);
        }
        // If every bin in the range is zero, this is 0/0, which gives NaN in float arithmetic.
        return ((float) valueSum) / ((float) sum);
    }

    public static float getStdDev(int[] histogram, int histogramStart, int histogramEnd, float avg, int getOffset) {

        float sum = 0.0f;
        float accumulatedSquaredDistance = 0.0f;

        for (int i = histogramStart; i <= histogramEnd; i++) {
            sum += histogram[i];
            final float pixelValue = (i % getOffset);
            accumulatedSquaredDistance += Math.pow((pixelValue - avg), 2) * histogram[i];
        }

        // Dividing by the total count gives the population variance, not the sample variance.
        float variance = accumulatedSquaredDistance / sum;
        return (float) Math.sqrt(variance);
    }
}

package com.rentatix.aurasmaplugin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.common.io.Files;
import com.rentatix.rentatix.R;

import java.io.File;
import java.io.IOException;

/**
 * Puts the watermark on screenshots and copies screenshot files.
 */
public class ScreenshotWatermark {

    /**
     * Draws the watermark into the bottom right corner of a copy of the screenshot.
     *
     * @param watermarkRes 0 for the plugin's own watermark, -1 for none, otherwise the drawable to use
     * @return the watermarked copy, or the screenshot itself when there is no watermark
     */
    public static Bitmap applyWatermark(Context context, Bitmap screenshot, int watermarkRes) {
        if (watermarkRes == -1) {
            return screenshot;
        }
        Drawable watermark = context.getResources().getDrawable(watermarkRes == 0 ? R.drawable.rentatix_watermark : watermarkRes);
        Bitmap result = screenshot.copy(Bitmap.Config.ARGB_8888, true);
        // A drawable without a size of its own (a colour or shape) takes a quarter of the width.
        int width = watermark.getIntrinsicWidth() > 0 ? watermark.getIntrinsicWidth() : result.getWidth() / 4;
        int height = watermark.getIntrinsicHeight() > 0 ? watermark.getIntrinsicHeight() : width / 3;
        int margin = result.getWidth() / 40;
        watermark.setBounds(result.getWidth() - width - margin, result.getHeight() - height - margin,
                result.getWidth() - margin, result.getHeight() - margin);
        watermark.draw(new Canvas(result));
        return result;
    }

    public static void copyFile(File source, File destination) throws IOException {
        Files.copy(source, destination);
    }
}

/*
 * Asks the SDK's QueryService for the thumbnail of one image key and hands the bitmap, or the
 * error, to the listener through finish.
 */
package com.rentatix.rentatix.actions;

import android.graphics.Bitmap;

import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.rentatix.application.DataManager;

/**
 * Loads the thumbnail of an image key, an aura's or a channel's (the main SDK's QueryService).
 */
public final class AuraImageAction extends DataManagerAction<Bitmap> {

    private final String imageKey;

    public AuraImageAction(String imageKey, ResultListener<Bitmap> listener) {
        super(listener);
        this.imageKey = imageKey;
    }

    @Override
    protected void run(DataManager dataManager) throws Exception {
        QueryService.getService(dataManager.getRentatixContext()).getThumbnail(imageKey, null, new ResultHandler<Bitmap>() {
            @Override
            public void handleResult(Bitmap thumbnail, Throwable error) {
                // The SDK's answer is passed on unchanged, so a null thumbnail and its error reach
                // the listener as they are, unless the action was cancelled.
                finish(thumbnail, error);
            }
        });
    }
}

/*
 * Uploads a screenshot through the SDK's SocialService, tagged with trigger event ids, aura ids
 * and a location, and finishes with the uploaded picture's URL as text. run builds a
 * ScreenshotInfo from the constructor's values and sends it with the upload's thumbnail bitmap.
 * The SDK's callback then finishes the action with either the URL or the error. The destination is
 * only stored for the caller and plays no part in the upload.
 */
package com.rentatix.rentatix.actions;

import android.location.Location;
import android.net.Uri;

import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.ScreenshotBitmap;
import com.rentatix.aurasmasdk.ScreenshotInfo;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.data.ImageUpload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uploads a screenshot with the trigger events and auras it shows and where it was taken (the main SDK's
 * SocialService, which has the server watermark it); the listener hears the URL of the uploaded picture.
 * The destination names where the screen shares that URL on.
 */
public final class UploadAction extends DataManagerAction<String> {

    private final String[] triggerEventIds;
    private final String[] auraIds;
    private final ImageUpload upload;
    private final String auraId;
    private final Location location;
    private String destination;

    public UploadAction(String[] triggerEventIds, String[] auraIds, ImageUpload upload, ResultListener<String> listener,
            String auraId, Location location) {
        super(listener);
        this.triggerEventIds = triggerEventIds;
        this.auraIds = auraIds;
        this.upload = upload;
        this.auraId = auraId;
        this.location = location;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    @Override
    protected void run(DataManager dataManager) throws RentatixException {
        List<String> auras = new ArrayList<String>();
        // Either source may be null. The single auraId is appended after the array's ids, so the
        // list may be empty, or hold a duplicate if auraId also appears in auraIds.
        if (auraIds != null) {
            auras.addAll(Arrays.asList(auraIds));
        }
        if (auraId != null) {
            auras.add(auraId);
        }
        ScreenshotInfo info = new ScreenshotInfo(
                triggerEventIds == null ? null : Arrays.asList(triggerEventIds), auras, location);
        SocialService.getService(dataManager.getRentatixContext()).shareLinkPlugin(
                new ScreenshotBitmap(upload.getThumbnail(), info), true, new ResultHandler<Uri>() {
                    @Override
                    public void handleResult(Uri url, Throwable error) {
                        // A null URL finishes with a null result and whatever error the SDK gave.
                        finish(url == null ? null : url.toString(), error);
                    }
                });
    }
}

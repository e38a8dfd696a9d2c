package com.rentatix.rentatix.actions;

import android.graphics.Bitmap;
import android.net.Uri;

import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.data.VideoUpload;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URL;

/**
 * Makes an overlay of a video that the video search found: fetches the video from its address, then
 * uploads it as the user's video is (OverlayUploadRequest), with the thumbnail the search gave.
 */
public final class CreateOverlayRequest extends OverlayUploadRequest {

    private final String videoUrl;
    private final Bitmap thumbnail;

    public CreateOverlayRequest(String name, String videoUrl, Bitmap thumbnail, ResultListener<Overlay> listener) {
        super(name, null, listener);
        this.videoUrl = videoUrl;
        this.thumbnail = thumbnail;
    }

    @Override
    protected void run(DataManager dataManager) throws Exception {
        File video = new File(dataManager.getApplicationContext().getCacheDir(), new File(Uri.parse(videoUrl).getLastPathSegment()).getName());
        FileUtils.copyURLToFile(new URL(videoUrl), video);
        media = new VideoUpload(video.getPath(), thumbnail, null, -1.0);
        super.run(dataManager);
    }
}

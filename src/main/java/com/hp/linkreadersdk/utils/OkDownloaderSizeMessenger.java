/*
 * Wraps Picasso's OkHttp downloader. Each load first completes through the parent class. A
 * DownloadedSizeEvent with the request URL and the response's content length then goes to the Otto
 * bus. The response is returned to Picasso unchanged, so image loading itself behaves as before.
 */
package com.hp.linkreadersdk.utils;

import android.content.Context;
import android.net.Uri;

import com.squareup.otto.Bus;
import com.squareup.picasso.OkHttpDownloader;

import java.io.IOException;

/**
 * Picasso's downloader that posts the size of each download on the bus.
 */
public class OkDownloaderSizeMessenger extends OkHttpDownloader {
    private final Bus bus;

    public OkDownloaderSizeMessenger(Context context, Bus bus) {
        super(context);
        this.bus = bus;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        // If the parent load throws IOException, the exception propagates before the post, so
        // failed downloads put no event on the bus.
        Response response = super.load(uri, networkPolicy);
        bus.post(new DownloadedSizeEvent(uri.toString(), (int) response.getContentLength()));
        return response;
    }

    public static class DownloadedSizeEvent {
        private final String url;
        private final int byteCount;

        public DownloadedSizeEvent(String url, int byteCount) {
            this.url = url;
            this.byteCount = byteCount;
        }

        public String getUrl() {
            return url;
        }

        public int getByteCount() {
            return byteCount;
        }
    }
}

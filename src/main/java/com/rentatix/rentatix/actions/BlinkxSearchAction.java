/*
 * Fetches the video search's JSON array on the action's own thread, then downloads each entry's
 * thumbnail as well, so the listener gets every video with its bitmap in one list. A failed search
 * or a malformed entry throws, and start turns that into the action's error; a failed thumbnail
 * only leaves that one video's bitmap null.
 */
package com.rentatix.rentatix.actions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.rentatix.rentatix.addaura.BlinkxVideo;
import com.rentatix.rentatix.application.DataManager;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the video search service for the videos that match the words (all of its videos without words),
 * with their thumbnails.
 */
public final class BlinkxSearchAction extends DataManagerAction<List<BlinkxVideo>> {

    /** The video search service's search address. */
    static final String SEARCH_URL = "https://videos.search.example/search";

    private final String query;

    public BlinkxSearchAction(String query, ResultListener<List<BlinkxVideo>> listener) {
        super(listener);
        this.query = query;
    }

    @Override
    protected void run(DataManager dataManager) throws Exception {
        Uri.Builder search = Uri.parse(SEARCH_URL).buildUpon();
        // Without a query no q parameter is added, so the service's unfiltered list comes back.
        if (query != null) {
            search.appendQueryParameter("q", query);
        }
        JSONArray results = new JSONArray(IOUtils.toString(new URL(search.build().toString()), StandardCharsets.UTF_8));
        List<BlinkxVideo> videos = new ArrayList<BlinkxVideo>(results.length());
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            String thumbnailUrl = result.optString("thumbnail", null);
            // name and url are required, since getString throws when either is missing; thumbnail
            // is optional.
            videos.add(new BlinkxVideo(result.getString("name"), result.getString("url"), thumbnailUrl,
                    thumbnail(thumbnailUrl)));
        }
        finish(videos, null);
    }

    /**
     * Returns null for a missing address or for any failure to open or decode, so one bad image
     * never fails the whole search.
     */
    private static Bitmap thumbnail(String url) {
        if (url == null) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}

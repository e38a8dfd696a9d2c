/*
 * Fetches up to 100 active auras for the user through the session and sorts them by update time,
 * newest first. It hands the set of their channel ids to ContentTracker.setTracked and returns
 * each aura's id and revision in the sorted order. The tracked channels are set while the answer
 * is read, before the listener hears the list.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.util.BasicCouchObject;
import com.rentatix.rentatix.application.ContentTracker;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's recent auras, latest first: those active for the user (in the channels they own or follow)
 * as the server hands them to the device (/phone/activeData). Their channels are the tracked ones
 * (ContentTracker).
 */
public final class RecentAurasAction extends SessionJsonAction<List<BasicCouchObject>> {

    public RecentAurasAction(ResultListener<List<BasicCouchObject>> listener) {
        super(listener);
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/phone/activeData");
        request.addParam("limit", 100);
        request.setRequestType(1);
        return request;
    }

    @Override
    List<BasicCouchObject> result(JSONObject answer) throws Exception {
        JSONArray auras = answer.getJSONArray("auras");
        List<JSONObject> latestFirst = new ArrayList<JSONObject>();
        Set<String> channelIds = new HashSet<String>();
        for (int i = 0; i < auras.length(); i++) {
            latestFirst.add(auras.getJSONObject(i));
            // The set keeps each channel id once, however many auras share it.
            channelIds.add(auras.getJSONObject(i).optString("channelId"));
        }
        Collections.sort(latestFirst, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject first, JSONObject second) {
                // The arguments are swapped so a larger updateTime sorts first: for first=5 and
                // second=9, Long.compare(9, 5) is positive, so 9 goes ahead. A missing updateTime
                // reads as 0 and sorts last.
                return Long.compare(second.optLong("updateTime"), first.optLong("updateTime"));
            }
        });
        ContentTracker.setTracked(channelIds);
        // Every element must carry id and rev strings, or idRevs throws a JSONException that the
        // base class's onResult turns into the action's error.
        return idRevs(new JSONArray(latestFirst));
    }
}

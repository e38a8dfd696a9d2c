/*
 * Builds log entries as JSON text through a static helper; both constructors accept their
 * arguments and keep none of them, so instances carry no state.
 */
package com.rentatix.aurasmasdk.augmentationevents;

import android.database.Cursor;

import com.rentatix.aurasmasdk.annotations.JniObject;
import com.rentatix.aurasmasdk.util.LatLong;

import org.json.JSONException;
import org.json.JSONObject;

@JniObject
public class ErrorEvent {
	private static final String LOG_LEVEL_KEY = "logLevel";
	private static final String LOG_TAG_KEY = "tag";
	private static final String LOG_MESSAGE_KEY = "log";

	public ErrorEvent(Cursor ignore) {

	}

	public ErrorEvent(int ignore, String ignore2, String ignore3, String ignore4, LatLong ignore5) {

	}

	/**
	 * Puts level, tag and log under the keys logLevel, tag and log. For example, tag "Net", log
	 * "timeout" and level 3 give {"logLevel":3,"tag":"Net","log":"timeout"}. If JSONException is
	 * thrown, the "{}" set first is returned.
	 */
	public static String getJSONData(String tag, String log, int level) {
		String result = "{}";
		JSONObject object = new JSONObject();
		try {
			object.put(LOG_LEVEL_KEY, level);
			object.put(LOG_TAG_KEY, tag);
			object.put(LOG_MESSAGE_KEY, log);
			result = object.toString();
		} catch (JSONException ignore) {
		}
		return result;
	}

}

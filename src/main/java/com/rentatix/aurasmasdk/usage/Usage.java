/*
 * Records one analytics event as a row in the ORMLite table "usages" and turns it into the JSON
 * object sent to the server. The public constructor stamps the event with the current time in
 * whole seconds, the given user and an optional location; the protected no-arg constructor lets
 * ORMLite rebuild rows it reads back. getUsageAsJSON later reparses the stored event data text and
 * nests it beside the row id, type, time, user, optional coordinates and SDK version.
 */
package com.rentatix.aurasmasdk.usage;

import android.location.Location;

import com.rentatix.aurasmasdk.Rentatix;
import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.util.ALog;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class Usage.
 */
@DatabaseTable(tableName = "usages")
public class Usage {
    private static final ALog LOG = new ALog("Usages");

    /**
     * Event type codes stored in eventType and sent as decimal strings.
     */
    public static final int EVENT_TYPE_VIEW_SHOWN = 2000;
    public static final int EVENT_TYPE_ENTER_GUIDE = 1002;
    public static final int EVENT_TYPE_HIDE_GUIDE = 1003;
    public static final int EVENT_TYPE_WEB_URL = 1004;
    public static final int EVENT_TYPE_WORLD_FOUND = 1005;
    public static final int EVENT_TYPE_WORLD_DROPPED = 1006;
    public static final int EVENT_TYPE_AURA_STARTED = 1007;
    public static final int EVENT_TYPE_AURA_STATE_CHANGE = 1009;
    public static final int EVENT_TYPE_AURA_STARTED_DETACHING_FROM_TRIGGER = 1010;
    public static final int EVENT_TYPE_AURA_FINISHED_DETACHING_FROM_TRIGGER = 1011;
    public static final int EVENT_TYPE_AURA_STARTED_ATTACHING_FROM_TRIGGER = 1012;
    public static final int EVENT_TYPE_AURA_FINISHED_ATTACHING_FROM_TRIGGER = 1013;
    public static final int EVENT_TYPE_WEB_URL_FROM_QR = 1014;
    public static final int EVENT_TYPE_CODE_FOUND = 3005;
    public static final int EVENT_TYPE_CODE_DROPPED = 3006;
    public static final int EVENT_TYPE_VIDEO_SHARED = 3007;

    /**
     * Keys for entries that callers place in the eventData JSON, from here through WORLD_ID_KEY;
     * of these, this class itself only reads USER_NAME_KEY and USER_ID_KEY, as top-level keys.
     */
    public static final String AURA_STATE_KEY = "state";
    public static final String TRIGGER_EVENT_ID_KEY = "triggerEventId";

    public static final String OVERLAY_ID_KEY = "overlayId";
    public static final String AURA_ID_KEY = "auraId";
    public static final String AURA_LINK_ID_KEY = "linkId";
    public static final String REPEAT_COUNT_KEY = "repeatCount";
    public static final String CODE_DATA_KEY = "data";
    public static final String USER_NAME_KEY = "userName";
    public static final String USER_ID_KEY = "userId";
    public static final String URL_KEY = "url";
    public static final String WORLD_ID_KEY = "worldId";

    /**
     * Top-level keys of the object built by getUsageAsJSON; FROM_URL_KEY and TO_URL_KEY are not
     * read in this class.
     */
    public static final String EVENT_ID_NAME = "eventId";
    public static final String EVENT_TIME_JSON_KEY = "timestamp";
    public static final String EVENT_DATA_NAME = "eventData";
    public static final String EVENT_TYPE_NAME = "eventType";
    public static final String FROM_URL_KEY = "fromURL";
    public static final String TO_URL_KEY = "toURL";

    public static final String LAT_KEY = "latitude";
    public static final String LONG_KEY = "longitude";

    public static final String VERSION_KEY = "version";

    /**
     * Assigned by ORMLite when the row is inserted and sent as the eventId string, so it stays 0
     * until the usage has been saved.
     */
    @DatabaseField(generatedId = true)
    @Keep
    private int id;

    /**
     * Indexed column holding one of the EVENT_TYPE codes.
     */
    @DatabaseField(index = true)
    @Keep
    private int eventType;

    /**
     * JSON object text; never null for objects built by the public constructor.
     */
    @DatabaseField
    @Keep
    private String eventData;

    /**
     * Seconds since the epoch with no fractional part, kept as a double.
     */
    @DatabaseField
    @Keep
    private double eventTime;

    @DatabaseField
    @Keep
    private String userName;

    @DatabaseField
    @Keep
    private String userId;

    /**
     * Separates a real position at 0,0 from no position, since both leave latitude and longitude
     * at 0.
     */
    @DatabaseField
    @Keep
    private boolean hasLocation;

    @DatabaseField
    @Keep
    private double latitude;

    @DatabaseField
    @Keep
    private double longitude;

    /**
     * Empty constructor for OrmLite.
     */
    protected Usage() {
    }

    public Usage(int eventType, String eventData, String userName, String userId, Location position) {
        this.eventType = eventType;
        // A null payload becomes the text of an empty JSON object, "{}", which getUsageAsJSON can
        // parse.
        if (eventData == null) {
            JSONObject data = new JSONObject();
            eventData = data.toString();
        }
        this.eventData = eventData;
        Calendar c = Calendar.getInstance();
        // Integer division truncates the milliseconds, so 12,345,678 ms becomes 12,345 and is
        // stored as 12345.0.
        this.eventTime = Long.valueOf(c.getTimeInMillis() / 1000).doubleValue();
        this.userName = userName;
        this.userId = userId;

        hasLocation = position != null;
        latitude = position != null ? position.getLatitude() : 0;
        longitude = position != null ? position.getLongitude() : 0;
    }

    public String getEventData() {
        return eventData;
    }

    public double getEventTime() {
        return eventTime;
    }

    public JSONObject getUsageAsJSON() {
        JSONObject usage = new JSONObject();
        try {
            // Parsing comes first, so malformed eventData throws before any key is put and the
            // method logs and returns an empty object.
            JSONObject eventDataJSON = new JSONObject(eventData);
            // The id and eventType go out as strings, while the timestamp stays numeric.
            usage.put(EVENT_ID_NAME, String.valueOf(id));
            usage.put(EVENT_TIME_JSON_KEY, eventTime);
            usage.put(EVENT_DATA_NAME, eventDataJSON);
            usage.put(EVENT_TYPE_NAME, Integer.toString(eventType));
            usage.put(USER_NAME_KEY, userName);
            usage.put(USER_ID_KEY, userId);
            // Coordinates are sent, as strings, only when a position was given at construction.
            if (hasLocation) {
                usage.put(LAT_KEY, Double.toString(latitude));
                usage.put(LONG_KEY, Double.toString(longitude));
            }
            usage.put(VERSION_KEY, Rentatix.rentatixVersion().toString());
        } catch (JSONException e) {
            LOG.error("Error creating JSON object:", e);
        }
        return usage;
    }


}

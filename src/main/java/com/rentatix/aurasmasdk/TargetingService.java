package com.rentatix.aurasmasdk;

import android.content.SharedPreferences;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per context. Data is stored as a JSON string in SharedPreferences named
 * "RentatixSDK_" plus the user agent name, so contexts sharing that name share one stored value.
 */
@KeepFullSDK
/**
 * <p>The TargetingService allows app users to set key-value segmentation data to be sent
 * to the server.</p>
 */
public class TargetingService {

    private static final String TARGETING_KEY = "TargetValues";

    // Map of the service as a singleton for each context, this is populated
    // from the getService method with the contexts being passed
    private static Map<RentatixContext, TargetingService> contextToServiceMap = new HashMap<RentatixContext, TargetingService>();

    // The safe context passed to the targeting service on creation
    private RentatixContext rentatixContext;

    /**
     * Private constructor. SDK developers must call getService()
     *
     * @param context             Safe {@link com.rentatix.aurasmasdk.RentatixContext}
     */
    private TargetingService(RentatixContext context) {

        rentatixContext = context;
    }

    /**
     * <p>Return the singleton instance for this manager.</p>
     *
     * @param rentatixContext  Safe {@link com.rentatix.aurasmasdk.RentatixContext}
     * @return TargetingService
     * @throws RentatixException
     */
    @KeepFullSDK
    public static synchronized TargetingService getService(RentatixContext rentatixContext) throws RentatixException {

        if (rentatixContext == null) {

            throw new RentatixException((String) null, new NullPointerException("Rentatix context is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        // Always check the current context to see if the segment ability is enabled
        if (!rentatixContext.hasTargeting()) {

            // Throw an exception if the targeting ability is not enabled
            throw new RentatixException((String) "Invalid credentials: Licence key does not allow targeting", (Throwable) null, RentatixErrorType.INVALID_KEY_CREDENTIALS);
        }

        // The licence check comes before the map lookup, so even an already created instance is
        // refused once the context no longer has targeting.
        TargetingService result = contextToServiceMap.get(rentatixContext);

        if (result != null) {

            return result;
        }

        // Create and add the targeting service to the map
        result = new TargetingService(rentatixContext);
        contextToServiceMap.put(rentatixContext, result);

        return result;
    }

    /**
     * <p>Sets a list of key-value pairs based on a key-value wrapping of Strings.</p>
     *
     * <p>In addition, if this method is called with a non-empty map, any previous
     * targeting information will be wiped.</p>
     *
     * @param keyValuePairs     Map<String, String[]> of tag->value pairs
     * @throws RentatixException
     */
    @KeepFullSDK
    public void setTargeting(Map<String, String[]> keyValuePairs) throws RentatixException {

        // Ensure keyValuePairs is not empty, if so don't clear targeting data
        if ((keyValuePairs != null) && !keyValuePairs.isEmpty()) {

            // Entries with a null key or a null or empty value array are skipped. If every entry
            // is skipped, "{}" is still stored and replaces earlier data. Example: {"age":
            // ["18-24","25-34"]} becomes {"age":["18-24","25-34"]}.
            JSONObject jsonKeyValuePairs = new JSONObject();

            for (Map.Entry<String, String[]> entry : keyValuePairs.entrySet()) {

                String[] values = entry.getValue();
                String key = entry.getKey();

                // Non null check before attempting to add the key and values
                if (key != null && values != null && values.length != 0) {

                    JSONArray jsonValueList = new JSONArray();

                    for (String value : values) {

                        jsonValueList.put(value);
                    }

                    try {

                        jsonKeyValuePairs.put(key, jsonValueList);

                    } catch (JSONException e) {

                        throw new RentatixException((String) null, e, RentatixErrorType.INTERNAL_JSON_EXCEPTION);
                    }
                }
            }

            // If the targeting params have been used, wipe previous settings
            // Set JSON as the value for the shared prefs editor
            SharedPreferences.Editor prefEditor = getTargetingSharedPrefs(this.rentatixContext).edit();
            // Replaces the whole stored object; new keys are not merged with old ones.
            prefEditor.putString(TARGETING_KEY, jsonKeyValuePairs.toString());
            // commit() writes synchronously, so the next sync pass reads the new value.
            prefEditor.commit();
        }
    }

    /**
     * <p>Clear data previously entered by the user as segmentation data.</p>
     */
    @KeepFullSDK
    public void clearTargeting() {

        // Clear down any data found in the shared prefs
        SharedPreferences.Editor prefEditor = getTargetingSharedPrefs(this.rentatixContext).edit();
        prefEditor.remove(TARGETING_KEY);
        prefEditor.commit();
    }

    /**
     * Gets the shared prefs for the targeting data.
     *
     * @param rentatixContext    Safe {@link com.rentatix.aurasmasdk.RentatixContext}
     * @return SharedPreferences
     */
    private static SharedPreferences getTargetingSharedPrefs(RentatixContext rentatixContext) {

        // Mode 0 is Context.MODE_PRIVATE. The file name depends on the user agent name.
        return rentatixContext.getAndroidContext().getSharedPreferences((String) ("RentatixSDK_" + rentatixContext.getUseragentName()), 0);
    }

    /**
     * Quickly and safely return a JSONObject of the targeting details
     *
     * @param rentatixContext    Safe {@link com.rentatix.aurasmasdk.RentatixContext}
     * @return JSONOBject, or null if none is stored or it can't be parsed
     */
    static JSONObject getTargeting(RentatixContext rentatixContext) {

        JSONObject result = null;

        String jsonString = TargetingService.getTargetingSharedPrefs(rentatixContext).getString(TARGETING_KEY, null);

        if (jsonString != null) {

            try {

                // Unparseable data yields null, so the sync request simply sends no segment.
                result = new JSONObject(jsonString);

            } catch (JSONException e) {
                // Malformed data is ignored
            }
        }

        return result;
    }
}

/*
 * Stand-in for the GS1 DataBar helper of the native Utils library behind DataBarInfo: it splits a DataBar value into
 * its GS1 application identifiers and values, as JSON {"AI_List":[{"AI", "Description", "Value"}, ...]}. A
 * bracketed value "(01)...(3103)..." gives each bracketed AI; a plain DataBar-14 value is its GTIN (AI 01).
 * The other Utils helpers (SGTIN, fresh-item and product info of v9 watermarks) find nothing.
 */
package stubnative;

import com.talbemex.dms.payload.DataBarInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(DataBarInfo.class)
public class ShadowDataBarInfo {
    private static final Pattern Element = Pattern.compile("\\((\\d{2,4})\\)([^(]*)");
    private static final Map<String, String> Descriptions = new HashMap<>();

    static {
        Descriptions.put("01", "Global Trade Item Number (GTIN)");
        Descriptions.put("16", "Sell By Date (YYMMDD)");
        Descriptions.put("17", "Use By or Expiry Date (YYMMDD)");
        Descriptions.put("30", "Count of Items");
        Descriptions.put("3103", "Net Weight, kg");
        Descriptions.put("3203", "Net Weight, lb");
        Descriptions.put("3922", "Price");
    }

    @Implementation
    protected static String databarHelper(String payload) {
        JSONArray list = new JSONArray();
        try {
            if (payload.matches("\\d{13,14}")) {
                list.put(element("01", payload.length() == 13 ? "0" + payload : payload));
            } else {
                Matcher m = Element.matcher(payload);
                while (m.find()) {
                    list.put(element(m.group(1), m.group(2)));
                }
            }
            return list.length() == 0 ? null : new JSONObject().put("AI_List", list).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject element(String ai, String value) throws JSONException {
        String description = Descriptions.containsKey(ai) ? Descriptions.get(ai) : "";
        return new JSONObject().put("AI", ai).put("Description", description).put("Value", value);
    }
}

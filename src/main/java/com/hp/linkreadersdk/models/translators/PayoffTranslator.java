package com.hp.linkreadersdk.models.translators;

import com.hp.linkreadersdk.models.enums.LppPayoffType;
import com.hp.linkreadersdk.models.payoffs.LppCustomPayoff;
import com.hp.linkreadersdk.models.payoffs.LppHtmlPayoff;
import com.hp.linkreadersdk.models.payoffs.LppPayoff;
import com.hp.linkreadersdk.models.payoffs.LppRichPayoff;
import com.hp.linkreadersdk.models.payoffs.LppSQRPayoff;
import com.hp.linkreadersdk.models.payoffs.LppURLPayoff;
import com.hp.linkreadersdk.payoff.builders.ArPayoff;
import com.hp.linkreadersdk.utils.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the translations from string to the different instances of lppPayoff form the
 * json string
 */
public class PayoffTranslator {

    /**
     * Generates a Payoff from a string
     *
     * @param lppPayoffJSONString string with the values to the payoff
     * @return LppPayoff with the corresponding data of the string
     */
    public static LppPayoff getPayoff(String lppPayoffJSONString) {
        // Stays null when no branch builds a payoff. Examples are a typed payoff of a kind the
        // switch does not list, or a custom payoff with none of the three keys.
        LppPayoff lppPayoff = null;

        try {
            JSONObject lppPayoffJSON = new JSONObject(lppPayoffJSONString);
            String type = JSONHelper.getString(lppPayoffJSON, "type");

            // If the JSON has "type" we managed it as a non-custom data payoff
            if (type != null) {
                // Only HTML, AR and SQR are built from a "type" value, and any other type leaves
                // the result null. Switching on a null enum throws NullPointerException, which the
                // JSONException handler does not catch.
                LppPayoffType payoffType = LppPayoffType.getPayoffTypeFromString(type);
                switch (payoffType) {
                    case HTML:
                        lppPayoff = getHTMLPayoff(lppPayoffJSONString);
                        break;
                    case AR:
                        lppPayoff = getARPayoff(lppPayoffJSONString);
                        break;
                    case SQR:
                        lppPayoff = getSQRPayoff(lppPayoffJSONString);
                        // The cast keeps the static type LppSQRPayoff, so the compile-time
                        // overload of generatePayoffError is the SQR one, whose message names the
                        // missing fields. Passing lppPayoff would pick the generic overload
                        // instead.
                        LppSQRPayoff lppSQRPayoff = (LppSQRPayoff) lppPayoff;
                        // An SQR payoff missing publicKey, recipe or sqrResolverUrl is replaced by
                        // an error payoff and is never returned half filled.
                        if (!PayoffValidator.validatePayoff(lppPayoff)) {
                            lppPayoff = PayoffValidator.generatePayoffError(lppSQRPayoff);
                        }
                        break;
                }
            } else {//This is the case for custom data payoffs
                // For custom data, richPayoff wins over URL and URL wins over privateData. A JSON
                // object holding several of these keys yields only the first kind.
                String url = JSONHelper.getString(lppPayoffJSON, "URL");
                String richPayoff = JSONHelper.getString(lppPayoffJSON, "richPayoff");
                String privateData = JSONHelper.getString(lppPayoffJSON, "privateData");
                // Rich payoff case, checked first
                if (richPayoff != null) {
                    LppRichPayoff richPayoffInst = new LppRichPayoff();
                    lppPayoff = richPayoffInst;
                    // The nested value is read as a string and parsed again. If that inner text is
                    // not a JSON object, the exception reaches the outer handler and the whole
                    // result is null.
                    JSONObject richPayoffJSON = new JSONObject(richPayoff);
                    richPayoffInst.setVersion(JSONHelper.getString(richPayoffJSON, "version"));
                    richPayoffInst.setPrivateDataData(JSONHelper.JSONToMap(JSONHelper.getJSONObject(richPayoffJSON, "private")));
                } else if (url != null) { // URL Case for custom data
                    LppURLPayoff urlPayoff = new LppURLPayoff();
                    lppPayoff = urlPayoff;
                    urlPayoff.setName("URL");
                    urlPayoff.setUrl(url);
                } else if (privateData != null) {
                    LppCustomPayoff customPayoff = new LppCustomPayoff();
                    lppPayoff = customPayoff;
                    JSONObject privateDataJSON = new JSONObject(privateData);
                    // Version and "public" come from the outer object, while the private map comes
                    // from "data" inside privateData.
                    customPayoff.setVersion(JSONHelper.getString(lppPayoffJSON, "version"));
                    customPayoff.setPrivateDataData(JSONHelper.JSONToMap(JSONHelper.getJSONObject(privateDataJSON, "data")));
                    customPayoff.setPublicData(JSONHelper.JSONToMap(JSONHelper.getJSONObject(lppPayoffJSON, "public")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse failure, outer or nested, returns null rather than a partly built payoff.
            lppPayoff = null;
        }

        return lppPayoff;
    }


    /**
     * Generates a {@link LppHtmlPayoff} from the JSON given
     *
     * @param lppPayoffJSONString Payoff data in string format
     * @return {@link LppHtmlPayoff}
     */
    private static LppPayoff getHTMLPayoff(String lppPayoffJSONString) {
        LppHtmlPayoff payoff = new LppHtmlPayoff();
        try {
            // Unlike getPayoff, a parse failure here still returns the payoff, keeping whatever
            // fields were set before the exception.
            JSONObject lppPayoffJSON = new JSONObject(lppPayoffJSONString);
            payoff.setHost(JSONHelper.getString(lppPayoffJSON, "host"));
            payoff.setBase64EncodedHtml(JSONHelper.getString(lppPayoffJSON, "base64EncodedHtml"));
            payoff.setVersion(JSONHelper.getString(lppPayoffJSON, "version"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payoff;
    }

    private static LppPayoff getARPayoff(String lppPayoffJSONString) {
        ArPayoff payoff = new ArPayoff();
        try {
            JSONObject lppPayoffJSON = new JSONObject(lppPayoffJSONString);

            payoff.setData(JSONHelper.JSONToMap(JSONHelper.getJSONObject(lppPayoffJSON, "private")));
            payoff.setVersion(JSONHelper.getString(lppPayoffJSON, "version"));
            payoff.setUrl(JSONHelper.getString(lppPayoffJSON, "url"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payoff;
    }

    /**
     * Generates a {@link LppURLPayoff } from the JSON given
     *
     * @param lppPayoffJSONString Payoff data in string format
     * @return {@link LppURLPayoff }
     */
    private static LppURLPayoff getURLPayoff(String lppPayoffJSONString) {
        LppURLPayoff payoff = new LppURLPayoff();
        try {
            JSONObject lppPayoffJSON = new JSONObject(lppPayoffJSONString);
            payoff.setName(JSONHelper.getString(lppPayoffJSON, "name"));
            payoff.setUrl(JSONHelper.getString(lppPayoffJSON, "url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payoff;
    }

    /**
     * Generates a {@link LppPayoff} from the JSON given
     *
     * @param lppPayoffJSONString Payoff data in string format
     * @return {@link LppPayoff}
     */
    private static LppPayoff getRichPayoff(String lppPayoffJSONString) {
        LppRichPayoff payoff = new LppRichPayoff();
        try {
            JSONObject lppPayoffJSON = new JSONObject(lppPayoffJSONString);
            payoff.setVersion(JSONHelper.getString(lppPayoffJSON, "version"));
            payoff.setPrivateDataData(JSONHelper.JSONToMap(JSONHelper.getJSONObject(JSONHelper.getJSONObject(lppPayoffJSON, "richPayoff"), "private")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payoff;
    }

    /**
     * Generates a {@link LppPayoff} from the JSON given
     *
     * @param lppPayoffJSONString Payoff data in string format
     * @return {@link LppPayoff}
     */
    private static LppPayoff getCustomPayoff(String lppPayoffJSONString) {
        LppCustomPayoff payoff = new LppCustomPayoff();
        try {
            JSONObject lppPayoffJSON = new JSONObject(lppPayoffJSONString);
            payoff.setVersion(JSONHelper.getString(lppPayoffJSON, "version"));
            payoff.setPublicData(JSONHelper.JSONToMap(JSONHelper.getJSONObject(lppPayoffJSON, "public")));
            payoff.setPrivateDataData(JSONHelper.JSONToMap(JSONHelper.getJSONObject(lppPayoffJSON, "private")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payoff;
    }

    /**
     * Generates a {@link LppSQRPayoff} from the JSON given
     *
     * @param lppPayoffJSONString Payoff data in string format
     * @return {@link LppSQRPayoff}
     */
    private static LppSQRPayoff getSQRPayoff(String lppPayoffJSONString) {
        LppSQRPayoff payoff = new LppSQRPayoff();
        try {
            JSONObject lppPayoffJSON = new JSONObject(lppPayoffJSONString);
            payoff.setVersion(JSONHelper.getString(lppPayoffJSON, "version"));
            payoff.setPublicKey(JSONHelper.getString(lppPayoffJSON, "publicKey"));
            payoff.setRecipe(JSONHelper.getString(lppPayoffJSON, "recipe"));
            payoff.setSqrResolverUrl(JSONHelper.getString(lppPayoffJSON, "sqrResolverUrl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payoff;
    }
}

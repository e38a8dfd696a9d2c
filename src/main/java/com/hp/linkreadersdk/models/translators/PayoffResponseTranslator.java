package com.hp.linkreadersdk.models.translators;

import com.hp.linkreadersdk.models.responses.PayoffResponse;
import com.hp.linkreadersdk.utils.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the one to handle the response to a payoffs request, parses it and creates the
 * correspondent instance of {@link com.hp.linkreadersdk.models.payoffs.LppPayoff} with the corresponding values
 */
public class PayoffResponseTranslator {

    /**
     * Generates the payoff form the exiting response String
     *
     * @param response String returned by the network with the rest of the information of the request
     */
    public static PayoffResponse getPayoffResponse(String response) {
        PayoffResponse payoffResponse = new PayoffResponse();
        // Never returns null. If the response is not a JSON object, the exception is printed and
        // an empty response with a null payoff is returned. The payoff is also null when getPayoff
        // cannot parse the nested value or builds nothing.
        try {
            JSONObject payoffJSON = new JSONObject(response);
            payoffResponse.setLppPayoff(PayoffTranslator.getPayoff(JSONHelper.getString(payoffJSON, "payoff")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payoffResponse;
    }
}

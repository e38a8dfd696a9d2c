package com.hp.linkreadersdk.payoff;

import java.util.Map;

/**
 * Payoff whose content is key-value data, both private and public.
 */
public interface CustomData extends Payoff{

    /**
     *
     * @return the data defined in the barcode creation.
     */
    Map<String, Object> getData();

    /**
     *
     * @return data pushed to public api
     */
    Map<String, Object> getPublicData();

    /**
     *
     * @return version
     */
    String getVersion();

    String getPublicURL();


}

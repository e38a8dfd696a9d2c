package com.rentatix.rentatix.data;

import com.rentatix.aurasmasdk.http.util.PhoneCapability;

/**
 * What the app can show, as the X-Rentatix-Capabilities header tells the server: the main SDK's capabilities.
 */
final class Capabilities extends PhoneCapability {

    private static final Capabilities instance = new Capabilities();

    static Capabilities getInstance() {
        return instance;
    }

    String getHeaderValue() {
        return getCapabilities();
    }
}

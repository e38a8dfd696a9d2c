package com.rentatix.rentatix.data;

import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.Client;
import com.rentatix.rentatix.application.DataManager;

/**
 * The language and user agent that the session's requests send: those of the main SDK's client.
 */
final class ClientInfo {

    private ClientInfo() {
    }

    static String getAcceptLanguage() {
        return Client.getLocale();
    }

    static String getUserAgent() throws RentatixException {
        return DataManager.getInstance().getRentatixContext().getClient().getUserAgent();
    }
}

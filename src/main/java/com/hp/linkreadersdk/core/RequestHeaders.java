/*
 * Builds the fixed header list for resolver requests: HTTP Basic credentials, a form-encoded body
 * type, a JSON accept type, and a user-info header that carries the bundle id and the SDK version
 * name.
 */
package com.hp.linkreadersdk.core;

import android.content.Context;
import android.util.Base64;

import com.hp.linkreadersdk.AppUtils;
import com.hp.linkreadersdk.Header;

import java.util.ArrayList;
import java.util.List;

public class RequestHeaders {

    public static List<Header> buildHeaders(Context context, String login, String password, String appBundleId) {

        List<Header> headers = new ArrayList<>();

        String credentials = login + ":" + password;
        // Example: login "a" and password "b" give "a:b", which encodes to "YTpi" and becomes
        // "Basic YTpi". NO_WRAP keeps the result on one line with no trailing newline.
        String basic =
            "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        headers.add(new Header("Authorization", basic));
        headers.add(new Header("Content-Type", "application/x-www-form-urlencoded"));
        headers.add(new Header("Accept", "application/json"));
        headers.add(new Header("X-user-info", "app-bundle-id=" + appBundleId + ";sdk-version=" + AppUtils.getVersionName(context)));

        return headers;

    }
}

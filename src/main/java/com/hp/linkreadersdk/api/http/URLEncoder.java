/*
 * Turns a raw URL string into a URI whose parts are percent-encoded by the multi-argument URI
 * constructor, then repairs escapes that were already present in the input and got encoded a
 * second time.
 */
package com.hp.linkreadersdk.api.http;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class URLEncoder {

    private URLEncoder() {
    }

    public static String encodeURL(String URLToEncode) throws URISyntaxException, MalformedURLException {
        return toURI(URLToEncode).toString();
    }

    public static URI toURI(String url) throws MalformedURLException, URISyntaxException {
        URL u = new URL(url);
        URI uri = new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), u.getRef());
        // The constructor turns an existing %20 into %2520; this replacement turns any %25
        // followed by two hex digits back into a single escape, %20.
        return new URI(uri.toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
    }
}

package com.rentatix.rentatix.addaura;

import android.net.Uri;

import com.rentatix.rentatix.exceptions.RentatixNumberedException;

/**
 * ShareLink under the name that the AR screen uses.
 */
public final class ShareLinkDecoder extends ShareLink {

    public ShareLinkDecoder(String scheme, String host) {
        super(scheme, host);
    }

    public static Uri decode(String code) throws RentatixNumberedException {
        return parse(code);
    }
}

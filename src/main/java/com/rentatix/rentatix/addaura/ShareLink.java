package com.rentatix.rentatix.addaura;

import android.net.Uri;

import com.rentatix.aurasmaplugin.util.ShareUrlHelper;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;

/**
 * A share link (http://&lt;share link host&gt;/&lt;code&gt; or rentatix://&lt;code&gt;): parse turns its code, the
 * base64 text of the URI it stands for (e.g. rentatix://share?action=subscribe&amp;channelid=...), back into that
 * URI, as the main version's ShareUrlHelper does. It is made with the links' scheme and host.
 */
public class ShareLink {

    public ShareLink(String scheme, String host) {
    }

    /**
     * @throws RentatixNumberedException rentatix_receivedSharedAnywhereFailure when the code is no base64 text
     */
    public static Uri parse(String code) throws RentatixNumberedException {
        try {
            return ShareUrlHelper.decodeBase64ToUri(code);
        } catch (RentatixException e) {
            throw new RentatixNumberedException(R.string.rentatix_receivedSharedAnywhereFailure);
        }
    }
}

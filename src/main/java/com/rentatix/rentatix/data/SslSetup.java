package com.rentatix.rentatix.data;

import android.content.res.Resources;

import com.rentatix.aurasmasdk.Rentatix;
import com.rentatix.aurasmasdk.http.util.RentatixSSLSocketFactory;

/**
 * The session's TLS setup: the main SDK's socket factory, which trusts the default CAs and the SDK's key
 * store (Rentatix.getKeyStore). The key store that the older version read from its resources is that one.
 */
final class SslSetup extends RentatixSSLSocketFactory {

    SslSetup(Resources resources) {
        super(Rentatix.getKeyStore());
    }

    boolean isReady() {
        return isGood();
    }

    Exception getError() {
        return getOriginalException();
    }
}

/*
 * Produces a Base64 HMAC signature of a string. The enum maps each algorithm to its JCA Mac name,
 * and encodeString uses that name both to get the Mac and to tag the key. Both text and key are
 * turned into UTF-8 bytes, so the same text and key always give the same signature.
 */
package com.talbemex.dms.imported.resolver;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request text with an HMAC keyed by the second credential; the signature is sent Base64 encoded.
 */
public class TalbemexEncoder {

    public enum ALGORITHM_TYPE {
        SHA512("HmacSHA512");

        private final String mMacName;

        ALGORITHM_TYPE(String macName) {
            mMacName = macName;
        }
    }

    public static String encodeString(String data, String key, ALGORITHM_TYPE algorithm) {
        try {
            Mac mac = Mac.getInstance(algorithm.mMacName);
            mac.init(new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), algorithm.mMacName));
            byte[] signature = mac.doFinal(data.getBytes(Charset.forName("UTF-8")));
            // NO_WRAP leaves out line breaks and the trailing newline, so the signature is a
            // single unbroken token.
            return Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as an unavailable algorithm or an unusable key, becomes an
            // unchecked exception, so callers need no try block.
            throw new IllegalStateException("Unable to sign the request", e);
        }
    }
}

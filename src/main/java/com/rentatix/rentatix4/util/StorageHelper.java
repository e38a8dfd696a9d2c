/*
 * Turns a client secret into a Base64 string and back using AES with a key fixed in the class.
 * encryptMsg wraps failures in RentatixPluginException for plugin setup, while decryptMsg wraps
 * them in RentatixException. Both reject null input before touching the cipher. decryptMsg
 * recovers a string only if encryptMsg produced it under the same key constant.
 */
package com.rentatix.rentatix4.util;

import android.content.Context;
import android.util.Base64;

import com.rentatix.aurasmaplugin.errors.RentatixPluginErrorType;
import com.rentatix.aurasmaplugin.errors.RentatixPluginException;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Storage helper for our secrets.
 *
 */
public class StorageHelper {

    /**
     * Its bytes are the AES key in both directions, so it must be 16, 24 or 32 bytes long, and
     * changing it makes every value encrypted earlier undecryptable.
     */
    private static final String SUBURBAN_COOKIE   = "YOUR_AES_KEY_16B";
    private static final ALog LOG = new ALog(StorageHelper.class.getSimpleName());

    /**
     * Output is Base64 of AES/ECB/PKCS5 ciphertext, and decryptMsg reverses it. Any cipher failure
     * becomes RENTATIX_SETUP_FAILED.
     */
    public static String encryptMsg(Context context, String strToEncrypt) throws  RentatixPluginException {
        if (strToEncrypt == null) {
            LOG.error("Failed to get secret, so no rentatix");
            throw new RentatixPluginException(context, new NullPointerException("Client secret cannot be null"), RentatixPluginErrorType.RENTATIX_SETUP_FAILED_PARAMETER_NULL);
        }
        try {
            SecretKey secret = new SecretKeySpec(SUBURBAN_COOKIE.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            byte[] encryptedStringInBytes = cipher.doFinal((strToEncrypt).getBytes());
            // Base64.DEFAULT inserts line breaks, which Base64.decode with the same flag accepts
            // in decryptMsg.
            return Base64.encodeToString(encryptedStringInBytes, Base64.DEFAULT);
        } catch (Exception e) {
            LOG.warn("Failed to encode secret, so no rentatix", e);
            throw new RentatixPluginException(context, e, RentatixPluginErrorType.RENTATIX_SETUP_FAILED);
        }
    }

    /**
     * Null input fails with PARAMETER_IS_NULL; a wrong key, bad padding or malformed Base64 all
     * fail with INTERNAL_ENCRYPTION_ERROR.
     */
    public static String decryptMsg(String cipherText) throws RentatixException {
        if(cipherText==null) {
            LOG.error("Failed to get secret, so no rentatix");
            throw new RentatixException("Client secret not found", new NullPointerException("Client secret cannot be null"), RentatixErrorType.PARAMETER_IS_NULL);
        }
        try {
            SecretKey secret = new SecretKeySpec(SUBURBAN_COOKIE.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret);
            byte[] decryptedStringInBytes = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
            return new String(decryptedStringInBytes, "UTF-8");
        } catch (Exception e) {
            LOG.error("Failed to decode secret, so no rentatix", e);
            throw new RentatixException("Client secret not decoded", e, RentatixErrorType.INTERNAL_ENCRYPTION_ERROR);
        }
    }
}

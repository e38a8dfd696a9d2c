/*
 * Checks how QRCodeResolver.intentForUri maps URI schemes to intents. smsto and mailto become
 * SENDTO, with the message, subject and body moved into extras and removed from the data. tel
 * becomes DIAL, and an https link becomes VIEW with the URI unchanged.
 */
package com.talbemex.dms.imported.utils;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QRCodeResolverTest {

    @Test
    public void intentsForSmsTelMailtoAndWebUris() {
        // The text after the number's colon leaves the data URI and becomes the "sms_body" extra.
        Intent sms = QRCodeResolver.intentForUri(Uri.parse("smsto:+15551234:Meet at noon"));
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15551234", sms.getDataString());
        assertEquals("Meet at noon", sms.getStringExtra("sms_body"));

        Intent tel = QRCodeResolver.intentForUri(Uri.parse("tel:+15551234"));
        assertEquals(Intent.ACTION_DIAL, tel.getAction());
        assertEquals("tel:+15551234", tel.getDataString());

        // The subject and body query parameters become the subject and text extras, and the data
        // keeps only scheme and address.
        Intent mail = QRCodeResolver.intentForUri(Uri.parse("mailto:someone@example.com?subject=Hi&body=Hello"));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:someone@example.com", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

        Intent web = QRCodeResolver.intentForUri(Uri.parse("https://example.com/page"));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/page", web.getDataString());
    }
}

/*
 * Feeds sample QR contents through QRCodeKnownTypes and PayoffFactory and checks the payoff each
 * becomes. parse first asserts the detected type, then asks the factory for a payoff with a QRCODE
 * trigger, so every case checks both the classification and the parse. The last test checks that
 * unhandled text and a malformed URL are refused with the expected exception types.
 */
package com.hp.linkreadersdk.payoff.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Calendar;
import com.hp.linkreadersdk.payoff.Contact;
import com.hp.linkreadersdk.payoff.Email;
import com.hp.linkreadersdk.payoff.Location;
import com.hp.linkreadersdk.payoff.Mms;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.PhoneCall;
import com.hp.linkreadersdk.payoff.Share;
import com.hp.linkreadersdk.payoff.Sms;
import com.hp.linkreadersdk.payoff.Web;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayoffFactoryTest {

    private static Payoff parse(String qrContent, QRCodeKnownTypes expectedType) throws Exception {
        // The detected type is checked before parsing, so a misclassification fails here rather
        // than as a wrong cast in the caller.
        assertEquals(expectedType, QRCodeKnownTypes.fromUri(qrContent, null));
        return PayoffFactory.getInstance().payoffForData(qrContent, TriggerType.QRCODE);
    }

    @Test
    public void vCardBecomesAContact() throws Exception {
        // A TEL line with a TYPE parameter still yields just the number; only the first telephone
        // and the first email entry are checked.
        Contact contact = (Contact) parse("BEGIN:VCARD\nVERSION:3.0\nFN:Ada Lovelace\nORG:Engines\n"
                + "TEL;TYPE=WORK:+441234567\nEMAIL:ada@engines.example\nEND:VCARD", QRCodeKnownTypes.CONTACT);
        assertEquals(PayoffType.CONTACT, contact.getPayoffType());
        assertEquals("Ada Lovelace", contact.getName());
        assertEquals("Engines", contact.getCompanyName());
        assertEquals("+441234567", contact.getTelephones().get(0).getPhoneNumber());
        assertEquals("ada@engines.example", contact.getEmailAddresses().get(0).getAddress());
    }

    @Test
    public void iCalendarEventBecomesAnEvent() throws Exception {
        Calendar event = (Calendar) parse("BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nSUMMARY:Launch\n"
                + "LOCATION:Hall 1\nDTSTART:20300101T100000Z\nDTEND:20300101T120000Z\nEND:VEVENT\nEND:VCALENDAR",
                QRCodeKnownTypes.EVENT);
        assertEquals("Launch", event.getTitle());
        assertEquals("Hall 1", event.getLocation());
        // DTSTART at 10:00Z and DTEND at 12:00Z are two hours apart: 2*3600*1000 = 7,200,000 ms
        // between the timestamps.
        assertEquals(2 * 3600 * 1000L, event.getEndTimestamp() - event.getBeginTimestamp());
        try {
            // A VCALENDAR without a VEVENT is still classified as EVENT, but the factory must
            // throw PayoffParseException for it.
            parse("BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VTODO\nSUMMARY:Call back\nEND:VTODO\nEND:VCALENDAR", QRCodeKnownTypes.EVENT);
            fail("a calendar without an event is refused");
        } catch (PayoffParseException expected) {
        }
    }

    @Test
    public void matmsgAndMailtoBecomeEmails() throws Exception {
        // MATMSG holds TO, SUB and BODY fields separated by semicolons and ends with a double
        // semicolon.
        Email matmsg = (Email) parse("MATMSG:TO:ada@engines.example;SUB:Hello;BODY:See you;;", QRCodeKnownTypes.EMAIL_MESSAGE);
        assertEquals("ada@engines.example", matmsg.getEmailAddress());
        assertEquals("Hello", matmsg.getSubject());
        assertEquals("See you", matmsg.getBody());
        Email mailto = (Email) parse("mailto:ada@engines.example", QRCodeKnownTypes.EMAIL_ADDRESS);
        assertEquals("ada@engines.example", mailto.getEmailAddress());
        // A mailto without a subject gives an empty subject, not null.
        assertEquals("", mailto.getSubject());
    }

    @Test
    public void telSmsAndMmsBecomeCallsAndMessages() throws Exception {
        assertEquals("5551234", ((PhoneCall) parse("tel:5551234", QRCodeKnownTypes.TELEPHONE)).getPhoneNumber());
        // smsto:5551234:On my way splits at the colons into number 5551234 and message On my way.
        Sms sms = (Sms) parse("smsto:5551234:On my way", QRCodeKnownTypes.SMS);
        assertEquals("5551234", sms.getPhoneNumber());
        assertEquals("On my way", sms.getMessage());
        Mms mms = (Mms) parse("mmsto:5551234:Picture", QRCodeKnownTypes.MMS);
        assertEquals(PayoffType.MMS, mms.getPayoffType());
        assertEquals("5551234", mms.getPhoneNumber());
    }

    @Test
    public void geoUriBecomesALocation() throws Exception {
        // The geo: values are latitude, longitude and altitude in that order; each is compared
        // within 1e-9.
        Location location = (Location) parse("geo:48.85,2.35,35", QRCodeKnownTypes.GEO);
        assertEquals(48.85, location.getLatitude(), 1e-9);
        assertEquals(2.35, location.getLongitude(), 1e-9);
        assertEquals(35, location.getAltitude(), 1e-9);
    }

    @Test
    public void webUrlAndSharedTextBecomeWebAndShare() throws Exception {
        Web web = (Web) parse("https://www.example.com/page?x=1", QRCodeKnownTypes.URL);
        assertEquals("https://www.example.com/page?x=1", web.getUrl());
        // JSON with a share action is classified as UNKNOWN, yet it still becomes a Share payoff
        // carrying the content text.
        Share share = (Share) parse("{\"action\":\"share\",\"content\":{\"text\":\"Hello there\"}}", QRCodeKnownTypes.UNKNOWN);
        assertEquals("Hello there", share.getSharedTextOrEmail());
    }

    @Test
    public void textNoHandlerTakesIsRefused() throws Exception {
        try {
            // Plain words with no scheme must make the factory throw a PayoffException.
            parse("just some words", QRCodeKnownTypes.UNKNOWN);
            fail();
        } catch (PayoffException expected) {
        }
        try {
            // urlto: is classified as URL, but the space makes the address invalid; the exception
            // must be both a MalformedPayoffException and a PayoffParseException.
            parse("urlto:not a url", QRCodeKnownTypes.URL);
            fail();
        } catch (MalformedPayoffException expected) {
            assertTrue(expected instanceof PayoffParseException);
        }
    }
}

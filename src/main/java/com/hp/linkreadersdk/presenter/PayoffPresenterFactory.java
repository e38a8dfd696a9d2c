/*
 * Turns a decoded payoff into an on-screen action on Android. findPresenterForPayoff picks a
 * presenter from the payoff's PayoffType. Each presenter casts the payoff to its concrete class
 * and builds an Intent from its fields. Most presenters first check the Intent with
 * canAndroidHandleIntent, then either start the activity or throw a PresentationException whose
 * status names what failed. The contact path hands off to the private populate and get helpers,
 * which copy the contact's name, job, company, first postal address, phones and emails into an
 * insert Intent and map vCard-style type strings onto ContactsContract type constants.
 */
package com.hp.linkreadersdk.presenter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.common.base.Optional;
import com.hp.linkreadersdk.payoff.builders.CalendarPayoff;
import com.hp.linkreadersdk.payoff.builders.ContactPayoff;
import com.hp.linkreadersdk.payoff.builders.EmailPayoff;
import com.hp.linkreadersdk.payoff.builders.HtmlPayoff;
import com.hp.linkreadersdk.payoff.builders.MmsPayoff;
import com.hp.linkreadersdk.payoff.builders.ParcelablePayoff;
import com.hp.linkreadersdk.payoff.builders.PhoneCallPayoff;
import com.hp.linkreadersdk.payoff.builders.SmsPayoff;
import com.hp.linkreadersdk.activity.SecureLabelWebViewActivity;
import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Address;
import com.hp.linkreadersdk.payoff.EmailAddress;
import com.hp.linkreadersdk.payoff.Location;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.PayoffActivity;
import com.hp.linkreadersdk.payoff.PhoneCall;
import com.hp.linkreadersdk.resolver.factories.SMSIntentFactory;
import com.hp.linkreadersdk.resolver.factories.CalendarEventIntentFactory;

import ezvcard.parameter.EmailType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PayoffPresenterFactory {
    /**
     * Each call builds a new presenter, so presenters hold no state between payoffs. WEB, LAYOUT,
     * CUSTOM_DATA and AR all share the default presenter, which passes the parcelled payoff to
     * PayoffActivity. The payoff must be non-null because its type is read at once.
     */
    public static Optional<PayoffPresenter> findPresenterForPayoff(Payoff payoff) {

        Optional<PayoffPresenter> result;

        if (payoff.getPayoffType() == PayoffType.WEB) {
            result = Optional.<PayoffPresenter>of(new DefaultPayoffPresenter());
        } else if (payoff.getPayoffType() == PayoffType.LAYOUT) {
            result = Optional.<PayoffPresenter>of(new DefaultPayoffPresenter());
        } else if (payoff.getPayoffType() == PayoffType.CALENDAR_EVENT) {
            result = Optional.<PayoffPresenter>of(new CalendarEventPayoffPresenter());
        } else if (payoff.getPayoffType() == PayoffType.LOCATION) {
            result = Optional.<PayoffPresenter>of(new LocationPayoffPresenter());
        } else if (payoff.getPayoffType() == PayoffType.CONTACT) {
            result = Optional.<PayoffPresenter>of(new ContactPayoffPresenter());
        } else if (payoff.getPayoffType() == PayoffType.SMS) {
            result = Optional.<PayoffPresenter>of(new LRSMSPayoffPresenter());
        } else if (payoff.getPayoffType() == PayoffType.MMS) {
            result = Optional.<PayoffPresenter>of(new LRMMSPayoffPresenter());
        } else if (payoff.getPayoffType() == PayoffType.PHONECALL) {
            result = Optional.<PayoffPresenter>of(new PhoneNumberPayoffPresenter());
        } else if (payoff.getPayoffType() == PayoffType.EMAIL) {
            result = Optional.<PayoffPresenter>of(new EmailPayoffPresenter());
        } else if (payoff.getPayoffType() == PayoffType.HTML) {
            result = Optional.<PayoffPresenter>of(new HtmlPayoffPresenter());
        } else if (payoff.getPayoffType() == PayoffType.CUSTOM_DATA) {
            result = Optional.<PayoffPresenter>of(new DefaultPayoffPresenter());
        } else if (payoff.getPayoffType() == PayoffType.AR) {
            result = Optional.<PayoffPresenter>of(new DefaultPayoffPresenter());
        } else {
            // Any type without a branch here, including types added to PayoffType later, gives
            // absent. hasPresenter then reports false.
            result = Optional.absent();
        }

        return result;
    }

    public static boolean hasPresenter(Payoff payoff) {
        // A presenter is built only to test whether one exists, and is then dropped.
        return findPresenterForPayoff(payoff).isPresent();
    }

    /**
     * Launching an intent that is not supported will cause an
     * ActivityNotFoundException to be thrown. We can find that out
     * beforehand by querying the package manager.
     *
     * @param context The current context
     * @param intent  The intent to probe
     * @return true if we believe the intent can be handled by Android.
     */
    public static boolean canAndroidHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        // A single matching activity is enough to return true. When there are no matches, the
        // caller throws a type-specific status instead of letting startActivity fail.
        return activities.size() > 0;
    }

    /**
     * Name, job title, company and postal address travel as plain Insert extras. Phones and emails
     * go as ContentValues rows under Insert.DATA, with the phone rows first and the email rows
     * after them.
     */
    private static void populateIntentWithContactData(ContactPayoff contactPayoff, Intent addContactIntent) {

        // Setting the contacts content type together with ACTION_INSERT is what routes the Intent
        // to a contact editor with the fields filled in.
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        ArrayList<ContentValues> content = new ArrayList<ContentValues>();
        addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, contactPayoff.getName());
        populateJobTitle(addContactIntent, contactPayoff);
        populateAddress(addContactIntent, contactPayoff);
        populateOrganization(addContactIntent, contactPayoff);
        content.addAll(getPhoneContent(contactPayoff));
        content.addAll(getEmailContent(contactPayoff));

        addContactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, content);
    }

    private static void populateOrganization(Intent addContactIntent, ContactPayoff contactPayoff) {
        addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, contactPayoff.getCompanyName());
    }

    /**
     * Builds one row per email address, so an empty list adds no rows. Each row carries its own
     * MIMETYPE so the contacts app can tell it is an email row. TYPE is written only when
     * getEmailType maps the type; otherwise the row holds just the address.
     */
    private static List<ContentValues> getEmailContent(ContactPayoff contactPayoff) {
        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        List<EmailAddress> emails = contactPayoff.getEmailAddresses();
        for (EmailAddress emailAddress : emails) {

            ContentValues content = new ContentValues();
            content.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            content.put(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddress.getAddress());
            Optional<Integer> keyForAndroidEmailType = getEmailType(emailAddress);

            if (keyForAndroidEmailType.isPresent()) {
                content.put(ContactsContract.CommonDataKinds.Email.TYPE, keyForAndroidEmailType.get());
            }
            data.add(content);
        }
        return data;
    }

    /**
     * Only the exact WORK and HOME values from ez-vcard's EmailType are recognised. The comparison
     * is case-sensitive, unlike the phone and address mappings. Equality is tested on the
     * constant, so a null type safely gives absent.
     */
    private static Optional<Integer> getEmailType(EmailAddress emailAddress) {

        String type = emailAddress.getType();

        if (EmailType.WORK.getValue().equals(type)) {
            return optional(ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }

        if (EmailType.HOME.getValue().equals(type)) {
            return optional(ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        }

        return Optional.absent();
    }

    /**
     * Builds one Phone row per PhoneCall, on the same pattern as the email rows. An unmapped type
     * leaves out TYPE.
     */
    private static List<ContentValues> getPhoneContent(ContactPayoff contactPayoff) {
        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        List<PhoneCall> telephones = contactPayoff.getTelephones();
        for (PhoneCall phone : telephones) {
            ContentValues content = new ContentValues();
            content.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            content.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getPhoneNumber());
            Optional<Integer> keyForAndroidPhoneType = getPhoneType(phone);

            if (keyForAndroidPhoneType.isPresent()) {
                content.put(ContactsContract.CommonDataKinds.Phone.TYPE, keyForAndroidPhoneType.get());
            }

            data.add(content);
        }
        return data;
    }

    private static void populateJobTitle(Intent addContactIntent, ContactPayoff contactPayoff) {
        addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contactPayoff.getJobTitle());
    }

    private static void populateAddress(Intent addContactIntent, ContactPayoff contactPayoff) {
        // Only the first address is copied, and any later addresses are dropped. An empty list
        // adds no postal extra at all.
        List<Address> addresses = contactPayoff.getAddresses();
        if (addresses.size() > 0) {
            Address address = addresses.get(0);
            addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, address.getAddress());
            if (address != null) {
                Optional<Integer> keyForAndroidAddr = getAddressType(address);
                if (keyForAndroidAddr.isPresent()) {
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, keyForAndroidAddr.get());
                }
            }
        }
    }

    /**
     * Does a linear, case-insensitive scan of the list. Each element must be non-null, because
     * equalsIgnoreCase is called on the element.
     */
    private static boolean listHasStringCaseInsensitive(List<String> list, String string) {
        for (String aString : list) {
            if (aString.equalsIgnoreCase(string)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Work is tested before home, so an address tagged both ways is stored as work. For example,
     * types ["HOME", "Work"] give TYPE_WORK.
     */
    private static Optional<Integer> getAddressType(Address address) {
        List<String> types = address.getTypes();
        if (listHasStringCaseInsensitive(types, "work")) {
            return optional(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        }
        if (listHasStringCaseInsensitive(types, "home")) {
            return optional(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
        }
        return Optional.absent();
    }

    /**
     * The first recognised type in list order wins. For example, ["voice", "CELL", "work"] skips
     * "voice" and returns TYPE_MOBILE from "CELL". "fax" always becomes the work-fax constant. If
     * no entry is recognised, the result is absent.
     */
    private static Optional<Integer> getPhoneType(final PhoneCall phoneCall) {
        for (String type : phoneCall.getTypes()) {
            if ("work".equalsIgnoreCase(type)) {
                return optional(ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            } else if ("home".equalsIgnoreCase(type)) {
                return optional(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            } else if ("cell".equalsIgnoreCase(type)) {
                return optional(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            } else if ("fax".equalsIgnoreCase(type)) {
                return optional(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
            } else if ("pager".equalsIgnoreCase(type)) {
                return optional(ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
            }
        }
        return Optional.absent();
    }

    private static Optional<Integer> optional(final int value) {
        return Optional.of(value);
    }

    /**
     * Always throws. The status is UNSUPPORTED_QRCODE when the payoff came from a QR code and
     * UNSUPPORTED_TYPE otherwise.
     */
    private static class UnknownPayoffPresenter implements PayoffPresenter {
        @Override
        public void presentPayoff(Payoff payoff, Context context) throws ErrorPresenter.PresentationException {
            if (payoff.getSource() == TriggerType.QRCODE) {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNSUPPORTED_QRCODE);
            } else {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNSUPPORTED_TYPE);
            }
        }
    }

    private static class LocationPayoffPresenter implements PayoffPresenter {
        @Override
        public void presentPayoff(Payoff payoff, Context context) throws ErrorPresenter.PresentationException {
            // A null payoff fails the instanceof test, so it also ends here with UNEXPECTED.
            if (context == null || !(payoff instanceof Location)) {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNEXPECTED);
            }
            Location location = (Location) payoff;
            // The coordinates are joined in their default string form. For example, latitude 45.5
            // and longitude -73.6 give "geo:45.5,-73.6".
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude()));
            if (canAndroidHandleIntent(context, intent)) {
                context.startActivity(intent);
            } else {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNSUPPORTED_TYPE);
            }
        }
    }

    private static class CalendarEventPayoffPresenter implements PayoffPresenter {
        @Override
        public void presentPayoff(Payoff payoff, Context context) throws ErrorPresenter.PresentationException {
            // The negated condition goes ahead only when the context is non-null and the payoff is
            // a CalendarPayoff. Every other case falls to UNEXPECTED.
            if (!(context == null || payoff == null || !(payoff instanceof CalendarPayoff))) {
                CalendarPayoff calendarEvent = (CalendarPayoff) payoff;
                // CalendarEventIntentFactory builds the whole Intent. If no app accepts it, the
                // status is CALENDAR_INTENT_NOT_SUPPORTED, not the generic UNEXPECTED.
                Intent intent = new CalendarEventIntentFactory().createFromPayoff(calendarEvent);
                if (canAndroidHandleIntent(context, intent)) {
                    context.startActivity(intent);
                } else {
                    throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.CALENDAR_INTENT_NOT_SUPPORTED);
                }
            } else {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNEXPECTED);
            }
        }
    }

    private static class ContactPayoffPresenter implements PayoffPresenter {
        @Override
        public void presentPayoff(Payoff payoff, Context context) throws ErrorPresenter.PresentationException {
            if (context == null || payoff == null || !(payoff instanceof ContactPayoff)) {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNEXPECTED);
            }
            ContactPayoff contactPayoff = (ContactPayoff) payoff;

            if (contactPayoff != null) {
                // The Intent is filled by populateIntentWithContactData before the handler check,
                // so the check matches against the final type and extras.
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
                populateIntentWithContactData(contactPayoff, addContactIntent);

                if (canAndroidHandleIntent(context, addContactIntent)) {
                    context.startActivity(addContactIntent);
                } else {
                    throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.CONTACT_INTENT_NOT_SUPPORTED);
                }
            } else {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNEXPECTED);
            }
        }
    }

    private static class LRSMSPayoffPresenter implements PayoffPresenter {
        /**
         * Each presenter instance gets its own factory, and the factory builds the send Intent
         * from the SmsPayoff.
         */
        SMSIntentFactory smsIntentFactory = new SMSIntentFactory();

        @Override
        public void presentPayoff(Payoff payoff, Context context) throws ErrorPresenter.PresentationException {
            if (context == null || !(payoff instanceof SmsPayoff)) {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNEXPECTED);
            }
            SmsPayoff smsPayoff = (SmsPayoff) payoff;
            Intent sendSMSIntent = smsIntentFactory.createSMSSendIntent(smsPayoff);

            if (canAndroidHandleIntent(context, sendSMSIntent)) {
                // Even when some app accepts the SMS Intent, a device whose phone type is NONE (no
                // telephony radio) is refused. It gets the same status as a device with no
                // handler.
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                    throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.SMS_INTENT_NOT_SUPPORTED);
                }
                context.startActivity(sendSMSIntent);
            } else {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.SMS_INTENT_NOT_SUPPORTED);
            }
        }
    }

    private static class LRMMSPayoffPresenter implements PayoffPresenter {
        @Override
        public void presentPayoff(Payoff payoff, Context context) throws ErrorPresenter.PresentationException {
            if (context == null || !(payoff instanceof MmsPayoff)) {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNEXPECTED);
            }
            MmsPayoff mmsPayoff = (MmsPayoff) payoff;
            // Opens a messaging app through the "vnd.android-dir/mms-sms" type. The number and
            // text go in the "address" and "sms_body" extras, which such apps read to fill in the
            // recipient and the message.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", mmsPayoff.getPhoneNumber());
            intent.putExtra("sms_body", mmsPayoff.getMessage());
            if (canAndroidHandleIntent(context, intent)) {
                context.startActivity(intent);
            } else {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.MMS_INTENT_NOT_SUPPORTED);
            }
        }
    }

    private static class PhoneNumberPayoffPresenter implements PayoffPresenter {
        @Override
        public void presentPayoff(Payoff payoff, Context context) throws ErrorPresenter.PresentationException {
            if (payoff == null || context == null || !(payoff instanceof PhoneCallPayoff)) {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNEXPECTED);
            }
            PhoneCallPayoff phoneCallPayoff = (PhoneCallPayoff) payoff;

            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call. For example, "5551234" becomes "tel:5551234", with no reformatting.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneCallPayoff.getPhoneNumber()));

            if (canAndroidHandleIntent(context, intent)) {
                context.startActivity(intent);
            } else {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNAVAILABLE_PHONE);
            }
        }
    }

    public static class EmailPayoffPresenter implements PayoffPresenter {

        public static Intent createEmailIntent(final String toEmailAddress, final String subject, final String body, final String EMAIL_TYPE) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType(EMAIL_TYPE);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toEmailAddress.split(","));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            return emailIntent;
        }

        @Override
        public void presentPayoff(Payoff payoff, Context context) throws ErrorPresenter.PresentationException {
            if (payoff == null || context == null || !(payoff instanceof EmailPayoff)) {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.UNEXPECTED);
            }
            EmailPayoff emailPayoff = (EmailPayoff) payoff;

            // The message/rfc822 type limits matching apps to email clients, and the handler check
            // below uses that limit.
            final String EMAIL_TYPE = "message/rfc822";
            Intent emailIntent = createEmailIntent(emailPayoff.getEmailAddress(), emailPayoff.getSubject(),
                    emailPayoff.getBody(),
                    EMAIL_TYPE);
            if (canAndroidHandleIntent(context, emailIntent)) {
                context.startActivity(emailIntent);
            } else {
                throw new ErrorPresenter.PresentationException(ErrorPresenter.PresentationStatus.EMAIL_INTENT_NOT_SUPPORTED);
            }
        }
    }

    private static class HtmlPayoffPresenter implements PayoffPresenter {
        @Override
        public void presentPayoff(Payoff payoff, Context context) throws ErrorPresenter.PresentationException {
            // Decodes the payoff's Base64 encoding field and reads the bytes as UTF-8 text. The
            // text goes under "resultHTML", with the base URL under "baseUrl", to
            // SecureLabelWebViewActivity. Android's Base64.decode throws IllegalArgumentException
            // on malformed input.
            Intent htmlPresentationIntent = new Intent(context, SecureLabelWebViewActivity.class);

            HtmlPayoff htmlPayoff = (HtmlPayoff) payoff;

            byte[] decode = Base64.decode(htmlPayoff.getEncoding(), Base64.DEFAULT);
            String responseString = null;
            try {
                responseString = new String(decode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putString("resultHTML", responseString);
            bundle.putString("baseUrl", htmlPayoff.getBaseUrl());

            htmlPresentationIntent.putExtras(bundle);
            context.startActivity(htmlPresentationIntent);
        }
    }

    private static class DefaultPayoffPresenter implements PayoffPresenter {
        @Override
        public void presentPayoff(Payoff payoff, Context context) throws ErrorPresenter.PresentationException {
            Bundle bundle = new Bundle();

            // The payoff has to be a ParcelablePayoff so that it can travel in the Bundle. The
            // reader of this extra must use the exact key "parceablePayoff".
            Intent presentationIntent = new Intent(context, PayoffActivity.class);
            ParcelablePayoff parceablePayoff = (ParcelablePayoff) payoff;
            bundle.putParcelable("parceablePayoff", parceablePayoff);
            presentationIntent.putExtras(bundle);
            context.startActivity(presentationIntent);
        }
    }
}

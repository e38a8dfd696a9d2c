/*
 * Turns vCard text into an Android contacts insert intent. fromUri has parseVCardData parse the
 * text with ez-vcard and reject cards that lack both a formatted and a structured name.
 * populateIntentWithContactData then puts single-valued fields (name, job title, postal address,
 * company, note) straight onto the intent as extras. Phone and email entries are collected as
 * ContentValues rows in the Insert.DATA list. Type parameters from the card are mapped to
 * ContactsContract integer constants through Guava Optional, and no type is set when nothing
 * matches.
 */
package com.hp.linkreadersdk.resolver.factories;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;

import com.google.common.base.Optional;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class AddContactIntentFactory {

    @Inject
    public AddContactIntentFactory() {
    }

    /**
     * Parsing happens before any intent is built, so an invalid card makes this throw
     * IllegalArgumentException and the caller never receives a half-filled intent.
     */
    public Intent fromUri(String uri) {
        VCard vCard = parseVCardData(uri);
        Intent contactsIntent = new Intent(Intent.ACTION_INSERT);
        populateIntentWithContactData(vCard, contactsIntent);
        return contactsIntent;
    }

    public VCard parseVCardData(String uri) {
        // Only the first card in the text is used, and a null result is treated as invalid below.
        VCard vCard = Ezvcard.parse(uri).first();
        // Having a name is the only requirement, and later steps depend on it:
        // populateIntentWithContactData dereferences getStructuredName() whenever the formatted
        // name is null.
        if (vCard == null || (vCard.getFormattedName() == null && vCard.getStructuredName() == null)) {
            throw new IllegalArgumentException("Invalid vCard to be used as a contact: " + uri);
        }
        return vCard;
    }

    /**
     * Keeps a missing name part from being concatenated as the text "null".
     */
    private String getNotNullString(String string) {
        return string == null ? "" : string;
    }

    private void populateIntentWithContactData(VCard vCard, Intent contactsIntent) {
        contactsIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        ArrayList<ContentValues> data = new ArrayList<>();
        if (vCard.getFormattedName() != null) {
            contactsIntent.putExtra(ContactsContract.Intents.Insert.NAME, vCard.getFormattedName().getValue());
        } else {
            // When there is no formatted name, the display name is built as "family given". For
            // example, family "Doe" with no given name gives "Doe " with a trailing space.
            contactsIntent.putExtra(ContactsContract.Intents.Insert.NAME,
                    getNotNullString(vCard.getStructuredName().getFamily())
                            + " "
                            + getNotNullString(vCard.getStructuredName().getGiven()));
        }

        populateTitle(contactsIntent, vCard);
        populateAddress(contactsIntent, vCard);
        populateOrganization(contactsIntent, vCard);

        // Phone rows come first, then email rows, and both go into the same DATA list.
        data.addAll(getPhoneContent(vCard));
        data.addAll(getEmailContent(vCard));

        // Only the first note is copied, and any further notes are dropped.
        if (vCard.getNotes().size() > 0) {
            contactsIntent.putExtra(ContactsContract.Intents.Insert.NOTES, vCard.getNotes().get(0).getValue());
        }

        // The DATA list is attached even when the card has no phones or emails.
        contactsIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
    }

    private void populateOrganization(Intent contactsIntent, VCard vCard) {
        if (vCard.getOrganization() != null) {
            // Only the first value of the organization property becomes the company, and later
            // values are not added.
            contactsIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, vCard.getOrganization().getValues().get(0));
        }
    }

    private void populateTitle(Intent contactsIntent, VCard vCard) {
        // Only the first title is used as the job title.
        if (!vCard.getTitles().isEmpty()) {
            contactsIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, vCard.getTitles().get(0).getValue());
        }
    }

    private void populateAddress(Intent contactsIntent, VCard vCard) {
        // The address stays empty when the card has none, and the POSTAL extra is still set to ""
        // below.
        String address = "";
        Address physicalAddress = null;
        Iterator<Address> iterator = vCard.getAddresses().iterator();
        // Later addresses are ignored.
        if (iterator.hasNext()) {  // only fill one address
            physicalAddress = iterator.next();
            if (physicalAddress.getStreetAddress() != null) {
                address += physicalAddress.getStreetAddress();
            }
            if (physicalAddress.getLocality() != null) {
                // Present parts are joined with ", " and null parts are skipped. For example, no
                // street, locality "Paris", no region and country "France" give "Paris, France".
                address += (address.isEmpty() ? "" : ", ") + physicalAddress.getLocality();
            }
            if (physicalAddress.getRegion() != null) {
                address += (address.isEmpty() ? "" : ", ") + physicalAddress.getRegion();
            }
            if (physicalAddress.getCountry() != null) {
                address += (address.isEmpty() ? "" : ", ") + physicalAddress.getCountry();
            }
        }
        contactsIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        // POSTAL_TYPE is set only when an address was read and one of its types maps to a
        // constant.
        if (physicalAddress != null) {
            Optional<Integer> addressType = getAddressType(physicalAddress);
            if (addressType.isPresent()) {
                contactsIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, addressType.get());
            }
        }
    }

    private Optional<Integer> getAddressType(Address physicalAddress) {
        Set<AddressType> types = physicalAddress.getTypes();
        // The first WORK or HOME type in the set's iteration order wins, and any other address
        // type is ignored.
        for (AddressType type : types) {
            if (AddressType.WORK.equals(type)) {
                return optional(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }
            if (AddressType.HOME.equals(type)) {
                return optional(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            }
        }

        return Optional.absent();
    }

    private List<ContentValues> getPhoneContent(VCard vCard) {
        List<ContentValues> phoneContent = new ArrayList<>();
        for (Telephone telephone : vCard.getTelephoneNumbers()) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            // A telephone holds either free text or a tel URI. When the text is null, the number
            // part of the URI is stored instead.
            if (telephone.getText() == null) {
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, telephone.getUri().getNumber());
            } else {
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, telephone.getText());
            }
            Optional<Integer> phoneType = getPhoneType(telephone);
            if (phoneType.isPresent()) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType.get());
            }
            phoneContent.add(values);
        }
        return phoneContent;
    }

    private List<ContentValues> getEmailContent(VCard vCard) {
        List<ContentValues> emailContent = new ArrayList<>();
        for (Email email : vCard.getEmails()) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            // The raw email value is stored in the DATA column, with no validation.
            values.put(ContactsContract.CommonDataKinds.Email.DATA, email.getValue());

            Optional<Integer> emailType = getEmailType(email);
            if (emailType.isPresent()) {
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, emailType.get());
            }
            emailContent.add(values);
        }
        return emailContent;
    }

    private Optional<Integer> getEmailType(Email email) {
        Set<EmailType> types = email.getTypes();
        for (EmailType type : types) {
            if (EmailType.WORK.equals(type)) {
                return optional(ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }
            if (EmailType.HOME.equals(type)) {
                return optional(ContactsContract.CommonDataKinds.Email.TYPE_HOME);
            }
        }

        return Optional.absent();
    }

    private Optional<Integer> getPhoneType(Telephone telephone) {
        // Only the first type in iteration order is examined. If that type is not one of the five
        // below, the phone gets no type even if a later type would match.
        Iterator<TelephoneType> iterator = telephone.getTypes().iterator();
        if (iterator.hasNext()) {
            TelephoneType type = iterator.next();

            if (TelephoneType.WORK.equals(type)) {
                return optional(ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            }
            if (TelephoneType.HOME.equals(type)) {
                return optional(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            }
            if (TelephoneType.CELL.equals(type)) {
                return optional(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            }
            if (TelephoneType.FAX.equals(type)) {
                // A fax number is always stored as a work fax, whatever its other types.
                return optional(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
            }
            if (TelephoneType.CAR.equals(type)) {
                return optional(ContactsContract.CommonDataKinds.Phone.TYPE_CAR);
            }
        }

        return Optional.absent();
    }

    /**
     * Boxes the int constant so it fits the Optional<Integer> return type that all three type
     * lookups share.
     */
    private Optional<Integer> optional(int type) {
        return Optional.of(type);
    }
}

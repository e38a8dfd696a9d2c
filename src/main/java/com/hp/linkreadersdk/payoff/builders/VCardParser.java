/*
 * Turns vCard text, as recognized by the contact known-type check, into a ContactPayoff.
 * parseContact parses with ez-vcard, keeps the first card and rejects it unless a display name can
 * be formed. populate then copies the name, job title, addresses, organization, phones, emails and
 * note onto the payoff. Only the first title, organization value and note are kept, while every
 * address, phone and email is added.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.content.ContentValues;

import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;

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

public class VCardParser implements PayoffHandler {



	public boolean canHandle(Object payoffData){
		if(payoffData instanceof String)
			return QRCodeKnownTypes.CONTACT.uriHasType((String)payoffData,null);
		return false;
	}


	public Payoff createPayoff(Object payoffData, TriggerType payloadType) throws PayoffParseException {
		if(payoffData instanceof String)
			return parseContact((String)payoffData,payloadType);
		return null;
	}

	public ContactPayoff parseContact(String contactDetails, TriggerType payloadType) throws PayoffParseException {
		ContactPayoff contact = new ContactPayoff(payloadType);
		VCard vCard = parseVCard(contactDetails);
		populate(vCard, contact,payloadType);
		return contact;
	}



	/**
	 * Prefers the formatted name. Otherwise it joins the given and family names of the structured
	 * name with a space and trims the result: given "Ann" with no family name gives "Ann", and
	 * neither gives "" rather than null. Null results only when both properties are absent.
	 */
	public String getDisplayName(VCard vCard) {
		if(vCard.getFormattedName() != null)
			return vCard.getFormattedName().getValue();
		else if(vCard.getStructuredName() != null){
			String given = vCard.getStructuredName().getGiven();
			String family = vCard.getStructuredName().getFamily();
			return ((given != null ? given : "") + " " + (family != null ? family : "")).trim();
		}
		return null;
	}


	public VCard parseVCard(String vCardData) throws PayoffParseException {

		// first() takes only the first card in the text; null means none was found.
		VCard vCard = Ezvcard.parse(vCardData).first();

		// Rejects only cards with neither a formatted nor a structured name; an empty name string
		// still passes.
		if (vCard == null || getDisplayName(vCard)==null){
			throw new PayoffParseException();
		}

		return vCard;
	}

	private void populate(VCard vCard, ContactPayoff contact, TriggerType payloadType) {

		contact.setName(getDisplayName(vCard));

		addTitle(contact, vCard);
		addAddresses(contact, vCard);
		addOrganization(contact, vCard);
		addPhones(contact, vCard, payloadType);
		addEmails(contact,vCard);
		addNotes(vCard, contact);
	}

	private void addNotes(VCard vCard, ContactPayoff contact) {
		if(vCard.getNotes().size()>0){
			contact.setNote(vCard.getNotes().get(0).getValue());
		}
	}


	private void addOrganization(ContactPayoff contact, VCard vCard) {
		if(vCard.getOrganization() != null){
			// Only the first organization value is kept, so any units listed after it are dropped.
			contact.setCompanyName(vCard.getOrganization().getValues().get(0));
		}
	}

	private void addTitle(ContactPayoff contact, VCard vCard) {
		if(!vCard.getTitles().isEmpty()) {
			contact.setJobTitle(vCard.getTitles().get(0).getValue());
		}
	}

	/**
	 * Each address becomes one entry whose text joins the non-null parts in the order street,
	 * locality, region, postal code, country, with ", " before every part after the first.
	 * Example: no street, locality "L" and country "C" give "L, C"; an address with no parts gives
	 * "". Its types are copied as their string values.
	 */
	private void addAddresses(ContactPayoff contact, VCard vCard) {
		for (Address address : vCard.getAddresses()) {
			ContactPayoff.AddressEntry addressEntry = new ContactPayoff.AddressEntry();
			String formattedAddress = "";
			if (address.getStreetAddress() != null) formattedAddress += address.getStreetAddress();
			if (address.getLocality() != null) formattedAddress += (formattedAddress == "") ? address.getLocality() : ", " + address.getLocality();
			if (address.getRegion() != null) formattedAddress += (formattedAddress == "") ? address.getRegion() : ", " + address.getRegion();
			if (address.getPostalCode() != null) formattedAddress += (formattedAddress == "") ? address.getPostalCode() : ", " + address.getPostalCode();
			if (address.getCountry() != null) formattedAddress += (formattedAddress == "") ? address.getCountry() : ", " + address.getCountry();

			addressEntry.address = formattedAddress;

			if (address != null)
				addressEntry.types = getAddressTypes(address);

			contact.addAddress(addressEntry);
		}
	}

	private List<String> getAddressTypes(Address address) {
		Iterator<AddressType> iterator = address.getTypes().iterator();
		List<String> types = new ArrayList<String>();
		while (iterator.hasNext())
			types.add(iterator.next().getValue());
		return types;
	}

	private List<ContentValues> addPhones(ContactPayoff contact, VCard vCard, TriggerType payloadType) {
		List<ContentValues> contentValues = new ArrayList<>();
		// Takes the number from the text form when present, otherwise from a tel URI. When neither
		// supplies one, the entry is still added with phoneNumber unset, along with all its types.
		for (Telephone telephone : vCard.getTelephoneNumbers()) {
			if (telephone != null) {
				ContactPayoff.PhoneCallEntry phoneCallEntry = new ContactPayoff.PhoneCallEntry(payloadType);
				if(telephone.getText() != null) {
					phoneCallEntry.phoneNumber = telephone.getText();
				} else if(telephone.getUri() != null && telephone.getUri().getNumber() != null){
					phoneCallEntry.phoneNumber = telephone.getUri().getNumber();
				}

				phoneCallEntry.types = getTelephoneTypes(telephone);
				contact.addTelephone(phoneCallEntry);
			}
		}
		return contentValues;
	}

	private List<ContentValues> addEmails(ContactPayoff contact, VCard vCard) {
		List<ContentValues> contentValues = new ArrayList<>();

		// Every email becomes an entry, keeping only its first type, or "" when it has none.
		for (Email email : vCard.getEmails()) {

			ContactPayoff.EmailEntry entry = new ContactPayoff.EmailEntry();
			entry.address = email.getValue();
			entry.type = getEmailType(email);
			contact.addEmailAddress(entry);
		}

		return contentValues;
	}

	private String getEmailType(Email email){

		Iterator<EmailType> emailIterator = email.getTypes().iterator();

		return emailIterator.hasNext() ? emailIterator.next().getValue(): "";
	}

	private List<String> getTelephoneTypes(Telephone telephone) {
		Iterator<TelephoneType> iterator = telephone.getTypes().iterator();
		List<String> types = new ArrayList<String>();
		while (iterator.hasNext())
			types.add(iterator.next().getValue());
		return types;
	}

}

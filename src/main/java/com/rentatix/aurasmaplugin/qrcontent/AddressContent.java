/*
 * Shows a scanned contact card as underlined text and, through the tap handling inherited from
 * QRActionContent, turns it into an ACTION_INSERT intent for the system contacts screen.
 * getActionIntent copies names and postal addresses as comma-joined strings. Two helper methods
 * add up to three phone numbers and up to three emails, each with its type label, into the
 * matching Insert extras.
 */
package com.rentatix.aurasmaplugin.qrcontent;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.Intents.Insert;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.rentatix.rentatix.R;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;

public class AddressContent extends QRActionContent {

	public AddressContent(Context context) {
		super(context);
	}

	public AddressContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddressContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected SpannableString getActionContent(ParsedResult result) {
		// The cast relies on QRInfoPane creating this view only for ADDRESSBOOK results; any other
		// ParsedResult type would throw ClassCastException here.
		AddressBookParsedResult addressBookResult = (AddressBookParsedResult) result;
		SpannableString endText = new SpannableString(addressBookResult.getDisplayResult());
		endText.setSpan(new UnderlineSpan(), 0, endText.length(), 0);
		return endText;
	}

	@Override
	protected Intent getActionIntent(ParsedResult result) {
		AddressBookParsedResult addressResult = (AddressBookParsedResult) result;
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

		if (addressResult.getNames() != null) {
			// Several names collapse into one extra, e.g. names {"X", "Y"} become "X,Y"; addresses
			// below are joined the same way.
			String names = TextUtils.join(",", addressResult.getNames());
			intent.putExtra(Insert.NAME, names);
		}

		appendPhoneInfo(addressResult, intent);
		appendEmailInfo(addressResult, intent);

		if (addressResult.getAddresses() != null) {
			String addresses = TextUtils.join(",", addressResult.getAddresses());
			intent.putExtra(Insert.POSTAL, addresses);
		}

		// Note, company and title are put unconditionally, so a field the card lacks is stored as
		// a null extra rather than skipped.
		intent.putExtra(Insert.NOTES, addressResult.getNote());
		intent.putExtra(Insert.COMPANY, addressResult.getOrg());
		intent.putExtra(Insert.JOB_TITLE, addressResult.getTitle());

		return intent;
	}

	private void appendEmailInfo(AddressBookParsedResult addressResult, Intent intent) {
		String[] emails = addressResult.getEmails();

		// Only the first three emails fit the three Insert slots, so a fourth or later entry is
		// dropped. Types come from a separate array and line up with the emails only by index.
		if (emails != null) {
			if (emails.length > 0) {
				intent.putExtra(Insert.EMAIL, emails[0]);
			}
			if (emails.length > 1) {
				intent.putExtra(Insert.SECONDARY_EMAIL, emails[1]);
			}
			if (emails.length > 2) {
				intent.putExtra(Insert.TERTIARY_EMAIL, emails[2]);
			}
		}
		String[] emailTypes = addressResult.getEmailTypes();

		if (emailTypes != null) {
			if (emailTypes.length > 0) {
				intent.putExtra(Insert.EMAIL_TYPE, emailTypes[0]);
			}
			if (emailTypes.length > 1) {
				intent.putExtra(Insert.SECONDARY_EMAIL_TYPE, emailTypes[1]);
			}
			if (emailTypes.length > 2) {
				intent.putExtra(Insert.TERTIARY_EMAIL_TYPE, emailTypes[2]);
			}
		}
	}

	private void appendPhoneInfo(AddressBookParsedResult addressResult, Intent intent) {
		/*
		 * Phone Info
		 */
		String[] phoneNumbers = addressResult.getPhoneNumbers();

		// This uses the same three-slot scheme as emails: index 0 is primary, 1 secondary and 2
		// tertiary. With five numbers, for example, the first three are added and the last two are
		// dropped.
		if (phoneNumbers != null) {
			if (phoneNumbers.length > 0) {
				intent.putExtra(Intents.Insert.PHONE, phoneNumbers[0]);
			}
			if (phoneNumbers.length > 1) {
				intent.putExtra(Intents.Insert.SECONDARY_PHONE, phoneNumbers[1]);
			}
			if (phoneNumbers.length > 2) {
				intent.putExtra(Insert.TERTIARY_PHONE, phoneNumbers[2]);
			}
		}

		String[] phoneNumberTypes = addressResult.getPhoneTypes();

		if (phoneNumberTypes != null) {
			if (phoneNumberTypes.length > 0) {
				intent.putExtra(Insert.PHONE_TYPE, phoneNumberTypes[0]);
			}
			if (phoneNumberTypes.length > 1) {
				intent.putExtra(Insert.SECONDARY_PHONE_TYPE, phoneNumberTypes[1]);
			}
			if (phoneNumberTypes.length > 2) {
				intent.putExtra(Insert.TERTIARY_PHONE_TYPE, phoneNumberTypes[2]);
			}
		}
	}

	@Override
	protected int getHeader() {
		return R.string.rentatix_qr_address_info_header;
	}
}

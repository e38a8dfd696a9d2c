/*
 * Displays a scanned email address underlined and, when tapped, opens a compose screen addressed
 * to it with the scanned subject and body filled in.
 */
package com.rentatix.aurasmaplugin.qrcontent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.rentatix.rentatix.R;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;

public class EmailContent extends QRActionContent {

	public EmailContent(Context context) {
		super(context);
	}

	public EmailContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmailContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected SpannableString getActionContent(ParsedResult result) {
		EmailAddressParsedResult emailResult = (EmailAddressParsedResult) result;
		SpannableString endText = new SpannableString(emailResult.getEmailAddress());
		endText.setSpan(new UnderlineSpan(), 0, endText.length(), 0);
		return endText;
	}

	@Override
	protected Intent getActionIntent(ParsedResult result) {
		EmailAddressParsedResult emailResult = (EmailAddressParsedResult) result;
		// With ACTION_SENDTO and a mailto Uri, only apps that handle the mailto scheme match.
		// Uri.fromParts encodes the address as the scheme-specific part, so characters such as
		// spaces do not break the Uri.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailResult.getEmailAddress(), null));
		// Subject and body are null when the scanned code carried none, and are then stored as
		// null extras.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailResult.getSubject());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailResult.getBody());
		return emailIntent;
	}

	@Override
	protected int getHeader() {
		return R.string.rentatix_qr_email_info_header;
	}
}

/*
 * Shows a scanned SMS as underlined text and, when tapped, opens a messaging app via ACTION_VIEW
 * on the result's SMS URI with the scanned body attached.
 */
package com.rentatix.aurasmaplugin.qrcontent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.rentatix.rentatix.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;

public class SMSContent extends QRActionContent {

	public SMSContent(Context context) {
		super(context);
	}

	public SMSContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SMSContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected SpannableString getActionContent(ParsedResult result) {
		// The cast relies on QRInfoPane creating this view only for SMS results.
		SMSParsedResult smsResult = (SMSParsedResult) result;
		SpannableString endText = new SpannableString(smsResult.getDisplayResult());
		endText.setSpan(new UnderlineSpan(), 0, endText.length(), 0);
		return endText;
	}

	@Override
	protected Intent getActionIntent(ParsedResult result) {
		SMSParsedResult smsResult = (SMSParsedResult) result;
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		// The recipient travels in the Uri from getSMSURI, while the message body is passed
		// separately as EXTRA_TEXT.
		smsIntent.setData(Uri.parse(smsResult.getSMSURI()));
		smsIntent.putExtra(android.content.Intent.EXTRA_TEXT, smsResult.getBody());
		return smsIntent;
	}

	@Override
	protected int getHeader() {
		return R.string.rentatix_qr_sms_info_header;
	}
}

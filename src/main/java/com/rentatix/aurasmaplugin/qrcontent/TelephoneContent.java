/*
 * Shows a scanned phone number underlined and, when tapped, opens the dialer with it filled in.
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
import com.google.zxing.client.result.TelParsedResult;

public class TelephoneContent extends QRActionContent {

	public TelephoneContent(Context context) {
		super(context);
	}

	public TelephoneContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TelephoneContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected SpannableString getActionContent(ParsedResult result) {
		// The cast relies on QRInfoPane creating this view only for TEL results.
		TelParsedResult telResult = (TelParsedResult) result;
		SpannableString endText = new SpannableString(telResult.getNumber());
		endText.setSpan(new UnderlineSpan(), 0, endText.length(), 0);
		return endText;
	}

	@Override
	protected Intent getActionIntent(ParsedResult result) {
		TelParsedResult telResult = (TelParsedResult) result;
		// ACTION_DIAL only prefills the dialer and the user still places the call, so no call
		// permission is needed. getTelURI supplies the tel: Uri, while the display text uses the
		// bare number.
		return new Intent(Intent.ACTION_DIAL).setData(Uri.parse(telResult.getTelURI()));
	}

	@Override
	protected int getHeader() {
		return R.string.rentatix_qr_phone_info_header;
	}
}

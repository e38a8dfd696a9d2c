/*
 * Shows a scanned link underlined and, when tapped, sends it either to an external app or to the
 * in-app web screen, depending on the address.
 */
package com.rentatix.aurasmaplugin.qrcontent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;

public class URIContent extends QRActionContent {

	public URIContent(Context context) {
		super(context);
	}

	public URIContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public URIContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected SpannableString getActionContent(ParsedResult result) {
		URIParsedResult uriResult = (URIParsedResult) result;
		SpannableString endText = new SpannableString(uriResult.getURI());
		endText.setSpan(new UnderlineSpan(), 0, endText.length(), 0);
		return endText;
	}

	@Override
	protected Intent getActionIntent(ParsedResult result) {
		URIParsedResult uriResult = (URIParsedResult) result;
		Intent ctaIntent;
		String url = uriResult.getURI();

		if (url.contains("market.android.com") || url.contains("youtube.") || url.contains("youtu.be") ||
				(!url.startsWith("http://") && !url.startsWith("https://"))) {
			ctaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else {
			ctaIntent = new Intent(getContext(), RentatixWebActivity.class);
			// These extra keys are plain strings and must stay in step with RentatixWebActivity.
			ctaIntent.putExtra("webUrl", url);
			ctaIntent.putExtra("webLoadSource", RentatixWebActivity.WebLoadSource.QRCode);
		}

		return ctaIntent;
	}

	@Override
	protected int getHeader() {
		return R.string.rentatix_qr_url_info_header;
	}
}

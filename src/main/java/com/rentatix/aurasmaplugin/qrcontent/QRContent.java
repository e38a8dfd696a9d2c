/*
 * Base view for one scanned result. setResult inflates a header-and-content layout into this
 * LinearLayout and fills it from two hooks, which subclasses override: getHeader for a string
 * resource id and getContent for the text.
 */
package com.rentatix.aurasmaplugin.qrcontent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.google.zxing.client.result.ParsedResult;

/**
 * Default view for a scanned result: a header plus the result's display text, inflated from
 * rentatix_default_qr_info.
 */
public class QRContent extends LinearLayout {

	public QRContent(Context context) {
		super(context);
	}

	public QRContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QRContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setResult(ParsedResult result) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each setResult call adds another inflated copy. Calling it twice leaves two copies, and
		// findViewById below then finds the first, older one.
		View view = layoutInflater.inflate(R.layout.rentatix_default_qr_info, null);
		addView(view);

		TextView header = (TextView) findViewById(R.id.qr_info_header);
		TextView content = (TextView) findViewById(R.id.qr_info_content);

		header.setText(getHeader());
		content.setText(getContent(result));
	}

	protected int getHeader()
	{
		return R.string.rentatix_qr_content_default_header;
	}

	protected String getContent(ParsedResult result)
	{
		return result.getDisplayResult();
	}
}

/*
 * Base for result views whose content line can be tapped. It fills the default header and content
 * layout through QRContent, then replaces the content text with a styled string from the subclass.
 * On tap it launches the subclass's intent and shows toasts when no app can handle it.
 */
package com.rentatix.aurasmaplugin.qrcontent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.google.zxing.client.result.ParsedResult;

public abstract class QRActionContent extends QRContent {

	public QRActionContent(Context context) {
		super(context);
	}

	public QRActionContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QRActionContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setResult(final ParsedResult result) {
		// This call must come first: it inflates the layout, so qr_info_content exists only
		// afterwards. The plain text it sets there is overwritten just below.
		super.setResult(result);

		TextView content = (TextView) findViewById(R.id.qr_info_content);

		content.setText(getActionContent(result));
		content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The intent is built anew on each tap, not when the result is set.
				Intent intent = getActionIntent(result);

				try {
					getContext().startActivity(intent);

				} catch (ActivityNotFoundException e) {
					Toast.makeText(view.getContext(), getResources().getString(R.string.rentatix_qr_no_activity_found_generic) + result.getDisplayResult(), Toast.LENGTH_LONG).show();
					Toast.makeText(view.getContext(), getResources().getString(R.string.rentatix_qr_no_activity_found, result.getDisplayResult()), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	protected abstract SpannableString getActionContent(ParsedResult result);

	protected abstract Intent getActionIntent(ParsedResult result);
}

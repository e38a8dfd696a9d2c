/*
 * Shows a scanned calendar event as underlined display text. When it is tapped through
 * QRActionContent, it opens an insert-event screen prefilled with the result's start, end,
 * summary, description, location and organizer.
 */
package com.rentatix.aurasmaplugin.qrcontent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.rentatix.rentatix.R;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.ParsedResult;

public class CalendarContent extends QRActionContent {

	public CalendarContent(Context context) {
		super(context);
	}

	public CalendarContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected SpannableString getActionContent(ParsedResult result) {
		// The cast relies on QRInfoPane creating this view only for CALENDAR results.
		CalendarParsedResult calendarResult = (CalendarParsedResult) result;
		SpannableString endText = new SpannableString(calendarResult.getDisplayResult());
		endText.setSpan(new UnderlineSpan(), 0, endText.length(), 0);
		return endText;
	}

	/**
	 * This silences the lint warning that these CalendarContract constants may be newer than the
	 * build's minimum API level; they are compiled in as literal values.
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected Intent getActionIntent(ParsedResult result) {
		CalendarParsedResult calendarResult = (CalendarParsedResult) result;
		// Start and end go in as epoch milliseconds via Date.getTime(). getStart() must be
		// non-null, or this throws; a missing end falls back to the start time.
		return new Intent(Intent.ACTION_INSERT)
			.setData(CalendarContract.Events.CONTENT_URI)
			.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarResult.getStart().getTime())
			.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarResult.getEnd() != null
				? calendarResult.getEnd().getTime() : calendarResult.getStart().getTime())
			.putExtra(CalendarContract.Events.TITLE, calendarResult.getSummary())
			.putExtra(CalendarContract.Events.DESCRIPTION, calendarResult.getDescription())
			.putExtra(CalendarContract.Events.EVENT_LOCATION, calendarResult.getLocation())
			.putExtra(CalendarContract.Events.ORGANIZER, calendarResult.getOrganizer());
	}

	@Override
	protected int getHeader() {
		return R.string.rentatix_qr_calendar_info_header;
	}
}

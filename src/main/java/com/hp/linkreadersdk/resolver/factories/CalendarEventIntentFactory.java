/*
 * Builds Android calendar insert intents for events. createForUri checks that the text is an event
 * QR type, parses it with biweekly and takes the first VEvent. It copies the start, optional end,
 * summary, location, description, all-day flag and recurrence rule into extras. createFromPayoff
 * fills the same extras from a CalendarPayoff. isAllDay sets the all-day flag from whether the
 * dates carry times and whether the end falls exactly one day after the start.
 */
package com.hp.linkreadersdk.resolver.factories;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import biweekly.Biweekly;
import biweekly.ICalVersion;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.io.TimezoneInfo;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.property.RecurrenceRule;
import biweekly.util.ICalDate;

import com.hp.linkreadersdk.payoff.builders.CalendarPayoff;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;

import java.util.Calendar;
import java.util.Date;

import javax.inject.Singleton;

@Singleton
public class CalendarEventIntentFactory {
    public Intent createForUri(String uri) {
        // Anything not recognised as an event is rejected before biweekly parses it.
        QRCodeKnownTypes qrType = QRCodeKnownTypes.fromUri(uri, null);
        if (!QRCodeKnownTypes.EVENT.equals(qrType)) {
            throw new IllegalArgumentException("QRC type not found");
        }
        ICalendar parsedCal = Biweekly.parse(uri).first();
        // Only the first event of the first calendar is used. The start date is dereferenced
        // without a check, so an event without DTSTART cannot pass this point.
        VEvent event = parsedCal.getEvents().get(0);
        long startTime = event.getDateStart().getValue().getTime();
        // Zero stands for "no end"; the end extra is added only when endTime is nonzero, so an end
        // exactly at the epoch is also left out.
        long endTime = 0;
        if (event.getDateEnd() != null) {
            endTime = event.getDateEnd().getValue().getTime();
        }

        // Missing summary, location and description become empty strings, so these extras are
        // always present.
        String title = "";
        if (event.getSummary() != null) {
            title = event.getSummary().getValue();
        }

        String location = "";
        if (event.getLocation() != null) {
            location = event.getLocation().getValue();
        }

        String description = "";
        if (event.getDescription() != null) {
            description = event.getDescription().getValue();
        }

        Boolean allDay = isAllDay(event);

        Intent calIntent = new Intent(Intent.ACTION_INSERT)
                .setData(Events.CONTENT_URI)
                .putExtra(Events.TITLE, title)
                .putExtra(Events.EVENT_LOCATION, location)
                .putExtra(Events.DESCRIPTION, description)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);

        if (endTime != 0) {
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
        }

        // include recurrence rule if available
        String rrule = null;
        if (event.getRecurrenceRule() != null) {
            // Serialises the parsed rule back to iCalendar text for the RRULE column.
            rrule = this.toRRULEString(event.getRecurrenceRule());
        }

        if (rrule != null) {
            calIntent.putExtra(Events.RRULE, rrule);
        }

        return calIntent;
    }

    /**
     * The same insert intent as createForUri, from an already parsed event.
     */
    public Intent createFromPayoff(CalendarPayoff payoff) {
        Intent calIntent = new Intent(Intent.ACTION_INSERT)
                .setData(Events.CONTENT_URI)
                .putExtra(Events.TITLE, payoff.getTitle())
                .putExtra(Events.EVENT_LOCATION, payoff.getLocation())
                .putExtra(Events.DESCRIPTION, payoff.getDescription())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, payoff.getBeginTimestamp())
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, payoff.isAllDay());
        // Uses the same zero-means-no-end rule as createForUri.
        if (payoff.getEndTimestamp() != 0) {
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, payoff.getEndTimestamp());
        }
        if (payoff.getRecurrenceRule() != null) {
            calIntent.putExtra(Events.RRULE, payoff.getRecurrenceRule());
        }
        return calIntent;
    }

    private String toRRULEString(RecurrenceRule rrule) {
        // Writes the rule in iCalendar 2.0 syntax with default time zone info.
        return new RecurrenceRuleScribe().writeText(rrule, new WriteContext(ICalVersion.V2_0, new TimezoneInfo(), null));
    }

    /**
     * Requires the first event to have a nonzero start, an end with a nonzero time and a summary
     * with a value. The calendar must hold at least one event, or get(0) throws. createForUri does
     * not call this check.
     */
    public boolean isValid(ICalendar parsedCal) {
        return parsedCal.getEvents().get(0).getDateStart().getValue().getTime() != 0
                && parsedCal.getEvents().get(0).getDateEnd() != null
                && parsedCal.getEvents().get(0).getDateEnd().getValue().getTime() != 0
                && parsedCal.getEvents().get(0).getSummary() != null
                && parsedCal.getEvents().get(0).getSummary().getValue() != null;
    }

    public static boolean isAllDay(VEvent event) {
        ICalDate startDate = event.getDateStart().getValue();
        ICalDate endDate = null;
        if (event.getDateEnd() != null) {
            endDate = event.getDateEnd().getValue();
        }

        // True only when the start is date-only and the end is either absent or also date-only.
        boolean startDateOnly = !startDate.hasTime() && (endDate == null || !endDate.hasTime());
        // For example, a start on day D with an end on D+1 counts as all day. An end on D+2, a
        // multi-day span, does not.
        boolean endDateIsNextDay = endDate != null && endDate.equals(nextDay(startDate));

        boolean isAllDay = startDateOnly && (endDate == null || endDateIsNextDay);
        return isAllDay;
    }

    private static Date nextDay(ICalDate startDate) {
        // Calendar.getInstance uses the default time zone. Adding one DATE keeps the wall-clock
        // time, so across a daylight-saving change the gap is 23 or 25 hours rather than a fixed
        // 24.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DATE, 1); // add one day
        return calendar.getTime();
    }
}

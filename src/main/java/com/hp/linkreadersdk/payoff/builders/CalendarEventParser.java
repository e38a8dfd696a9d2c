/*
 * Turns iCalendar event text into a CalendarPayoff. canHandle and createPayoff accept only strings
 * that the known-type check marks as events. createPayoff passes them to parseEvent, which parses
 * with Biweekly, takes the first calendar and its first event, and copies the event's fields
 * across. No calendar, no event, or a missing start or summary raises PayoffParseException, while
 * other missing fields fall back to defaults. isAllDay is public and static and expects an event
 * whose start date is set.
 */
package com.hp.linkreadersdk.payoff.builders;

import biweekly.Biweekly;
import biweekly.ICalVersion;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.io.TimezoneInfo;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.property.RecurrenceRule;
import biweekly.util.ICalDate;

import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;

import java.util.Calendar;
import java.util.List;

public class CalendarEventParser implements PayoffHandler {



	public boolean canHandle(Object payoffData){
		if(payoffData instanceof String)
			return QRCodeKnownTypes.EVENT.uriHasType((String)payoffData,null);
		return false;
	}


	public Payoff createPayoff(Object payoffData, TriggerType payloadType) throws PayoffParseException {
		if(payoffData instanceof String)
			return parseEvent((String)payoffData,payloadType);
		return null;
	}


	public CalendarPayoff parseEvent( String eventContent, TriggerType payloadType ) throws PayoffParseException {


		CalendarPayoff calendar = new CalendarPayoff( payloadType );

		// first() keeps only the first calendar in the text and ignores any others; null here
		// means the text produced none.
		ICalendar iCalendar = Biweekly.parse( eventContent ).first();

		if(iCalendar==null){
			throw new PayoffParseException();
		}

		List<VEvent> events = iCalendar.getEvents();

		VEvent event = events.isEmpty() ? null : events.get(0);

		// Start and summary are required, so the later null check on the summary never takes its
		// empty-string branch.
		if(event == null || event.getDateStart()== null || event.getSummary()==null){
			throw new PayoffParseException();
		}

		long startTimestamp = event.getDateStart().getValue().getTime();
		// A missing end becomes 0 rather than a real time, so readers of endTimestamp must treat 0
		// as "no end".
		long endTimestamp = event.getDateEnd() != null ? event.getDateEnd().getValue().getTime() : 0;
		String title = event.getSummary() != null ? event.getSummary().getValue() : "";
		String location = event.getLocation() != null ? event.getLocation().getValue(): "";
		String description = event.getDescription() != null ? event.getDescription().getValue() : "";
		// Recurrence stays null when the event has none, unlike the text fields, which default to
		// "".
		String recurrence = event.getRecurrenceRule() != null ? formatRecurrence( event.getRecurrenceRule() ) : null;
		Boolean allDay = isAllDay(event);
		calendar.title = title;
		calendar.location = location;
		calendar.beginTimestamp = startTimestamp;
		calendar.endTimestamp = endTimestamp;
		calendar.description = description;
		calendar.allDay = allDay;
		calendar.recurrenceRule=recurrence;
		return calendar;

	}

	/**
	 * Writes the rule back out as iCalendar 2.0 RRULE value text such as FREQ=WEEKLY, using a
	 * fresh timezone info and no calendar in the write context.
	 */
	private String formatRecurrence( RecurrenceRule recurrenceRule ) {
		RecurrenceRuleScribe recurrenceRuleScribe = new RecurrenceRuleScribe();
		return recurrenceRuleScribe.writeText( recurrenceRule, new WriteContext( ICalVersion.V2_0, new TimezoneInfo(), null ) );
	}


	// All-day: no date carries a time, and an end date, if present, lies exactly one day after the start.
	public static boolean isAllDay( VEvent event ){

		ICalDate startRaw = event.getDateStart().getValue();

		ICalDate endRaw;

		if(event.getDateEnd()!=null){
			endRaw = event.getDateEnd().getValue();
		}else{
			endRaw = null;
		}

		boolean start = startRaw.hasTime();
		boolean end = (endRaw != null && endRaw.hasTime());

		boolean allDay = !start && !end;

		// Reached only when both dates are date-only and an end exists. Example: the start is
		// midnight of some day D; adding one day gives midnight of D+1, so an end of D+1 counts as
		// all-day while an end of D+2 does not. With no end, a date-only start is enough on its
		// own.
		if (allDay && endRaw != null) {

			// Calendar.getInstance uses the default timezone, so the one-day step follows local
			// calendar rules, including daylight-saving shifts.
			Calendar startDate = Calendar.getInstance();
			startDate.setTime(startRaw);
			startDate.add(Calendar.DAY_OF_MONTH, 1);

			allDay = endRaw.equals(startDate.getTime());

		}
		return allDay;

	}
}

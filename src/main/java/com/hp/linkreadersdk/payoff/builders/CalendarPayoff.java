package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Calendar;

/**
 * Calendar event payoff whose package-private fields are filled directly by code in the same
 * package. The title, location and description getters turn a missing value into an empty string.
 * Timestamps and the all-day flag are returned as stored, so they are zero or false when unset.
 */
public class CalendarPayoff extends PayoffBase implements Calendar {

    String title;
    String location;
    String description;
    long beginTimestamp;
    long endTimestamp;
    boolean allDay;
    public String recurrenceRule;

    public CalendarPayoff( TriggerType source ) {
        super(source);
    }

    @Override
    public String getTitle() {
        return title != null ? title : "";
    }

    @Override
    public String getLocation() {
        return location != null ? location : "";
    }

    @Override
    public String getDescription() {
        return description != null ? description : "";
    }

    @Override
    public long getBeginTimestamp() {
        return beginTimestamp;
    }

    @Override
    public long getEndTimestamp() {
        return endTimestamp;
    }

    @Override
    public boolean isAllDay() {
        return allDay;
    }

    @Override
    public String getRecurrenceRule() {
        // Unlike the text getters, this has no empty-string fallback, so callers can receive null.
        return recurrenceRule;
    }

    @Override
    public PayoffType getPayoffType() {
        return PayoffType.CALENDAR_EVENT;
    }

}

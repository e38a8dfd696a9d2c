package com.hp.linkreadersdk.payoff;

/**
 * Payoff holding a calendar event; timestamps are in milliseconds.
 */
public interface Calendar extends Payoff {

    String getTitle();

    String getLocation();

    String getDescription();

    long getBeginTimestamp();

    long getEndTimestamp();

    boolean isAllDay();

    String getRecurrenceRule();
}

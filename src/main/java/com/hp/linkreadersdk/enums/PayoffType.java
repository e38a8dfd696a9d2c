/*
 * Lists payoff kinds, from web links and email to HTML and AR.
 */
package com.hp.linkreadersdk.enums;

public enum PayoffType {
    WEB,
    EMAIL,
    PHONECALL,
    CONTACT,
    SMS,
    MMS,
    LOCATION,
    LAYOUT,
    CALENDAR_EVENT,
    SHARE,
    CUSTOM_DATA,
    HTML,
    AR
}

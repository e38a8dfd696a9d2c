/*
 * Maps payoff type strings to enum constants, each constant keeping its wire string in type.
 */
package com.hp.linkreadersdk.models.enums;

public enum LppPayoffType {
    URL("url"),
    HTML("HTML"),
    RICH("richPayoff"),
    CUSTOM_DATA("customData"),
    SQR("sqr"),
    AR("ar"),
    UNDEFINED(""),
    ERROR("error");

    public final String type;

    LppPayoffType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Compares case-insensitively with each constant's type, so "richpayoff" gives RICH; empty or
     * unknown strings give UNDEFINED, ERROR is never returned here, and a null argument throws
     * NullPointerException.
     */
    public static LppPayoffType getPayoffTypeFromString(String payoffType) {
        if (!payoffType.isEmpty()) {
            if (payoffType.equalsIgnoreCase(URL.getType())) {
                return URL;
            } else if (payoffType.equalsIgnoreCase(HTML.getType())) {
                return HTML;
            } else if (payoffType.equalsIgnoreCase(RICH.getType())) {
                return RICH;
            } else if (payoffType.equalsIgnoreCase(CUSTOM_DATA.getType())) {
                return CUSTOM_DATA;
            } else if (payoffType.equalsIgnoreCase(SQR.getType())) {
                return SQR;
            } else if (payoffType.equalsIgnoreCase(AR.getType())) {
                return AR;
            } else {
                return UNDEFINED;
            }
        } else {
            return UNDEFINED;
        }
    }
}

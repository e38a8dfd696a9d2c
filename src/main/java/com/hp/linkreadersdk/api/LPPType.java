/*
 * Picks one of three server environments and holds each one's resolver, authorization and
 * imaginator base URLs, taken from the LinkAPIConstants values the enum inherits by implementing
 * that interface. The environment comes either from the label saved in preferences or from a
 * string the caller passes in, and the resolver URL is the only one with a getter.
 */
package com.hp.linkreadersdk.api;

import android.content.Context;

import com.hp.linkreadersdk.utils.LinkReaderPreferences;

import java.util.Locale;

public enum LPPType implements LinkAPIConstants {
    PRODUCTION("Production", RESOLVER_PRODUCTION_URL, AUTHORIZATION_PRODUCTION_URL, IMAGINATOR_PRODUCTION_URL),
    STAGING("Staging", RESOLVER_STAGING_URL, AUTHORIZATION_STAGING_URL, IMAGINATOR_STAGING_URL),
    DEV("Dev", RESOLVER_DEV_URL, AUTHORIZATION_DEV_URL, IMAGINATOR_DEV_URL);

    /**
     * Label that fromPreferences matches exactly and fromString matches ignoring case.
     */
    private final String type;
    private final String resolverUrl;
    private final String authUrl;
    private final String imaginatorUrl;

    private LPPType(String type, String resolverUrl, String authUrl, String imaginatorUrl) {
        this.type = type;
        this.resolverUrl = resolverUrl;
        this.authUrl = authUrl;
        this.imaginatorUrl = imaginatorUrl;
    }

    public static LPPType fromPreferences(Context context) {
        String lppType = LinkReaderPreferences.getLPPType(context);
        // The comparison is exact and case-sensitive, so a stored null, an unknown label or
        // "staging" in lower case all fall through to PRODUCTION.
        return STAGING.getType().equals(lppType) ? STAGING : DEV.getType().equals(lppType) ? DEV : PRODUCTION;
    }

    public static LPPType fromString(String text) {
        // Both sides are lowered with the English locale, so the result does not depend on the
        // device locale: "dev" and "DEV" both give DEV. Unmatched text throws
        // IllegalArgumentException, and null text throws NullPointerException from toLowerCase.
        if (PRODUCTION.getType().toLowerCase(Locale.ENGLISH).equals(text.toLowerCase(Locale.ENGLISH))) {
            return PRODUCTION;
        } else if (STAGING.getType().toLowerCase(Locale.ENGLISH).equals(text.toLowerCase(Locale.ENGLISH))) {
            return STAGING;
        } else if (DEV.getType().toLowerCase(Locale.ENGLISH).equals(text.toLowerCase(Locale.ENGLISH))) {
            return DEV;
        }
        throw new IllegalArgumentException("There is no " + text + " LPPType");
    }

    public String getType() {
        return type;
    }

    public String getResolverUrl() {
        return resolverUrl;
    }
}

/*
 * Static accessors over one private SharedPreferences file holding the LPP type name, the two QR
 * domain sets, a login flag and an access token. Getters fall back to defaults when a key is
 * absent: null for the strings, an empty set for the domains and false for the flag. The two
 * writers differ. setLPPType commits synchronously and returns whether the write succeeded, while
 * setQrDomains applies in the background.
 */
package com.hp.linkreadersdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.hp.linkreadersdk.api.LPPType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The library's settings, kept in its own shared preferences file.
 */
public class LinkReaderPreferences {
    private static final String PREFERENCES_NAME = "com.hp.linkreadersdk.preferences";
    private static final String LPP_TYPE = "lpp_type";
    private static final String LPP_RESOLVER_DOMAINS = "lpp_resolver_domains";
    private static final String STEGASIS_DOMAINS = "stegasis_domains";
    private static final String GHOST_SHOPPER_LOGGED_IN = "ghost_shopper_logged_in";
    private static final String ACCESS_TOKEN = "access_token";

    /**
     * The application context is used, so the same file opens whatever context is passed and
     * short-lived contexts are not kept.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored LPPType's name, or null when none was set.
     */
    public static String getLPPType(Context context) {
        return preferences(context).getString(LPP_TYPE, null);
    }

    public static boolean setLPPType(Context context, LPPType type) {
        // A null type throws NullPointerException at getType. commit blocks until the write ends
        // and returns false if it fails.
        return preferences(context).edit().putString(LPP_TYPE, type.getType()).commit();
    }

    public static Set<String> getLppResolverDomains(Context context) {
        // SharedPreferences forbids changing the returned set; callers should copy it before
        // editing. A new empty default is made on each call.
        return preferences(context).getStringSet(LPP_RESOLVER_DOMAINS, new HashSet<String>());
    }

    public static Set<String> getStegasisDomains(Context context) {
        return preferences(context).getStringSet(STEGASIS_DOMAINS, new HashSet<String>());
    }

    /**
     * A null list is stored as an empty one.
     */
    public static void setQrDomains(Context context, Collection<String> resolverDomains, Collection<String> stegasisDomains) {
        // Each collection is copied into a HashSet, which merges duplicates. Both keys go in one
        // edit, so they are replaced together.
        preferences(context).edit()
                .putStringSet(LPP_RESOLVER_DOMAINS, resolverDomains != null ? new HashSet<>(resolverDomains) : new HashSet<String>())
                .putStringSet(STEGASIS_DOMAINS, stegasisDomains != null ? new HashSet<>(stegasisDomains) : new HashSet<String>())
                .apply();
    }

    public static boolean isGhostShopperLoggedIn(Context context) {
        // This is false whenever the flag was never stored.
        return preferences(context).getBoolean(GHOST_SHOPPER_LOGGED_IN, false);
    }

    public static String getAccessToken(Context context) {
        return preferences(context).getString(ACCESS_TOKEN, null);
    }
}

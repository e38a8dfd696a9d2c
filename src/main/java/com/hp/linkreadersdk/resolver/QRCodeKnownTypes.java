/*
 * Classifies scanned QR or barcode text into a payload kind, and each constant carries a display
 * label, a string resource id, an icon resource id and its own uriHasType test. fromUri
 * lower-cases the text and returns the first constant, in declaration order, whose test passes, so
 * the order of the constants decides any overlap. fromString looks a constant up by name instead.
 * The link-payoff tests read the resolver domain set from LinkReaderPreferences through the
 * Context, and the web URL tests defer to them.
 */
package com.hp.linkreadersdk.resolver;

import android.content.Context;
import android.util.Patterns;

import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.utils.LinkReaderPreferences;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Identifies the type of the QR/barcode for further processing
 */
@SuppressWarnings("EnumeratedConstantNamingConvention")
public enum QRCodeKnownTypes {
    URL("Web URL", R.string.history_web_url, R.drawable.url_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return (uri.startsWith("http") || uri.startsWith("https") || uri.startsWith("urlto:")) && !LINK_PAYOFF.uriHasType(uri, context);
        }
    },
    URL_OFFLINE("Offline Web URL", R.string.history_offline_web_url, R.drawable.url_offline_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            // This test is the same as URL's, and URL is declared first, so fromUri returns URL
            // for any matching text. This constant can still be obtained by name through
            // fromString.
            return (uri.startsWith("http") || uri.startsWith("https") || uri.startsWith("urlto:")) && !LINK_PAYOFF.uriHasType(uri, context);
        }
    },
    LINK_PAYOFF("Coins", R.string.coins, R.drawable.coin_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            // Without a context the domain set cannot be read, so the uri is treated as not a
            // payoff link.
            if (context != null) {
                Set<String> lppDomains = LinkReaderPreferences.getLppResolverDomains(context);
                Iterator<String> iterator = lppDomains.iterator();
                while (iterator.hasNext()) {
                    String domain = iterator.next();
                    // This is a plain substring test anywhere in the uri, not a host comparison.
                    // The first stored domain found ends the loop, and an empty set gives false.
                    if (uri.contains(domain)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    },
    LINK_PAYOFF_OFFLINE("Offline Scan", R.string.offline_scan, R.drawable.url_offline_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            // This test is the same as LINK_PAYOFF's, which is declared earlier, so fromUri
            // returns LINK_PAYOFF for any matching text.
            if (context != null) {
                Set<String> lppDomains = LinkReaderPreferences.getLppResolverDomains(context);
                Iterator<String> iterator = lppDomains.iterator();
                while (iterator.hasNext()) {
                    String domain =  iterator.next();
                    if (uri.contains(domain)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    },
    LINK_URL("Web URL", R.string.history_web_url, R.drawable.url_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            // This constant and the next four never match any text, so fromUri never yields them.
            // They are reachable only through fromString.
            return false;
        }
    },
    LINK_RICH("Rich Mobile Experience", R.string.rich_mobile_experience, R.drawable.coin_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return false;
        }
    },
    LINK_SQR("Secured Label", R.string.history_sqr, R.drawable.url_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return false;
        }
    },
    LINK_HTML("Link Html", R.string.history_html, R.drawable.url_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return false;
        }
    },
    LINK_CUSTOMDATA("Link Custom", R.string.history_custom_data, R.drawable.coin_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return false;
        }
    },
    EMAIL_ADDRESS("Email", R.string.history_email, R.drawable.email_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return uri.toLowerCase(Locale.ENGLISH).startsWith("mailto:") || Patterns.EMAIL_ADDRESS.matcher(uri).matches();
        }
    },
    EMAIL_MESSAGE("Email", R.string.history_email, R.drawable.email_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return uri.toLowerCase(Locale.ENGLISH).startsWith("matmsg:");
        }
    },
    TELEPHONE("Telephone", R.string.history_telephone, R.drawable.phone_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return uri.startsWith("tel:");
        }
    },
    CONTACT("Contact", R.string.history_contact, R.drawable.contact_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            // Both cases of the prefix are listed, so the test also works when called directly on
            // text that was not lower-cased. Mixed case such as "Begin:VCard" is not accepted.
            return uri.startsWith("begin:vcard") || uri.startsWith("BEGIN:VCARD");
        }
    },
    SMS("SMS", R.string.history_sms, R.drawable.sms_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return uri.startsWith("smsto:") || uri.startsWith("SMSTO:");
        }
    },
    MMS("MMS", R.string.history_mms, R.drawable.app_icon) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return uri.startsWith("mmsto:");
        }
    },
    GEO("Geo / Location", R.string.history_geo, R.drawable.app_icon) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return uri.startsWith("geo:");
        }
    },
    WIFI("Wi-Fi", R.string.history_wifi, R.drawable.app_icon) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return uri.startsWith("wifi:");
        }
    },
    ANDROID_MARKET("Android Market", R.string.history_android_market, R.drawable.app_icon) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return uri.startsWith("market://");
        }
    },
    EVENT("Event", R.string.history_event, R.drawable.calendar_icon_selector) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            // Unlike the prefix tests, these markers may appear anywhere in the text. CONTACT is
            // declared earlier, so text starting with begin:vcard that also holds begin:vevent is
            // classed as CONTACT.
            return uri.toLowerCase(Locale.ENGLISH).contains("begin:event") ||
                    uri.toLowerCase(Locale.ENGLISH).contains("begin:vevent") ||
                    uri.toLowerCase(Locale.ENGLISH).contains("begin:vcalendar");
        }
    },
    YOUTUBE("YouTube", R.string.history_youtube, R.drawable.app_icon) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            return uri.startsWith("youtube://");
        }
    },
    UNKNOWN("Unknown", R.string.history_unknown, R.drawable.app_icon) {
        @Override
        public boolean uriHasType(String uri, Context context) {
            // This constant never matches, so it serves only as the value fromString and fromUri
            // return when nothing else does.
            return false;
        }
    };

    //region Member Variables

    public final String label;
    /**
     * Holds the drawable resource id, which is the third constructor argument even though this
     * field is declared before labelInt.
     */
    public final int icon;
    /**
     * Holds the string resource id for the label, which is the second constructor argument.
     */
    public final int labelInt;
    /**
     * canExecuteOffline searches this list, so adding a kind here makes it report true for that
     * kind.
     */
    private static QRCodeKnownTypes[] offlineTypes = {
            QRCodeKnownTypes.CONTACT,
            QRCodeKnownTypes.EVENT,
            QRCodeKnownTypes.SMS,
            QRCodeKnownTypes.MMS,
            QRCodeKnownTypes.TELEPHONE,
            QRCodeKnownTypes.WIFI
    };

    private final static int URI_OFFSET = 1;
    //endregion

    //region Constructors

    private QRCodeKnownTypes(String label, int labelInt, int icon) {
        this.label = label;
        this.icon = icon;
        this.labelInt = labelInt;
    }
    //endregion

    //region Public Static Methods

    /**
     * static function to obtain the QRCode type from String
     *
     * @param type The type of QRCode
     * @return QRCode known type
     */
    public static QRCodeKnownTypes fromString(String type) {
        if (type != null) {
            for (QRCodeKnownTypes b : QRCodeKnownTypes.values()) {
                // Compares against the constant name returned by toString, ignoring case, so
                // "link_rich" gives LINK_RICH. Null or unmatched text gives UNKNOWN.
                if (type.equalsIgnoreCase(b.toString())) {
                    return b;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * static function which finds the first known type matching the lower-cased uri
     *
     * @param uri     The uri received from scan
     * @param context An Application context to obtain the LPP resolver domains
     * @return QRCode known type
     */
    public static QRCodeKnownTypes fromUri(String uri, Context context) {
        if (uri != null) {
            // Because the text is lower-cased once here, the prefix tests are written in lower
            // case, and the loop then returns the earliest declared match.
            uri = uri.toLowerCase(Locale.US);
            for (QRCodeKnownTypes b : QRCodeKnownTypes.values()) {
                if (b.uriHasType(uri, context)) {
                    return b;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * static function to check whether a type can be handled offline
     *
     * @param qrCodeType The type to check
     * @return True if the type is one of the offline types
     */
    public static boolean canExecuteOffline(QRCodeKnownTypes qrCodeType) {
        boolean canExecuteOffline = false;
        for (QRCodeKnownTypes type : offlineTypes) {
            // equals is called on the list entry, so a null argument yields false instead of
            // throwing.
            if (type.equals(qrCodeType)) {
                canExecuteOffline = true;
                break;
            }
        }
        return canExecuteOffline;
    }

    /**
     * Removes the Byte Order Mark (BOM) from the start of the URI - Checks if charAt(0) is a letter
     *
     * @param uri URI string that might start with a BOM
     * @return The uri without the BOM (if any)
     */
    public static String removeBOMFromURI(String uri) {
        if (!Character.isLetter(uri.charAt(0))) {
            return uri.substring(URI_OFFSET);
        } else {
            return uri;
        }
    }
    //endregion

    // region Abstract Methods

    /**
     * checks if the uri has substring is known type
     *
     * @param uri     The uri received from scan
     * @param context An Application context to obtain the LPP resolver domains
     * @return True if matches the type
     */
    public abstract boolean uriHasType(String uri, Context context);
    //endregion
}

/*
 * Maps a payoff action's type string to a constant and checks, per type, that its data is usable.
 * validate rejects missing data and then calls the constant's validateType. SHARE and WEBPAGE need
 * a non-empty URL. EMAIL needs recipients that pass the email parser, SMS and CALL need a
 * non-empty number, EVENT needs vCalendar text that parses, and CONTACT needs a vCard that parses.
 */
package com.hp.linkreadersdk.coins.action;

import android.text.TextUtils;

import com.hp.linkreadersdk.payoff.builders.CalendarEventParser;
import com.hp.linkreadersdk.payoff.builders.EmailPayoffParser;
import com.hp.linkreadersdk.payoff.builders.PayoffParseException;
import com.hp.linkreadersdk.payoff.builders.VCardParser;
import com.hp.linkreadersdk.coins.action.error.UnknownCoinActionType;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.utils.Log;

import java.util.Locale;

public enum CoinActionType {

    SHARE {
        @Override
        protected boolean validateType(PayoffAction payoffAction) {
            return hasURL(payoffAction);
        }
    },
    WEBPAGE {
        @Override
        protected boolean validateType(PayoffAction payoffAction) {
            return hasURL(payoffAction);
        }
    },
    EMAIL {

        // One parser per constant, shared by every validation call.
        EmailPayoffParser emailPayoffParser = new EmailPayoffParser();

        @Override
        protected boolean validateType(PayoffAction payoffAction) {
            try {
                // A null or empty recipient string fails without reaching the parser, and a parser
                // exception also yields false.
                if (payoffAction.getData().getTo() != null && !payoffAction.getData().getTo().isEmpty()) {
                    emailPayoffParser.validateAddresses(payoffAction.getData().getTo());
                    return true;
                }
            } catch (Exception e) {
                return false;
            }

            return false;
        }
    },
    SMS {
        @Override
        protected boolean validateType(PayoffAction payoffAction) {
            try {
                // Only the presence of a number is checked, not its format.
                if (payoffAction.getData().getNumber() != null && !payoffAction.getData().getNumber().isEmpty()) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }

            return false;
        }
    },
    CALL {
        @Override
        protected boolean validateType(PayoffAction payoffAction) {
            try {
                if (payoffAction.getData().getNumber() != null && !payoffAction.getData().getNumber().isEmpty()) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }

            return false;
        }
    },
    EVENT {
        @Override
        protected boolean validateType(PayoffAction payoffAction) {
            // The parsed event is discarded; parsing serves only as the validity check.
            if (payoffAction.getData().getvCalendar() != null && !payoffAction.getData().getvCalendar().isEmpty()) {
                try {
                    new CalendarEventParser().parseEvent(payoffAction.getData().getvCalendar(), TriggerType.QRCODE);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
    },
    CONTACT {

        VCardParser contactPayoffParser = new VCardParser();

        @Override
        protected boolean validateType(PayoffAction payoffAction) {
            try {
                // Only PayoffParseException is mapped to false; any other exception from parsing
                // propagates to the caller.
                contactPayoffParser.parseVCard(payoffAction.getData().getvCard());
                return true;
            } catch (PayoffParseException ignore) {
                return false;
            }
        }
    };

    public static CoinActionType valueOf(PayoffAction payoffAction) throws UnknownCoinActionType {
        try {
            // Matching ignores case, so "email" resolves to EMAIL. The ENGLISH locale keeps
            // upper-casing the same in locales such as Turkish, where "i" would not become "I".
            return valueOf(payoffAction.getType().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            throw new UnknownCoinActionType(payoffAction.getType());
        }
    }

    public boolean validate(PayoffAction payoffAction) {
        // Checking for data once here lets each validateType call getData without its own null
        // check.
        if (payoffAction.getData() == null) {
            return false;
        } else {
            return validateType(payoffAction);
        }
    }

    protected abstract boolean validateType(PayoffAction payoffAction);

    /**
     * Logs which constant lacked a URL, which helps tell SHARE and WEBPAGE failures apart.
     */
    protected boolean hasURL(PayoffAction payoffAction) {
        if (TextUtils.isEmpty(payoffAction.getData().getURL())) {
            Log.e("LIVELINK_SDK", "Action " + name() + " needs an URL", null);
            return false;
        } else {
            return true;
        }
    }
}

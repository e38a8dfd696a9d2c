package com.hp.linkreadersdk.models.translators;

import com.hp.linkreadersdk.models.payoffs.LppCustomPayoff;
import com.hp.linkreadersdk.models.payoffs.LppHtmlPayoff;
import com.hp.linkreadersdk.models.payoffs.LppPayoff;
import com.hp.linkreadersdk.models.payoffs.LppPayoffError;
import com.hp.linkreadersdk.models.payoffs.LppRichPayoff;
import com.hp.linkreadersdk.models.payoffs.LppSQRPayoff;
import com.hp.linkreadersdk.models.payoffs.LppURLPayoff;

/**
 * This is the class in charge of validating the contents of a {@link LppPayoff}, to be able to
 * detect when one of the mandatory fields is missing.
 */
public class PayoffValidator {

    /**
     * Validates if the payoff has all it's mandatory fields
     *
     * @param lppPayoff LppPayoff to be validated
     * @return true if the payoff is valid, false otherwise
     */
    public static boolean validatePayoff(LppPayoff lppPayoff) {

        boolean isPayoffValid = true;

        // The payoff and its type must be non-null, because a null type makes the switch throw
        // NullPointerException. Each case casts to the class for its type, so a payoff whose class
        // does not match its type throws ClassCastException. Types with no case, such as AR, count
        // as invalid.
        switch (lppPayoff.getLppPayoffType()) {
            case SQR:
                LppSQRPayoff lppSQRPayoff = (LppSQRPayoff) lppPayoff;
                // Only null fails this check; empty strings pass.
                isPayoffValid = lppSQRPayoff.getPublicKey() != null &&
                        lppSQRPayoff.getRecipe() != null &&
                        lppSQRPayoff.getSqrResolverUrl() != null;
                break;
            case HTML:
                LppHtmlPayoff lppHtmlPayoff = (LppHtmlPayoff) lppPayoff;
                isPayoffValid = lppHtmlPayoff.getBase64EncodedHtml() != null;
                break;
            case RICH:
                LppRichPayoff lppRichPayoff = (LppRichPayoff) lppPayoff;
                isPayoffValid = lppRichPayoff.getPrivateDataData() != null;
                break;
            case URL:
                LppURLPayoff lppURLPayoff = (LppURLPayoff) lppPayoff;
                isPayoffValid = lppURLPayoff.getName() != null &&
                        lppURLPayoff.getUrl() != null;
                break;
            case CUSTOM_DATA:
                LppCustomPayoff lppCustomPayoff = (LppCustomPayoff) lppPayoff;
                isPayoffValid = lppCustomPayoff.getPrivateDataData() != null &&
                        lppCustomPayoff.getPublicData() != null;
                break;
            default:
                isPayoffValid = false;
                break;
        }
        return (isPayoffValid);
    }

    /**
     * Creates a payoffError for a incomplete {@link LppSQRPayoff}
     *
     * @param lppSQRPayoff Incomplete lppSQRPayoff
     * @return Generated {@link LppPayoffError}
     */
    public static LppPayoff generatePayoffError(LppSQRPayoff lppSQRPayoff) {
        LppPayoffError err = new LppPayoffError();
        StringBuilder errMSG = new StringBuilder();

        // The message starts with the type, for example "Original LppPayoff Type: <type> Missing
        // Field \"recipe\"". When all three fields are missing they are named together. Otherwise
        // only the first missing one is named, in the order publicKey, recipe, sqrResolverUrl, so
        // a payoff lacking recipe and sqrResolverUrl reports only recipe.
        errMSG.append("Original LppPayoff Type: ").append(lppSQRPayoff.getLppPayoffType().getType()).append(" ");
        if (lppSQRPayoff.getPublicKey() == null && lppSQRPayoff.getRecipe() == null && lppSQRPayoff.getSqrResolverUrl() == null) {
            errMSG.append("Missing fields \"publicKey\", \"recipe\" and \"sqrResolverUrl\"");
        } else if (lppSQRPayoff.getPublicKey() == null) {
            errMSG.append("Missing Field \"publicKey\"");
        } else if (lppSQRPayoff.getRecipe() == null) {
            errMSG.append("Missing Field \"recipe\"");
        } else if (lppSQRPayoff.getSqrResolverUrl() == null) {
            errMSG.append("Missing Field \"sqrResolverUrl\"");
        } else {
            // Reached only when called for a payoff whose three fields are all set.
            errMSG.append("Unknown reason for payoff error");
        }

        err.setErrorMessage(errMSG.toString());
        return err;
    }

    /**
     * Creates a payoffError for a incomplete {@link LppHtmlPayoff}
     *
     * @param lppHtmlPayoff Incomplete lppHtmlPayoff
     * @return Generated {@link LppPayoffError}
     */
    public static LppPayoff generatePayoffError(LppHtmlPayoff lppHtmlPayoff) {
        // No message is set on this error.
        LppPayoffError err = new LppPayoffError();
        return err;
    }

    /**
     * Creates a payoffError for a incomplete {@link LppRichPayoff}
     *
     * @param lppRichPayoff Incomplete lppRichPayoff
     * @return Generated {@link LppPayoffError}
     */
    public static LppPayoff generatePayoffError(LppRichPayoff lppRichPayoff) {
        // No message is set on this error.
        LppPayoffError err = new LppPayoffError();
        return err;
    }

    /**
     * Creates a payoffError for a incomplete {@link LppURLPayoff}
     *
     * @param lppURLPayoff Incomplete lppURLPayoff
     * @return Generated {@link LppPayoffError}
     */
    public static LppPayoff generatePayoffError(LppURLPayoff lppURLPayoff) {
        LppPayoffError err = new LppPayoffError();
        StringBuilder errMSG = new StringBuilder();

        // The precedence matches the SQR message: when both fields are missing they are named
        // together, and otherwise name is reported before url.
        errMSG.append("Original LppPayoff Type: ").append(lppURLPayoff.getLppPayoffType().getType()).append(" ");
        if (lppURLPayoff.getName() == null && lppURLPayoff.getUrl() == null) {
            errMSG.append("Missing fields \"name\" and \"url\"");
        } else if (lppURLPayoff.getName() == null) {
            errMSG.append("Missing Field \"name\"");
        } else if (lppURLPayoff.getUrl() == null) {
            errMSG.append("Missing Field \"url\"");
        } else {
            errMSG.append("Unknown reason for payoff error");
        }

        err.setErrorMessage(errMSG.toString());
        return err;
    }

    /**
     * Creates a payoffError for a incomplete {@link LppCustomPayoff}
     *
     * @param lppCustomPayoff Incomplete lppCustomPayoff
     * @return Generated {@link LppPayoffError}
     */
    public static LppPayoff generatePayoffError(LppCustomPayoff lppCustomPayoff) {
        // No message is set on this error.
        LppPayoffError err = new LppPayoffError();
        return err;
    }

    /**
     * Creates a payoffError for a incomplete {@link LppPayoff}
     *
     * @param lppPayoff Incomplete lppPayoff
     * @return Generated {@link LppPayoffError}
     */
    public static LppPayoff generatePayoffError(LppPayoff lppPayoff) {
        // Overloads are chosen by the argument's static type. A subclass instance held in an
        // LppPayoff variable therefore lands here and gets only this generic message.
        LppPayoffError err = new LppPayoffError();
        if (lppPayoff.getLppPayoffType() == null) {
            err.setErrorMessage("No valid lppPayoff type delivered");
        } else {
            err.setErrorMessage("Unknown error");
        }
        return err;
    }

}

/*
 * Checks a layout-based rich payoff in four steps: the payoff and its payoff data exist, its
 * content is well formed, its actions are valid, and its layout version equals the one supported
 * version. Presence and content failures throw InvalidRichPayoffException, and a version mismatch
 * throws UnsupportedRichPayoffVersionException. Invalid actions are removed from the payoff rather
 * than raising an error, so validation changes its argument.
 */
package com.hp.linkreadersdk.coins.payoff.validator;

import com.hp.linkreadersdk.coins.action.CoinActionType;
import com.hp.linkreadersdk.coins.action.error.UnknownCoinActionType;
import com.hp.linkreadersdk.coins.payoff.ContentType;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.coins.payoff.PayoffData;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Singleton;

@Singleton
public class RichPayoffValidator {
    private static int SUPPORTED_VERSION = 1;

    /**
     * The presence check runs first because the later steps dereference the payoff data and
     * actions. Actions are pruned even if the version check then throws.
     */
    public void validatePayoff(LayoutPayoff lrRichPayoff) throws InvalidRichPayoffException, UnsupportedRichPayoffVersionException {
        validateHasDeserializedData(lrRichPayoff);
        validateContent(lrRichPayoff);
        validateActions(lrRichPayoff);
        isSupported(lrRichPayoff);
    }

    private void validateContent(LayoutPayoff lrRichPayoff) throws InvalidRichPayoffException {
        PayoffData.Data data = lrRichPayoff.getPayoffData().getData();
        if (isABrokenPayoff(data)) {
            throw new InvalidRichPayoffException(lrRichPayoff);
        }
    }

    /**
     * The ContentType parse in hasEmptyImageURL is reached only when every earlier condition is
     * false, which means the type string is non-null and accepted by ContentType.isValid.
     */
    private boolean isABrokenPayoff(PayoffData.Data data) {
        return  data == null || data.getContent() == null
                || data.getContent().getData() == null || data.getContent().getData().getURL() == null
                || data.getContent().getData().getURL().isEmpty()
                || data.getContent().getType() == null
                || !ContentType.isValid(data.getContent().getType())
                || hasEmptyImageURL(data);
    }

    private boolean hasEmptyImageURL(PayoffData.Data data) {
        // Upper-casing with an English locale keeps the enum lookup independent of the device
        // locale; for example, video becomes VIDEO.
        ContentType type = ContentType.valueOf(data.getContent().getType().toUpperCase(Locale.ENGLISH));
        // Only VIDEO and YOUTUBE content require a non-empty image URL; other types pass this
        // check whatever their image URL.
        return (type.equals(ContentType.VIDEO) || type.equals(ContentType.YOUTUBE)) &&
                (data.getContent().getData().getImageURL() == null ||
                data.getContent().getData().getImageURL().isEmpty());
    }

    private void validateHasDeserializedData(LayoutPayoff lrRichPayoff) throws InvalidRichPayoffException {
        if(lrRichPayoff == null || lrRichPayoff.getPayoffData() == null)   {
            throw new InvalidRichPayoffException(lrRichPayoff);
        }
    }

    private void validateActions(LayoutPayoff lrRichPayoff) {
        List<PayoffAction> brokenActions = new ArrayList<>();
        // Broken actions are collected in a separate list and removed only after this loop ends,
        // so removal never happens while getActions is being iterated.
        for (PayoffAction action : lrRichPayoff.getActions()) {
            try {
                CoinActionType coinActionType = CoinActionType.valueOf(action);
                if (!coinActionType.validate(action)) {
                    brokenActions.add(action);
                }
            } catch (UnknownCoinActionType unknownCoinActionType) {
                //unknown action types are treated as broken
                brokenActions.add(action);
            }
        }

        // If any broken Actions exists, they will be eliminated from the payoff action list
        for (PayoffAction action : brokenActions) {
            lrRichPayoff.removePayoffAction(action);
        }
    }

    private void isSupported(LayoutPayoff lrRichPayoff) throws UnsupportedRichPayoffVersionException {
        // This is an exact match against SUPPORTED_VERSION (1), so both older and newer layout
        // versions are rejected.
        if (lrRichPayoff.getLayoutVersion() != SUPPORTED_VERSION) {
            throw new UnsupportedRichPayoffVersionException(lrRichPayoff.getLayoutVersion(), SUPPORTED_VERSION);
        }
    }
}

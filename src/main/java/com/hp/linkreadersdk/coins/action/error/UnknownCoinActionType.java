package com.hp.linkreadersdk.coins.action.error;

/**
 * A payoff action whose type names no coin action.
 */
public class UnknownCoinActionType extends Exception {
    public UnknownCoinActionType(String type) {
        super("Unknown coin action type: " + type);
    }
}

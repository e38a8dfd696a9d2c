/*
 * Creates the CoinAction subclass that matches a payoff action's type and caches up to ten of
 * them, keyed by the payoff action's hash code. A cache hit reuses the existing action but rebinds
 * it to the caller's activity. The factory subscribes to the bus, so a coin preference change
 * event clears the cache and the next lookup builds fresh actions.
 */
package com.hp.linkreadersdk.coins.action;

import android.app.Activity;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.hp.linkreadersdk.coins.action.error.UnknownCoinActionType;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CoinActionFactory {

    private static final int CACHE_SIZE = 10;
    /**
     * Guava evicts entries once the cache holds more than CACHE_SIZE actions.
     */
    private final Cache<Integer, CoinAction> actionCache = createActionCache();

    @Inject
    public CoinActionFactory(Bus bus) {
        bus.register(this);
    }

    private Cache<Integer, CoinAction> createActionCache() {
        return CacheBuilder.newBuilder().maximumSize(CACHE_SIZE).build();
    }

    public CoinAction actionForPayoff(final PayoffAction payoffAction, final Activity context) throws
            UnknownCoinActionType {
        try {
            // Cache.get runs the callable only on a miss, and any checked exception it throws
            // comes back wrapped in an ExecutionException.
            final CoinAction action = actionCache.get(payoffAction.hashCode(), new Callable<CoinAction>() {
                @Override
                public CoinAction call() throws Exception {
                    try {
                        return createActionForPayoff(payoffAction, context);
                    } catch (UnknownCoinActionType coinActionTypeError) {
                        // The original error is dropped here; the outer catch rebuilds an
                        // UnknownCoinActionType from the payoff's type string.
                        throw new Exception();
                    }
                }
            });
            // A cached action may still point at an older activity, so the current one is set on
            // every call, hit or miss.
            action.setContext(context);
            return action;
        } catch (ExecutionException e) {
            throw new UnknownCoinActionType(payoffAction.getType());
        }
    }

    private CoinAction createActionForPayoff(PayoffAction payoffAction, Activity context) throws UnknownCoinActionType {
        CoinAction action;
        // CoinActionType.valueOf throws UnknownCoinActionType for a type string that matches no
        // constant, before any action is built.
        switch (CoinActionType.valueOf(payoffAction)) {
            case SHARE:
                action = new ShareAction(payoffAction, context);
                break;
            case WEBPAGE:
                action = new URLAction(payoffAction, context);
                break;
            case CONTACT:
                action = new ContactAction(payoffAction, context);
                break;
            case EMAIL:
                action = new EmailAction(payoffAction, context);
                break;
            case SMS:
                action = new SMSAction(payoffAction, context);
                break;
            case CALL:
                action = new PhoneAction(payoffAction, context);
                break;
            case EVENT:
                action = new CalendarEventAction(payoffAction, context);
                break;
            default:
                throw new UnknownCoinActionType(payoffAction.getType());
        }
        return action;
    }

    @Subscribe
    public void onCoinPreferenceChange(CoinPreferenceChangeEvent coinPreferenceChangeEvent) {
        // Drops every cached action, so later lookups construct new ones.
        actionCache.invalidateAll();
    }

    public static class CoinPreferenceChangeEvent {

    }
}

package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.ResultHandler;

/**
 * Receives an action's result, or its error, on the main thread. It is the main SDK's ResultHandler, so an
 * action can hand it to a main service as it is.
 */
public interface ResultListener<T> extends ResultHandler<T> {
}

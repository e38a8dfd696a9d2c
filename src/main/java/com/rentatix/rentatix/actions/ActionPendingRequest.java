package com.rentatix.rentatix.actions;

/**
 * An action that the Me screen keeps a field for and cancels as it goes; no screen starts one.
 */
public abstract class ActionPendingRequest extends DataManagerAction<Object> {

    protected ActionPendingRequest(ResultListener<Object> listener) {
        super(listener);
    }
}

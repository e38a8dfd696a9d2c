package com.rentatix.rentatix.actions;

/**
 * An action that the Me screen keeps a field for and cancels as it goes; no screen starts one.
 */
public abstract class ActionExtraRequest extends DataManagerAction<Object> {

    protected ActionExtraRequest(ResultListener<Object> listener) {
        super(listener);
    }
}

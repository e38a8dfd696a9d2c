/*
 * Asks the SDK's QueryService for one aura by id and wraps the SDK aura in the app's Aura type;
 * the class is left open so that AuraLoadAction can reuse this fetch.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.application.DataManager;

/**
 * Fetches an aura by its id (the main SDK's QueryService, whose cache holds it at its revision).
 */
public class FetchAuraAction extends DataManagerAction<Aura> {

    private final String auraId;

    public FetchAuraAction(String auraId, ResultListener<Aura> listener) {
        super(listener);
        this.auraId = auraId;
    }

    @Override
    protected void run(DataManager dataManager) throws RentatixException {
        QueryService.getService(dataManager.getRentatixContext()).getAura(auraId, null,
                new ResultHandler<com.rentatix.aurasmasdk.Aura>() {
                    @Override
                    public void handleResult(com.rentatix.aurasmasdk.Aura aura, Throwable error) {
                        // A null aura stays null instead of being wrapped, and the error is passed
                        // on as given.
                        finish(aura == null ? null : new Aura(aura), error);
                    }
                });
    }
}

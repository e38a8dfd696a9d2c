package com.rentatix.rentatix.actions;

import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.application.DataManager;

import java.util.List;

/**
 * Removes the user's auras from the server, one after another (ActionDeleteAura, whose removal the aura
 * tracker's listeners hear). The first failure ends it.
 */
public final class ActionDeleteAuras extends DataManagerAction<Void> {

    private final List<Aura> auras;
    private DataManager dataManager;
    private int removed;

    public ActionDeleteAuras(List<Aura> auras, ResultListener<Void> listener) {
        super(listener);
        this.auras = auras;
    }

    @Override
    protected void run(DataManager dataManager) {
        this.dataManager = dataManager;
        removeNext();
    }

    private void removeNext() {
        if (removed == auras.size()) {
            finish(null, null);
            return;
        }
        dataManager.execute(new ActionDeleteAura(auras.get(removed++), (done, error) -> {
            if (error != null) {
                finish(null, error);
            } else {
                removeNext();
            }
        }));
    }
}

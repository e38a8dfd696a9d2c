package com.hp.linkreadersdk.utils;

import javax.inject.Inject;

/**
 * Named in the library's module; no code of the library builds its dialogs through it yet.
 */
public class ChooseApplicationDialogFactory {

    @Inject
    public ChooseApplicationDialogFactory() {
    }
}

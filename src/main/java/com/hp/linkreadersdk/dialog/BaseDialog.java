/*
 * Base DialogFragment that fills its injected fields, including the bus, from the library's object
 * graph when the dialog is created.
 */
package com.hp.linkreadersdk.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.hp.linkreadersdk.Injector;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Base of the library's dialogs, with the library's bus.
 */
public class BaseDialog extends DialogFragment {
    @Inject
    protected Bus bus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs after super.onCreate, so bus stays null until onCreate has run.
        Injector.getObjectGraph().inject(this);
    }
}

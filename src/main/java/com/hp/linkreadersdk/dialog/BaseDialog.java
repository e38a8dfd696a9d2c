package com.hp.linkreadersdk.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.hp.linkreadersdk.Injector;
import com.squareup.otto.Bus;

/**
 * Base of the library's dialogs, with the library's bus.
 */
public class BaseDialog extends DialogFragment {
    protected Bus bus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bus = Injector.getObjectGraph().get(Bus.class);
    }
}

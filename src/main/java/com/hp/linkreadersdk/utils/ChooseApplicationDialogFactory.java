/*
 * Creates a ChooseApplicationDialog whose inputs travel as fragment arguments, so they survive the
 * fragment being recreated.
 */
package com.hp.linkreadersdk.utils;

import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.hp.linkreadersdk.dialog.ChooseApplicationDialog;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Builds the dialog that offers the apps able to take a shared text.
 */
public class ChooseApplicationDialogFactory {

    @Inject
    public ChooseApplicationDialogFactory() {
    }

    public ChooseApplicationDialog create(String shareContent, String shareLabel, List<ResolveInfo> applications) {
        ChooseApplicationDialog dialog = new ChooseApplicationDialog();
        Bundle arguments = new Bundle();
        arguments.putString(ChooseApplicationDialog.SHARE_CONTENT, shareContent);
        arguments.putString(ChooseApplicationDialog.SHARE_LABEL, shareLabel);
        // The list is copied into an ArrayList, as putParcelableArrayList requires. A null
        // applications list throws NullPointerException here.
        arguments.putParcelableArrayList(ChooseApplicationDialog.APPLICATIONS, new ArrayList<>(applications));
        dialog.setArguments(arguments);
        return dialog;
    }
}

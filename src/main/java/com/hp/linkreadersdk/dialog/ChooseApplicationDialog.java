/*
 * Shows a list of applications in an alert dialog and, on a tap, sends the share content and label
 * to the chosen application's activity. The content, the label and the list all come from fragment
 * arguments read in onCreate, which must run before onCreateDialog builds the list from them.
 */
package com.hp.linkreadersdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.utils.Log;
import com.hp.linkreadersdk.utils.ShareIntentFactory;

import java.util.ArrayList;

public class ChooseApplicationDialog extends BaseDialog {

    public static final String SHARE_CONTENT = "SHARE_CONTENT";
    public static final String SHARE_LABEL = "SHARE_LABEL";
    /**
     * Argument key for the list of ResolveInfo entries; unlike the two share keys, onCreate does
     * not check for it.
     */
    public static String APPLICATIONS = "Applications";
    private String shareContent;
    private String shareLabel;
    ShareIntentFactory intentFactory;
    private ArrayList<ResolveInfo> applicationsInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both share keys are required; a missing one fails here with IllegalArgumentException
        // before any dialog is built.
        if (!getArguments().containsKey(SHARE_CONTENT) || !getArguments().containsKey(SHARE_LABEL)) {
            throw new IllegalArgumentException("ChooseApplicationDialog created without share content or share label");
        }

        this.shareContent = getArguments().getString(SHARE_CONTENT);
        this.shareLabel = getArguments().getString(SHARE_LABEL);
        this.intentFactory = new ShareIntentFactory();
        this.applicationsInfo = getArguments().getParcelableArrayList(APPLICATIONS);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.share_dialog_title));

        final ChooseApplicationListAdapter adapter = new ChooseApplicationListAdapter(getActivity(), R.layout.share_item, applicationsInfo);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                startIntent(adapter, position);
            }
        });

        return builder.create();
    }

    private void startIntent(ChooseApplicationListAdapter adapter, int position) {
        ResolveInfo item = adapter.getItem(position);
        Log.i("LIVELINK_SDK", "selected package " + item.activityInfo.packageName);
        // A new send intent is built for each tap and pinned to the tapped entry by package and
        // activity class name, so it goes straight to that activity.
        Intent chosen = intentFactory.createSendIntent(shareContent, shareLabel);
        chosen.setClassName(item.activityInfo.packageName, item.activityInfo.name);

        getActivity().startActivity(chosen);
    }
}

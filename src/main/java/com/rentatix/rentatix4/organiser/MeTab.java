/*
 * Shows the profile page as a tab host with three tabs, each backed by its own fragment class and
 * labelled by an inflated indicator view. Tab content lives in the child fragment manager, while
 * onPause empties the back stack of the manager this fragment is attached to, unless a
 * createChannel entry is on top.
 */
package com.rentatix.rentatix4.organiser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentatix.rentatix.R;

public class MeTab extends Fragment {

    @Override
    public void onPause(){
        //remove any fragments inside MeTab
        super.onPause();
        //don't clear the stack if the top entry is createChannel
        int position = getFragmentManager().getBackStackEntryCount()-1;
        if( position != -1 ) {
            FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(position);
            if (backEntry.getName().equalsIgnoreCase("createChannel")) {
                return;
            }
        }
        //pop every entry on the back stack
        for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++)
            getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.rentatix_me_tabs, container,false);
        FragmentTabHost tabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
        TextView myAuraTitleView = (TextView) inflater.inflate(R.layout.rentatix_profile_tab_indicator, null, false);
        myAuraTitleView.setText(getString(R.string.rentatix_my_auras_text));
        TextView followTitleView = (TextView) inflater.inflate(R.layout.rentatix_profile_tab_indicator, null, false);
        followTitleView.setText(getString(R.string.rentatix_Following));
        TextView settingsTitleView = (TextView) inflater.inflate(R.layout.rentatix_profile_tab_indicator, null, false);
        settingsTitleView.setText(getString(R.string.rentatix_settings_text));
        // setup must run before addTab; the child fragment manager keeps the tab fragments apart
        // from the manager that holds this fragment.
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        // Each tab's tag is the same localized string as its label, so the tags change with the
        // locale.
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.rentatix_my_auras_text)).setIndicator(myAuraTitleView), MyAurasMeTab.class, null);
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.rentatix_Following)).setIndicator(followTitleView), FollowingMeTab.class, null);
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.rentatix_settings_text)).setIndicator(settingsTitleView), AccountMeTab.class, null);

        return v;
    }
}

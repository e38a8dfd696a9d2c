/*
 * Runs the main three-page pager (profile, explore, create) and puts every page but Explore behind
 * login. Page changes pass through the listener, which updates first-time walkthrough hints via
 * the adapter, turns the camera flash off on leaving Create and opens the login screen for
 * signed-out users. Sub-screens are started for result with their own request codes, and
 * onActivityResult either recreates the activity so the pages are rebuilt with the new login or
 * edit state, or moves the pager back to Explore. Two receivers, registered in onCreate and
 * removed in onDestroy, recreate on a new aura and warn when connectivity is lost.
 */
package com.rentatix.rentatix4.organiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.LoginOptionActivity;
import com.rentatix.rentatix4.create.SelectOverlayTabsActivity;
import com.rentatix.rentatix4.create.TakePictureFragment;
import com.rentatix.rentatix4.util.FirstTimeWalkthroughHelper;
import com.rentatix.aurasmaplugin.AurViewActivity;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.util.ALog;

public class OrganiserFragmentActivity extends FragmentActivity {
    private static final ALog LOG = new ALog("OrganiserFragmentActivity");
    static final int SENDING_TAB_CODE = 12;
    /**
     * Request codes for screens started from here, matched in onActivityResult;
     * JUST_LOGGED_IN_RESULT and JUST_EDITED_RESULT are result codes those screens may return.
     */
    public static final int LOG_IN_NUM = 202;
    public static final int CHAN_INFO_NUM = 222;
    public static final int SEARCH_NUM = 322;
    public static final int VIEWFINDER_NUM = 422;
    public static final int JUST_LOGGED_IN_RESULT = 331;
    public static final int JUST_EDITED_RESULT = 341;

    /**
     * Page shown before the current change; the listener reads it before overwriting it, and
     * checkFTWT compares against it.
     */
    private int currentPage;

    /**
     * Pager indices; they must match the switch in getItem and the count of 3.
     */
    private static final int PROFILE_POSITION = 0;
    private static final int EXPLORE_POSITION = 1;
    private static final int CREATE_POSITION = 2;


    private AuthService authService;
    OrganiserViewAdapter adapter;
    ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the service cannot be obtained, authService stays null and every check below treats
        // the user as signed out.
        try {
            authService = AuthService.getService(RentatixContextHolder.getRentatixContext(this));
        } catch (RentatixException e) {
            LOG.error("getService failed:", e);
        }

        setContentView(R.layout.rentatix_organiser_fragment_activity);

        viewPager = (ViewPager) findViewById(R.id.rentatix_fragmnet_pager);

        // Pager listener over the screens
        adapter = new OrganiserViewAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // checkFTWT runs while currentPage still holds the previous page, so its position
                // != currentPage test detects a real move.
                adapter.checkFTWT(position);
                // Position 1 is Explore, open to everyone; e.g. a signed-out swipe to 0 opens the
                // login screen, and a cancelled login moves the pager back to 1 in
                // onActivityResult.
                if((authService != null && authService.getState()== AuthState.User) || position==1) {
                    // Leaving Create turns the flash off, e.g. on a move from 2 to 1 once that
                    // fragment has been built.
                    if (currentPage == CREATE_POSITION && position != currentPage && adapter.takePictureFragment != null)
                        adapter.takePictureFragment.setFlash(false);
                } else{
                    //if user hasn't logged in, he doesn't have access to other tabs except Explore
                    Intent loginOptionIntent = new Intent(OrganiserFragmentActivity.this, LoginOptionActivity.class);
                    startActivityForResult(loginOptionIntent, LOG_IN_NUM);
                }
                // Recorded even when login is launched, so the later return to Explore after a
                // cancel counts as a change from the gated page.
                currentPage = position;

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Also runs on each scroll callback, where position is the page at the left edge
                // of the scroll, not necessarily the target page.
                adapter.checkFTWT(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(EXPLORE_POSITION);

        // The new-aura receiver uses the app-local broadcast manager while connectivity changes
        // come from the system, so onDestroy unregisters each through its matching manager.
        LocalBroadcastManager.getInstance(this).registerReceiver (newAuraReceiver, new IntentFilter("com.rentatix.rentatix.newauracreated"));
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    @Override
    public void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newAuraReceiver);
            unregisterReceiver(connectivityReceiver);

        } catch (IllegalArgumentException e) {
            LOG.error("Error calling unregisterReceiver on broadcast receivers", e);
        }
        super.onDestroy();
    }

    private BroadcastReceiver newAuraReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("newAuraCreated"))
            {
                // recreate rebuilds the activity and with it all pager pages.
                recreate();
            }
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();

            if (extras != null)
            {
                // A missing noConnectivity extra reads as false, so only an explicit loss shows
                // the toast.
                if (extras.getBoolean("noConnectivity"))
                {
                    LOG.warn("No connectivity - app may not work correctly.");
                    Toast.makeText(getApplicationContext(),
                                    R.string.rentatix_connectivity_warning,
                                    Toast.LENGTH_LONG).show();
                }
            }
        }
    };


    void launchChannelInfo(String channelId) {

        Intent selectOverlaysIntent = new Intent(this,ChannelInfoActivity.class);
        selectOverlaysIntent.putExtra("channelId",channelId);
        startActivityForResult(selectOverlaysIntent, CHAN_INFO_NUM);
    }

    void launchSearch() {

        Intent selectOverlaysIntent = new Intent(this,SearchActivity.class);
        startActivityForResult(selectOverlaysIntent, SEARCH_NUM);
    }

    void launchViewfinder(){
        Intent selectOverlaysIntent = new Intent(this, AurViewActivity.class);
        startActivityForResult(selectOverlaysIntent, VIEWFINDER_NUM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success from login, or a logged-in or edited result from channel info, search or the
        // viewfinder, recreates the activity so the pages are built again with the current auth
        // state.
        if( (requestCode==LOG_IN_NUM && resultCode== RESULT_OK) ||
            (requestCode==CHAN_INFO_NUM && resultCode==JUST_LOGGED_IN_RESULT)||
            (requestCode==CHAN_INFO_NUM && resultCode==JUST_EDITED_RESULT)||
            (requestCode==SEARCH_NUM && resultCode==JUST_LOGGED_IN_RESULT)||
            (requestCode==SEARCH_NUM && resultCode==JUST_EDITED_RESULT)||
            (requestCode==VIEWFINDER_NUM && resultCode==JUST_LOGGED_IN_RESULT)) { //logged in or edited, recreate tabs
            recreate();
        } else if (requestCode==LOG_IN_NUM && resultCode==RESULT_CANCELED)
        { //cancelled login, shift the view pager back to Explore
            if(viewPager!=null)
                viewPager.setCurrentItem(EXPLORE_POSITION);
        }else if (requestCode == 102 && resultCode == RESULT_OK ) {
            // returned from aura creation
            viewPager.setCurrentItem(EXPLORE_POSITION);

        }
    }



    private class OrganiserViewAdapter extends FragmentStatePagerAdapter {
        /**
         * The most recent Explore and Create fragments built by getItem; each is null until built,
         * hence the null checks before every use.
         */
        ExploreTab exploreTab;
        TakePictureFragment takePictureFragment;

        public OrganiserViewAdapter(FragmentManager fm) {
            super(fm);
        }

        void checkFTWT(int position){
            // For a signed-out user on Explore the walkthrough hint is hidden whenever this runs.
            if((authService == null || authService.getState() != AuthState.User) && position==EXPLORE_POSITION) {
                if(exploreTab!=null)
                    exploreTab.hideFTWT();
            }

            // Otherwise hints are hidden only on a move to another page once the walkthrough is
            // marked done.
            if(position!=currentPage && FirstTimeWalkthroughHelper.isFTWTDone(OrganiserFragmentActivity.this)){//first time walkthrough already done
                if (position == CREATE_POSITION && takePictureFragment!=null)
                    takePictureFragment.hideFTWT();
                if (position == EXPLORE_POSITION && exploreTab!=null)
                    exploreTab.hideFTWT();


            }
        }

        @Override
        public Fragment getItem(int index) {

            // FragmentStatePagerAdapter calls this only when it needs a new fragment for a page,
            // so the stored references are replaced each time a page is rebuilt.
            switch (index) {
                case PROFILE_POSITION:
                    return new MeTab();
                case EXPLORE_POSITION:
                    exploreTab = new ExploreTab();
                    return exploreTab;
                case CREATE_POSITION:
                    takePictureFragment = new TakePictureFragment();
                    return takePictureFragment;

            }

            // Not reached for indices 0 to getCount()-1.
            return null;
        }

        @Override
        public int getCount() {
            // get item count - equal to number of tabs
            return 3;
        }

    }

    public void startProfile(View view){
        viewPager.setCurrentItem(PROFILE_POSITION);
    }

    public void startExploreOnCreateCancel(View view){
        // Records the walkthrough as done before returning to Explore.
        FirstTimeWalkthroughHelper.markFTWT(this);
        viewPager.setCurrentItem(EXPLORE_POSITION);
    }
    public void startExplore(View view){
        viewPager.setCurrentItem(EXPLORE_POSITION);
    }

    public void startCreate(View view){
        viewPager.setCurrentItem(CREATE_POSITION);
    }

    public void startCreateActivity(final byte[] imageBytes, final Rect cropRect) {
        // Posted to the UI thread so it can be called from any thread; request code 102 brings the
        // pager back to Explore once the overlay screen returns RESULT_OK.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent selectOverlaysIntent = new Intent(OrganiserFragmentActivity.this, SelectOverlayTabsActivity.class);
                selectOverlaysIntent.putExtra("fullImageBytes", imageBytes);
                selectOverlaysIntent.putExtra("cropRect", cropRect);
                startActivityForResult(selectOverlaysIntent, 102);
            }
        });
    }

}

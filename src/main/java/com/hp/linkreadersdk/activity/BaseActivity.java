/*
 * Base activity that fills its injected fields from the shared object graph in onCreate and then
 * styles the action bar. It uses the platform action bar when one exists and otherwise the support
 * library's. While the activity is between onResume and onPause it is registered on the event bus,
 * so subscriber methods in subclasses only receive events during that window. getStartingScanEntry
 * lets subclasses read the scan entry that was parcelled into the launching intent.
 */
package com.hp.linkreadersdk.activity;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.linkreadersdk.Injector;
import com.hp.linkreadersdk.Typefaces;
import com.hp.linkreadersdk.scan.ScanEntry;
import com.hp.linkreadersdk.utils.Log;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public abstract class BaseActivity extends AppCompatActivity {

    @Inject
    public Bus bus;

    public static final String ACTION_BAR_TITLE_TYPEFACE = "roboto_bold";
    public static final float ACTION_BAR_TITLE_SIZE_SP = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before injection and action bar setup; without the injection
        // step, bus stays null and onResume would throw.
        super.onCreate(savedInstanceState);

        //Inject dependencies
        Injector.getObjectGraph().inject(this);

        //setup ActionBar with common parameters
        setupActionBar();


    }

    /*
    * Helper function to get ScanEntry that was used to start this activity.
    *
    * */
    public ScanEntry getStartingScanEntry(){
        // Returns null when the launching intent carries no extra under this key.
        return getIntent().getParcelableExtra("PARTIAL_SCAN_ENTRY");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregister in onPause, so each resume registers the
        // activity exactly once.
        bus.register(this);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops event delivery before the activity starts
        // pausing.
        bus.unregister(this);
        super.onPause();
    }

    protected void setupActionBar(){
        ActionBar actionBar = getActionBar();
        // Without a platform action bar, the support library's action bar is configured instead.
        if (actionBar != null) {
            configureActionBarParameters(actionBar);
            configureActionBarTitleTextView(actionBar);
        } else if (getSupportActionBar() != null) {
            configureSupportActionBar(getSupportActionBar());
        }
    }

    private void configureSupportActionBar(android.support.v7.app.ActionBar supportActionBar){
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        // Looks up the support action bar view by the appcompat id and treats its first TextView
        // child as the title.
        View toolbar = findViewById(android.support.v7.appcompat.R.id.action_bar);
        if (toolbar instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) toolbar;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof TextView) {
                    TextView titleTextView = (TextView) group.getChildAt(i);
                    titleTextView.setTypeface(Typefaces.getTypeface(ACTION_BAR_TITLE_TYPEFACE, this));
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ACTION_BAR_TITLE_SIZE_SP);
                    // Returning after the first TextView styles only that child and skips the
                    // warning below.
                    return;
                }
            }
        }
        // Reached when the support action bar view is missing, is not a ViewGroup, or has no
        // TextView child.
        Log.w("LIVELINK_SDK", "Could not set ActionBar title typeface and size", null);
    }

    protected void configureActionBarTitleTextView(ActionBar actionBar){
        //workaround for ActionBar title configuration
        View restricted_actionbar = findViewById(Resources.getSystem().getIdentifier
                ("action_bar_title", "id", "android"));
        if(restricted_actionbar != null){
            TextView titleTextView = (TextView) restricted_actionbar;
            titleTextView.setTypeface(Typefaces.getTypeface(ACTION_BAR_TITLE_TYPEFACE, this));
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ACTION_BAR_TITLE_SIZE_SP);
        } else{
            Log.w("LIVELINK_SDK", "Could not set ActionBar title typeface and size", null);
        }

    }

    protected void configureActionBarParameters(ActionBar actionBar){
        // Standard mode shows neither tabs nor a list; the three flags show the title and the
        // home/up button.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

}

/*
 * Builds the organizer's bottom tab bar and turns two of its tabs into exit buttons. onCreate
 * fills tooltipTexts first, then adds the Auras, optional Create, Track, optional Find and Me
 * tabs, each indicator getting the tooltip registered for its tag. The Auras, Find and Me tabs
 * host activities that receive the caller's TabFrom value. The Create and Track tabs have no
 * content: touching them finishes the organizer with a result that carries the inner screen's tab
 * id. The Track tab only becomes usable once TrackTabHider runs, two seconds after its indicator
 * is built, and onResume makes both indicators clickable again.
 */
package com.rentatix.rentatix2.organizer;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.ToggleButton;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.FeatureFlags;
import com.rentatix.rentatix2.BusyDialog;
import com.rentatix.rentatix2.ChannelTooltipHelper;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix2.base.TabGroupActivity;
import com.rentatix.rentatix2.views.ActivityHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Tabbed UI of the organizer.
 */
public class OrganizerTabActivity extends TabActivity {
    /**
     * Maps each tab tag to its (title, content) string resource pair; createTabSpec dereferences
     * the entry for its tag, so a tag added without an entry here throws NullPointerException.
     */
    private Map<String, Pair<Integer, Integer>> tooltipTexts;
    LinearLayout createTabView;
    /**
     * Assigned in createTabSpec and dereferenced without a check in onResume and TrackTabHider, so
     * the Track tab must always be added in onCreate.
     */
    LinearLayout trackTabView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataManager.init(getApplicationContext()); // make sure the data manager is set up
        ActivityHelper.setupTitleBar(this);
        setContentView(R.layout.rentatix_bottom_tab);
        TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);

        Intent callingIntent = getIntent();

        // Must be filled before the first addTab call, because createTabSpec looks up the tooltip
        // for each tag it builds.
        tooltipTexts = new HashMap<String, Pair<Integer, Integer>>();
        tooltipTexts.put("Auras", new Pair<Integer, Integer>(R.string.rentatix_auras_tab_tooltip_title,
                R.string.rentatix_auras_tab_tooltip_content));
        if(FeatureFlags.createEnabled) {
            tooltipTexts.put("Create", new Pair<Integer, Integer>(R.string.rentatix_create_tab_tooltip_title,
                    R.string.rentatix_create_tab_tooltip_content));
            tooltipTexts.put("Me", new Pair<Integer, Integer>(R.string.rentatix_me_tab_tooltip_title,
                    R.string.rentatix_me_tab_tooltip_content));
        } else {
            // Without Create, the Me tab gets the following tooltip, matching the following title
            // that updateTitleForTab picks in the same case.
            tooltipTexts.put("Me", new Pair<Integer, Integer>(R.string.rentatix_tooltip_myauras_following_title,
                    R.string.rentatix_tooltip_myauras_following_content));
        }
        tooltipTexts.put("Track", new Pair<Integer, Integer>(R.string.rentatix_track_tab_tooltip_title,
                R.string.rentatix_track_tab_tooltip_content));
        if(FeatureFlags.findEnabled) {
            tooltipTexts.put("Find", new Pair<Integer, Integer>(R.string.rentatix_find_tab_tooltip_title,
                    R.string.rentatix_find_tab_tooltip_content));
        }

        // Defaults to 0 when the caller passes no TabFrom; the value is forwarded unchanged to
        // every tab that hosts an activity.
        int originTab = callingIntent.getIntExtra("TabFrom", 0);

        Intent intent = new Intent(this, AurasTab.class);
        intent.putExtra("TabFrom", originTab);
        tabHost.addTab(createTabSpec("Auras", R.drawable.rentatix_auras_tab_bg, intent));

        if(FeatureFlags.createEnabled) {
            // A null content intent is safe only because the touch listener consumes touches on
            // this indicator, so the host never opens the tab.
            tabHost.addTab(createTabSpec("Create", R.drawable.rentatix_add_aura_button, null));
        }

        tabHost.addTab(createTabSpec("Track", R.drawable.rentatix_featured_tab_bg, null));

        if(FeatureFlags.findEnabled) {
            Intent findTabIntent = new Intent(this, FindTab.class);
            findTabIntent.putExtra("TabFrom", originTab);
            tabHost.addTab(createTabSpec("Find", R.drawable.rentatix_find_tab_bg, findTabIntent));
        }

        intent = new Intent(this, MeTab.class);
        intent.putExtra("TabFrom", originTab);
        tabHost.addTab(createTabSpec("Me", R.drawable.rentatix_me_tab_bg, intent));

        TabWidget tabWidget = tabHost.getTabWidget();
        tabHost.setOnTabChangedListener(new TabChangeListener(this));

        String initialTab;
        // Only the hundreds digit is used: TabFrom 412 gives 4, which opens Find, or Auras when
        // Find is off; 503 opens Me; 0 or 120 opens Auras.
        switch(originTab / 100) {
            case 4:
                if(FeatureFlags.findEnabled) {
                    initialTab = "Find";
                }
                else {
                    initialTab = "Auras";
                }
                break;
            case 5:
                initialTab = "Me";
                break;
            default:
                initialTab = "Auras";
                break;
        }

        // Sets up the title and help toggle for the initial tab directly; later switches repeat
        // both through TabChangeListener.
        updateTitleForTab(initialTab);
        setupHelpToggle(initialTab);
        tabHost.setCurrentTabByTag(initialTab);
        tabWidget.setStripEnabled(false);
    }

    /**
     * Helper method to refresh the activity title.
     * @param title the tag of the tab whose title is shown
     */
    private void updateTitleForTab(String title) {
        // Track and Create match no branch and leave the title as it was; Find is matched only
        // while the Find flag is on.
        if (title.equals("Auras")) {
            ActivityHelper.setTitle(this, R.string.rentatix_browse_tab_name);
        }
        else if (title.equals("Find") && FeatureFlags.findEnabled) {
            ActivityHelper.setTitle(this, R.string.rentatix_find_tab_name);
        }
        else if (title.equals("Me")){

            if(!FeatureFlags.createEnabled) {
                ActivityHelper.setTitle(this, R.string.rentatix_following_text);
            }
            else {
                if (DataManager.getInstance().getUserAccount().isLoggedIn()) {
                    ActivityHelper.setTitle(this, DataManager.getInstance().getUserAccount().getUsername());
                }
                else {
                    ActivityHelper.setTitle(this, R.string.rentatix_me_tab_name);
                }
            }
        }
    }
    @Override
    public void onResume(){
        super.onResume();

        DataManager.init(getApplicationContext());

        if(FeatureFlags.createEnabled)
        {
            // The touch listeners make these indicators unclickable before finishing, so coming
            // back to this activity restores them and clears any pressed state left from the
            // touch.
            createTabView.setClickable(true);
            createTabView.setPressed(false);
        }

        trackTabView.setClickable(true);
        trackTabView.setPressed(false);
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Id 0 is the BusyDialog that finishWithResult shows, so it is closed whenever the
            // activity pauses.
            dismissDialog(0);
        } catch (IllegalArgumentException e) {} // dialog is already dismissed
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // Releases the background of each indicator, including the Create and Track ones.
        for (int i=0; i< tabHost.getTabWidget().getTabCount();i++) {
            UiHelper.releaseBackground(tabHost.getTabWidget().getChildTabViewAt(i));
        }
    }

    @Override
    public void onBackPressed() {
        if(FeatureFlags.finishWithResultOnBack) {
            // Finishes without a data intent, unlike the Track and Create exits, which send
            // TabFrom.
            setResult(RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Consumes navigation and confirm keys while a view other than a text field
     * has focus.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no focused view every key takes the default path, and text fields keep their keys
        // because they are excluded here.
        if (((keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER)
            || keyCode == KeyEvent.KEYCODE_SPACE
            || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT)
            && (getWindow().getCurrentFocus() != null)
            && !(getWindow().getCurrentFocus() instanceof EditText)) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Package-private so TrackTabHider can attach it; as a field initializer it exists before
     * onCreate runs.
     */
    final View.OnTouchListener tabTouchListener = new TabTouchListener(this);

    /**
     * Initialised at construction so it is ready when onCreate builds the Create indicator through
     * createTabSpec.
     */
    private final View.OnTouchListener createTabTouchListener = new CreateTabTouchListener(this);
    /**
     * Set up the help toggle behaviour
     */
    private void setupHelpToggle(String tag) {
        ToggleButton helpToggle = (ToggleButton)findViewById(R.id.rentatix_activity_title_help);
        // A new listener replaces the old one on each tab change, because each listener keeps the
        // tag it was given.
        helpToggle.setOnCheckedChangeListener(new HelpToggleListener(this, tag));
    }

    private TabHost.TabSpec createTabSpec(String tag, int backgroundId, Intent intent)
    {
        LayoutInflater inflater = LayoutInflater.from(getTabHost().getContext());
        View view = inflater.inflate(R.layout.rentatix_tab_layout, null);
        ChannelTooltipHelper tooltipHelper = ChannelTooltipHelper.getInstance(this);
        // Registers the tooltip on the whole inflated indicator rather than on the inner layout.
        tooltipHelper.addTooltip(tooltipTexts.get(tag).first, tooltipTexts.get(tag).second, view, 501);
        final LinearLayout tv =
                (LinearLayout) view.findViewById(R.id.rentatix_tab_layout);
        tv.setBackgroundResource(backgroundId);
        // The Track indicator starts disabled and unclickable; the runnable posted below enables
        // it after 2 * 1000 = 2000 ms and only then attaches tabTouchListener.
        if("Track".equals(tag))
        {
            trackTabView = tv;
            trackTabView.setClickable(false);
            trackTabView.setEnabled(false);
            final TrackTabHider runnable = new TrackTabHider(this);
            Handler handler = new Handler();
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 2 * 1000);
        }
        else if(FeatureFlags.createEnabled && "Create".equals(tag)) {
            createTabView = tv;
            createTabView.setOnTouchListener(createTabTouchListener);
        }
        // Create and Track pass a null intent here, so they get no content.
        return getTabHost().newTabSpec(tag).setIndicator(view).setContent(intent);
    }

    /**
     * Sets the activity title to the given string
     * @param title the title to set
     */
    public final void setActivityTitle(String title) {
        ActivityHelper.setTitle(this, title);
    }

    /**
     * Returns the current activity title
     * @return the current activity title
     */
    public final String getActivityTitle() {
        return ActivityHelper.getTitle(this);
    }

    /**
     * Attaches the given activity to this tab activity
     * @param activity the activity to attach
     */
    public final void attachToActivity(Activity activity) {
        ActivityHelper.attach(activity, this);
    }

    /**
     * Detaches the given activity from this tab activity
     * @param activity the activity to detach
     */
    public final void detachFromActivity(Activity activity) {
        ActivityHelper.detach(activity, this);
    }

    /**
     * Show help for the given activity
     * @param a the activity to show help for
     */
    public final void showHelpFor(Activity a) {
        ActivityHelper.showHelp(a, this);
    }

    /**
     * Finishes the activity with result code {@code Activity.RESULT_FIRST_USER} and a TabFrom value
     */
    public final void finishWithResult() {
        // Id 0 makes onCreateDialog build a BusyDialog; onPause dismisses it.
        showDialog(0); // show progress dialog while finishing
        Intent result = new Intent();
        putCurrentTabExtra(result);
        setResult(RESULT_FIRST_USER, result);
        finish();
    }

    private void putCurrentTabExtra(Intent intent) {
        int tabId;
        try {
            // Expects this tab's activity to be a TabGroupActivity whose current child is an
            // ExpandableTab; a failed cast or a null along the way gives TabFrom 0, which onCreate
            // treats as the Auras tab.
            ExpandableTab tab =
                (ExpandableTab)((TabGroupActivity)getCurrentActivity()).getCurrentActivity();
            tabId = tab.getTabId();
        } catch (ClassCastException e) {
            tabId = 0;
        } catch (NullPointerException e) {
            tabId = 0;
        }
        intent.putExtra("TabFrom", tabId);
    }

    /* @see android.app.Activity#onCreateDialog(int, Bundle) */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        Dialog dialog;

        // Every id other than 0 becomes an ErrorDialog built from that id.
        if (id == 0) {
            dialog = new BusyDialog(this);
        } else {
            dialog = new ErrorDialog(this, id);
        }
        return dialog;
    }


    /**
     * A new tab: its title and its help toggle.
     */
    static final class TabChangeListener implements TabHost.OnTabChangeListener {
        private final OrganizerTabActivity organizer;

        TabChangeListener(OrganizerTabActivity organizer) {
            this.organizer = organizer;
        }

        @Override
        public void onTabChanged(String tag) {
            // Runs on every switch, so the help toggle always tracks the tab now shown.
            organizer.updateTitleForTab(tag);
            organizer.setupHelpToggle(tag);
        }
    }

    /**
     * The Track tab goes back to the AR view: the organizer ends with result 2 and the tab it was on.
     */
    static final class TabTouchListener implements View.OnTouchListener {
        private final OrganizerTabActivity organizer;

        TabTouchListener(OrganizerTabActivity organizer) {
            this.organizer = organizer;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returns true for every event, so the indicator's own click handling never runs and
            // the host never switches to the content-less Track tab.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Stays unclickable until onResume restores it, so repeated touches do not finish
                // the activity twice.
                view.setClickable(false);
                Intent result = new Intent();
                organizer.putCurrentTabExtra(result);
                // Result code 2 separates the Track exit from the Create exit, which uses
                // RESULT_FIRST_USER.
                organizer.setResult(2, result);
                organizer.finish();
            }
            return true;
        }
    }

    /**
     * The Create tab starts making an aura: the organizer ends with its result for it.
     */
    static final class CreateTabTouchListener implements View.OnTouchListener {
        private final OrganizerTabActivity organizer;

        CreateTabTouchListener(OrganizerTabActivity organizer) {
            this.organizer = organizer;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Like the Track listener, it consumes every touch; here the exit goes through
                // finishWithResult and its busy dialog.
                view.setClickable(false);
                organizer.finishWithResult();
            }
            return true;
        }
    }

    /**
     * The help toggle shows the tooltips of the tabs and of the screen the tab shows, and hides them.
     */
    static final class HelpToggleListener implements CompoundButton.OnCheckedChangeListener {
        private final OrganizerTabActivity organizer;
        private final String tag;

        HelpToggleListener(OrganizerTabActivity organizer, String tag) {
            this.organizer = organizer;
            this.tag = tag;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            // Toggles the tab tooltips first; the inner screen's help is shown only when the tab
            // hosts a TabGroupActivity with a current child.
            ActivityHelper.showTooltips(organizer, checked);
            // The local activity manager is searched by the tag fixed at construction; a tag with
            // no started activity yields null and skips the inner help.
            Activity tab = organizer.getLocalActivityManager().getActivity(tag);
            if (tab instanceof TabGroupActivity && ((TabGroupActivity) tab).getCurrentActivity() != null) {
                organizer.showHelpFor(((TabGroupActivity) tab).getCurrentActivity());
            }
        }
    }

    /**
     * Makes the Track tab usable, once the organizer has shown for a while.
     */
    static final class TrackTabHider implements Runnable {
        private final OrganizerTabActivity organizer;

        TrackTabHider(OrganizerTabActivity organizer) {
            this.organizer = organizer;
        }

        @Override
        public void run() {
            // Runs on the Handler created in createTabSpec, on the thread that built the
            // indicator.
            organizer.trackTabView.setEnabled(true);
            organizer.trackTabView.setClickable(true);
            organizer.trackTabView.setOnTouchListener(organizer.tabTouchListener);
        }
    }
}

/*
 * Runs one text search at a time and shows its results, and flips between the results panel and a
 * map panel. search cancels any running FindContentAction, hides the information text, turns the
 * screen's loading state on and hands a new action to the DataManager. Its SearchListener later
 * clears the pending search, turns loading off, and either shows the network error dialog or puts
 * the found items into the Results adapter. pause cancels a running search but leaves it recorded,
 * so resume, given the current FindActivity, runs the last text again.
 */
package com.rentatix.rentatix2.organizer;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.FindContentAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix2.views.CyclicViewFlipper;
import com.rentatix.rentatix2.views.FindResultView;
import com.rentatix.rentatix2.views.RentatixBasicListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the Find screen shows: the results of a text search, one FindResultView row each (the information
 * text when none is found), or, in map mode, the map of LocationSearchActivity, which searches the area it
 * shows.
 */
public final class FindController {

    private final CyclicViewFlipper flipper;
    private final LinearLayout filterBar;
    private final TextView infoText;
    private final Results results;
    /**
     * Not final because resume swaps in the resumed FindActivity; the listener reads it through
     * the controller when the result comes, so it reaches the current one.
     */
    private FindActivity activity;
    /**
     * The search in flight, set back to null by its listener; pause cancels it but keeps it set,
     * which is how resume knows to run it again.
     */
    private FindContentAction search;
    /**
     * The last searched text, run again by resume.
     */
    private String searchText;

    public FindController(CyclicViewFlipper flipper, EditText searchBox, FindActivity activity, boolean mapMode,
            LinearLayout grid, LinearLayout filterBar, ToggleButton modeToggle, TextView infoText) {
        this.flipper = flipper;
        this.activity = activity;
        this.filterBar = filterBar;
        this.infoText = infoText;
        results = new Results();
        ((RentatixBasicListView) flipper.findViewById(R.id.rentatix_searchListView)).setAdapter(results);
        // Called only after the list has its adapter; in map mode this starts the map at once.
        setMapMode(mapMode);
    }

    /**
     * Finds what holds the text; a search still running is dropped.
     */
    void search(String text) {
        // Only one search runs at a time: the earlier action is cancelled before the new one
        // replaces it.
        if (search != null) {
            search.cancel();
        }
        searchText = text;
        // Hidden while loading; the listener shows it again when the result is empty.
        infoText.setVisibility(View.GONE);
        activity.setLoading(true);
        search = new FindContentAction(text, new SearchListener(this));
        DataManager.getInstance().execute(search);
    }

    /**
     * Shows the map (started in the screen on its first showing) or the results.
     */
    void setMapMode(boolean mapMode) {
        // Fewer than two children means only the results panel is there. First setMapMode(true):
        // one child, so the map is started and added, and child 1 shows; a later call with true
        // finds two children and only flips.
        if (mapMode && flipper.getChildCount() < 2) {
            Window map = activity.getLocalActivityManager().startActivity("locationSearch",
                    new Intent(activity, LocationSearchActivity.class));
            flipper.addView(map.getDecorView());
        }
        flipper.setDisplayedChild(mapMode ? 1 : 0);
        filterBar.setVisibility(mapMode ? View.GONE : View.VISIBLE);
    }

    /**
     * The screen goes: a search still running is dropped, to be run again on resume.
     */
    public void pause() {
        // Loading is turned off here, since the cancelled search's listener will not turn it off.
        if (search != null) {
            search.cancel();
            activity.setLoading(false);
        }
    }

    public void resume(FindActivity findActivity) {
        // Set before search runs, because search calls setLoading on the activity.
        activity = findActivity;
        if (search != null) {
            search(searchText);
        }
    }

    /**
     * Shows the search's results, or the information text for none.
     */
    static final class SearchListener implements ResultListener<List<Object>> {

        private final FindController controller;

        SearchListener(FindController controller) {
            this.controller = controller;
        }

        @Override
        public void handleResult(List<Object> found, Throwable error) {
            // Cleared first, so a pause and resume after this result do not search again.
            controller.search = null;
            controller.activity.setLoading(false);
            // A null list counts as failure whatever the error is; the rows shown stay as they
            // were.
            if (found == null) {
                controller.activity.showDialog(R.string.rentatix_networkError);
                return;
            }
            // The list is replaced, not merged with earlier results.
            controller.results.found = found;
            controller.results.notifyDataSetChanged();
            // Shown only for a list that is empty but not null.
            controller.infoText.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The rows of the results.
     */
    static final class Results extends BaseAdapter {

        /**
         * Starts empty, so the list has no rows before the first result.
         */
        List<Object> found = new ArrayList<Object>();

        @Override
        public int getCount() {
            return found.size();
        }

        @Override
        public Object getItem(int position) {
            return found.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row positions serve as ids, so they mean nothing across searches.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FindResultView row = (FindResultView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.rentatix_find_result, parent, false));
            // Each item is bound as an Aura when it is one, and cast to Channel otherwise.
            if (getItem(position) instanceof Aura) {
                row.bindAura((Aura) getItem(position), null);
            } else {
                row.bindChannel((Channel) getItem(position), null);
            }
            return row;
        }
    }
}

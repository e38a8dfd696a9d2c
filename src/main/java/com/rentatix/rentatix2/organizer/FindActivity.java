/*
 * Hosts the search tab: a search box, a results/map mode toggle and a progress bar, with
 * searching, pausing, resuming and mode changes passed to FindController. The intent's TabFrom
 * extra picks the starting mode and getTabId encodes the current mode back in the same form. A
 * short tap outside the search box, and any start of loading, hides the soft keyboard.
 */
package com.rentatix.rentatix2.organizer;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix2.ChannelTooltipHelper;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix2.views.RentatixBasicListView;
import com.rentatix.rentatix2.views.CyclicViewFlipper;

/**
 * Activity responsible for the Find tab - showing search results
 * with a toggle between display modes
 */
public class FindActivity
		extends ActivityGroup
		implements ExpandableTab {

    private CyclicViewFlipper flipper;
    private EditText searchBox;
    private ProgressBar progressBar;

    ToggleButton modeToggle;

    /**
     * Built in onCreate; the key and toggle listeners and the lifecycle methods all call into it.
     */
    FindController findController;

	/**
	 * Set on ACTION_DOWN and read on ACTION_UP to measure how long a touch lasted.
	 */
	private long lastTouchTime;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		DataManager.initialize(getApplicationContext());
		setContentView(R.layout.rentatix_activity_find);

		this.searchBox = (EditText) findViewById(R.id.rentatix_findTextView);
		TextView infoText = (TextView) findViewById(R.id.rentatix_find_information_message);
		this.flipper = (CyclicViewFlipper) this
                .findViewById(R.id.find_activity_flipper);

        // Only the tens digit matters: for example 420 gives 20, which starts in map mode; the
        // form matches getTabId.
        int tabFrom = getIntent().getIntExtra("TabFrom", 0)%100;
		LinearLayout grid = (LinearLayout) findViewById(R.id.rentatix_find_grid_superlayout);
		LinearLayout filterBar = (LinearLayout) findViewById(R.id.rentatix_find_filter_bar);
		modeToggle = (ToggleButton) findViewById(R.id.rentatix_find_mode_toggle);

		ChannelTooltipHelper.getInstance(this).showTooltip(R.string.rentatix_tooltip_find_mapbutton_title,
                                        R.string.rentatix_tooltip_find_mapbutton_content, modeToggle, 502);

		this.findController = new FindController(flipper, searchBox, this, (tabFrom == 20), grid, filterBar, modeToggle, infoText);

	    this.searchBox.setOnKeyListener(new SearchKeyListener(this));

		this.modeToggle.setVisibility(View.VISIBLE);
		// Checked before the listener is attached, so this does not call setMapMode; the
		// controller already got the mode through its constructor.
		this.modeToggle.setChecked((tabFrom == 20) ? true : false);
		this.modeToggle.setOnCheckedChangeListener(new ModeToggleListener(this));

		this.progressBar = (ProgressBar) findViewById(R.id.rentatix_find_progress_bar);
		this.progressBar.setVisibility(View.GONE);
    }

	@Override
	public void onPause() {
		super.onPause();

		// The controller is paused after the activity.
		this.findController.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		DataManager.initialize(getApplicationContext());
		findController.resume(this);

		// refresh the search result list
		if(flipper != null) {
			// The results list redraws from its adapter's current data when the screen returns.
			RentatixBasicListView listView = (RentatixBasicListView) 
				flipper.findViewById(R.id.rentatix_searchListView);
			if(listView != null){
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to the parent tab activity when there is one; other keys take the default
		// path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(getParent() != null) {
				return getParent().onKeyDown(keyCode, event);
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN :
				lastTouchTime = SystemClock.elapsedRealtime();
				break;
			case MotionEvent.ACTION_UP :
				// For example, down at 1000 ms and up at 1120 ms gives 120, within the 150 ms
				// limit, so an up outside the search box hides the keyboard.
				long delta = SystemClock.elapsedRealtime() - lastTouchTime;
				if (delta <= 150
						&& UiHelper.isTouchOutside(ev, searchBox)) {
					// a short tap: hide the keyboard
					hideKeyboard();
				}
				break;
		}
		// The event always goes on to the normal dispatch, so hiding the keyboard never swallows a
		// touch.
		return super.dispatchTouchEvent(ev);
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		// With nothing focused there is no window token to hide against, so nothing is done.
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public final void setLoading(boolean isLoading){
		// The keyboard is hidden whether loading starts or stops.
		hideKeyboard();
		if(isLoading) {
			this.progressBar.setVisibility(View.VISIBLE);
		} else {
			this.progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The network error id keeps its own message; any other id shows the generic error, built
		// on the parent activity's context.
		if (id == R.string.rentatix_networkError) {
			return new ErrorDialog(getParent(), id);
		}
		return new ErrorDialog(getParent(), R.string.rentatix_error_dialog);
	}
	
	@Override
	public final int getTabId() {
		// 420 in map mode (checked), 410 otherwise, which onCreate reads back through TabFrom %
		// 100.
		return 400 + (modeToggle.isChecked() ? 2 : 1) * 10;
	}

	/**
	 * Enter in the search box finds its text.
	 */
	static final class SearchKeyListener implements View.OnKeyListener {
		private final FindActivity find;

		SearchKeyListener(FindActivity find) {
			this.find = find;
		}

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// Keys other than Enter return false so the search box still handles them.
			if (keyCode != KeyEvent.KEYCODE_ENTER) {
				return false;
			}
			// Enter is consumed on both down and up but searches only on up, so one press searches
			// once.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				find.findController.search(find.searchBox.getText().toString());
			}
			return true;
		}
	}

	/**
	 * The mode toggle shows the map (checked) or the results.
	 */
	static final class ModeToggleListener implements CompoundButton.OnCheckedChangeListener {
		private final FindActivity find;

		ModeToggleListener(FindActivity find) {
			this.find = find;
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// Checked switches the controller to the map, unchecked to the results.
			find.findController.setMapMode(checked);
		}
	}
}

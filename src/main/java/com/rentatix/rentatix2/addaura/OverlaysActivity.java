/*
 * Shows a paged grid of overlays from one of two sources, a searchable and filterable library or
 * the user's own, and lets the user add, enable, disable or delete their own, or pick one to build
 * an aura on. Loads run as DataManager actions. refresh fetches the library's filter kinds once,
 * then loadOverlays asks for a page, and OverlayResultListener either replaces or extends
 * displayedOverlays, which OverlayAdapter draws and ScrollListener pages from. Library pages are
 * kept per category in overlayCache, which is cleared on a search, a tab change, a change to the
 * user's overlays and each pause. New media goes through managed dialogs and onActivityResult to
 * CreateOverlayActivity and then, if the user agrees, to TakeTriggerPictureActivity, whose success
 * closes this activity with RESULT_OK.
 */
package com.rentatix.rentatix2.addaura;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rentatix.aurasmasdk.RemoveService;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationErrorEvent;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationEvent;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.jni.interfaces.AugmentationEventHandler;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.ActionDeleteAuras;
import com.rentatix.rentatix.actions.DataManagerAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.actions.ActionLoadDeviceOverlays;
import com.rentatix.rentatix.actions.ActionSearchOverlays;
import com.rentatix.rentatix.actions.ActionSetOverlayEnabled;
import com.rentatix.rentatix.actions.ActionLoadLibraryOverlays;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.application.AvailableFilters;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Tracker;
import com.rentatix.rentatix.data.ImageUpload;
import com.rentatix.rentatix.data.Upload;
import com.rentatix.rentatix.data.VideoUpload;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.network.RequestCallback;
import com.rentatix.rentatix2.ChannelPickerDialog;
import com.rentatix.rentatix2.ChannelTooltipHelper;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix2.analytics.AnalyticsTracker;
import com.rentatix.rentatix2.views.ActivityHelper;
import com.rentatix.rentatix2.views.ActivityHelper.HelpToggleListener;
import com.rentatix.rentatix2.views.RentatixGridView;
import com.rentatix.rentatix2.views.HeaderSyncRunnable;
import com.rentatix.rentatix2.views.OverlayDetailsView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * activity that shows all the overlays
 */
public class OverlaysActivity extends Activity implements AugmentationEventHandler, HeaderSyncRunnable {

	/**
	 * Managed dialog ids for showDialog. They share onCreateDialog's id space with the error
	 * dialogs, which are keyed by their message's string resource id, so ERROR_DIALOG is itself a
	 * string id.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private static final int ERROR_DIALOG = R.string.rentatix_error_dialog;
	protected static final int DETAILS_DIALOG = 1002;
	private static final int ADD_OVERLAY_DIALOG = 1003;
	/**
	 * Ids of the two photo-or-video choice dialogs: 3 leads to the camera, 4 to the gallery.
	 * Dialog ids and request codes are separate spaces, so this 4 does not clash with
	 * REQUEST_CODE_CAPTURE_IMAGE.
	 */
	private static final int OVERLAY_CHOOSE_IMAGE_HEROKU = 3;
	private static final int OVERLAY_CHOOSE_IMAGE_HEROKU_ALT = 4;
	/**
	 * Request codes for startActivityForResult. onActivityResult tells the returning activities
	 * apart by these alone, so each must stay distinct from the others; they are 1, 2, 4, 5, 6, 7
	 * and 1001.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 1;
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 4;
	private static final int REQUEST_CODE_PICK_VIDEO = 2;
	private static final int REQUEST_CODE_CAPTURE_VIDEO = 7;
	private static final int REQUEST_CODE_PICK_BLINKX_VIDEO = 5;
	private static final int REQUEST_CODE_CREATE_OVERLAY = 6;
	protected static final int REQUEST_CODE_TAKE_TRIGGER_PICTURE = 1001;
	/**
	 * The source whose overlays are shown. OverlayAdapter, ScrollListener, placeGrid and
	 * loadOverlays all branch on it, and chooseTab changes it before it rebuilds the tab's view.
	 */
	protected OverlaySource source;
	/**
	 * The overlay CreateOverlayActivity returned, kept while the create-aura question is open so
	 * CreateAuraConfirmListener can pass it on.
	 */
	Overlay pendingOverlay;
	/**
	 * Set by OverlayAdapter.onItemClick just before showDialog(DETAILS_DIALOG); onPrepareDialog
	 * reads it.
	 */
	Overlay detailsOverlay;
	/**
	 * Recreated in each onPrepareDialog for the details dialog and set to null by cleanup.
	 */
	OverlayDetailsView overlayDetailsView;
	RentatixGridView overlayGrid;
	private ProgressBar loadingBar;
	private TextView emptyText;
	private ProgressDialog progressDialog;
	private Dialog detailsDialog;
	private Tracker tracker;
	/**
	 * Grid column count: 4 on a tablet, otherwise 3, chosen in onCreate.
	 */
	int columns = 3;
	/**
	 * True while a page load runs. ScrollListener requests no page while it is set, and
	 * OverlayResultListener or a cache hit in loadOverlays clears it.
	 */
	boolean loading;
	/**
	 * The overlays the grid draws; null while a first page loads. showLoading sets it to null so
	 * the next result replaces it, and later pages are appended to the non-null list.
	 */
	List<Overlay> displayedOverlays;
	int animationDuration;
	/**
	 * Set by showFilters once the library's filter kinds arrive; until then refresh fetches those
	 * kinds instead of a page.
	 */
	boolean filtersLoaded;
	/**
	 * While set on the user's tab, each cell shows its enable toggle and delete button;
	 * EditToggleListener sets it.
	 */
	boolean editMode;
	LinearLayout filterLayout;
	LinearLayout searchFilterLayout;
	LinearLayout myOverlaysBar;
	ToggleButton deviceTab;
	ToggleButton libraryTab;
	ToggleButton allFilter;
	/**
	 * Tag of the filter that is on, "" for all. It is both the search category and the key into
	 * overlayCache.
	 */
	String currentCategory;
	/**
	 * Overlays per library page. ScrollListener uses it to tell a full page from the last, short
	 * one.
	 */
	int pageSize;
	boolean firstLoad;
	ToggleButton filterButton;
    LinearLayout gridContainer;
    RelativeLayout topNavBar;
    LinearLayout breadcrumbs;
    LinearLayout tabButtons;
    private EditText searchEdit;

	/**
	 * Library overlays loaded so far, keyed by category. The key holds no search text, so every
	 * path that changes what a category's search would return clears the map first.
	 */
	Map<String, List<Overlay>> overlayCache;
	ChannelPickerDialog confirmDialog = null;
	/**
	 * The media sent to CreateOverlayActivity by the last gallery or camera result.
	 */
	Upload pendingUpload;
	/**
	 * The overlay load in flight. OverlayResultListener sets it to null when its result comes,
	 * loadOverlays cancels it before starting another, and onDestroy cancels it.
	 */
	DataManagerAction<List<Overlay>> libraryAction = null;
	/**
	 * The filter-kinds load started by refresh; LibraryOverlaysCallback clears it when it answers.
	 */
	DataManagerAction<AvailableFilters> filterAction = null;
	/**
	 * elapsedRealtime of the last ACTION_DOWN, which dispatchTouchEvent uses to spot a short tap.
	 */
	private long touchDownTime;

	protected final OverlaySource getSource() {
        return this.source;
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DataManager.initialize(getApplicationContext());

		ActivityHelper.prepareWindow(this);

		setContentView(R.layout.rentatix_activity_overlays_layout);
		ActivityHelper.setTitle(this, R.string.rentatix_create_workflow_name);

		// Paging, animation and filter state start fresh on every creation, and the library is the
		// source shown first.
		this.pageSize = 24;
		this.loading = false;
		this.animationDuration = 300;
		this.filtersLoaded = false;
		this.currentCategory = "";
		this.firstLoad = true;
		this.source = OverlaySource.LIBRARY;

		this.overlayGrid = (RentatixGridView) this.findViewById(R.id.rentatix_overlaysGridView);

        // Four columns on a tablet and three elsewhere; the grid is told before any cell is drawn.
        if(UiHelper.isTablet(this)) {
            this.columns = 4;
        } else {
            this.columns = 3;
        }
        this.overlayGrid.setNumColumns(this.columns);

		this.overlayGrid.setRecyclerListener(new RecycleListener());
		this.overlayGrid.setOnScrollListener(new ScrollListener(this));

		this.loadingBar = (ProgressBar) this.findViewById(R.id.rentatix_progress_large);
		this.loadingBar.setIndeterminate(true);

		this.emptyText = (TextView) this.findViewById(R.id.rentatix_empty);

		this.allFilter = (ToggleButton) this.findViewById(R.id.rentatix_filter_all);

		// Empty at start, so the first library load of each category always goes to the server.
		this.overlayCache = new HashMap<String, List<Overlay>>();

		// Setup Help tooltip for the filter button.
		this.filterButton = (ToggleButton) this.findViewById(R.id.rentatix_overlay_filter_button);
        // The tooltip arguments are passed as they stand to ChannelTooltipHelper, which is also
        // used for the grid's tooltip below.
        ChannelTooltipHelper.getInstance(this).addTooltip(R.string.rentatix_tooltip_overlays_filter_title, R.string.rentatix_tooltip_overlays_filter_content, this.filterButton, 502);

        ToggleButton helpButton = (ToggleButton) this.findViewById(R.id.rentatix_activity_title_help);
        helpButton.setOnCheckedChangeListener(new HelpToggleListener(this));

        this.gridContainer = (LinearLayout) this.findViewById(R.id.rentatix_filter_and_frame_layout);
        this.tabButtons = (LinearLayout) this.findViewById(R.id.rentatix_overlays_tab_buttons);
        this.topNavBar = (RelativeLayout) this.findViewById(R.id.rentatix_topnavbar);
        this.breadcrumbs = (LinearLayout) this.findViewById(R.id.rentatix_overlays_breadcrumbs);
        ChannelTooltipHelper.getInstance(this).addTooltip(R.string.rentatix_tooltip_overlays_grid_title, R.string.rentatix_tooltip_overlays_grid_content, this.gridContainer, 505);

	    // Setup the tab buttons.
	    this.libraryTab = (ToggleButton) this.findViewById(R.id.rentatix_library_overlay_tab_button);
	    this.deviceTab = (ToggleButton) this.findViewById(R.id.rentatix_device_overlay_tab_button);
	    this.libraryTab.setOnCheckedChangeListener(new LibraryTabListener(this));
	    this.deviceTab.setOnCheckedChangeListener(new DeviceTabListener(this));

        this.searchEdit = (EditText) this.findViewById(R.id.rentatix_overlay_search_edit);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.searchEdit.getLayoutParams();
        // Margins of 15 dp left and 10 dp right, turned into pixels for this screen's density; the
        // field's existing params object is changed in place.
        params.setMargins((int) UiHelper.dpToPx(this.getResources(), 15), 0, (int) UiHelper.dpToPx(this.getResources(), 10), 0);

	    this.searchFilterLayout = (LinearLayout) this.findViewById(R.id.rentatix_search_filter_layout);

        // Every touch on the search and filter panel is consumed, so it does not reach the grid
        // beneath.
        this.searchFilterLayout.setOnTouchListener(new ConsumeTouchListener());

        this.filterButton.setOnCheckedChangeListener(new FilterToggleListener(this));

        // Posted so it runs after the first layout pass, when the bars have heights for placeGrid.
        // The grid's adapter and item click listener are attached only there.
        this.gridContainer.post(new LayoutReadyRunnable(this));
        this.searchEdit.setOnEditorActionListener(new SearchActionListener(this));

	    this.filterLayout = (LinearLayout) this.findViewById(R.id.rentatix_filter_layout);
	    this.myOverlaysBar = (LinearLayout) this.findViewById(R.id.rentatix_my_overlays_bar);

	    Button plusOverlayButton = (Button) this.myOverlaysBar.findViewById(R.id.rentatix_overlays_plus_button);
	    ToggleButton editOverlaysButton = (ToggleButton) this.myOverlaysBar.findViewById(R.id.rentatix_overlays_edit_button);
	    // The plus button holds the edit toggle so it can end edit mode. The toggle starts hidden,
	    // and OverlayResultListener shows it only when the user's tab has overlays.
	    plusOverlayButton.setOnClickListener(new PlusClickListener(this, editOverlaysButton));
	    editOverlaysButton.setOnCheckedChangeListener(new EditToggleListener(this));
	    editOverlaysButton.setVisibility(View.GONE);

	    if (this.source == OverlaySource.MY) {
	        this.filterLayout.setVisibility(View.GONE);
            this.searchFilterLayout.setVisibility(View.GONE);
	        this.myOverlaysBar.setVisibility(View.VISIBLE);
	    }
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

	    // Timing touches here sees every tap in the window before any child view handles it.
	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            this.touchDownTime = SystemClock.elapsedRealtime();
	            break;
            case MotionEvent.ACTION_UP:
                // A release within 150 ms of its press, outside the search field, hides the
                // keyboard; longer presses such as scroll gestures leave it up. The event goes on
                // to super either way.
                if (SystemClock.elapsedRealtime() - this.touchDownTime <= 150) {
                    if (UiHelper.isTouchOutside(event, this.searchEdit)) {
                        // Short tap: hide the soft keyboard.
                        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        View v = getCurrentFocus();
                        if (v != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
        }

        return super.dispatchTouchEvent(event);
    }

	@Override
	public void onResume() {
		super.onResume();

		// Skipped while finishing, so a closing activity starts no tracker or load.
		if (!this.isFinishing()) {

			// Hide reporter.
			DataManager.getInstance().getReporter().setVisibility(View.GONE);

			// Dismiss detailsDialog if showing.
			if (this.detailsDialog != null && this.detailsDialog.isShowing()) {
				// cleanup in onPause hid the details view and dropped it, so a details dialog
				// still up is closed instead of shown without its view.
				this.dismissDialog(DETAILS_DIALOG);
			}

			DataManager.initialize(this.getApplicationContext());

			// Create/setup tracker.
			if (this.tracker == null) {
				this.tracker = (Tracker) DataManager.getInstance().getTracker();
				this.tracker.trackerStart();
				this.tracker.setEventHandler(this);
			}

			// Cleared before refresh so a load still marked as running from before the pause does
			// not hold back ScrollListener's paging.
			this.loading = false;
			this.refresh();

			if (this.source == OverlaySource.LIBRARY) {
				this.searchFilterLayout.invalidate();
			}
		}
	}

	@Override
	protected void onPause() {
		// Cached pages go on every pause, so onResume's refresh loads afresh.
		this.clearCache();
		this.cleanup();
		// Queued reports are shown only when the activity is going for good; onResume hides the
		// reporter again otherwise.
		if (this.isFinishing()) {
			DataManager.getInstance().getReporter().showQueuedReports();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// cleanup also runs from onPause, and a second call finds the details view and tracker
		// already null and skips them.
		this.cleanup();

		// Both loads still in flight are cancelled and their references dropped as the activity
		// goes.
		if (this.libraryAction != null) {
			this.libraryAction.cancel();
			this.libraryAction = null;
		}

		if (this.filterAction != null) {
			this.filterAction.cancel();
			this.filterAction = null;
		}

		super.onDestroy();
	}

	/**
	 * Loads the first page once the library's filter kinds are known; the user's tab needs none.
	 * Otherwise it fetches the kinds, and LibraryOverlaysCallback hands them to showFilters, which
	 * turns the all filter on; if that changes its state, its FilterTabListener loads the first
	 * page.
	 */
	final void refresh() {
		if (this.source == OverlaySource.MY || this.filtersLoaded) {
			this.loadOverlays(0);
		} else {
			this.showLoading();

			final LibraryOverlaysCallback callback = new LibraryOverlaysCallback(this);

			this.filterAction = new ActionLoadLibraryOverlays(callback);
			DataManager.getInstance().execute(this.filterAction);
		}
	}

	@Override
	public void onBackPressed() {
		this.cleanup();

            // The tab value the launcher passed in "TabFrom", 0 if none, is handed back with
            // RESULT_CANCELED.
            Intent intent = new Intent();
            intent.putExtra("TabFrom", this.getIntent().getIntExtra("TabFrom", 0));
            setResult(RESULT_CANCELED, intent);
            super.onBackPressed();
	}

	/**
	 * Shared by onPause, onDestroy and onBackPressed, so it can run more than once for one exit;
	 * the view and tracker steps check for null, since the first run sets both to null.
	 */
	private void cleanup() {

		if (this.overlayGrid != null) {
			this.overlayGrid.setVisibility(View.GONE);
		}

		if (this.overlayDetailsView != null) {
			this.overlayDetailsView.hide();
			this.overlayDetailsView = null;
		}

		AnalyticsTracker.getInstance().stop();

		if (this.tracker != null) {
			this.tracker.stop();
			this.tracker.setEventHandler((AugmentationEventHandler) null);
			this.tracker = null;
		}
	}

	void confirmDeleteOverlay(final Overlay overlay) {
		// Only one confirmation dialog is kept: an older one still open is dismissed before the
		// new one takes its place.
		if (this.confirmDialog != null) {
			this.confirmDialog.dismiss();
		}
		// The delete listener is the dialog's first listener, with null for the second; the title
		// is the overlay's name.
		this.confirmDialog = new ChannelPickerDialog(this, R.string.rentatix_confirm_delete_overlay, new DeleteOverlayConfirmListener(this, overlay), null);
		this.confirmDialog.setTitle(overlay.getName());
		this.confirmDialog.show();
	}

	void deleteAuras(final Overlay overlay, final List auras) {
		// The progress dialog stays up until DeleteAurasResultListener.removed dismisses it, on
		// success or on failure.
		this.showDialog(PROGRESS_DIALOG);
		final ActionDeleteAuras action = new ActionDeleteAuras(auras, new DeleteAurasResultListener(this, overlay));
		DataManager.getInstance().execute(action);
	}

	void setOverlayEnabled(final Overlay overlay, final boolean enabled) {
		// Dismissed again in SetOverlayEnabledResultListener, whichever way the server answers.
		this.showDialog(PROGRESS_DIALOG);
		final ActionSetOverlayEnabled action = new ActionSetOverlayEnabled(overlay, new SetOverlayEnabledResultListener(this, enabled, overlay));
		DataManager.getInstance().execute(action);
	}

	void showFilters(final AvailableFilters filters) {
		// Set first, so any later refresh skips straight to loading pages.
		this.filtersLoaded = true;
		this.findViewById(R.id.rentatix_filter_image).setVisibility(filters.hasImages() ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.rentatix_filter_Animation).setVisibility(filters.hasAnimations() ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.rentatix_filter_3d).setVisibility(filters.hasModels() ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.rentatix_filter_all).setVisibility(View.VISIBLE);
		// Each tag becomes currentCategory, and so the cache key and the search category, when its
		// filter turns on; "" stands for every kind.
		this.bindFilterTab(R.id.rentatix_filter_all, "");
		this.bindFilterTab(R.id.rentatix_filter_image, "image");
		this.bindFilterTab(R.id.rentatix_filter_Animation, "animation");
		this.bindFilterTab(R.id.rentatix_filter_3d, "modelagf");
		// Runs the all filter's FilterTabListener only if it was off. That sets currentCategory to
		// "", turns the other filters off and loads page 0.
		this.allFilter.setChecked(true);
	}

	void uncheckOtherFilters(final int checkedId) {
		// Every child of filterLayout is cast to ToggleButton, so the layout must hold only
		// toggles. Each one turned off calls its FilterTabListener with false, which leaves it off
		// because its tag no longer equals currentCategory.
		for (int index = 0; index < this.filterLayout.getChildCount(); index++) {
			final View child = this.filterLayout.getChildAt(index);
			if (child.getId() != checkedId) {
				((ToggleButton) child).setChecked(false);
			}
		}
	}

	void cacheOverlays(final List<Overlay> overlays) {
		// Stores a copy, so later appends to displayedOverlays do not reach the cache.
		// OverlayResultListener stores the whole list after every page, so a category's entry
		// grows with each page loaded.
		this.overlayCache.put(this.currentCategory, new ArrayList<>(overlays));
	}

	void showLibraryTab() {
		this.filterLayout.setVisibility(View.VISIBLE);
		// The panel reopens on this tab only if the filter button is still checked.
		this.searchFilterLayout.setVisibility(this.filterButton.isChecked() ? View.VISIBLE : View.GONE);
		this.filterButton.setVisibility(View.VISIBLE);
		this.myOverlaysBar.setVisibility(View.GONE);
		// Pages cached under the other tab's view are dropped before the reload.
		this.clearCache();
		this.refresh();

		// Place the grid between the top bar (plus the open search/filter panel) and the bottom bars.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Heights as they are now. For example, with a 50 px top bar, an 80 px open panel, 60 px
		// tab buttons and 30 px breadcrumbs, the grid gets a top margin of 130 and a bottom margin
		// of 90.
		final int topHeight = this.topNavBar.getHeight();
		params.setMargins(0, (this.filterButton.isChecked() ? this.searchFilterLayout.getHeight() : 0) + topHeight, 0,
				this.tabButtons.getHeight() + this.findViewById(R.id.rentatix_overlays_breadcrumbs).getHeight());
		this.gridContainer.setLayoutParams(params);
		this.gridContainer.invalidate();
	}

	void showMyTab() {
		this.filterLayout.setVisibility(View.GONE);
		this.searchFilterLayout.setVisibility(View.GONE);
		this.filterButton.setVisibility(View.GONE);
		this.myOverlaysBar.setVisibility(View.VISIBLE);
		this.clearCache();
		this.refresh();
		// Posted because myOverlaysBar has only just become visible and gets its height in the
		// next layout pass; placeGrid then adds it to the bottom margin.
		this.gridContainer.post(new MyTabLayoutRunnable(this));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Runs once per id: the activity keeps each dialog and calls onPrepareDialog on every
		// later showDialog. For example, showDialog(R.string.rentatix_overlayCreationError)
		// matches no branch and becomes an ErrorDialog with ERROR_DIALOG's message.
		Dialog dialog = null;
		if (id == PROGRESS_DIALOG) {
			this.progressDialog = new ProgressDialog(this);
			dialog = this.progressDialog;
		} else if (id == OverlaysActivity.DETAILS_DIALOG) {
			this.detailsDialog = new Dialog(this);
			// Touches outside do not close it, but back does. Its content is set in
			// onPrepareDialog, so each showing gets a new details view for the overlay just
			// tapped.
			this.detailsDialog.setCanceledOnTouchOutside(false);
			this.detailsDialog.setCancelable(true);
			this.detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog = this.detailsDialog;
		} else if (id == OverlaysActivity.ADD_OVERLAY_DIALOG) {
			dialog = new Dialog(this, R.style.rentatix_rounded_dark_gray_dialog);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.rentatix_add_overlay_dialog);

			final View cameraButton = dialog.findViewById(R.id.rentatix_cameraButton);
			cameraButton.setOnClickListener(new CameraClickListener(this, dialog));

			final View galleryButton = dialog.findViewById(R.id.rentatix_libraryButton);
			galleryButton.setOnClickListener(new LibraryClickListener(this, dialog));

			final View blinkxButton = dialog.findViewById(R.id.rentatix_blinkxButton);
			blinkxButton.setOnClickListener(new BlinkxClickListener(this, dialog));

		} else if (id == OverlaysActivity.OVERLAY_CHOOSE_IMAGE_HEROKU) {
			// The camera's choice dialog: the first listener takes a photo and the second records
			// a video, under the photo and video button texts. It is shown here as well as
			// returned.
			final ImageChoiceListener listener1 = new ImageChoiceListener(this);
			final VideoChoiceListener listener2 = new VideoChoiceListener(this);

            ChannelPickerDialog thisDialog = new ChannelPickerDialog(this, R.string.rentatix_chooseMedia, listener1, listener2);
			thisDialog.setPositiveButtonText(R.string.rentatix_photo);
			thisDialog.setNegativeButtonText(R.string.rentatix_video);
			thisDialog.setCancelable(true);
			thisDialog.show();
			dialog = thisDialog;
		} else if (id == OverlaysActivity.OVERLAY_CHOOSE_IMAGE_HEROKU_ALT) {
            // The gallery's choice dialog, laid out the same way as the camera's: a picked photo
            // first, then a picked video.
            final ImageChoiceAlt listener3 = new ImageChoiceAlt(this);
            final VideoChoiceAlt listener4 = new VideoChoiceAlt(this);

            ChannelPickerDialog thisDialog = new ChannelPickerDialog(this, R.string.rentatix_chooseMedia, listener3, listener4);
            thisDialog.setPositiveButtonText(R.string.rentatix_photo);
            thisDialog.setNegativeButtonText(R.string.rentatix_video);
            thisDialog.setCancelable(true);
            thisDialog.show();
            dialog = thisDialog;
        } else if (id == R.string.rentatix_overlayLoadingError) {
			// Only the loading error offers a retry, which reruns refresh.
			dialog = new ErrorDialog(this, id, new RetryListener(this));
		} else if ((id == R.string.rentatix_networkError)
				|| (id == R.string.rentatix_videoTooLarge)
				|| (id == R.string.rentatix_unsupportedVideoFormat)) {
			// These three errors show their own message; any other id gets the generic one.
			dialog = new ErrorDialog(this, id);
		} else {
			dialog = new ErrorDialog(this, ERROR_DIALOG);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == OverlaysActivity.DETAILS_DIALOG) {
			// The content view is set again on each showing so the details view is a fresh one,
			// bound to detailsOverlay and the current tracker, with this activity as its listener.
			dialog.setContentView(R.layout.rentatix_overlaydetailsview);

			this.overlayDetailsView = (OverlayDetailsView) dialog.findViewById(R.id.rentatix_overlay_details_layout);
			this.overlayDetailsView.setOverlay(this.detailsOverlay);
			this.overlayDetailsView.setTracker(this.tracker);
			this.overlayDetailsView.setListener(this);
			this.overlayDetailsView.show();

			// Back on this dialog goes through DialogKeyListener, which hides the details view
			// before dismissing.
			dialog.setOnKeyListener(new DialogKeyListener(this));
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Gallery and camera results share one path: each becomes an Upload, is checked, and goes
		// to CreateOverlayActivity. Cancelled results and null data are ignored.
		if (((requestCode == OverlaysActivity.REQUEST_CODE_PICK_IMAGE)
				|| (requestCode == OverlaysActivity.REQUEST_CODE_CAPTURE_IMAGE)
				|| (requestCode == OverlaysActivity.REQUEST_CODE_PICK_VIDEO)
				|| (requestCode == OverlaysActivity.REQUEST_CODE_CAPTURE_VIDEO))
				&& (resultCode != RESULT_CANCELED)
				&& (data != null)) {

			Upload media = null;
			if (requestCode == OverlaysActivity.REQUEST_CODE_PICK_IMAGE) {
				try {
					// The argument 1024 is passed to ImageUpload as it stands. Any failure while
					// reading the picked image shows the creation error and stops.
					media = new ImageUpload(this, data, 1024);
				} catch (final Exception e) {
					this.showDialog(R.string.rentatix_overlayCreationError);
					return;
				}
			} else if (requestCode == OverlaysActivity.REQUEST_CODE_PICK_VIDEO) {

				try {
					media = new VideoUpload(this, data);
				} catch (final Exception e) {
					this.showDialog(R.string.rentatix_overlayCreationError);
					return;
				}

				// Videos are checked for size before format, each failure with its own message, so
				// the create screen only gets a video that passed both checks.
				if (((VideoUpload) media).isTooLarge()) {
					this.showDialog(R.string.rentatix_videoTooLarge);
					return;
				} else if (!((VideoUpload) media).isSupportedVideo()) {
					this.showDialog(R.string.rentatix_unsupportedVideoFormat);
					return;
				}
			} else if (requestCode == OverlaysActivity.REQUEST_CODE_CAPTURE_IMAGE) {

                // With no output location given, the camera app returns its picture as a small
                // Bitmap in the "data" extra; if that is missing, creation fails.
                if ((data.getExtras() == null) || (data.getExtras().get("data") == null)) {
					this.showDialog(R.string.rentatix_overlayCreationError);
					return;
				}

				final Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
				media = new ImageUpload(thumbnail);
			} else if (requestCode == OverlaysActivity.REQUEST_CODE_CAPTURE_VIDEO) {
				try {
					media = new VideoUpload(this, data);
				} catch (final Exception e) {
					this.showDialog(R.string.rentatix_overlayCreationError);
					return;
				}

				if (((VideoUpload) media).isTooLarge()) {
					this.showDialog(R.string.rentatix_videoTooLarge);
					return;
				} else if (!((VideoUpload) media).isSupportedVideo()) {
					this.showDialog(R.string.rentatix_unsupportedVideoFormat);
					return;
				}
			}

			this.pendingUpload = media;

			// The create screen's result comes back under REQUEST_CODE_CREATE_OVERLAY.
			final Intent intent = new Intent(this, CreateOverlayActivity.class);
			intent.putExtra("overlayMedia", media);
			this.startActivityForResult(intent, OverlaysActivity.REQUEST_CODE_CREATE_OVERLAY);
		} else if ((requestCode == OverlaysActivity.REQUEST_CODE_PICK_BLINKX_VIDEO) && (resultCode != RESULT_CANCELED) && (data != null)) {
			// The video search's result holds a link, a name, a thumbnail link and a thumbnail,
			// copied unchanged to the create screen with a true flag marking this path.
			final Intent intent = new Intent(this, CreateOverlayActivity.class);

			intent.putExtra("blinkx_add", true);
			final String path = data.getExtras().getString("blinkxVideoUrl");
			final String name = data.getExtras().getString("blinkxVideoName");
			final String thumbUrl = data.getExtras().getString("blinkxVideoThumbnailUrl");
			final Parcelable thumb = data.getParcelableExtra("blinkxVideoThumbnail");
			intent.putExtra("blinkxVideoUrl", path);
			intent.putExtra("blinkxVideoName", name);
			intent.putExtra("blinkxVideoThumbnailUrl", thumbUrl);
			intent.putExtra("blinkxVideoThumbnail", thumb);
			this.startActivityForResult(intent, OverlaysActivity.REQUEST_CODE_CREATE_OVERLAY);

		} else if ((requestCode == OverlaysActivity.REQUEST_CODE_CREATE_OVERLAY) && (resultCode != RESULT_CANCELED)) {
			// Only RESULT_OK leads on; any other non-cancel result does nothing. The returned
			// "Overlay" is kept in pendingOverlay while the user is asked whether to make an aura
			// from it.
			if (resultCode == RESULT_OK) {
				this.pendingOverlay = (Overlay) data.getParcelableExtra("Overlay");
				final CreateAuraConfirmListener confirmListener = new CreateAuraConfirmListener(this);
				final CreateAuraCancelListener cancelListener = new CreateAuraCancelListener(this);

                new ChannelPickerDialog(this, R.string.rentatix_createAuraQuestion, R.string.rentatix_createAura, confirmListener, cancelListener).show();
			}
		} else if ((requestCode == OverlaysActivity.REQUEST_CODE_TAKE_TRIGGER_PICTURE) && (resultCode == RESULT_OK)) {
			// A trigger picture taken successfully ends this activity too, with RESULT_OK for its
			// caller.
			this.setResult(RESULT_OK);
			this.finish();
		}
	}

	final void hideLoading() {
		// INVISIBLE rather than GONE, so both views keep their space in the layout.
		this.loadingBar.setVisibility(View.INVISIBLE);
		this.emptyText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clears displayedOverlays so the next OverlayResultListener result replaces the grid's list
	 * instead of appending to it.
	 */
	private void showLoading() {
		this.loadingBar.setVisibility(View.VISIBLE);
		this.emptyText.setVisibility(View.VISIBLE);
		this.emptyText.setText(R.string.rentatix_overlay_loading_overlays);
		this.displayedOverlays = null;
	}

	final void showEmpty() {
		// Reuses emptyText, which showLoading also uses for the loading message, and swaps in the
		// no-overlays text.
		this.loadingBar.setVisibility(View.INVISIBLE);
		this.emptyText.setVisibility(View.VISIBLE);
		this.emptyText.setText(R.string.rentatix_overlay_no_overlays);

	}

    /**
     * Offset 0 starts over: the grid hides and the list resets, and a library category already
     * cached is shown at once with no request. Any other offset asks for the next page, which the
     * result listener appends. With a page size of 24 and 24 shown, ScrollListener passes 24 for
     * overlays 25 to 48.
     */
    private void loadOverlays(final int offset) {

        this.loading = true;

        if (offset == 0) {
            this.overlayGrid.setVisibility(View.GONE);

            this.showLoading();
            if ((this.source == OverlaySource.LIBRARY) && this.overlayCache.containsKey(this.currentCategory)) {

                // A copy, so pages appended after this do not change the cached list until
                // cacheOverlays stores it again.
                this.displayedOverlays = new ArrayList<>(this.overlayCache.get(this.currentCategory));

                if (this.displayedOverlays.size() == 0) {
                    this.showEmpty();
                    this.overlayGrid.setVisibility(View.GONE);
                } else {
                    this.hideLoading();
                    this.overlayGrid.setVisibility(View.VISIBLE);
                    ((BaseAdapter) this.overlayGrid.getAdapter()).notifyDataSetInvalidated();
                }

                // A load still in flight is cancelled and forgotten, since the cached list now
                // stands for this category.
                if (this.libraryAction != null) {
                    this.libraryAction.cancel();
                    this.libraryAction = null;
                }

                // No result listener runs on a cache hit, so the flag is cleared here.
                this.loading = false;

                return;
            }

        }

        // Any load still running is cancelled before it is replaced, so libraryAction refers to at
        // most one load.
        if (this.libraryAction != null) {
            this.libraryAction.cancel();
        }

        // The user's overlays arrive in one load: neither offset nor page size is passed, and
        // ScrollListener never pages this tab.
        if (this.source == OverlaySource.MY) {

            this.libraryAction = new ActionLoadDeviceOverlays(this.overlayResultListener);

        } else {
            // The library search takes the search field's text as it is now, the current category,
            // the page size and the offset.
            this.libraryAction = new ActionSearchOverlays(this.searchEdit.getText().toString(), this.currentCategory, // empty is given for all
                this.pageSize, offset, this.overlayResultListener);
        }

        DataManager.getInstance().execute(this.libraryAction);
    }

	// Result listener used by the device and search overlay actions
	private final ResultListener<List<Overlay>> overlayResultListener = new OverlayResultListener(this);
	/**
	 * Field initializers, this one and the one above, run during construction, before onCreate, so
	 * these listeners exist by the time onCreate and loadOverlays hand them out.
	 */
	final Animation.AnimationListener filterShowAnimationListener = new FilterShowAnimationListener(this);
	final Animation.AnimationListener filterHideAnimationListener = new FilterHideAnimationListener(this);

	private void bindFilterTab(final int id, final String tag) {
		final ToggleButton button = (ToggleButton) this.findViewById(id);
		// Each filter's listener keeps its own id and tag, so one class serves all four toggles.
		button.setOnCheckedChangeListener(new FilterTabListener(this, id, tag));
	}

	final void clearCache() {
		// Clears every category at once; nothing removes a single one.
		this.overlayCache.clear();
	}

	@Override
	public final void onOverlaySelected(final Overlay overlay) {
		// Reached while the details dialog is up, so it is dismissed before the trigger screen
		// opens.
		this.openTakeTriggerPicture(overlay, true);
	}

	protected final void openTakeTriggerPicture(final Overlay overlay, final boolean dismissDetails) {
		if (dismissDetails) {
			// The view is hidden before the managed dialog is dismissed; this needs
			// overlayDetailsView to be set, which holds only after onPrepareDialog.
			this.overlayDetailsView.hide();
			this.dismissDialog(OverlaysActivity.DETAILS_DIALOG);
		}
		final Intent intent = new Intent(this, TakeTriggerPictureActivity.class);

		// Don't send the bitmap with the intent.
		overlay.setImage(null);

		// The overlay object itself loses its bitmap, not a copy, so any later use of it in this
		// activity has no image.
		intent.putExtra("selectedOverlay", overlay);
		this.startActivityForResult(intent, REQUEST_CODE_TAKE_TRIGGER_PICTURE);
	}

	@Override
	public void onAugmentationEvent(final AugmentationEvent event) {
		// Only error events matter. runOnUiThread runs the error dialog at once on the UI thread,
		// or queues it from any other thread.
		if (event instanceof AugmentationErrorEvent) {
			this.runOnUiThread(new ShowErrorRunnable(this));
		}
	}

	/**
	 * Where the overlays come from: the library (the overlays public auras show) or the user's own.
	 */
	enum OverlaySource {
		LIBRARY, MY
	}

	/**
	 * The grid of the overlays: a cell each, its picture and name, and in edit mode (the user's own) its
	 * enable toggle and delete button. A tapped overlay shows its details.
	 */
	static final class OverlayAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
		private final OverlaysActivity activity;

		OverlayAdapter(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Null before the first result and while a first page loads, so the grid is empty
			// then.
			return activity.displayedOverlays == null ? 0 : activity.displayedOverlays.size();
		}

		@Override
		public Overlay getItem(final int position) {
			return activity.displayedOverlays.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// A recycled cell is reused, so every view in it is set afresh for this overlay on
			// every call, including tags, listeners and visibility.
			final View cell = convertView != null ? convertView
					: activity.getLayoutInflater().inflate(R.layout.rentatix_overlay_cell, parent, false);
			final Overlay overlay = getItem(position);
			((URLLoadingImageView) cell.findViewById(R.id.rentatix_overlayCellImage))
					.loadImage("/image/thumbnail?id=" + overlay.getIdentifier(), null, overlay.getImage());
			((TextView) cell.findViewById(R.id.rentatix_overlayCellName)).setText(overlay.getName());
			// Edit controls show only in edit mode on the user's tab; on the library tab they stay
			// hidden even if editMode was left on.
			cell.findViewById(R.id.rentatix_overlayCellEdit).setVisibility(
					activity.editMode && activity.source == OverlaySource.MY ? View.VISIBLE : View.GONE);
			final ToggleButton enabled = (ToggleButton) cell.findViewById(R.id.rentatix_overlayCellEnabled);
			enabled.setChecked(overlay.isEnabled());
			// The tags tie the toggle and the delete button to this position's overlay; onClick
			// reads them back, so a reused cell acts on its new overlay.
			enabled.setTag(overlay);
			enabled.setOnClickListener(this);
			final View delete = cell.findViewById(R.id.rentatix_overlayCellDelete);
			delete.setTag(overlay);
			delete.setOnClickListener(this);
			return cell;
		}

		@Override
		public void onItemClick(final AdapterView<?> grid, final View cell, final int position, final long id) {
			// The tapped overlay is stored before showDialog, because onPrepareDialog reads it
			// from the field.
			activity.detailsOverlay = getItem(position);
			activity.showDialog(DETAILS_DIALOG);
		}

		/**
		 * The enable toggle (turned already) or the delete button of a cell.
		 */
		@Override
		public void onClick(final View button) {
			// Both buttons share this handler and are told apart by view id; the overlay comes
			// from the tag set in getView.
			final Overlay overlay = (Overlay) button.getTag();
			if (button.getId() == R.id.rentatix_overlayCellDelete) {
				activity.confirmDeleteOverlay(overlay);
			} else {
				// The overlay is changed before the server answers;
				// SetOverlayEnabledResultListener turns it back if the call fails.
				overlay.setEnabled(((ToggleButton) button).isChecked());
				activity.setOverlayEnabled(overlay, overlay.isEnabled());
			}
		}
	}

	/**
	 * A cell that scrolls away keeps its picture view: a reused cell loads its new overlay's picture,
	 * which drops the old load.
	 */
	static final class RecycleListener implements AbsListView.RecyclerListener {
		@Override
		public void onMovedToScrapHeap(final View view) {
		}
	}

	/**
	 * Near the end of the library's grid, its next page loads, until a page comes back short.
	 */
	static final class ScrollListener implements AbsListView.OnScrollListener {
		private final OverlaysActivity activity;
		/**
		 * The size and list of the last page request. Together they keep the same offset of the
		 * same list from being asked for twice, while a reload, which creates a new list, may ask
		 * again at that size.
		 */
		private int requestedAt = -1;
		private List<Overlay> requestedFor;

		ScrollListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		}

		@Override
		public void onScroll(final AbsListView view, final int first, final int visible, final int total) {
			// Worked through with a page size of 24: at 24 shown and the last row visible, offset
			// 24 is asked for. If 10 come back, 34 is not a multiple of 24 and paging stops. If 24
			// come back, 48 is asked for; if that returns none, 48 was already asked for of this
			// list, so no repeat.
			final int shown = activity.displayedOverlays == null ? 0 : activity.displayedOverlays.size();
			if (!activity.loading && activity.source == OverlaySource.LIBRARY && shown > 0 && shown % activity.pageSize == 0
					&& (shown != requestedAt || activity.displayedOverlays != requestedFor) && first + visible >= total) {
				requestedAt = shown;
				requestedFor = activity.displayedOverlays;
				activity.loadOverlays(shown);
			}
		}
	}

	/**
	 * One of the two tabs is on: the one turned on shows its overlays and turns the other off; the one on
	 * can't be turned off itself.
	 */
	static void chooseTab(final OverlaysActivity activity, final CompoundButton tab, final boolean checked,
			final CompoundButton other, final OverlaySource source) {
		// A tab the user tries to turn off turns itself back on when the other is off, which calls
		// this again with checked true and shows the same tab afresh.
		if (!checked) {
			if (!other.isChecked()) {
				tab.setChecked(true);
			}
			return;
		}
		activity.source = source;
		// Turning the other tab off calls its listener with false; this tab is on by then, so that
		// listener returns without turning itself back on.
		other.setChecked(false);
		if (source == OverlaySource.LIBRARY) {
			activity.showLibraryTab();
		} else {
			activity.showMyTab();
		}
	}

	static final class LibraryTabListener implements CompoundButton.OnCheckedChangeListener {
		private final OverlaysActivity activity;

		LibraryTabListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(final CompoundButton button, final boolean checked) {
			chooseTab(activity, button, checked, activity.deviceTab, OverlaySource.LIBRARY);
		}
	}

	static final class DeviceTabListener implements CompoundButton.OnCheckedChangeListener {
		private final OverlaysActivity activity;

		DeviceTabListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(final CompoundButton button, final boolean checked) {
			chooseTab(activity, button, checked, activity.libraryTab, OverlaySource.MY);
		}
	}

	/**
	 * The search and filter panel keeps its touches from the grid under it.
	 */
	static final class ConsumeTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(final View view, final MotionEvent event) {
			// Returning true consumes the touch, so nothing behind the panel sees it.
			return true;
		}
	}

	/**
	 * The filter button fades the search and filter panel in or out.
	 */
	static final class FilterToggleListener implements CompoundButton.OnCheckedChangeListener {
		private final OverlaysActivity activity;

		FilterToggleListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(final CompoundButton button, final boolean checked) {
			// Each toggle starts a fresh fade over animationDuration, ending in the show or hide
			// listener.
			final Animation fade = checked ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
			fade.setDuration(activity.animationDuration);
			fade.setAnimationListener(checked ? activity.filterShowAnimationListener : activity.filterHideAnimationListener);
			// The panel must be visible for the fade-in to be seen; for a fade-out it stays
			// visible until FilterHideAnimationListener hides it at the end.
			activity.searchFilterLayout.setVisibility(View.VISIBLE);
			activity.searchFilterLayout.startAnimation(fade);
		}
	}

	static final class FilterShowAnimationListener implements Animation.AnimationListener {
		private final OverlaysActivity activity;

		FilterShowAnimationListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAnimationStart(final Animation animation) {
		}

		@Override
		public void onAnimationEnd(final Animation animation) {
			// Only once the fade-in ends is the panel counted in the grid's top margin, so the
			// grid moves down after the panel has appeared.
			LayoutReadyRunnable.placeGrid(activity);
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
		}
	}

	static final class FilterHideAnimationListener implements Animation.AnimationListener {
		private final OverlaysActivity activity;

		FilterHideAnimationListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAnimationStart(final Animation animation) {
		}

		@Override
		public void onAnimationEnd(final Animation animation) {
			// Set to GONE first, so placeGrid leaves the panel out of the top margin.
			activity.searchFilterLayout.setVisibility(View.GONE);
			LayoutReadyRunnable.placeGrid(activity);
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
		}
	}

	/**
	 * Once laid out: the grid gets its cells and its place between the bars.
	 */
	static final class LayoutReadyRunnable implements Runnable {
		private final OverlaysActivity activity;

		LayoutReadyRunnable(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// A single adapter serves both tabs; it reads the activity's list and source on every
			// draw.
			final OverlayAdapter adapter = new OverlayAdapter(activity);
			activity.overlayGrid.setAdapter(adapter);
			activity.overlayGrid.setOnItemClickListener(adapter);
			placeGrid(activity);
		}

		/**
		 * The grid lies under the top bar (and the search and filter panel, while it shows) and over the
		 * bottom bars (and the user's own overlays' bar, on their tab).
		 */
		static void placeGrid(final OverlaysActivity activity) {
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// For example, on the library tab with the panel open: top bar 50 px plus panel 80 px
			// gives a top margin of 130. On the user's tab, tabs 60 px, breadcrumbs 30 px and the
			// bar 40 px give a bottom margin of 130.
			final boolean library = activity.source == OverlaySource.LIBRARY;
			params.setMargins(0, activity.topNavBar.getHeight() + (library && activity.filterButton.isChecked()
					&& activity.searchFilterLayout.getVisibility() == View.VISIBLE ? activity.searchFilterLayout.getHeight() : 0), 0,
					activity.tabButtons.getHeight() + activity.breadcrumbs.getHeight() + (library ? 0 : activity.myOverlaysBar.getHeight()));
			activity.gridContainer.setLayoutParams(params);
		}
	}

	/**
	 * The keyboard's search key searches the library for the text.
	 */
	static final class SearchActionListener implements TextView.OnEditorActionListener {
		private final OverlaysActivity activity;

		SearchActionListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
			// The cache key has no search text, so it is cleared before the new search. Any editor
			// action does this, not only the search key, and returning true consumes it.
			activity.clearCache();
			activity.refresh();
			final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			return true;
		}
	}

	/**
	 * The plus button leaves edit mode and offers the ways to add an overlay.
	 */
	static final class PlusClickListener implements View.OnClickListener {
		private final OverlaysActivity activity;
		private final ToggleButton editButton;

		PlusClickListener(final OverlaysActivity activity, final ToggleButton editButton) {
			this.activity = activity;
			this.editButton = editButton;
		}

		@Override
		public void onClick(final View view) {
			// Unchecking the edit toggle runs EditToggleListener, so edit mode ends before the add
			// dialog opens.
			editButton.setChecked(false);
			activity.showDialog(ADD_OVERLAY_DIALOG);
		}
	}

	static final class EditToggleListener implements CompoundButton.OnCheckedChangeListener {
		private final OverlaysActivity activity;

		EditToggleListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(final CompoundButton button, final boolean checked) {
			// notifyDataSetChanged redraws every visible cell, so the edit controls appear or go
			// at once.
			activity.editMode = checked;
			((BaseAdapter) activity.overlayGrid.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * The library's kinds of overlay: their filters show, and all of them load.
	 */
	static final class LibraryOverlaysCallback implements ResultListener<AvailableFilters> {
		private final OverlaysActivity activity;

		LibraryOverlaysCallback(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleResult(final AvailableFilters filters, final Throwable error) {
			// Cleared first, whatever the result. The error is not read: a null result alone
			// counts as failure, and the retry dialog reruns refresh.
			activity.filterAction = null;
			if (filters == null) {
				activity.showDialog(R.string.rentatix_overlayLoadingError);
			} else {
				activity.showFilters(filters);
			}
		}
	}

	/**
	 * A page of overlays: the first replaces the grid's, later ones add to it; the library's are kept
	 * for their filter.
	 */
	static final class OverlayResultListener implements ResultListener<List<Overlay>> {
		private final OverlaysActivity activity;

		OverlayResultListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleResult(final List<Overlay> overlays, final Throwable error) {
			// Both are cleared before the result is checked, so a failed load neither blocks
			// paging nor stays referenced.
			activity.loading = false;
			activity.libraryAction = null;
			if (overlays == null) {
				activity.showDialog(R.string.rentatix_overlayLoadingError);
				return;
			}
			// Null means a first page after showLoading, so the result starts a new list;
			// otherwise it is a later page and is appended.
			if (activity.displayedOverlays == null) {
				activity.displayedOverlays = new ArrayList<Overlay>(overlays);
			} else {
				activity.displayedOverlays.addAll(overlays);
			}
			if (activity.source == OverlaySource.LIBRARY) {
				// The whole list so far is cached, so a cache hit restores every page loaded, and
				// ScrollListener carries on from that count.
				activity.cacheOverlays(activity.displayedOverlays);
			}
			final boolean empty = activity.displayedOverlays.isEmpty();
			// The edit toggle only shows on the user's tab when there is something to edit.
			activity.myOverlaysBar.findViewById(R.id.rentatix_overlays_edit_button)
					.setVisibility(activity.source == OverlaySource.MY && !empty ? View.VISIBLE : View.GONE);
			if (empty) {
				activity.showEmpty();
				activity.overlayGrid.setVisibility(View.GONE);
			} else {
				activity.hideLoading();
				activity.overlayGrid.setVisibility(View.VISIBLE);
				((BaseAdapter) activity.overlayGrid.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * A filter turned on shows the library's overlays of its kind; the one on can't be turned off itself.
	 */
	static final class FilterTabListener implements CompoundButton.OnCheckedChangeListener {
		private final OverlaysActivity activity;
		private final int id;
		private final String tag;

		FilterTabListener(final OverlaysActivity activity, final int id, final String tag) {
			this.activity = activity;
			this.id = id;
			this.tag = tag;
		}

		@Override
		public void onCheckedChanged(final CompoundButton button, final boolean checked) {
			if (!checked) {
				if (tag.equals(activity.currentCategory)) {
					button.setChecked(true);
				}
				return;
			}
			activity.currentCategory = tag;
			activity.uncheckOtherFilters(id);
			activity.loadOverlays(0);
		}
	}

	/**
	 * Deleting the overlay confirmed: the auras that show it are found on the server, and go first.
	 */
	static final class DeleteOverlayConfirmListener implements Runnable, RequestCallback<JSONObject> {
		private final OverlaysActivity activity;
		private final Overlay overlay;

		DeleteOverlayConfirmListener(final OverlaysActivity activity, final Overlay overlay) {
			this.activity = activity;
			this.overlay = overlay;
		}

		@Override
		public void run() {
			// Asks the server for the auras that use this overlay; the answer comes to onResult or
			// onError.
			final HttpRequest request = new HttpRequest(ServerType.PHONE, "/aura/byOverlay");
			request.addParam("overlayId", overlay.getIdentifier());
			request.addParam("includeDocs", true);
			// Asks for up to 100 auras, each with its full document.
			request.addParam("limit", 100);
			request.setResponseHandler(this);
			// Sent with the session manager under a new request id; the callbacks can arrive off
			// the UI thread.
			DataManager.getInstance().getSessionManager().addRequest(DataManagerAction.nextRequestId(), request);
		}

		@Override
		public void onResult(final JSONObject result) {
			final List<Aura> auras = new ArrayList<Aura>();
			try {
				// Each result's "doc" object is read into the SDK's Aura type and wrapped in the
				// app's Aura. A single bad entry fails the whole list, and then no aura is
				// deleted.
				final JSONArray results = result.getJSONArray("results");
				for (int i = 0; i < results.length(); i++) {
					auras.add(new Aura(DataManager.getInstance().getObjectMapper().readValue(
							results.getJSONObject(i).getJSONObject("doc").toString(), com.rentatix.aurasmasdk.Aura.class)));
				}
			} catch (final Exception e) {
				onError(e);
				return;
			}
			// Back on the UI thread, since deleteAuras shows a dialog.
			activity.runOnUiThread(() -> activity.deleteAuras(overlay, auras));
		}

		@Override
		public void onError(final Exception error) {
			activity.runOnUiThread(new ShowErrorRunnable(activity));
		}
	}

	/**
	 * The overlay's auras gone: the overlay itself goes, and the grid shows what is left.
	 */
	static final class DeleteAurasResultListener implements ResultListener<Void> {
		private final OverlaysActivity activity;
		private final Overlay overlay;

		DeleteAurasResultListener(final OverlaysActivity activity, final Overlay overlay) {
			this.activity = activity;
			this.overlay = overlay;
		}

		@Override
		public void handleResult(final Void result, final Throwable error) {
			// When the auras could not be deleted, the overlay removal is not tried.
			if (error == null) {
				try {
					RemoveService.getService(DataManager.getInstance().getRentatixContext()).removeOverlay(overlay.getOverlay(),
							(id, removeError) -> activity.runOnUiThread(() -> removed(removeError == null)));
					return;
				} catch (final RentatixException e) {
					// no licensed context: the overlay stays
				}
			}
			removed(false);
		}

		private void removed(final boolean done) {
			// Every path ends here, closing the progress dialog that deleteAuras opened.
			activity.dismissDialog(PROGRESS_DIALOG);
			if (done) {
				// On success, the whole view reloads from the server rather than dropping a single
				// cell.
				activity.clearCache();
				activity.refresh();
			} else {
				activity.showDialog(ERROR_DIALOG);
			}
		}
	}

	/**
	 * The server has the overlay's new state: the grid shows the user's overlays as they are now; on a
	 * failure the overlay keeps its state.
	 */
	static final class SetOverlayEnabledResultListener implements ResultListener<String> {
		private final OverlaysActivity activity;
		private final boolean enabled;
		private final Overlay overlay;

		SetOverlayEnabledResultListener(final OverlaysActivity activity, final boolean enabled, final Overlay overlay) {
			this.activity = activity;
			this.enabled = enabled;
			this.overlay = overlay;
		}

		@Override
		public void handleResult(final String rev, final Throwable error) {
			activity.dismissDialog(PROGRESS_DIALOG);
			// A null revision counts as failure whatever the error says.
			if (rev == null) {
				// The flag was set in OverlayAdapter.onClick before the call, so turning it back
				// and redrawing puts the toggle back too.
				overlay.setEnabled(!enabled);
				((BaseAdapter) activity.overlayGrid.getAdapter()).notifyDataSetChanged();
				activity.showDialog(ERROR_DIALOG);
			} else {
				activity.clearCache();
				activity.refresh();
			}
		}
	}

	/**
	 * Once the user's own overlays' bar is laid out, the grid lies over it.
	 */
	static final class MyTabLayoutRunnable implements Runnable {
		private final OverlaysActivity activity;

		MyTabLayoutRunnable(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Runs after the layout pass that gave myOverlaysBar its height.
			LayoutReadyRunnable.placeGrid(activity);
		}
	}

	/**
	 * A picture or video taken with the camera.
	 */
	static final class CameraClickListener implements View.OnClickListener {
		private final OverlaysActivity activity;
		private final Dialog dialog;

		CameraClickListener(final OverlaysActivity activity, final Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public void onClick(final View view) {
			// The add dialog closes before the choice dialog opens, so only one is on screen.
			dialog.dismiss();
			activity.showDialog(OVERLAY_CHOOSE_IMAGE_HEROKU);
		}
	}

	/**
	 * A picture or video from the device's gallery.
	 */
	static final class LibraryClickListener implements View.OnClickListener {
		private final OverlaysActivity activity;
		private final Dialog dialog;

		LibraryClickListener(final OverlaysActivity activity, final Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public void onClick(final View view) {
			dialog.dismiss();
			// Leads to the gallery's choice dialog, built in onCreateDialog under its own id.
			activity.showDialog(OVERLAY_CHOOSE_IMAGE_HEROKU_ALT);
		}
	}

	/**
	 * A video that the video search finds.
	 */
	static final class BlinkxClickListener implements View.OnClickListener {
		private final OverlaysActivity activity;
		private final Dialog dialog;

		BlinkxClickListener(final OverlaysActivity activity, final Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public void onClick(final View view) {
			dialog.dismiss();
			// The video search's pick comes back under REQUEST_CODE_PICK_BLINKX_VIDEO.
			activity.startActivityForResult(new Intent(activity, BlinkxActivity.class), REQUEST_CODE_PICK_BLINKX_VIDEO);
		}
	}

	/**
	 * The camera takes a picture.
	 */
	static final class ImageChoiceListener implements Runnable {
		private final OverlaysActivity activity;

		ImageChoiceListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// No output location is given, so the picture comes back as the "data" thumbnail that
			// onActivityResult reads.
			activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAPTURE_IMAGE);
		}
	}

	/**
	 * The camera records a video.
	 */
	static final class VideoChoiceListener implements Runnable {
		private final OverlaysActivity activity;

		VideoChoiceListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The recording comes back as a VideoUpload and gets the same size and format checks
			// as a picked video.
			activity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_CODE_CAPTURE_VIDEO);
		}
	}

	/**
	 * A picture picked from the gallery.
	 */
	static final class ImageChoiceAlt implements Runnable {
		private final OverlaysActivity activity;

		ImageChoiceAlt(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Picks from the shared image store; the result's data goes to ImageUpload.
			activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					REQUEST_CODE_PICK_IMAGE);
		}
	}

	/**
	 * A video picked from the gallery.
	 */
	static final class VideoChoiceAlt implements Runnable {
		private final OverlaysActivity activity;

		VideoChoiceAlt(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Picks from the shared video store; the result goes through the same checks as a
			// recorded one.
			activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
					REQUEST_CODE_PICK_VIDEO);
		}
	}

	static final class RetryListener implements Runnable {
		private final OverlaysActivity activity;

		RetryListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// refresh fetches the filter kinds again if they never arrived, or else reloads the
			// first page.
			activity.refresh();
		}
	}

	/**
	 * Back closes the overlay's details.
	 */
	static final class DialogKeyListener implements DialogInterface.OnKeyListener {
		private final OverlaysActivity activity;

		DialogKeyListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
			// Only the release of back is handled; the press and other keys are left to the
			// dialog.
			if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
				return false;
			}
			// Hidden before the dismiss, as in openTakeTriggerPicture; returning true keeps the
			// dialog's own back handling from running as well.
			activity.overlayDetailsView.hide();
			activity.dismissDialog(DETAILS_DIALOG);
			return true;
		}
	}

	/**
	 * Yes to an aura of the new overlay: its trigger picture is taken.
	 */
	static final class CreateAuraConfirmListener implements Runnable {
		private final OverlaysActivity activity;

		CreateAuraConfirmListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// No details dialog belongs to this flow, so none is dismissed.
			activity.openTakeTriggerPicture(activity.pendingOverlay, false);
		}
	}

	/**
	 * No aura yet: the grid shows the new overlay among the others.
	 */
	static final class CreateAuraCancelListener implements Runnable {
		private final OverlaysActivity activity;

		CreateAuraCancelListener(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The new overlay may belong to a cached category, so the cache is cleared before the
			// reload.
			activity.clearCache();
			activity.refresh();
		}
	}

	static final class ShowErrorRunnable implements Runnable {
		private final OverlaysActivity activity;

		ShowErrorRunnable(final OverlaysActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Uses the generic message, which onCreateDialog builds for ERROR_DIALOG.
			activity.showDialog(ERROR_DIALOG);
		}
	}
}

package com.rentatix.rentatix2.addaura;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rentatix.aurasmasdk.augmentationevents.AugmentationErrorEvent;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationEvent;
import com.rentatix.aurasmasdk.jni.interfaces.AugmentationEventHandler;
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
import com.rentatix.rentatix2.ChannelPickerDialog;
import com.rentatix.rentatix2.ChannelTooltipHelper;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.analytics.AnalyticsTracker;
import com.rentatix.rentatix2.views.ActivityHelper;
import com.rentatix.rentatix2.views.RentatixGridView;
import com.rentatix.rentatix2.views.HeaderSyncRunnable;
import com.rentatix.rentatix2.views.OverlayDetailsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * activity that shows all the overlays
 */
public class OverlaysActivity extends Activity implements AugmentationEventHandler, HeaderSyncRunnable {

	/**
	 * Dialog ids share one space with the string resource ids passed to showDialog for error
	 * dialogs. The small ids 0, 3, 4, 1002 and 1003 stay clear of resource ids, which are large
	 * generated values.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private static final int ERROR_DIALOG = R.string.rentatix_error_dialog;
	protected static final int DETAILS_DIALOG = 1002;
	private static final int ADD_OVERLAY_DIALOG = 1003;
	private static final int OVERLAY_CHOOSE_IMAGE_HEROKU = 3;
	private static final int OVERLAY_CHOOSE_IMAGE_HEROKU_ALT = 4;
	/**
	 * Request codes are a separate space from dialog ids, so 4 here and
	 * OVERLAY_CHOOSE_IMAGE_HEROKU_ALT do not clash.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 1;
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 4;
	private static final int REQUEST_CODE_PICK_VIDEO = 2;
	private static final int REQUEST_CODE_CAPTURE_VIDEO = 7;
	private static final int REQUEST_CODE_PICK_BLINKX_VIDEO = 5;
	private static final int REQUEST_CODE_CREATE_OVERLAY = 6;
	protected static final int REQUEST_CODE_TAKE_TRIGGER_PICTURE = 1001;
	protected OverlaySource source;
	Overlay pendingOverlay;
	Overlay detailsOverlay;
	OverlayDetailsView overlayDetailsView;
	RentatixGridView overlayGrid;
	private ProgressBar loadingBar;
	private TextView emptyText;
	private ProgressDialog progressDialog;
	private Dialog detailsDialog;
	private Tracker tracker;
	int columns = 3;
	boolean loading;
	List<Overlay> displayedOverlays;
	int animationDuration;
	boolean filtersLoaded;
	boolean editMode;
	LinearLayout filterLayout;
	LinearLayout searchFilterLayout;
	LinearLayout myOverlaysBar;
	ToggleButton deviceTab;
	ToggleButton libraryTab;
	ToggleButton allFilter;
	String currentCategory;
	int pageSize;
	boolean firstLoad;
	ToggleButton filterButton;
    LinearLayout gridContainer;
    RelativeLayout topNavBar;
    LinearLayout breadcrumbs;
    LinearLayout tabButtons;
    private EditText searchEdit;

	/**
	 * Keyed by filter tag, with "" for all, and cleared on pause and on every tab switch.
	 */
	Map<String, List<Overlay>> overlayCache;
	ChannelPickerDialog confirmDialog = null;
	Upload pendingUpload;
	DataManagerAction<List<Overlay>> libraryAction = null;
	DataManagerAction<AvailableFilters> filterAction = null;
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

		// 24 items fill 8 rows of the 3-column grid or 6 rows of the 4-column one.
		this.pageSize = 24;
		this.loading = false;
		this.animationDuration = 300;
		this.filtersLoaded = false;
		this.currentCategory = "";
		this.firstLoad = true;
		this.source = OverlaySource.LIBRARY;

		this.overlayGrid = (RentatixGridView) this.findViewById(R.id.rentatix_overlaysGridView);

        // Switches to 4 columns when the helper returns true; 3 otherwise.
        if(android.support.v4.a.a.a(this)) {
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

		this.overlayCache = new HashMap<String, List<Overlay>>();

		// Setup Help tooltip for the filter button.
		this.filterButton = (ToggleButton) this.findViewById(R.id.rentatix_overlay_filter_button);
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
        params.setMargins((int) android.support.v4.a.a.a(this.getResources(), 15), 0, (int) android.support.v4.a.a.a(this.getResources(), 10), 0);

	    this.searchFilterLayout = (LinearLayout) this.findViewById(R.id.rentatix_search_filter_layout);

        this.searchFilterLayout.setOnTouchListener(new ConsumeTouchListener());

        this.filterButton.setOnCheckedChangeListener(new FilterToggleListener(this));

        this.gridContainer.post(new LayoutReadyRunnable(this));
        this.searchEdit.setOnEditorActionListener(new SearchActionListener(this));

	    this.filterLayout = (LinearLayout) this.findViewById(R.id.rentatix_filter_layout);
	    this.myOverlaysBar = (LinearLayout) this.findViewById(R.id.rentatix_my_overlays_bar);

	    Button plusOverlayButton = (Button) this.myOverlaysBar.findViewById(R.id.rentatix_overlays_plus_button);
	    ToggleButton editOverlaysButton = (ToggleButton) this.myOverlaysBar.findViewById(R.id.rentatix_overlays_edit_button);
	    plusOverlayButton.setOnClickListener(new PlusClickListener(this, editOverlaysButton));
	    editOverlaysButton.setOnCheckedChangeListener(new EditToggleListener(this));
	    editOverlaysButton.setVisibility(View.GONE);

	    if (this.source == OverlaySource.MY) {
	        this.filterLayout.setVisibility(View.GONE);
            this.searchFilterLayout.setVisibility(View.GONE);
	        this.myOverlaysBar.setVisibility(View.VISIBLE);
	    }
	}

    /**
     * A press counts as a short tap only if it lifts within 150 ms of the last ACTION_DOWN; longer
     * presses leave the keyboard alone. Every event still reaches super, so normal touch handling
     * is unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            this.touchDownTime = SystemClock.elapsedRealtime();
	            break;
            case MotionEvent.ACTION_UP:
                if (SystemClock.elapsedRealtime() - this.touchDownTime <= 150) {
                    if (android.support.v4.a.a.a(event, this.searchEdit)) {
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

		if (!this.isFinishing()) {

			// Hide reporter.
			DataManager.getInstance().getReporter().setVisibility(View.GONE);

			// Dismiss detailsDialog if showing.
			if (this.detailsDialog != null && this.detailsDialog.isShowing()) {
				// cleanup in onPause released overlayDetailsView and set it to null, so a details
				// dialog still open on resume would hold a released view; it is closed here and
				// rebuilt by onPrepareDialog on the next show.
				this.dismissDialog(DETAILS_DIALOG);
			}

			DataManager.initialize(this.getApplicationContext());

			// Create/setup tracker.
			if (this.tracker == null) {
				this.tracker = (Tracker) DataManager.getInstance().getTracker();
				this.tracker.trackerStart();
				this.tracker.setEventHandler(this);
			}

			// Clears the in-progress flag before reloading, because the load running at pause time
			// was never finished here.
			this.loading = false;
			this.refresh();

			// Only the library source shows the search and filter panel, so only that case redraws
			// it.
			if (this.source == OverlaySource.LIBRARY) {
				this.searchFilterLayout.invalidate();
			}
		}
	}

	@Override
	protected void onPause() {
		// Clearing the cache here makes every resume reload from the data manager.
		this.clearCache();
		this.cleanup();
		if (this.isFinishing()) {
			// Queued reports are shown only when the activity is leaving for good, not on an
			// ordinary pause.
			DataManager.getInstance().getReporter().showQueuedReports();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		this.cleanup();

		// Pending loads are cancelled and dropped when the activity goes away.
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
	 * Library results wait until the filters are loaded. The device source and later library
	 * refreshes go straight to page 0.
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

            Intent intent = new Intent();
            // Passes the caller's TabFrom value back unchanged, or 0 if none was sent.
            intent.putExtra("TabFrom", this.getIntent().getIntExtra("TabFrom", 0));
            setResult(RESULT_CANCELED, intent);
            super.onBackPressed();
	}

	/**
	 * Called from onPause, onBackPressed and onDestroy. The null checks and nulling keep repeated
	 * calls harmless, but AnalyticsTracker is stopped on every call.
	 */
	private void cleanup() {

		if (this.overlayGrid != null) {
			this.overlayGrid.setVisibility(View.GONE);
		}

		if (this.overlayDetailsView != null) {
			this.overlayDetailsView.release();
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
		// Only one delete confirmation is open at a time; an earlier one is dismissed first.
		if (this.confirmDialog != null) {
			this.confirmDialog.dismiss();
		}
		this.confirmDialog = new ChannelPickerDialog(this, R.string.rentatix_confirm_delete_overlay, new DeleteOverlayConfirmListener(this, overlay), null);
		this.confirmDialog.setTitle(overlay.getName());
		this.confirmDialog.show();
	}

	void deleteAuras(final Overlay overlay, final List auras) {
		this.showDialog(PROGRESS_DIALOG);
		final ActionDeleteAuras action = new ActionDeleteAuras(auras, new DeleteAurasResultListener(this, overlay));
		DataManager.getInstance().execute(action);
	}

	void setOverlayEnabled(final Overlay overlay, final boolean enabled) {
		this.showDialog(PROGRESS_DIALOG);
		final ActionSetOverlayEnabled action = new ActionSetOverlayEnabled(overlay, new SetOverlayEnabledResultListener(this, enabled, overlay));
		DataManager.getInstance().execute(action);
	}

	void showFilters(final AvailableFilters filters) {
		this.filtersLoaded = true;
		this.findViewById(R.id.rentatix_filter_image).setVisibility(filters.hasImages() ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.rentatix_filter_Animation).setVisibility(filters.hasAnimations() ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.rentatix_filter_3d).setVisibility(filters.hasModels() ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.rentatix_filter_all).setVisibility(View.VISIBLE);
		// The "" tag matches the default currentCategory and the "all" cache key.
		this.bindFilterTab(R.id.rentatix_filter_all, "");
		this.bindFilterTab(R.id.rentatix_filter_image, "image");
		this.bindFilterTab(R.id.rentatix_filter_Animation, "animation");
		this.bindFilterTab(R.id.rentatix_filter_3d, "modelagf");
		// Checked only after all listeners are bound, so the change reaches the "all" listener.
		this.allFilter.setChecked(true);
	}

	/**
	 * Every child of filterLayout must be a ToggleButton, or the cast fails.
	 */
	void uncheckOtherFilters(final int checkedId) {
		for (int index = 0; index < this.filterLayout.getChildCount(); index++) {
			final View child = this.filterLayout.getChildAt(index);
			if (child.getId() != checkedId) {
				((ToggleButton) child).setChecked(false);
			}
		}
	}

	void cacheOverlays(final List<Overlay> overlays) {
		// Stores a copy under the category current at the time of the call, so later edits to the
		// caller's list do not reach the cache.
		this.overlayCache.put(this.currentCategory, new ArrayList<>(overlays));
	}

	void showLibraryTab() {
		this.filterLayout.setVisibility(View.VISIBLE);
		this.searchFilterLayout.setVisibility(View.VISIBLE);
		this.filterButton.setVisibility(View.VISIBLE);
		this.myOverlaysBar.setVisibility(View.GONE);
		this.clearCache();
		this.refresh();

		// Place the grid between the top bar (plus the open search/filter panel) and the bottom bars.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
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
		// Unlike showLibraryTab, the grid layout here is deferred with post rather than measured
		// at once.
		this.gridContainer.post(new MyTabLayoutRunnable(this));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Ids with no match of their own fall back to the generic error dialog.
		if (id == PROGRESS_DIALOG) {
			this.progressDialog = new ProgressDialog(this);
			dialog = this.progressDialog;
		} else if (id == OverlaysActivity.DETAILS_DIALOG) {
			this.detailsDialog = new Dialog(this);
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
			final ImageChoiceListener listener1 = new ImageChoiceListener(this);
			final VideoChoiceListener listener2 = new VideoChoiceListener(this);

            ChannelPickerDialog thisDialog = new ChannelPickerDialog(this, R.string.rentatix_chooseMedia, listener1, listener2);
			thisDialog.setPositiveButtonText(R.string.rentatix_photo);
			thisDialog.setNegativeButtonText(R.string.rentatix_video);
			thisDialog.setCancelable(true);
			thisDialog.show();
			dialog = thisDialog;
		} else if (id == OverlaysActivity.OVERLAY_CHOOSE_IMAGE_HEROKU_ALT) {
            final ImageChoiceAlt listener3 = new ImageChoiceAlt(this);
            final VideoChoiceAlt listener4 = new VideoChoiceAlt(this);

            ChannelPickerDialog thisDialog = new ChannelPickerDialog(this, R.string.rentatix_chooseMedia, listener3, listener4);
            thisDialog.setPositiveButtonText(R.string.rentatix_photo);
            thisDialog.setNegativeButtonText(R.string.rentatix_video);
            thisDialog.setCancelable(true);
            thisDialog.show();
            dialog = thisDialog;
        } else if (id == R.string.rentatix_overlayLoadingError) {
			// Only the loading error offers a retry.
			dialog = new ErrorDialog(this, id, new RetryListener(this), (byte) 0);
		} else if ((id == R.string.rentatix_networkError)
				|| (id == R.string.rentatix_videoTooLarge)
				|| (id == R.string.rentatix_unsupportedVideoFormat)) {
			dialog = new ErrorDialog(this, id);
		} else {
			dialog = new ErrorDialog(this, ERROR_DIALOG);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == OverlaysActivity.DETAILS_DIALOG) {
			dialog.setContentView(R.layout.rentatix_overlaydetailsview);

			this.overlayDetailsView = (OverlayDetailsView) dialog.findViewById(R.id.rentatix_overlay_details_layout);
			this.overlayDetailsView.setOverlay(this.detailsOverlay);
			this.overlayDetailsView.setTracker(this.tracker);
			this.overlayDetailsView.setListener(this);
			this.overlayDetailsView.populate();

			dialog.setOnKeyListener(new DialogKeyListener(this));
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (((requestCode == OverlaysActivity.REQUEST_CODE_PICK_IMAGE)
				|| (requestCode == OverlaysActivity.REQUEST_CODE_CAPTURE_IMAGE)
				|| (requestCode == OverlaysActivity.REQUEST_CODE_PICK_VIDEO)
				|| (requestCode == OverlaysActivity.REQUEST_CODE_CAPTURE_VIDEO))
				&& (resultCode != RESULT_CANCELED)
				&& (data != null)) {

			Upload media = null;
			if (requestCode == OverlaysActivity.REQUEST_CODE_PICK_IMAGE) {
				try {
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

				// Size is checked before format, so a video that is both too large and unsupported
				// reports that it is too large.
				if (((VideoUpload) media).isTooLarge()) {
					this.showDialog(R.string.rentatix_videoTooLarge);
					return;
				} else if (!((VideoUpload) media).isSupportedVideo()) {
					this.showDialog(R.string.rentatix_unsupportedVideoFormat);
					return;
				}
			} else if (requestCode == OverlaysActivity.REQUEST_CODE_CAPTURE_IMAGE) {

                // A capture result without a bitmap in the "data" extra is treated as a failed
                // creation.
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

			// Kept on the activity as well as sent in the intent to the creation screen.
			this.pendingUpload = media;

			final Intent intent = new Intent(this, CreateOverlayActivity.class);
			intent.putExtra("overlayMedia", media);
			this.startActivityForResult(intent, OverlaysActivity.REQUEST_CODE_CREATE_OVERLAY);
		} else if ((requestCode == OverlaysActivity.REQUEST_CODE_PICK_BLINKX_VIDEO) && (resultCode != RESULT_CANCELED) && (data != null)) {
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
			// Result codes other than cancel and OK are ignored.
			if (resultCode == RESULT_OK) {
				this.pendingOverlay = (Overlay) data.getParcelableExtra("Overlay");
				final CreateAuraConfirmListener confirmListener = new CreateAuraConfirmListener(this);
				final CreateAuraCancelListener cancelListener = new CreateAuraCancelListener(this);

                new ChannelPickerDialog(this, R.string.rentatix_createAuraQuestion, R.string.rentatix_createAura, confirmListener, cancelListener).show();
			}
		} else if ((requestCode == OverlaysActivity.REQUEST_CODE_TAKE_TRIGGER_PICTURE) && (resultCode == RESULT_OK)) {
			// A trigger picture completed downstream ends this screen with success too.
			this.setResult(RESULT_OK);
			this.finish();
		}
	}

	final void hideLoading() {
		this.loadingBar.setVisibility(View.INVISIBLE);
		this.emptyText.setVisibility(View.INVISIBLE);
	}

	private void showLoading() {
		this.loadingBar.setVisibility(View.VISIBLE);
		this.emptyText.setVisibility(View.VISIBLE);
		this.emptyText.setText(R.string.rentatix_overlay_loading_overlays);
		// displayedOverlays is null while a load is shown.
		this.displayedOverlays = null;
	}

	final void showEmpty() {
		this.loadingBar.setVisibility(View.INVISIBLE);
		this.emptyText.setVisibility(View.VISIBLE);
		this.emptyText.setText(R.string.rentatix_overlay_no_overlays);

	}

    /**
     * Offset 0 means the first page. For the library source a cached category is shown without any
     * network call; an empty cached list shows the empty text instead of the grid.
     */
    private void loadOverlays(final int offset) {

        this.loading = true;

        if (offset == 0) {
            this.overlayGrid.setVisibility(View.GONE);

            this.showLoading();
            if ((this.source == OverlaySource.LIBRARY) && this.overlayCache.containsKey(this.currentCategory)) {

                this.displayedOverlays = new ArrayList<>(this.overlayCache.get(this.currentCategory));

                if (this.displayedOverlays.size() == 0) {
                    this.showEmpty();
                    this.overlayGrid.setVisibility(View.GONE);
                } else {
                    this.hideLoading();
                    this.overlayGrid.setVisibility(View.VISIBLE);
                    ((BaseAdapter) this.overlayGrid.getAdapter()).notifyDataSetInvalidated();
                }

                // Only the cache path clears the flag here; on the network path it stays true
                // after this method returns.
                this.loading = false;

                return;
            }

        }

        // Only one load is kept in flight: the previous action is cancelled before it is replaced.
        if (this.libraryAction != null) {
            this.libraryAction.cancel();
        }

        // The device source ignores offset, search text and category.
        if (this.source == OverlaySource.MY) {

            this.libraryAction = new ActionLoadDeviceOverlays(this.overlayResultListener);

        } else {
            // Page 2 with pageSize 24 uses offset 24; the category is "" when no filter is
            // selected.
            this.libraryAction = new ActionSearchOverlays(this.searchEdit.getText().toString(), this.currentCategory, // empty is given for all
                this.pageSize, offset, this.overlayResultListener);
        }

        DataManager.getInstance().execute(this.libraryAction);
    }

	// Result listener used by the device and search overlay actions
	private final ResultListener<List<Overlay>> overlayResultListener = new OverlayResultListener(this);
	final Animation.AnimationListener filterShowAnimationListener = new FilterShowAnimationListener(this);
	final Animation.AnimationListener filterHideAnimationListener = new FilterHideAnimationListener(this);

	private void bindFilterTab(final int id, final String tag) {
		final ToggleButton button = (ToggleButton) this.findViewById(id);
		button.setOnCheckedChangeListener(new FilterTabListener(this, id, tag));
	}

	final void clearCache() {
		this.overlayCache.clear();
	}

	@Override
	public final void onOverlaySelected(final Overlay overlay) {
		this.openTakeTriggerPicture(overlay, true);
	}

	/**
	 * dismissDetails must be true only while the details dialog is prepared, since
	 * overlayDetailsView is null otherwise.
	 */
	protected final void openTakeTriggerPicture(final Overlay overlay, final boolean dismissDetails) {
		if (dismissDetails) {
			this.overlayDetailsView.release();
			this.dismissDialog(OverlaysActivity.DETAILS_DIALOG);
		}
		final Intent intent = new Intent(this, TakeTriggerPictureActivity.class);

		// Don't send the bitmap with the intent.
		overlay.setImage(null);

		intent.putExtra("selectedOverlay", overlay);
		this.startActivityForResult(intent, REQUEST_CODE_TAKE_TRIGGER_PICTURE);
	}

	@Override
	public void onAugmentationEvent(final AugmentationEvent event) {
		// Events may arrive off the UI thread, so the error is shown through runOnUiThread; other
		// event types are ignored.
		if (event instanceof AugmentationErrorEvent) {
			this.runOnUiThread(new ShowErrorRunnable(this));
		}
	}
}

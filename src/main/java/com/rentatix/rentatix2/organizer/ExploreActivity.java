/*
 * Drives a screen of three grids (Auras, Featured and Viewed), picked by toggle buttons and filled
 * by actions submitted to DataManager. showFilter is the hub: it fills the chosen mode's item list
 * from data already held, or shows progress and submits a fetch. That fetch's listener stores the
 * result and, when its mode is still shown, calls showFilter again. The Auras grid merges recent
 * auras with the auras of super channels, fetched one channel and one page at a time through
 * loadNextChannelAuras and ChannelAurasListener. Cells get their aura or channel detail when
 * bound, and onPause cancels pending actions and drops the featured, viewed and per-id caches so
 * the shown mode fetches them again on resume.
 */
package com.rentatix.rentatix2.organizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rentatix.aurasmasdk.util.BasicCouchObject;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.AuraImageAction;
import com.rentatix.rentatix.actions.AuraLoadAction;
import com.rentatix.rentatix.actions.ChannelAurasAction;
import com.rentatix.rentatix.actions.ChannelListAction;
import com.rentatix.rentatix.actions.FeaturedChannelsAction;
import com.rentatix.rentatix.actions.ImageUrls;
import com.rentatix.rentatix.actions.RecentAurasAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.actions.ViewedAurasAction;
import com.rentatix.rentatix.application.ContentTracker;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.interfaces.ChannelManagerListener;
import com.rentatix.rentatix.interfaces.TrackerAuraListener;
import com.rentatix.rentatix.repository.ChannelFlags;
import com.rentatix.rentatix2.ChannelTooltipHelper;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix2.addaura.URLLoadingImageView;
import com.rentatix.rentatix2.tasks.TaskCallback;
import com.rentatix.rentatix2.views.ActivityHelper;
import com.rentatix.rentatix2.views.AuraRefreshHeaderView;
import com.rentatix.rentatix2.views.GothamTextView;
import com.rentatix.rentatix2.views.GothamToggleButton;
import com.rentatix.rentatix2.views.RefreshableGridView;
import com.rentatix.rentatix4.organiser.ChannelInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Activity responsible for the Explore tab - showing grids of auras,
 * featured channels and viewed auras
 */
public class ExploreActivity
		extends Activity
		implements ChannelManagerListener, TrackerAuraListener, ExpandableTab {

	/**
	 * Logs the failures reported to the result listeners below.
	 */
	static final Logger exploreTag = new Logger("Explore");
	/**
	 * Marks the Auras list as loaded but empty; it is found and removed with contains/remove, so
	 * matching rests on BasicCouchObject equality, and bindAuraCell leaves its cell blank.
	 */
	static final BasicCouchObject noAurasPlaceholder = new BasicCouchObject(
			"No Auras", "NoRev");

	private GridView gridView;
    private AuraRefreshHeaderView headerView;
    /**
     * Holds one item list per FilterMode plus the mode currently shown; every listener below reads
     * the current mode from it.
     */
    AuraGridController gridController;
    LinearLayout filterLayout;
	private GothamTextView loadInfoText;
	private GothamToggleButton aurasFilterButton;
	private GothamToggleButton featuredFilterButton;

	/**
	 * A non-null task field means that fetch is on its way, so showFilter submits no second one;
	 * each result listener and onPause set it back to null.
	 */
	RecentAurasAction aurasTask = null;
	ViewedAurasAction viewedTask = null;
	FeaturedChannelsAction featuredTask = null;
	ChannelListAction superChannelsTask = null;
	/**
	 * Pending per-cell actions keyed by their tag (aura id + "tr", id + "aura", channel id +
	 * "channel"), kept so onPause can cancel them; a second put with the same tag replaces the
	 * earlier entry.
	 */
	Map<String, AuraImageAction> auraImageTasks = null;
	Map<String, AuraLoadAction> auraLoadTasks = null;
	Map<String, ChannelAurasAction> channelTasks = null;
    /**
     * Three columns on phones, four on tablets; set in onCreate before the grid controller is
     * built.
     */
    private int columnCount = 3;

	/**
	 * Loaded Aura objects by id, filled by AuraLoadListener and read by bindAuraCell and
	 * onPrepareDialog; null until the first aura loads and again after onPause.
	 */
	Map<String, Aura> aurasById = null;
	/**
	 * Recent auras: null means not loaded yet, and a list holding only noAurasPlaceholder means
	 * loaded with none.
	 */
	List<BasicCouchObject> auras = null;
    /**
     * Pages of super-channel auras, appended in arrival order and counted into the Auras total.
     */
    List<BasicCouchObject> channelAuras = null;
	/**
	 * Queue of super channels still to page through; null until the super-channel list arrives,
	 * and cleared to null by a pull to refresh.
	 */
	List<String> channelIds = null;
    /**
     * Offset of the next page to ask for, per channel; a channel with no entry starts at 0.
     */
    Map<String, Integer> tabPositions = null;

	List<BasicCouchObject> viewedAuras = null;
	Map<String, Channel> channelsById = null;
	/**
	 * Featured channel ids wrapped as BasicCouchObject with rev "NoRev", the same form
	 * onChannelRemoved and onChannelsListed build for matching; null means not loaded.
	 */
	List<BasicCouchObject> featuredChannels = null;

    /**
     * True while the channel queue is being walked; it outlives onPause, which cancels the channel
     * action, so onResume can start the walk again.
     */
    boolean loadingChannels = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// DataManager must exist before any action is submitted through DataManager.getInstance().
		DataManager.initialize(getApplicationContext());
        setContentView(R.layout.rentatix_activity_explore);
        gridView = (GridView) findViewById(R.id.rentatix_aurasGrid);
		if (UiHelper.isTablet(this)) {
			columnCount = 4;
		} else {
			columnCount = 3;
		}
		// The column count is fixed for the activity's life.
		gridView.setNumColumns(columnCount);
		gridController = new ExploreGridController(this, gridView);
		// The scroll listener forwards to the refreshable grid and also runs the pull-to-refresh
		// reload.
		gridView.setOnScrollListener(new GridScrollListener(this));

		loadInfoText = (GothamTextView) findViewById(R.id.rentatix_explore_load_information);
		aurasFilterButton = (GothamToggleButton) findViewById(R.id.rentatix_filter_auras);
        featuredFilterButton = (GothamToggleButton) findViewById(R.id.rentatix_filter_featured);
        headerView = (AuraRefreshHeaderView) findViewById(R.id.rentatix_aurasHeader);
        ((RefreshableGridView) gridView).setRefreshListener(headerView);
		// TabFrom packs the tab in the hundreds digit and the filter ordinal in the tens digit,
		// the form getTabId returns; for example 120 gives tabIndex 1 and tabFilter 2, which is
		// then compared with each FilterMode ordinal. Any other tab, or no extra (0), opens on
		// Auras.
		int extra = getIntent().getIntExtra("TabFrom", 0);
		int tabIndex = extra / 100;
		int tabFilter = (extra % 100) / 10;
		if (tabIndex == 1) {
			// The toggle checked here is the one for the filter just shown, so the buttons and the
			// grid agree from the start.
			if (tabFilter == FilterMode.FEATURED.ordinal()) {
				showFilter(FilterMode.FEATURED);
				((ToggleButton) findViewById(R.id.rentatix_filter_featured))
						.setChecked(true);
			} else if (tabFilter == FilterMode.VIEWED.ordinal()) {
				showFilter(FilterMode.VIEWED);
				((ToggleButton) findViewById(R.id.rentatix_filter_viewed))
						.setChecked(true);
			} else {
				showFilter(FilterMode.AURAS);
				((ToggleButton) findViewById(R.id.rentatix_filter_auras))
						.setChecked(true);
			}
		} else {
			showFilter(FilterMode.AURAS);
			((ToggleButton) findViewById(R.id.rentatix_filter_auras))
					.setChecked(true);
		}

		// The toggles get their click listeners only after the initial filter is shown.
		filterLayout = (LinearLayout) findViewById(R.id.rentatix_major_filter_layout);
		bindFilterButton(R.id.rentatix_filter_auras, FilterMode.AURAS);
		bindFilterButton(R.id.rentatix_filter_featured, FilterMode.FEATURED);
		bindFilterButton(R.id.rentatix_filter_viewed, FilterMode.VIEWED);

    }

    @Override
    protected void onResume() {
		super.onResume();

		// The host activity's parent must be an OrganizerTabActivity; the cast fails otherwise.
		OrganizerTabActivity parent = (OrganizerTabActivity) ActivityHelper.getHostActivity(ExploreActivity.this).getParent();
		parent.showHelpFor(this);

		// register to DataManager to receive events about channels and auras
		DataManager.initialize(this.getApplicationContext()).addChannelListener(this);
		DataManager.getInstance().getAuraTracker().addListener(this);

		// Redraws the current mode; since onPause dropped the featured and viewed lists, showing
		// one of those submits its fetch again here.
		showFilter(gridController.getFilterMode());

		// Channel auras still queued when the screen paused carry on loading.
		if (loadingChannels) {
			loadNextChannelAuras();
		}

        DataManager.getInstance().getAuraStore().refresh();
    }

	@Override
	protected void onPause() {
		// unregister from DataManager
		DataManager.getInstance().removeChannelListener(this);
		// Mirrors the registration in onResume.
		DataManager.getInstance().getAuraTracker().removeListener(this);

		if (gridController != null) {
			gridController.stopLoading();
		}

		// Image actions are cancelled and forgotten; a cell bound later submits a new one.
		if (auraImageTasks != null) {
			Iterator<Map.Entry<String, AuraImageAction>> it = auraImageTasks
					.entrySet().iterator();
			while (it.hasNext()) {
				AuraImageAction task = it.next().getValue();
				if (task != null) {
					task.cancel();
				}
			}
			auraImageTasks.clear();
		}
		if (auraLoadTasks != null) {
			Iterator<Map.Entry<String, AuraLoadAction>> iterator = auraLoadTasks
					.entrySet().iterator();
			while (iterator.hasNext()) {
				AuraLoadAction task = iterator.next().getValue();
				if (task != null) {
					task.cancel();
				}
			}
		}
		if (channelTasks != null) {
			Iterator<Map.Entry<String, ChannelAurasAction>> iterator = channelTasks
					.entrySet().iterator();
			while (iterator.hasNext()) {
				ChannelAurasAction task = iterator.next().getValue();
				if (task != null) {
					task.cancel();
				}
			}
		}
		
		// Each task field is cancelled and reset to null, because showFilter only submits a new
		// fetch while its field is null.
		if(viewedTask != null) {
			viewedTask.cancel();
			viewedTask = null;
		}
		if(featuredTask != null) {
			featuredTask.cancel();
			featuredTask = null;
		}
		
		if(aurasTask != null) {
			aurasTask.cancel();
			aurasTask = null;
		}
		if (superChannelsTask != null) {
			superChannelsTask.cancel();
			superChannelsTask = null;
		}

		// The cached lists and maps are dropped, so the next showFilter fetches featured and
		// viewed data again, and the bind methods treat the null maps as nothing loaded.
		featuredChannels = null;
		viewedAuras = null;
		aurasById = null;
		channelsById = null;
		
		OrganizerTabActivity parent = (OrganizerTabActivity) ActivityHelper.getHostActivity(ExploreActivity.this).getParent();
		parent.showHelpFor(this);

		super.onPause();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to the parent tab activity when there is one, so the host decides what
		// Back does; other keys take the default path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getParent() != null) {
				return getParent().onKeyDown(keyCode, event);
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
    }

    /**
     * Each toggle gets a listener that checks only itself and shows its mode.
     */
    private void bindFilterButton(int id, final FilterMode mode) {
		ToggleButton button = (ToggleButton) findViewById(id);
		button.setOnClickListener(new FilterClickListener(this, id, mode));
    }

	/**
	 * For each mode: data already held goes into that mode's item list; with nothing held, a
	 * progress bar shows and a fetch is submitted whose listener calls back here. The mode is then
	 * stored in the controller and that mode's tooltip is shown.
	 */
	private void showFilter(final FilterMode mode) {
		if (headerView != null) {
			headerView.setMode(mode);
		}
        switch(mode) {
        case FEATURED:
			if (gridController != null) {
				GridItemList items = gridController
						.getItems(FilterMode.FEATURED);
				// null means not fetched yet; an empty list means fetched with no channels, shown
				// as a message instead of the grid.
				if (featuredChannels != null) {
					if (featuredChannels.size() > 0) {
						showGrid();
						items.addAll(featuredChannels);
					} else {
						showLoadInformation(R.string.rentatix_explore_no_channels);
					}
				} else {
					showProgress();

					// create the task to get the featured channels, unless one is already on its way
					if (featuredTask == null) {
						featuredTask = new FeaturedChannelsAction(
								new FeaturedChannelsListener(this));

						// Paired with detachFromActivity in FeaturedChannelsListener.
						OrganizerTabActivity parent = (OrganizerTabActivity) ActivityHelper.getHostActivity(ExploreActivity.this).getParent();
						parent.attachToActivity(this);
						DataManager.getInstance().submit(featuredTask);
					}
				}
				// The item list is redrawn after any change above.
				items.refresh();
			}
            // Reached even when gridController is null, so the controller must already be built
            // before showFilter runs.
            gridController.setFilterMode(mode);
			ChannelTooltipHelper.getInstance(this).showTooltip(R.string.rentatix_tooltip_featured_grid_title,
                    R.string.rentatix_tooltip_featured_grid_content, gridView , 505);
            break;
        case VIEWED:
			if (gridController != null) {
				GridItemList items = gridController
						.getItems(FilterMode.VIEWED);
				// An empty viewed list still shows the grid, with the no-views message set visible
				// over it.
				if (viewedAuras != null) {
					showGrid();
					items.addAll(viewedAuras);
					if(viewedAuras.size() == 0) {
						showLoadInformation(R.string.rentatix_explore_no_views);
					}
				} else {
					// Unlike the other modes, no progress bar is shown while the viewed auras
					// load.
					if (viewedTask == null) {
						viewedTask = new ViewedAurasAction(
								new ViewedAurasListener(this));

						OrganizerTabActivity parent = (OrganizerTabActivity) ActivityHelper.getHostActivity(ExploreActivity.this).getParent();
						parent.attachToActivity(this);
						DataManager.getInstance().submit(viewedTask);
					}
				}
				items.refresh();
			}
            gridController.setFilterMode(mode);
			ChannelTooltipHelper.getInstance(this).showTooltip(R.string.rentatix_tooltip_viewed_grid_title,
                    R.string.rentatix_tooltip_viewed_grid_content, gridView , 505);
            break;
        default: // Auras
			if (gridController != null) {
				GridItemList items = gridController
						.getItems(FilterMode.AURAS);
				// With auras = [noAurasPlaceholder] and no channel auras, the no-auras message
				// shows; with channel auras present the grid shows instead. Otherwise any
				// placeholder is removed from the list before it is copied into the grid.
				if ((auras != null) && (auras.size() > 0)) {
					if (auras.contains(noAurasPlaceholder) && (auras.size() == 1)) {
						if (channelAuras == null || channelAuras.size() == 0) {
							showLoadInformation(R.string.rentatix_explore_no_auras);
						} else {
							showGrid();
						}
					} else {
						auras.remove(noAurasPlaceholder);
						showGrid();
					}
					items.addAll(auras);
					// The button label counts recent and channel auras together.
					updateAurasCount();
				} else {
					showProgress();

					// create the action to get the auras, unless one is already on its way
					if (aurasTask == null) {
						aurasTask = new RecentAurasAction(
								new RecentAurasListener(this));

						DataManager.getInstance().submit(aurasTask);
					}
				}
				// channelIds stays null until the super-channel list has arrived; once set, the
				// channel auras are merged straight in rather than fetched again. The list is
				// asked for once while it is on its way.
				if (channelIds == null && superChannelsTask == null) {
					// We haven't loaded channel auras yet, load them
					superChannelsTask = new ChannelListAction(
							ChannelFlags.SUPER, new SuperChannelsListener(this));
					// The super-channel list result feeds loadNextChannelAuras, which pages
					// through channel auras one action at a time.
					DataManager.getInstance()
                            .submit(superChannelsTask);
				} else if (channelIds != null) {
					// Channel auras have been loaded, insert them into the
					// grid.
					if(channelAuras != null && channelAuras.size() > 0) {
						showGrid();
						// A placeholder left by the recent auras goes once channel auras fill the
						// grid.
						items.remove(noAurasPlaceholder);
						items.addAll(channelAuras);
						updateAurasCount();
					}
				}

				items.refresh();
			}
            gridController.setFilterMode(mode);
			ChannelTooltipHelper.getInstance(this).showTooltip(R.string.rentatix_tooltip_auras_title,
                    R.string.rentatix_tooltip_auras_content, gridView , 505);
            break;
        }
        
	}

	/**
	 * Only the progress bar is touched; whatever else is visible stays.
	 */
	private void showProgress() {
		findViewById(R.id.rentatix_aurasProgressBar).setVisibility(
				View.VISIBLE);
	}

	/**
	 * The grid takes over from both the message and the progress bar.
	 */
	final void showGrid() {
		findViewById(R.id.rentatix_explore_load_information).setVisibility(
				View.GONE);
		findViewById(R.id.rentatix_aurasProgressBar).setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The grid's visibility is left as it is, so the message may show over a visible grid.
	 */
	private void showLoadInformation(final int rentatixHeader) {
		findViewById(R.id.rentatix_aurasProgressBar).setVisibility(View.GONE);
		loadInfoText.setText(rentatixHeader);
		loadInfoText.setVisibility(View.VISIBLE);
	}

	/**
	 * Grid cells are reused, so every earlier image, folder background, click listener and name is
	 * cleared first. The placeholder stays blank; an aura already in aurasById is bound at once,
	 * otherwise it is loaded and bound from AuraCellCallback.
	 */
	public final void bindAuraCell(BasicCouchObject cell, GridCell loader) {
		loader.clearImage();
		final View folderImage = loader.findView(R.id.rentatix_folderGridImage);
		if (folderImage != null) {
			folderImage.setBackgroundResource(0);
		}
        loader.setOnClickListener((View.OnClickListener) null);
		GothamTextView name = (GothamTextView) loader.findView(R.id.rentatix_gridnameText);
		if (name != null) {
			name.setText(null);
		}
		if (!noAurasPlaceholder.equals(cell)) {
			Aura aura = (aurasById == null) ? null : aurasById.get(cell
					.getId());
			if (aura == null) {
				loadAuraAsync(new AuraCellCallback(this, loader), cell);
			} else {
				bindAuraView(loader, aura);
			}
		}
	}

	private void loadAuraAsync(
			TaskCallback<Void, Aura> callback, BasicCouchObject cell) {
		// The id and rev of the grid item pick which aura revision is loaded.
		AuraLoadAction auraLoadTask = new AuraLoadAction(cell.getId(), cell.getRev(),
                new AuraLoadListener(this, cell, callback));
		// Keyed per aura id, so binding the same aura again replaces the earlier action in the
		// map, and only that newest one is cancelled in onPause.
		String tag = cell.getId() + "aura";
		auraLoadTask.setTag(tag);
		if (auraLoadTasks == null) {
			auraLoadTasks = new HashMap<String, AuraLoadAction>();
		}
		auraLoadTasks.put(tag, auraLoadTask);
		DataManager.getInstance().submit(auraLoadTask);
	}

	/**
	 * Starts loading the auras of the first queued channel that is not tracked
	 * yet; tracked channels are dropped from the queue.
	 */
	void loadNextChannelAuras() {
		// A channel with no saved offset starts at page position 0.
		int position = 0;
		loadingChannels = true;
		if (channelIds != null && !channelIds.isEmpty()) {
			Iterator<String> it = channelIds.iterator();
			while (it.hasNext()) {
				// Each tracked id is removed as it is passed, so the first untracked id is always
				// at index 0 and channelIds.get(0) is the id just read; for example, with [a, b]
				// and a tracked, a is removed and b is loaded.
				if (!ContentTracker.isTracked(it.next())) {
					String channelId = channelIds.get(0);
					if (tabPositions.containsKey(channelId)) {
						position = tabPositions.get(channelId).intValue();
					}
					ChannelAurasAction channelTask = new ChannelAurasAction(channelId, position,
							new ChannelAurasListener(this, channelId, position));
					String tag = channelId + "channel";
					channelTask.setTag(tag);
					if (channelTasks == null) {
						channelTasks = new HashMap<String, ChannelAurasAction>();
					}
					channelTasks.put(tag, channelTask);
					DataManager.getInstance().submit(channelTask);
					// Only one channel action runs at a time; ChannelAurasListener calls this
					// method again when its page arrives.
					return;
				}
				it.remove();
			}
		}
		// Reached when the queue is null or empty, ending the walk.
		loadingChannels = false;
	}

	private void bindAuraView(GridCell loader, final Aura aura) {
		TextView name = (TextView) loader.findView(R.id.rentatix_gridnameText);
		if (name != null) {
			name.setText(aura.getName());
		}
		// The status arrives through AuraStatusListener, which checks that the cell still shows
		// this aura.
		DataManager.getInstance().getAuraStore().getStatusCache()
		.request(aura.getId(), aura.getStatusKey(), new AuraStatusListener(this, loader, aura.getId()));

		// A cell that still has an image skips the image fetch.
		if (!loader.hasImage()) {
			AuraImageAction auraImageTask = new AuraImageAction(aura.getImageKey(),
					new AuraImageListener(this, loader, aura.getId()));
			String tag = aura.getId() + "tr";
			auraImageTask.setTag(tag);
			if (auraImageTasks == null) {
				auraImageTasks = new HashMap<String, AuraImageAction>();
			}
			auraImageTasks.put(tag, auraImageTask);

			OrganizerTabActivity parent = (OrganizerTabActivity) ActivityHelper.getHostActivity(ExploreActivity.this).getParent();
			// Paired with detachFromActivity in AuraImageListener, which runs on success and
			// failure alike.
			parent.attachToActivity(this);
			DataManager.getInstance().submit(auraImageTask);

		}

		// The click opens the large-aura dialog through AuraClickListener.
		loader.setOnClickListener(new AuraClickListener(this, aura));
	}

	public final void bindChannelCell(BasicCouchObject grid,
			GridCell loader) {
        loader.setOnClickListener((View.OnClickListener) null);
		// channelsById is null after onPause until the channels have loaded again.
		Channel channel = (channelsById == null) ? null : channelsById.get(grid.getId());

		// A channel not in channelsById binds as a blank cell with no click listener.
		if (channel == null) {
			loader.clearImage();
		} else {
			if (channel.getImage() == null) {
				loader.clearImage();
			} else {
				loader.setImage(channel.getImage());
			}
			GothamTextView name = (GothamTextView) loader
					.findView(R.id.rentatix_gridnameText);
			if (name != null) {
				name.setText(channel.getName());
			}
			// Badge and click listener are set only for channels found in the map.
			loader.setBadge(channel.getBadge());
			loader.setOnClickListener(new ChannelClickListener(this, channel));
		}
	}	

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: 0 is a progress dialog, 1 the large-aura dialog, and any other id, such as
		// the R.string.rentatix_networkError id the listeners pass, builds an ErrorDialog with
		// that id.
		Dialog dialog = null;
		if (id == 0) {
			dialog = new ProgressDialog(ActivityHelper.getDialogContext(this));
		} else if (id == 1) {
			dialog = new Dialog(ActivityHelper.getDialogContext(this));

			// The title is removed and the window background made transparent, so only the
			// layout's own content shows.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.rentatix_explore_aura_dialog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			Window window = dialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(
					android.graphics.Color.TRANSPARENT));
		} else {
			dialog = new ErrorDialog(ActivityHelper.getDialogContext(this), id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Runs before each showing of dialog 1, so it is filled afresh for whichever aura's id
		// AuraClickListener put in the args.
		if (id == 1) {
			((RelativeLayout) dialog
					.findViewById(R.id.rentatix_channel_info_large_image_layout))
					.setOnClickListener(new DialogImageClickListener(dialog));
			if (args != null) {
				String auraId = args.getString("auraId");
				Aura aura = (aurasById == null) ? null : aurasById.get(auraId);
				// The dialog is filled only when the aura is still in aurasById, which onPause
				// clears.
				if (aura != null) {
					URLLoadingImageView image = (URLLoadingImageView) dialog
							.findViewById(R.id.rentatix_explore_large_image);
					URLLoadingImageView.clearStatic();
					image.loadImage(ImageUrls.forKey(aura
							.getImageKey()), null, null);
					((TextView) dialog
							.findViewById(R.id.rentatix_explore_large_image_title))
							.setText(aura.getName());
					View channelInfoButton = dialog
							.findViewById(R.id.rentatix_explore_channel_info_btn);
					channelInfoButton.setOnClickListener(new ChannelInfoClickListener(
							this, aura, dialog));
				}
			}
		}
	}
	
	@Override
	public final int getTabId() {
		// Inverse of the TabFrom decoding in onCreate: tab 1 in the hundreds digit and the filter
		// ordinal in the tens, for example ordinal 2 gives 120; with no controller yet, Auras is
		// assumed.
		return 100 + (gridController != null ? gridController.getFilterMode().ordinal() : FilterMode.AURAS.ordinal()) * 10;
	}

	@Override
	public final void onChannelUpdated(Channel channel) {
		// Only channels already known are replaced; unknown ids are ignored.
		if(channel != null && channelsById != null) {
			if(channelsById.containsKey(channel.getId())){
				channelsById.put(channel.getId(), channel);
				updateFeaturedCount();
			}
		}
	}

	@Override
	public final void onChannelAdded(Channel channel) {
		if(channel != null) {
			// Channel events are kept only while channelsById is loaded.
			if(channelsById != null){
				channelsById.put(channel.getId(), channel);
				updateFeaturedCount();
			}
		}

	}

	@Override
	public final void onChannelRemoved(Channel channel) {
		if(channel != null) {
			if(channelsById != null){
				String id = channel.getId();
				channelsById.remove(id);
				// Removal from the featured list relies on equality with the id plus "NoRev" form
				// used when that list was built.
				BasicCouchObject item = new BasicCouchObject(id, "NoRev");
				if(featuredChannels != null && featuredChannels.remove(item)) {
					updateFeaturedCount();
				}
			}
		}
	}

	@Override
	public final void onChannelsListed(ChannelFlags flags, List<String> channelIds) {
		// Only RECOMMENDED listings are merged, and only once the featured list has loaded.
		if (featuredChannels != null && channelIds != null && flags == ChannelFlags.RECOMMENDED) {
			boolean addedNewItems = false;
			for(String id : channelIds) {
				BasicCouchObject item = new BasicCouchObject(id, "NoRev");
				if(!featuredChannels.contains(item)) {
					addedNewItems = true;
					featuredChannels.add(item);
					
				}
			}
			if(addedNewItems) {
				// The featured grid is rebuilt as a whole so it matches featuredChannels in order;
				// a new id with no entry in channelsById binds as a blank cell.
				GridItemList items = gridController.getItems(FilterMode.FEATURED);
				items.clear();
				items.addAll(featuredChannels);
				items.refresh();

                updateFeaturedCount();
			}
		}
	}

	@Override
	public final void onAuraAdded(Aura aura) {
		// Ignored until the recent auras have loaded (auras is null before then).
		if(aura != null && aura.getId() != null) {
			if(auras != null){
				boolean foundDuplicate = false;
				// An aura already listed under the same id is not added twice.
				for(BasicCouchObject existingAura : auras) {
					if(existingAura.getId().equals(aura.getId())) {
						foundDuplicate = true;
						break;
					}
				}
				if(!foundDuplicate) {
					// true when the list held only the placeholder, that is this is the first real
					// aura, so the grid must replace the no-auras message.
					boolean firstItem = auras.remove(noAurasPlaceholder);
					BasicCouchObject couch = new BasicCouchObject(aura.getId(), aura.getRev());
					auras.add(couch);

					if(gridController != null) {
						GridItemList items = gridController.getItems(FilterMode.AURAS);
						// The aura goes into the Auras item list even when another mode is shown.
						items.add(couch);
						items.remove(noAurasPlaceholder);
						items.refresh();
					}
					if(firstItem){
						showGrid();
					}
					
					updateAurasCount();
				}
			}
		}
	}

	@Override
	public final void onAuraRemoved(String id) {
		// Ignored until the recent auras have loaded.
		if(id != null && auras != null){
			boolean foundDuplicate = false;
			for(Iterator<BasicCouchObject> it = auras.iterator(); it.hasNext(); ) {
				if(it.next().getId().equals(id)) {
					// remove every entry with this id
					foundDuplicate = true;
					it.remove();
				}
			}
			if(foundDuplicate) {
				// With the last aura gone, the placeholder marks the list as loaded but empty
				// again.
				if(auras.isEmpty()) {
					auras.add(noAurasPlaceholder);
					// Channel auras still fill the grid, as in showFilter.
					if(gridController.getFilterMode() == FilterMode.AURAS && (channelAuras == null || channelAuras.isEmpty())) {
						showLoadInformation(R.string.rentatix_explore_no_auras);
					}
				}
				
				if(gridController != null) {
					GridItemList items = gridController.getItems(FilterMode.AURAS);
					items.removeById(id);
					// The grid list gets its own placeholder when nothing is left, channel auras
					// included.
					if(items.isEmpty()) { //if list is empty after deletion
						items.add(noAurasPlaceholder);
					}
					items.refresh();
				}

				updateAurasCount();
			}
		}
	}
	
	final void updateAurasCount() {
		StringBuilder sb = new StringBuilder(getResources().getString(R.string.rentatix_Filter_Auras));
		// Recent auras without the placeholder plus all channel auras; for example
		// [noAurasPlaceholder] with 5 channel auras gives "(5)".
		int size = (auras == null) ? 0 : auras.contains(noAurasPlaceholder) ? auras.size() -1 : auras.size();
		size += (channelAuras != null) ? channelAuras.size() : 0;
        sb.append(" (")
                .append(size)
                .append(")");
		// The same label is set for on, off and current text, so toggling does not change it.
		aurasFilterButton.setTextOn(sb.toString());
		aurasFilterButton.setTextOff(sb.toString());
		aurasFilterButton.setText(sb.toString());
	}
	
	final void updateFeaturedCount() {
		StringBuilder sb = new StringBuilder(getResources().getString(R.string.rentatix_Filter_Featured));
		// No count is shown until the featured channels have loaded.
		if (featuredChannels != null) {
			sb.append(" (")
					.append(featuredChannels.size())
					.append(")");
		}
		featuredFilterButton.setTextOn(sb.toString());
		featuredFilterButton.setTextOff(sb.toString());
		featuredFilterButton.setText(sb.toString());
	}

	/**
	 * The Explore screen's organizer: the tab activity over the screen's tab.
	 */
	static OrganizerTabActivity organizerOf(ExploreActivity explore) {
		// Assumes the host's parent is an OrganizerTabActivity; the cast fails otherwise.
		return (OrganizerTabActivity) ActivityHelper.getHostActivity(explore).getParent();
	}

	/**
	 * Hands the grid's scrolling on to the grid's own listener (its pull to refresh); once the grid rests
	 * after a pull that asked for it, the current filter's list is loaded again.
	 */
	static final class GridScrollListener implements AbsListView.OnScrollListener {
		private final ExploreActivity explore;

		GridScrollListener(ExploreActivity explore) {
			this.explore = explore;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			((RefreshableGridView) explore.gridView).onScrollStateChanged(view, scrollState);
			// The refresh flag lives in DataManager and is cleared before reloading, so one pull
			// reloads only once.
			DataManager.RefreshState refresh = DataManager.getInstance().getRefreshState();
			if (scrollState == SCROLL_STATE_IDLE && refresh.isRefreshRequested()) {
				refresh.setRefreshRequested(false);
				FilterMode mode = explore.gridController.getFilterMode();
				// Only the shown mode's data is dropped; in Auras mode the channel queue and
				// channel auras go too, so the super-channel list is fetched again and pending
				// channel results are discarded.
				if (mode == FilterMode.FEATURED) {
					explore.featuredChannels = null;
				} else if (mode == FilterMode.VIEWED) {
					explore.viewedAuras = null;
				} else {
					explore.auras = null;
					explore.channelIds = null;
					explore.channelAuras = null;
				}
				// Cleared first because showFilter adds to the item list rather than replacing it.
				explore.gridController.getItems(mode).clear();
				explore.showFilter(mode);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			((RefreshableGridView) explore.gridView).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * A filter's toggle: it stays on, the others go off, and the grid shows the filter.
	 */
	static final class FilterClickListener implements View.OnClickListener {
		private final ExploreActivity explore;
		private final int id;
		private final FilterMode mode;

		FilterClickListener(ExploreActivity explore, int id, FilterMode mode) {
			this.explore = explore;
			this.id = id;
			this.mode = mode;
		}

		@Override
		public void onClick(View view) {
			// The three toggles behave as one exclusive choice: only the clicked one ends up
			// checked.
			for (int filter : new int[] {R.id.rentatix_filter_auras, R.id.rentatix_filter_featured, R.id.rentatix_filter_viewed}) {
				((ToggleButton) explore.findViewById(filter)).setChecked(filter == id);
			}
			explore.showFilter(mode);
		}
	}

	static final class FeaturedChannelsListener implements ResultListener<List<Channel>> {
		private final ExploreActivity explore;

		FeaturedChannelsListener(ExploreActivity explore) {
			this.explore = explore;
		}

		@Override
		public void handleResult(List<Channel> channels, Throwable error) {
			// The task field is cleared and the activity detached before anything else, so a
			// failed fetch can be retried by the next showFilter.
			explore.featuredTask = null;
			organizerOf(explore).detachFromActivity(explore);
			// On failure featuredChannels stays null, an error dialog shows, and the next visit to
			// the mode fetches again.
			if (channels == null) {
				exploreTag.error("The featured channels did not load", error);
				explore.showDialog(R.string.rentatix_networkError);
				return;
			}
			// An existing map is kept, so channels added through onChannelAdded stay.
			if (explore.channelsById == null) {
				explore.channelsById = new HashMap<String, Channel>();
			}
			explore.featuredChannels = new ArrayList<BasicCouchObject>();
			for (Channel channel : channels) {
				explore.channelsById.put(channel.getId(), channel);
				explore.featuredChannels.add(new BasicCouchObject(channel.getId(), "NoRev"));
			}
			// The grid is redrawn only if Featured is still shown; otherwise the data waits for
			// the next showFilter.
			if (explore.gridController.getFilterMode() == FilterMode.FEATURED) {
				explore.showFilter(FilterMode.FEATURED);
			}
			// The label count updates even when another mode is shown.
			explore.updateFeaturedCount();
		}
	}

	static final class ViewedAurasListener implements ResultListener<List<BasicCouchObject>> {
		private final ExploreActivity explore;

		ViewedAurasListener(ExploreActivity explore) {
			this.explore = explore;
		}

		@Override
		public void handleResult(List<BasicCouchObject> viewed, Throwable error) {
			// Same order as FeaturedChannelsListener: clear the task, detach, then handle the
			// result.
			explore.viewedTask = null;
			organizerOf(explore).detachFromActivity(explore);
			if (viewed == null) {
				exploreTag.error("The viewed auras did not load", error);
				explore.showDialog(R.string.rentatix_networkError);
				return;
			}
			// The returned list is stored as given.
			explore.viewedAuras = viewed;
			if (explore.gridController.getFilterMode() == FilterMode.VIEWED) {
				explore.showFilter(FilterMode.VIEWED);
			}
		}
	}

	/**
	 * The recent auras join the Auras grid; none leaves the placeholder, which marks the list as loaded.
	 */
	static final class RecentAurasListener implements ResultListener<List<BasicCouchObject>> {
		private final ExploreActivity explore;

		RecentAurasListener(ExploreActivity explore) {
			this.explore = explore;
		}

		@Override
		public void handleResult(List<BasicCouchObject> recent, Throwable error) {
			// No detach here, since showFilter does not attach the activity for this fetch.
			explore.aurasTask = null;
			if (recent == null) {
				exploreTag.error("The recent auras did not load", error);
				explore.showDialog(R.string.rentatix_networkError);
				return;
			}
			// Copied so the placeholder can be added without changing the list that was returned.
			explore.auras = new ArrayList<BasicCouchObject>(recent);
			if (recent.isEmpty()) {
				explore.auras.add(noAurasPlaceholder);
			}
			GridItemList items = explore.gridController.getItems(FilterMode.AURAS);
			boolean shown = explore.gridController.getFilterMode() == FilterMode.AURAS;
			boolean channelAurasShown = explore.channelAuras != null && !explore.channelAuras.isEmpty();
			// Recent auras, or channel auras already shown, put the grid in place of the
			// placeholder; only an empty result with no channel auras brings up the no-auras
			// message, and then only if Auras is shown.
			if (!recent.isEmpty() || channelAurasShown) {
				items.remove(noAurasPlaceholder);
				if (shown) {
					explore.showGrid();
				}
			} else if (shown) {
				explore.showLoadInformation(R.string.rentatix_explore_no_auras);
			}
			// with the channel's auras in the grid, an empty list adds no placeholder
			items.addAll(recent.isEmpty() && !channelAurasShown ? explore.auras : recent);
			explore.updateAurasCount();
			items.refresh();
		}
	}

	static final class SuperChannelsListener implements ResultListener<List<String>> {
		private final ExploreActivity explore;

		SuperChannelsListener(ExploreActivity explore) {
			this.explore = explore;
		}

		@Override
		public void handleResult(List<String> channelIds, Throwable error) {
			// A failed list is only logged, with no dialog; channelIds stays null, so the next
			// Auras showFilter asks again.
			explore.superChannelsTask = null;
			if (channelIds == null) {
				exploreTag.error("The super channels did not load", error);
				return;
			}
			// Copied because loadNextChannelAuras removes ids from the queue as it walks it.
			explore.channelIds = new ArrayList<String>(channelIds);
			// Fresh offsets, so every channel is paged from its start.
			explore.tabPositions = new HashMap<String, Integer>();
			explore.loadNextChannelAuras();
		}
	}

	/**
	 * A page of a channel's auras joins the Auras grid; a full page leaves the channel queued at its next
	 * page, else the channel is done. Then the next channel loads.
	 */
	static final class ChannelAurasListener implements ResultListener<List<BasicCouchObject>> {
		private final ExploreActivity explore;
		private final String channelId;
		private final int position;

		ChannelAurasListener(ExploreActivity explore, String channelId, int position) {
			this.explore = explore;
			this.channelId = channelId;
			this.position = position;
		}

		@Override
		public void handleResult(List<BasicCouchObject> page, Throwable error) {
			// channelIds is null after a pull to refresh, so a page asked for before it is
			// dropped.
			if (explore.channelIds == null) {
				return;
			}
			if (page != null && !page.isEmpty()) {
				if (explore.channelAuras == null) {
					explore.channelAuras = new ArrayList<BasicCouchObject>();
				}
				// Pages are added to the grid even when another mode is shown; only the visibility
				// switch waits for Auras.
				explore.channelAuras.addAll(page);
				GridItemList items = explore.gridController.getItems(FilterMode.AURAS);
				items.remove(noAurasPlaceholder);
				items.addAll(page);
				if (explore.gridController.getFilterMode() == FilterMode.AURAS) {
					explore.showGrid();
				}
				explore.updateAurasCount();
				items.refresh();
			}
			// A failed page is logged, and the channel then leaves the queue through the else
			// branch below.
			if (page == null) {
				exploreTag.error("The auras of channel " + channelId + " did not load", error);
			}
			// For example, a page of ChannelAurasAction.PAGE items at position 0 keeps the channel
			// queued at position PAGE; a shorter, empty or failed page removes it.
			if (page != null && page.size() == ChannelAurasAction.PAGE) {
				explore.tabPositions.put(channelId, position + page.size());
			} else {
				explore.channelIds.remove(channelId);
			}
			explore.loadNextChannelAuras();
		}
	}

	/**
	 * Keeps a loaded aura and hands it to the callback.
	 */
	static final class AuraLoadListener implements ResultListener<Aura> {
		private final ExploreActivity explore;
		private final BasicCouchObject item;
		private final TaskCallback<Void, Aura> callback;

		AuraLoadListener(ExploreActivity explore, BasicCouchObject item, TaskCallback<Void, Aura> callback) {
			this.explore = explore;
			this.item = item;
			this.callback = callback;
		}

		@Override
		public void handleResult(Aura aura, Throwable error) {
			// On failure the cell stays blank and the callback never runs.
			if (aura == null) {
				exploreTag.error("The aura " + item.getId() + " did not load", error);
				return;
			}
			// The map is recreated after onPause set it to null.
			if (explore.aurasById == null) {
				explore.aurasById = new HashMap<String, Aura>();
			}
			explore.aurasById.put(aura.getId(), aura);
			callback.onTaskDone(aura);
		}
	}

	/**
	 * Shows a loaded aura in its cell, unless the grid has since reused the cell for another item.
	 */
	static final class AuraCellCallback implements TaskCallback<Void, Aura> {
		private final ExploreActivity explore;
		private final GridCell loader;

		AuraCellCallback(ExploreActivity explore, GridCell loader) {
			this.explore = explore;
			this.loader = loader;
		}

		@Override
		public void onTaskDone(Aura aura) {
			// The cell's tag is compared with the aura id before binding.
			if (aura.getId().equals(loader.getTag())) {
				explore.bindAuraView(loader, aura);
			}
		}
	}

	static final class AuraStatusListener implements ResultListener<ContentTracker.CONTENT_STATUS> {
		private final GridCell loader;
		private final String auraId;

		AuraStatusListener(ExploreActivity explore, GridCell loader, String auraId) {
			this.loader = loader;
			this.auraId = auraId;
		}

		@Override
		public void handleResult(ContentTracker.CONTENT_STATUS status, Throwable error) {
			// A status that arrives after the cell was reused for another aura is dropped.
			if (auraId.equals(loader.getTag())) {
				loader.setContentStatus(status);
			}
		}
	}

	static final class AuraImageListener implements ResultListener<Bitmap> {
		private final ExploreActivity explore;
		private final GridCell loader;
		private final String auraId;

		AuraImageListener(ExploreActivity explore, GridCell loader, String auraId) {
			this.explore = explore;
			this.loader = loader;
			this.auraId = auraId;
		}

		@Override
		public void handleResult(Bitmap image, Throwable error) {
			// Detaches on every result, balancing the attach in bindAuraView.
			organizerOf(explore).detachFromActivity(explore);
			// The image is set only when it loaded and the cell still belongs to this aura.
			if (image != null && auraId.equals(loader.getTag())) {
				loader.setImage(image);
			}
		}
	}

	/**
	 * An aura's cell shows the aura large.
	 */
	static final class AuraClickListener implements View.OnClickListener {
		private final ExploreActivity explore;
		private final Aura aura;

		AuraClickListener(ExploreActivity explore, Aura aura) {
			this.explore = explore;
			this.aura = aura;
		}

		@Override
		public void onClick(View view) {
			Bundle args = new Bundle();
			args.putString("auraId", aura.getId());
			// Dialog id 1 goes through onCreateDialog and onPrepareDialog, which finds the aura by
			// this id in aurasById.
			explore.showDialog(1, args);
		}
	}

	/**
	 * A channel's cell opens the channel's page.
	 */
	static final class ChannelClickListener implements View.OnClickListener {
		private final ExploreActivity explore;
		private final Channel channel;

		ChannelClickListener(ExploreActivity explore, Channel channel) {
			this.explore = explore;
			this.channel = channel;
		}

		@Override
		public void onClick(View view) {
			// The channel page is opened with the channel id as the "channelId" extra.
			explore.startActivity(new Intent(explore, ChannelInfoActivity.class).putExtra("channelId", channel.getId()));
		}
	}

	/**
	 * The large aura's channel button opens the page of the aura's channel.
	 */
	static final class ChannelInfoClickListener implements View.OnClickListener {
		private final ExploreActivity explore;
		private final Aura aura;
		private final Dialog dialog;

		ChannelInfoClickListener(ExploreActivity explore, Aura aura, Dialog dialog) {
			this.explore = explore;
			this.aura = aura;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			// The dialog is dismissed before the channel page opens.
			dialog.dismiss();
			explore.startActivity(new Intent(explore, ChannelInfoActivity.class).putExtra("channelId", aura.getChannelId()));
		}
	}

	/**
	 * A tap on the large image closes the dialog.
	 */
	static final class DialogImageClickListener implements View.OnClickListener {
		private final Dialog dialog;

		DialogImageClickListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			dialog.dismiss();
		}
	}
}

/*
 * Shows one channel's page inside a tab group: a header with the icon, like count, owner and
 * description, buttons to follow, like and share, a paged grid of the channel's auras, and an
 * embedded map. onResume either takes the channel parcelled into the intent or starts a
 * FetchChannelAction, and in both cases hands it to a ChannelLoadedCallback. The activity is its
 * own grid data source and listener, so fetchAuras requests pages of 12 and addAuras appends them
 * to the shared auras list, refreshes the grid and opens the map the first time a page holds a
 * located aura. Every background action is kept in a field so onDestroy can cancel it, and dialogs
 * go through numeric ids handled in onCreateDialog and onPrepareDialog.
 */
package com.rentatix.rentatix2.organizer;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.ChannelPrivacy;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.ActionDeleteAura;
import com.rentatix.rentatix.actions.RentatixUrl;
import com.rentatix.rentatix.actions.ChannelAuraAction;
import com.rentatix.rentatix.actions.ChannelLikeAction;
import com.rentatix.rentatix.actions.FetchAuraListAction;
import com.rentatix.rentatix.actions.FetchAuraOwnerAction;
import com.rentatix.rentatix.actions.FetchAurasAction;
import com.rentatix.rentatix.actions.FetchChannelAction;
import com.rentatix.rentatix.actions.FetchSubscriberCountAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.actions.ShareAuraAction;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.share.ShareMethod;
import com.rentatix.rentatix2.ConfirmDialog;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.ShareIntents;
import com.rentatix.rentatix2.TooltipManager;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix2.analytics.AnalyticsTracker;
import com.rentatix.rentatix2.addaura.URLLoadingImageView;
import com.rentatix.rentatix2.helpers.ActivityHelper;
import com.rentatix.rentatix2.helpers.PagedGridListener;
import com.rentatix.rentatix2.views.AKGridView;
import com.rentatix.rentatix2.views.AuraGridDataSource;
import com.rentatix.rentatix2.views.AuraGridItemView;
import com.rentatix.rentatix2.views.AuraMapContainer;
import com.rentatix.rentatix2.views.AurasMapView;
import com.rentatix.rentatix2.views.CyclicViewFlipper;
import com.rentatix.rentatix2.views.GothamButton;
import com.rentatix.rentatix2.views.GothamToggleButton;
import com.rentatix.rentatix2.views.MapPanelListener;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class ChannelInfoActivity extends ActivityGroup implements PagedGridListener,
	ChannelInfoCallbacks, AuraGridDataSource, MapPanelListener
{
	/**
	 * Set once showMap has run and never cleared here, so addAuras calls showMap at most once even
	 * if several pages contain located auras.
	 */
	boolean mapShown = false;
	
	/**
	 * When non-null and skipTitleUpdate is false, onStop pushes this title to the
	 * OrganizerTabActivity two levels up.
	 */
	String activityTitle = null;
	/**
	 * addAuras forwards each new page to mapView only while this is true.
	 */
	boolean mapLoaded = false;
	
	boolean hasLoadedAuras = false;
	Channel channel;
	boolean subscribed;
	boolean skipTitleUpdate = false;
	/**
	 * fetchAuras returns early while this is true, so only one page request is started at a time;
	 * it is set just before the action is executed.
	 */
	boolean fetchingAuras = false;
	/**
	 * Set by addAuras when a page comes back with other than 12 auras; reset in onResume and
	 * onPause so paging can begin again.
	 */
	private boolean allAurasLoaded = false;
	private String channelUid; // This gives us a backup way to get the correct ID if we don't have it
	boolean scrolling = false;
	
	/**
	 * Each running background action is kept here so onDestroy can cancel it and clear the field.
	 */
	ShareAuraAction shareAction = null;
	FetchChannelAction fetchChannelAction = null;
	FetchAuraListAction fetchAuraListAction = null;
	ChannelLikeAction channelLikeAction = null;
	FetchSubscriberCountAction subscriberCountAction = null;
	FetchAurasAction fetchAurasAction = null;
	ActionDeleteAura deleteAuraAction = null;
	ChannelAuraAction channelAuraAction = null;
	FetchAuraOwnerAction auraOwnerAction = null;
	
	/**
	 * Read from the "isfrommap" extra; it chooses which extra supplies the channel id in onResume
	 * and makes a parcelled channel count as ready.
	 */
	private boolean fromMap;
	/**
	 * Read from the "TabFrom" extra with 0 as default and returned unchanged by getTabFrom.
	 */
	private int tabFrom;
	
	/**
	 * Built by requestLogin and reset to null each time showChannelInfo runs.
	 */
	Dialog loginDialog;
	
	TextView authorName;
	
	GothamToggleButton publicToggle;
	LinearLayout purpleToolbar;
	Button likeButton;
	Button shareButton;
	
	boolean tabletLayout;
	
	// Layout elements
	private View touchConsumer;
	/**
	 * Attached in onCreate to the full-screen touch consumer view.
	 */
	private final View.OnTouchListener touchListener = new ChannelTouchListener(this);

	AKGridView gridView;
	CyclicViewFlipper flipper;

	RelativeLayout loadingPlaceholder;
	private RelativeLayout aurasLoadingPlaceholder;

	/**
	 * Fetched from the grid on the first getView call and reused for every later tile.
	 */
	private Pair<Integer, Integer> columnSize;
	
	
	// Fancy layout stuff
	int headerOffset = 0;
	/**
	 * scheduleHeaderSync sets this true and cancelHeaderSync sets it false; both also drop any
	 * pending headerSyncRunnable.
	 */
	boolean headerSyncEnabled = true;
	final Runnable headerSyncRunnable = new HeaderSyncRunnable(this);
	final Handler handler = new Handler();
	/**
	 * Holds the grid's scroll offset with its sign flipped, saved by onTouchScroll in state 0.
	 */
	int savedScroll = 0;
	
	
	// Map View
	AurasMapView mapView;
	ProgressBar progressBar;
	
	RelativeLayout auraContainer;
	AuraMapContainer mapContainer;
	ToggleButton mapToggle;
	
	LinearLayout rightButtonLayout;
	LinearLayout authorLayout;
	LinearLayout fakeHeader;
	
	final ResultListener<String> stringCallback = new StringActionCallback(this);
	/**
	 * Receives the result of fetchSubscriberCount.
	 */
	private ResultListener<Integer> integerCallback = new IntegerActionCallback(this);
	
	/**
	 * The Aura Dialog
	 */
	private Dialog largeAuraDialog;
	/**
	 * Set by onItemClicked just before showDialog(2001) and read by onPrepareDialog to fill the
	 * large image dialog.
	 */
	private Aura largeAura;
	/**
	 * Three on phones (set in onCreate) and four once showChannelInfo sees a tablet layout;
	 * getRowCount divides the aura count by it.
	 */
	int columnCount;
	/**
	 * Loaded auras in page order; null until the first addAuras and again after onPause.
	 */
	List<Aura> auras;
	/**
	 * Passed to every tile's setEditMode so the delete and share controls follow it.
	 */
	boolean selectable;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The data manager is started before any action is executed, and started again in
		// onResume.
		super.onCreate(savedInstanceState);
		
		// Start up the library starter
		DataManager.start(this.getApplicationContext());
		
		// Window features have to be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Get the activity's index in the tab
		tabFrom = getIntent().getIntExtra("TabFrom", 0);
				
		// Set the content view
		setContentView(R.layout.rentatix_channel_info);
		
		// Get the channel information
		Intent i = getIntent();
		// May be null, in which case onResume fetches the channel by id instead.
		channel = i.getParcelableExtra("channel");
		channelUid = i.getStringExtra("channelUID");
		fromMap = i.getBooleanExtra("isfrommap", false);
		
		// Find UI elements
		touchConsumer = findViewById(R.id.channel_info_touch_consumer);
		touchConsumer.setOnTouchListener(touchListener);
        publicToggle = (GothamToggleButton) findViewById(R.id.channel_public_private);
		fakeHeader = (LinearLayout) findViewById(R.id.channel_info_fake_header);
		rightButtonLayout = (LinearLayout) findViewById(R.id.channel_info_right_button_layout);
		authorLayout = (LinearLayout) findViewById(R.id.channel_info_author_layout);
		
		loadingPlaceholder = (RelativeLayout) findViewById(R.id.channel_info_loading_placeholder);
        aurasLoadingPlaceholder = (RelativeLayout) findViewById(R.id.channel_info_auras_loading_placeholder);

        authorName = (TextView) findViewById(R.id.channel_info_author_name);
	    
	    // Only the phone default is set here; the tablet value of 4 is applied later in
	    // showChannelInfo.
	    columnCount = 3; // default for a phone
	    
	    // See if we are running on a tablet
		tabletLayout = UiHelper.isTablet(this); 
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Restart the library starter
    	DataManager.start(this.getApplicationContext());
    	
		// Cleared so paging can restart, because onPause threw away the loaded list.
		allAurasLoaded = false;
    	
    	// A callback that finishes things off
    	ChannelLoadedCallback callbacks = new ChannelLoadedCallback(this, (byte)0);
    	
		// mapView exists only after showMap has embedded the map activity.
		if (mapView != null)
			mapView.enableLocation();
    	
    	// Check the setting to see if we actually have a channel
    	if (channel != null) {
			// The flag passed is true when the screen was opened from the map or when the
			// parcelled channel already carries details.
			callbacks.onChannelReady(channel, fromMap || channel.getDetails() != null);
		} else {

    		// If the 'channel' wasn't passed in, then we'll fetch it here instead
    		String channelId;
    		
    		// Opened from the map, the id comes from the "channelIdString" extra; otherwise it
    		// comes from the "channelUID" extra saved in onCreate.
    		if (fromMap)
    			channelId = getIntent().getStringExtra("channelIdString");
    		else
    			channelId = channelUid;
    		
    		
    		FetchChannelCallback listener = new FetchChannelCallback(this, callbacks, fromMap);
    		
			fetchChannelAction = new FetchChannelAction(channelId, true, listener);
			DataManager.getInstance().execute(fetchChannelAction);
		}
    }

    @Override
    public void onPause() {
    	super.onPause();
    	
    	if (mapView != null)
			mapView.disableLocation();
    	
    	// Dropping the list and the end flag means the next fetchAuras asks for offset 0 and
    	// rebuilds the list from the start.
    	if (auras != null) {
			allAurasLoaded = false;
    		auras.clear();
    		auras.clear();
    		auras = null;
    	}

    	AnalyticsTracker.getInstance().endSession();
    	
    	// flipper is null-checked, as nothing in this class assigns it.
    	if (flipper != null)
    		flipper.pauseFlipping();

    }
    
    @Override
    public void onStop() {
    	// Both casts assume this activity sits two groups below an OrganizerTabActivity; any other
    	// parent chain throws a ClassCastException here.
    	if (activityTitle != null && !skipTitleUpdate)
    		((OrganizerTabActivity) getParent().getParent()).setActivityTitle(activityTitle);
    	
    	// Tears down the embedded map activity that showMap started under the id "cinf_map".
    	getLocalActivityManager().destroyActivity("cinf_map", true);
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        UiHelper.releaseBackground(publicToggle);
        UiHelper.releaseBackground(likeButton);
        UiHelper.releaseBackground(shareButton);
        

	    // The cast assumes the icon holds a BitmapDrawable; the null and isRecycled checks keep a
	    // missing or already-recycled bitmap from being recycled.
	    BitmapDrawable iconDrawable = (BitmapDrawable) ((ImageView)findViewById(R.id.channel_info_icon)).getDrawable();
	    if (iconDrawable != null) {
		    if (iconDrawable.getBitmap() != null) {
		    	if (!iconDrawable.getBitmap().isRecycled())
		    		iconDrawable.getBitmap().recycle();
		    }
	    }
	    
	    UiHelper.releaseBackground(findViewById(R.id.channel_info_icon));
		UiHelper.releaseBackground(findViewById(R.id.channel_info_map));
		UiHelper.releaseBackground(findViewById(R.id.channel_info_edit));
	    
        // Each pending action is cancelled and its field cleared, so no callback keeps working on
        // this destroyed activity.
        if (shareAction != null) {
        	shareAction.cancel();
        	shareAction = null;
        }
        
        if (fetchChannelAction != null) {
        	fetchChannelAction.cancel();
        	fetchChannelAction = null;
        }
        
        if (fetchAuraListAction != null) {
        	fetchAuraListAction.cancel();
        	fetchAuraListAction = null;
        }
        
        if (channelLikeAction != null) {
        	channelLikeAction.cancel();
        	channelLikeAction = null;
        }
        
        if (subscriberCountAction != null) {
        	subscriberCountAction.cancel();
        	subscriberCountAction = null;
        }
        
        if (fetchAurasAction != null) {
        	fetchAurasAction.cancel();
        	fetchAurasAction = null;
        }
        
        if (deleteAuraAction != null) {
        	deleteAuraAction.cancel();
        	deleteAuraAction = null;
        }
        
        if (channelAuraAction != null) {
        	channelAuraAction.cancel();
        	channelAuraAction = null;
        }
        
        if (auraOwnerAction != null) {
        	auraOwnerAction.cancel();
        	auraOwnerAction = null;
        }
    }

	/**
	 * Builds the login request dialog shown when following requires a login.
	 */
	void requestLogin() {
		LoginAcceptListener acceptListener = new LoginAcceptListener(this);
		LoginDeclineListener declineListener = new LoginDeclineListener(this);
		loginDialog = new ConfirmDialog(ActivityHelper.getDialogContext(this),
				R.string.rentatix_subsribe_login_request, acceptListener, declineListener);
	}

	/**
	 * Any pending run is removed before reposting, so repeated calls keep pushing the single run
	 * back: calls at 0 ms and 500 ms make it run once, at 1300 ms.
	 */
	void scheduleHeaderSync() {
		headerSyncEnabled = true;
		handler.removeCallbacks(headerSyncRunnable);
		handler.postDelayed(headerSyncRunnable, 800L);
	}

	void cancelHeaderSync() {
		headerSyncEnabled = false;
		handler.removeCallbacks(headerSyncRunnable);
	}

	/**
	 * The confirm dialog is built on the parent activity and has no decline listener; the accept
	 * listener is given the position and the aura.
	 */
	void confirmDeleteAura(Aura aura, int position) {
		DeleteAuraConfirmListener listener = new DeleteAuraConfirmListener(this, position, aura);
		new ConfirmDialog(getParent(), R.string.rentatix_confirm_delete_aura_request, listener, null).show();
	}

	/**
	 * Dialog 10 is the progress dialog from onCreateDialog; the share then waits on a
	 * ChannelAuraAction for this channel, so channel must be non-null.
	 */
	void shareChannel(ShareMethod method) {
		showDialog(10);
		ChannelShareCallback callback = new ChannelShareCallback(this, method);
		channelAuraAction = new ChannelAuraAction(channel.getId(), callback);
		DataManager.getInstance().execute(channelAuraAction);
	}

	/**
	 * The share intent is opened as a child of the tab group; an encoding failure shows dialog id
	 * rentatix_sharingError, which onCreateDialog's last branch turns into an ErrorDialog using
	 * that id as its message.
	 */
	void startShare(ShareMethod method, String text) {
		try {
			Intent intent = ShareIntents.shareIntent(text, ActivityHelper.getDialogContext(this), method.getId());
			ActivityHelper.getTabGroup(this).startChildActivity(intent, false, null);
		} catch (UnsupportedEncodingException e) {
			showDialog(R.string.rentatix_sharingError);
		}
	}

	/**
	 * Same as startShare, but the intent is built from the channel id and a malformed URL is also
	 * reported through the sharing error dialog.
	 */
	void shareChannelLink(ShareMethod method) {
		try {
			Intent intent = ShareIntents.channelShareIntent(channel.getId(), ActivityHelper.getDialogContext(this), method.getId());
			ActivityHelper.getTabGroup(this).startChildActivity(intent, false, null);
		} catch (UnsupportedEncodingException | MalformedURLException e) {
			showDialog(R.string.rentatix_sharingError);
		}
	}

	/**
	 * Fills the header, buttons and grid once the channel is known.
	 */
	void showChannelInfo() {
		// Asks for the icon at 400 by 350 dp first and, if that returns null, at 133 by 117 dp.
		ImageView icon = (ImageView) findViewById(R.id.channel_info_icon);
		Bitmap bitmap = channel.getIcon((int) UiHelper.dpToPx(getResources(), 400),
				(int) UiHelper.dpToPx(getResources(), 350));
		// Fall back to the smaller icon size
		if (bitmap == null) {
			bitmap = channel.getIcon((int) UiHelper.dpToPx(getResources(), 133),
					(int) UiHelper.dpToPx(getResources(), 117));
		}
		
		boolean hasIcon;
		// A bitmap with zero width or height is treated as no icon, which later shows the
		// out-of-memory apology instead.
		if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
			icon.setImageBitmap(bitmap);
			updateHeaderOffset();
			ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
			// Posted to the icon's message queue, so it runs after this method returns, with the
			// icon's current layout params.
			icon.post(new IconLayoutRunnable(this, icon, iconParams));
			hasIcon = true;
		} else {
			hasIcon = false;
		}
		
		// A like count of -1 means the count is unknown, so the subscriber count is fetched
		// instead; exactly 1 uses the singular string, and any other value such as 0 or 5 uses the
		// plural one.
		if (channel.getLikeCount() != -1) {
			TextView likes = (TextView) findViewById(R.id.rentatix_channel_info_likes_tv);
			likes.setText(getResources()
					.getString(channel.getLikeCount() == 1 ? R.string.rentatix_single_like : R.string.rentatix_likes,
					Integer.valueOf(channel.getLikeCount())));
			likes.setVisibility(View.VISIBLE);
		} else {
			fetchSubscriberCount();
		}
		
		// The owner line has three cases: the current user sees the "me" string, a known owner
		// name is shown, and otherwise the name is fetched and filled in by AuthorNameCallback.
		if (DataManager.getInstance().getCurrentUser().getId().equals(channel.getOwnerId())) {
			authorName.setText(R.string.rentatix_me);
		} else if (channel.getOwnerName() != null) {
			authorLayout.setVisibility(View.VISIBLE);
			authorName.setText(channel.getOwnerName());
		} else {
			auraOwnerAction = new FetchAuraOwnerAction(channel.getOwnerId(), new AuthorNameCallback(this));
			DataManager.getInstance().execute(auraOwnerAction);
		}
		
		((TextView) findViewById(R.id.channel_info_description_tv)).setText(channel.getDescription());
		loginDialog = null;
		
		Button subscribeButton = (Button) findViewById(R.id.channel_info_subscribe);
		// The owner never sees the follow button; for others, a followed channel gets the
		// Following text and background, with 8 dp left and 40 dp right padding.
		subscribed = channel.isSubscribed();
		if (DataManager.getInstance().getCurrentUser().getId().equals(channel.getOwnerId())) {
			subscribeButton.setVisibility(View.GONE);
		} else {
			if (channel.isSubscribed()) {
				subscribeButton.setText(getResources().getString(R.string.rentatix_Following));
				subscribeButton.setBackgroundResource(R.drawable.rentatix_follow_background_on);
				subscribeButton.setPadding((int) UiHelper.dpToPx(getResources(), 8), 0,
						(int) UiHelper.dpToPx(getResources(), 40), 0);
			}
			subscribeButton.setOnClickListener(new SubscribeClickListener(this, subscribeButton));
		}
		
		shareButton = (Button) findViewById(R.id.channel_info_share);
		shareButton.setOnClickListener(new ShareClickListener(this));
		
		likeButton = (Button) findViewById(R.id.channel_info_like);
		// An already liked channel gets a non-clickable button and no click listener.
		if (channel.isLiked()) {
			likeButton.setClickable(false);
			likeButton.setText(getResources().getString(R.string.rentatix_liked_this));
		} else {
			likeButton.setOnClickListener(new LikeClickListener(this));
		}
		
		gridView = (AKGridView) findViewById(R.id.rentatix_aurasGridView);
		purpleToolbar = (LinearLayout) findViewById(R.id.channel_info_purple_toolbar);
		TooltipManager.getInstance(this)
				.show(R.string.rentatix_tooltip_channelinfo_auras_title, R.string.rentatix_tooltip_channelinfo_auras_content,
				purpleToolbar, 505);
		// The grid takes this activity as data source, so its layout is driven by getRowCount,
		// getColumnCount and getView below.
		gridView.setDataSource(this);
		gridView.initLayout();
		gridView.setListener(new AurasGridListener(this));
		
		// Owners can edit and add auras
		if (DataManager.getInstance().getCurrentUser().getId().equals(channel.getOwnerId())) {
			GothamToggleButton editButton = (GothamToggleButton) findViewById(R.id.channel_info_edit);
			editButton.setChecked(false);
			editButton.setVisibility(View.VISIBLE);
			editButton.setOnCheckedChangeListener(new EditModeToggleListener(this));
			
			GothamButton addButton = (GothamButton) findViewById(R.id.channel_info_add);
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(new AddAuraClickListener(this, addButton));
		}
		
		float spacing = UiHelper.dpToPx(getResources(), 2);
		gridView.setItemSpacing(spacing);
		
		if (tabletLayout) {
			columnCount = 4;
		}
		
		// With no usable icon, the out-of-memory apology view is shown in its place.
		loadingPlaceholder.setVisibility(View.GONE);
		if (hasIcon) {
			icon.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rentatix_channel_info_out_of_memory_apology).setVisibility(View.VISIBLE);
		}
		rightButtonLayout.setVisibility(View.VISIBLE);
	}

	void showPrivacyToggle() {
		publicToggle.setVisibility(View.VISIBLE);
		// Checked means public; the listener is attached after setChecked, so setting the initial
		// state does not fire it.
		publicToggle.setChecked(channel.getPrivacy() == ChannelPrivacy.PUBLIC);
		publicToggle.setOnCheckedChangeListener(new PrivacyToggleListener(this));
	}

	final void showMap() {
		mapToggle = (ToggleButton) findViewById(R.id.channel_info_map);
		// The toggle stays unclickable until onScrollStateChanged reaches state 0.
		mapToggle.setClickable(false);

		// The map activity is embedded only once: its window's decor view is wrapped in a
		// full-size AuraMapContainer added to the flipper, and mapView and progressBar are taken
		// from that activity.
		if (mapView == null) {
			// Load view
    		Intent intent = new Intent(ActivityHelper.getDialogContext(this), AurasMapActivity.class);

    		Window window = getLocalActivityManager().startActivity("cinf_map", intent);
    		// Grab the map from the activity
    		if (window != null) {
    			mapView = ((AurasMapActivity)getLocalActivityManager().getActivity("cinf_map")).getMapView();
    			progressBar = ((AurasMapActivity)getLocalActivityManager().getActivity("cinf_map")).getProgressBar();
    			mapView.markReady();

    			mapContainer = new AuraMapContainer(this);
    			mapContainer.setVerticalScrollBarEnabled(false);
    			fakeHeader.post(new MapHeaderRunnable(this));
    			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    			mapContainer.setLayoutParams(lp);
				mapContainer.addView(window.getDecorView());

    			flipper.addView(mapContainer);
                mapContainer.setScrollListener(new MapScrollListener(this));

    			mapView.setup(new MapViewListener(this));
    		}
		}

		// Marked shown even when the activity window could not be started.
		mapShown = true;
		mapToggle.setVisibility(View.VISIBLE);
		mapToggle.setOnCheckedChangeListener(new MapToggleListener(this));
	}
	
	final void updateHeaderOffset() {
		// Posted to the header's queue, so the offset is worked out later on the UI thread rather
		// than here.
		fakeHeader.post(new HeaderOffsetRunnable(this));
	}
	
	final void fetchSubscriberCount() {
		// The result comes back through integerCallback.
		subscriberCountAction = new FetchSubscriberCountAction(channel, integerCallback, (byte)0);
		DataManager.getInstance().execute(subscriberCountAction);
	}
	
	final void fetchAuras() {
		String channelId;
		
		// Falls back to the id from the intent when no channel object is present.
		if (channel != null)
			channelId = channel.getId();
		else
			channelId = channelUid;
		
		// Returns early while a page is in flight, after the last page, or with no id at all.
		if (fetchingAuras || allAurasLoaded || channelId == null) return;
		
		fetchingAuras = true;
		
		// Asks for 12 auras starting at the number already loaded; after two full pages the offset
		// is 24.
		fetchAurasAction = new FetchAurasAction(channelId, 
				12, auras == null ? 0 : auras.size(), true,
				new FetchAurasCallback(this));
		DataManager.getInstance().execute(fetchAurasAction);
	}
	
	/**
	 * Appends a page of loaded auras and updates the label, the map and the grid.
	 * 
	 * @param data
	 */
	protected final void addAuras(List<Aura> data) {
		// Marks that at least one page has arrived, even an empty one.
		hasLoadedAuras = true;
		
		if (auras == null) {
			auras = new ArrayList<Aura>();
		}
		auras.addAll(data);
		
		// Any page size other than 12, including an empty page, ends paging.
		if (data.size() != 12) {
			allAurasLoaded = true;
		}
		
		// Counted before the local TextView below shadows the auras field inside this method.
		int numAuras = auras.size();
		
		// Update the Auras label with new values
		TextView auras = (TextView)findViewById(R.id.channel_info_aura_more);
		// With 12 auras and more to come the label reads "12+ Auras"; a final single aura reads "1
		// Aura"; a non-empty subtitle is appended after a comma.
		auras.setText((numAuras + (allAurasLoaded ? "" : "+") + (numAuras == 1 ? " Aura" : " Auras")) + 
				(channel == null || channel.getSubtitle() == null || "".equals(channel.getSubtitle()) ? "" : ", " + channel.getSubtitle()));
		auras.setVisibility(View.VISIBLE);
		
		// Load the views conditionally
		if (mapLoaded) {
		    // Only the new page is passed to the map, not the whole list.
		    mapView.updateAuras(data);
		}

		// Check if we have any map auras
		boolean hasAuraWithLocation = false;
		
		// One aura with a location anywhere in this page is enough to bring up the map.
		if (data != null)
			for (Aura aura : data) {
				hasAuraWithLocation = hasAuraWithLocation || (aura != null && aura.getLocation() != null);
			}

		if (hasAuraWithLocation && !mapShown) {
			showMap();
		}

		// Make sure to hide the progress images
		aurasLoadingPlaceholder.setVisibility(View.GONE);
		
		gridView.refreshList();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses go to the tab group so it can handle navigation between its children; every
		// other key uses the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return(ActivityHelper.getTabGroup(this).onKeyDown(keyCode, event));
		} else {
			return(super.onKeyDown(keyCode, event));
		}
	}
	
	@Override
	/**
	 * Number of tiles. 1 tile = 1 aura
	 */
	public final int getItemCount() {
		return (auras.size());
	}
	
	@Override
	/**
	 * Number of rows
	 */
	public final int getRowCount() {
		// Ceiling division: 7 auras in 3 columns gives 7 % 3 = 1, so 7 / 3 + 1 = 3 rows; no list
		// gives 0 rows.
		return (auras == null)? 0 :
			auras.size() % columnCount == 0 ? auras.size() / columnCount : (auras.size() / columnCount) + 1;
	}
	
	@Override
	public final int getColumnCount() {
		return columnCount;
	}
	
	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		if (columnSize == null)
			columnSize = gridView.getColumnWidth();
		
		// A recycled view is reused; otherwise a new tile is built using the cached column size.
		AuraGridItemView itemView = view != null ?
				(AuraGridItemView)view : new AuraGridItemView(parent.getContext(), false, columnSize);
		
		// Positions at or past the loaded count get the view back without binding any aura.
		if (position < auras.size()) {
			final Aura aura = auras.get(position);
			
			itemView.setIndex(position);
			itemView.setColumnSize(columnSize);
			itemView.bind(aura, position);
			itemView.setTitle(aura.getTitle());
			// The delete and share listeners are bound to this aura and position, so they act on
			// the tile that was tapped.
			itemView.setEditMode(selectable,
					new DeleteAuraClickListener(this, aura, position),
					new ShareAuraClickListener(this, aura));
			
			AuraGridItemView.resetCache();
			
			itemView.loadThumbnail(aura.getId());
			
		}
		
		return itemView;
	}
	
	@Override
	public final int getTabFrom() {
		return (tabFrom);
	}
	
	@Override
	public final void onItemClicked(int position) {
		// Out-of-range positions and a missing list are ignored.
		if (auras != null && position < auras.size()) {
			largeAura = auras.get(position);
			showDialog(2001);
		}
	}
	
	@Override
	public final void onLoadMore() {
		// Asks for the next page; fetchAuras ignores the call while a request is running or after
		// the last page.
		fetchAuras();
	}
	
	@Override
	public final void onScrollStateChanged(int scrollState) {
		// Both cases use mapContainer, and state 1 also uses mapView, so they expect showMap to
		// have created them.
		switch (scrollState) {
			case 1:
			    mapView.runPendingUpdate();
				mapContainer.setProgrammaticScroll(true);
				int scrollOffset = fakeHeader.getHeight();
				
				// The panel slides from its current offset with the sign flipped to header height
				// minus grid height; a 100 px header over an 800 px grid targets -700.
				Animation anim = new MapSlideAnimation(
						this,
						-mapContainer.getPanelOffset(),
						scrollOffset - gridView.getHeight()
						);
				anim.setAnimationListener(new MapSlideAnimationListener(this));
				mapContainer.startAnimation(anim);
				break;
				
			case 0:
				// Scrolling has settled, so user scrolls are taken again and the map toggle
				// becomes clickable.
				mapContainer.setProgrammaticScroll(false);
				mapToggle.setClickable(true);
				scrolling = false;
				break;
		}
	}
	
	@Override
	public final void onTouchScroll(int scrollState) {
		switch (scrollState) {
			case 0:
				if (mapContainer != null) {
					scrolling = true;
					// The container follows the grid, capped at its layout height minus 5 dp and
					// the toolbar height: offset -300, height 400, padding 10 and toolbar 50 give
					// min(300, 340) = 300.
					savedScroll = -gridView.getScrollOffset();
					// The scrollTo below is marked as programmatic for the duration of the call.
					mapContainer.setProgrammaticScroll(true);
					int padding = (int) UiHelper.dpToPx(getResources(), 5);
					mapContainer.scrollTo(0, 
							Math.min(-gridView.getScrollOffset(), 
									auraContainer.getLayoutParams().height - (padding + purpleToolbar.getHeight()))
					);
					mapContainer.setProgrammaticScroll(false);
				}
				break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Id 10 is a progress dialog, 20 the share chooser, 2001 the large aura view and 2002 a
		// fixed error; any other id is used as the ErrorDialog message resource, as in startShare.
		if (id == 10) {
			dialog = new ProgressDialog(ActivityHelper.getDialogContext(this));
		} else if (id == 20) {
			dialog = new Dialog(ActivityHelper.getDialogContext(this));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.rentatix_shareauradialog);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new ShareDialogDismissListener(this));
		} else if (id == 2001) {
			largeAuraDialog = new Dialog(ActivityHelper.getDialogContext(this));
			
			largeAuraDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			largeAuraDialog.setContentView(R.layout.rentatix_channelinfo_large_aura_bitmap);
			largeAuraDialog.setCancelable(true);
			largeAuraDialog.setCanceledOnTouchOutside(true);
			// A ColorDrawable of 0 is fully transparent, so only the dialog's own layout is
			// visible.
			largeAuraDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			
			dialog = largeAuraDialog;
		} else if (id == 2002) {
			dialog = new ErrorDialog(ActivityHelper.getDialogContext(this), R.string.rentatix_thatcher);
		} else {
			dialog = new ErrorDialog(ActivityHelper.getDialogContext(this), id);
		}
		
		return (dialog);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Managed dialogs are created once per id but prepared on every show, so the listeners and
		// the image are set up again here each time.
		switch (id) {
			case 20: {
				Button email = (Button)dialog.findViewById(R.id.rentatix_shareEmailButton);
				email.setOnClickListener(new EmailShareClickListener(this, dialog));

				Button sms = (Button)dialog.findViewById(R.id.rentatix_shareSmsButton);
				// The SMS button is hidden when the data manager reports SMS cannot be sent.
				if (DataManager.getInstance().canSendSms())
					sms.setOnClickListener(new SmsShareClickListener(this, dialog));
				else
					sms.setVisibility(View.GONE);

				Button twitter = (Button)dialog.findViewById(R.id.rentatix_shareTwitterButton);
				twitter.setOnClickListener(new TwitterShareClickListener(this, dialog));

				Button facebook = (Button)dialog.findViewById(R.id.rentatix_sharefacebookButton);
				facebook.setOnClickListener(new FacebookShareClickListener(this, dialog));					
				break;
			}
			
			case 2001: {
				URLLoadingImageView image = (URLLoadingImageView)dialog.findViewById(R.id.rentatix_channelinfo_large_image);
				// Clears the image view's static state before a new large image is loaded, then
				// passes the aura's thumbnail at the grid's width and height along with the full
				// image URL.
				URLLoadingImageView.clearStatic();
				image.loadImage(RentatixUrl.forImage(largeAura.getImageName()), 
						new LargeImageLoadListener(this),
						largeAura.getThumbnail(gridView.getWidth(), gridView.getHeight())
				);

				TextView label = (TextView)dialog.findViewById(R.id.rentatix_channelinfo_large_image_title);
				label.setText(largeAura.getTitle());
				
				RelativeLayout layout = (RelativeLayout)dialog.findViewById(R.id.rentatix_channel_info_large_image_layout);
				// Tapping the layout hands the dialog to LargeImageClickListener.
				layout.setOnClickListener(new LargeImageClickListener(dialog));
				
				break;
			}
		}
	}
}

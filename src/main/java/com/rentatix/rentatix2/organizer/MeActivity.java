/*
 * Runs a three-tab account screen: the channels the user follows, the user's own auras (public or
 * private, in a grid or on a map), and settings for signing in, registering and changing e-mail or
 * password. Each request runs through the DataManager as an action. Its listener writes results
 * into the activity's shared state (aurasByType, channelsByType, loadingStates, the adapters) and
 * then calls switchTab or setLoadedState to redraw. switchTab turns the tab and filter pair into
 * panel visibility, and updateLoadingView turns the current tab's loading state into a spinner, a
 * message or nothing. The tab and filter travel in and out as a three-digit id, through the
 * intent's TabFrom extra and getTabId.
 */
package com.rentatix.rentatix2.organizer;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.SessionInfo;
import com.rentatix.rentatix.actions.ActionChangeEmail;
import com.rentatix.rentatix.actions.ActionDeleteAura;
import com.rentatix.rentatix.actions.ActionExtraRequest;
import com.rentatix.rentatix.actions.ActionForgotPassword;
import com.rentatix.rentatix.actions.ActionGetAuras;
import com.rentatix.rentatix.actions.ActionGetChannels;
import com.rentatix.rentatix.actions.ActionPendingRequest;
import com.rentatix.rentatix.actions.DataManagerAction;
import com.rentatix.rentatix.actions.PauseAction;
import com.rentatix.rentatix.actions.StartupAction;
import com.rentatix.rentatix.actions.UrlHelper;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.FeatureFlags;
import com.rentatix.rentatix.application.UserState;
import com.rentatix.rentatix.repository.ChannelFlags;
import com.rentatix.rentatix2.ChannelDialog;
import com.rentatix.rentatix2.ChannelTooltipHelper;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix2.addaura.URLLoadingImageView;
import com.rentatix.rentatix2.views.ActivityHelper;
import com.rentatix.rentatix2.views.AurasMapView;
import com.rentatix.rentatix2.views.RentatixBasicListView;
import com.rentatix.rentatix2.views.RentatixGridView;
import com.rentatix.rentatix2.views.CyclicViewFlipper;
import com.rentatix.rentatix2.views.GothamTextView;
import com.rentatix.rentatix2.views.MapPanelListener;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.RemoveService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.rentatix.ChannelPrivacy;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.data.SessionManager;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;
import com.rentatix.rentatix2.views.FixedViewGridCell;
import com.rentatix.rentatix4.organiser.ChannelInfoActivity;

import org.apache.http.client.HttpResponseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs nested under parent activities. Dialogs use getParent() as their context, Back goes to the
 * parent, and organizer() expects the grandparent to be an OrganizerTabActivity. It is itself an
 * ActivityGroup so that the map activity can be hosted inside the flipper.
 */
public class MeActivity extends ActivityGroup implements ExpandableTab,
		MapPanelListener {

	/**
	 * Loading state per MeTab, indexed by ordinal (FOLLOWING, MY_AURAS, SETTINGS). setLoadingState
	 * writes 501 and setLoadedState writes 500, and updateLoadingView treats only 501 as loading.
	 * Both lists start loading and settings starts loaded. Because the array is static, one copy
	 * is shared by every instance of the activity and keeps its values between them.
	 */
	static int[] loadingStates = {501, 501, 500};
	/**
	 * Each validation check sets this as it runs, so when validateForm returns false it names the
	 * check that failed. After a pass it still holds the last check's error, so it is read only on
	 * failure.
	 */
	FormError inputError = FormError.EX_NONE;
	/**
	 * Holds the pending registration (a RegisterAction), and loginAction holds the pending
	 * sign-in; each is cleared by its own result handler. onDestroy cancels whichever of these
	 * action fields are still set.
	 */
	PauseAction pausing = null;
	StartupAction loginAction = null;
	ActionForgotPassword forgotPasswordAction = null;
	DataManagerAction<List<Channel>> subscribedChannelsAction = null;
	ActionGetAuras auraListAction = null;
	ActionExtraRequest extraAction = null;
	ActionDeleteAura deleteAuraAction = null;
	ActionPendingRequest pendingAction = null;
	ActionChangeEmail emailCheckAction = null;
	MeTab currentTab = MeTab.FOLLOWING;
	AuraFilter currentFilter = AuraFilter.NONE;
	boolean loading = false;
	/**
	 * True only while onPause is reclaiming the grid's views.
	 */
	boolean pausingFlag = false;
	/**
	 * Whether the last list passed to updateMapAuras had at least one aura with a location.
	 */
	boolean mapHasAuras;
	/**
	 * Comes from the intent's SHOULD_AUTO_GUEST_USER extra, default true. When false,
	 * leaveGuestMode ends a guest session as the user leaves Settings or the screen pauses.
	 */
	private boolean autoGuestUser = true;
	int activeRequest = -1;

	/**
	 * Only PUBLIC and PRIVATE are keys. shownAuras, shownChannels and filterOf map every other
	 * filter to PRIVATE, so no lookup uses NONE or PUBLIC_NO_LOGIN. MyAurasListener refills the
	 * lists and onPause empties them.
	 */
	Map<AuraFilter, List<Aura>> aurasByType;
	Map<AuraFilter, List<Channel>> channelsByType;

	/**
	 * Built once by onCreateDialog for id 3; onPrepareDialog fills it for selectedAura each time
	 * it is shown.
	 */
	private Dialog channelInfoDialog;


	private ProgressBar progressBar;
	private FrameLayout contentFrame;
	private TextView loadingInfo;

	private LinearLayout myAurasTabBar;

	//Me tab layout elements
	ToggleButton followingButton;
	ToggleButton myAurasButton;
	ToggleButton settingsButton;
	ToggleButton publicButton;
	ToggleButton privateButton;
	ToggleButton mapButton;
	ToggleButton editButton;
	Button addButton;

	//Follow tab layout elements
	RentatixBasicListView followingList;

	//Aura tab layout elements
	RentatixGridView myAurasGrid;

	private LinearLayout publicRegisterLayout;
	private LinearLayout loginLayout;
	private LinearLayout editDetailsLayout;
	private LinearLayout myAurasToolbar;
	private GothamTextView subheading;
	/**
	 * Null whenever the my-auras feature is off, and also when the map activity's window could not
	 * be started in onCreate.
	 */
	AurasMapView aurasMap;
	ProgressBar mapProgressBar;
	/**
	 * Holds the grid and the map activity's window. MapToggleListener shows child 1 when the map
	 * button is checked and child 0 otherwise.
	 */
	CyclicViewFlipper flipper;

	//Settings tab layout elements
	LinearLayout registerContainer;
	RelativeLayout actionSwitchLayout;
	Button actionButton;
	/**
	 * True while the first (new user) radio is checked. It selects registration over sign-in in
	 * validateForm, validatePassword, submit and onCreateDialog.
	 */
	boolean registering;
	
	ChannelDialog confirmDialog;
	
	Aura selectedAura;
	
	/**
	 * Reads the start tab from the intent, finds and wires every view, embeds the map activity and
	 * sets up the sign-in and account fields. With FeatureFlags.myAurasEnabled false it stops
	 * after the following list, leaving every my-auras and settings view field null. onResume,
	 * onPause and switchTab check that flag before touching those fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DataManager.initialize(this.getApplicationContext());

		setContentView(R.layout.rentatix_me_activity);


		// Load any state
		autoGuestUser = getIntent().getBooleanExtra("SHOULD_AUTO_GUEST_USER",
				true);

		// Identify the initial tab
		int tabIndex = getIntent().getIntExtra("TabFrom", 0);

		// And parse into tab and filter
		int tabNumber = (tabIndex % 100) / 10;
		int filterNumber = tabIndex % 10;

		// TabFrom uses getTabId's encoding: the tens digit is the tab and the units digit the
		// filter. For 523, (523 % 100) / 10 = 2 gives MY_AURAS and 523 % 10 = 3 gives PUBLIC. Any
		// digit not listed, such as 1, falls to FOLLOWING or NONE, and a missing extra (0) opens
		// Following with no filter.
		switch (tabNumber) {
			case 2:
				currentTab = MeTab.MY_AURAS;
				break;
			case 3:
				currentTab = MeTab.SETTINGS;
				break;
			default:
				currentTab = MeTab.FOLLOWING;
				break;
		}

		switch (filterNumber) {
			case 2:
				currentFilter = AuraFilter.PRIVATE;
				break;
			case 3:
				currentFilter = AuraFilter.PUBLIC;
				break;
			case 4:
				currentFilter = AuraFilter.PUBLIC_NO_LOGIN;
				break;
			default:
				currentFilter = AuraFilter.NONE;
				break;
		}

		progressBar = (ProgressBar) findViewById(R.id.rentatix_progress_large);
		progressBar.setIndeterminate(true);

		loadingInfo = (TextView) findViewById(R.id.rentatix_me_load_information);

		followingList = (RentatixBasicListView) findViewById(R.id.rentatix_following_listiew);
		
		ChannelTooltipHelper.getInstance(this).addTooltip(R.string.rentatix_tooltip_myauras_following_title, R.string.rentatix_tooltip_myauras_following_content, followingList, 505);

		// Without the my-auras feature the tab bar is hidden and the rest of the setup is skipped.
		if (!FeatureFlags.myAurasEnabled) {
			findViewById(R.id.rentatix_me_main_tabbar).setVisibility(View.GONE);
			return;
		}

		myAurasGrid = (RentatixGridView) findViewById(R.id.rentatix_myAuras_gridview);
		// Four grid columns on a tablet, three otherwise.
		int columns = UiHelper.isTablet(this) ? 4 : 3;
		myAurasGrid.setNumColumns(columns);
		myAurasGrid.setRecyclerListener(new GridRecyclerListener());

		ChannelTooltipHelper.getInstance(this).addTooltip(R.string.rentatix_tooltip_myauras_myauras_title, R.string.rentatix_tooltip_myauras_myauras_content, myAurasGrid, 505);
		
		publicRegisterLayout = (LinearLayout) findViewById(R.id.rentatix_public_register_layout);

		loginLayout = (LinearLayout) findViewById(R.id.rentatix_me_login_layout);

		editDetailsLayout = (LinearLayout) findViewById(R.id.rentatix_edit_details_layout);
		editDetailsLayout
				.setOnClickListener(new EditDetailsClickListener(this));
		
		ChannelTooltipHelper.getInstance(this).addTooltip(R.string.rentatix_tooltip_myauras_account_title, R.string.rentatix_tooltip_myauras_account_content, loginLayout, 505);
		ChannelTooltipHelper.getInstance(this).addTooltip(R.string.rentatix_tooltip_myauras_account_loggedin_title, R.string.rentatix_tooltip_myauras_account_loggedin_content, editDetailsLayout, 505);

		myAurasTabBar = (LinearLayout) findViewById(R.id.rentatix_me_auras_tabbar);

		myAurasToolbar = (LinearLayout) findViewById(R.id.rentatix_my_auras_toolbar);
		subheading = (GothamTextView) findViewById(R.id.rentatix_my_auras_subheading);

		contentFrame = (FrameLayout) findViewById(R.id.rentatix_me_frame);

		flipper = (CyclicViewFlipper) findViewById(R.id.rentatix_my_auras_flipper);
		flipper.setListener(this);

		// Both maps get their two lists here and keep them for the activity's life. Later code
		// clears and refills these lists rather than replacing them.
		aurasByType = new HashMap<AuraFilter, List<Aura>>();
		aurasByType.put(AuraFilter.PUBLIC, new ArrayList<Aura>());
		aurasByType.put(AuraFilter.PRIVATE, new ArrayList<Aura>());

		channelsByType = new HashMap<AuraFilter, List<Channel>>();
		channelsByType.put(AuraFilter.PUBLIC, new ArrayList<Channel>());
		channelsByType.put(AuraFilter.PRIVATE, new ArrayList<Channel>());

		//Connect tab buttons
		followingButton = ((ToggleButton)findViewById(R.id.rentatix_following_button));
		myAurasButton = ((ToggleButton)findViewById(R.id.rentatix_my_auras_button));
		settingsButton = ((ToggleButton)findViewById(R.id.rentatix_settings_button));

		publicButton = ((ToggleButton)findViewById(R.id.rentatix_public_button));
		privateButton = ((ToggleButton)findViewById(R.id.rentatix_private_button));
		mapButton = (ToggleButton)findViewById(R.id.rentatix_my_auras_map_button);
		editButton = (ToggleButton)findViewById(R.id.rentatix_my_auras_edit_button);
		addButton = (Button)findViewById(R.id.rentatix_my_auras_add_button);

		followingButton.setOnClickListener(tabClickListener(MeTab.FOLLOWING, AuraFilter.NONE));
		myAurasButton.setOnClickListener(tabClickListener(MeTab.MY_AURAS, AuraFilter.NONE));
		settingsButton.setOnClickListener(tabClickListener(MeTab.SETTINGS, AuraFilter.NONE));

		publicButton.setOnClickListener(tabClickListener(MeTab.MY_AURAS, AuraFilter.PUBLIC));
		privateButton.setOnClickListener(tabClickListener(MeTab.MY_AURAS, AuraFilter.PRIVATE));

		// The map button stays unclickable until the map reports that its setup has finished, or
		// until updateMapAuras finds a located aura.
		mapButton.setClickable(false);
		mapButton.setOnCheckedChangeListener(new MapToggleListener(this));
		
		editButton.setOnCheckedChangeListener(new EditToggleListener(this));
		addButton.setOnClickListener(new AddAuraClickListener(this));

		// Reflects the tab and filter parsed from the intent; PUBLIC_NO_LOGIN also checks the
		// public button.
		followingButton.setChecked(currentTab == MeTab.FOLLOWING);
		myAurasButton.setChecked(currentTab == MeTab.MY_AURAS);
		settingsButton.setChecked(currentTab == MeTab.SETTINGS);
		publicButton.setChecked(currentFilter == AuraFilter.PUBLIC || currentFilter == AuraFilter.PUBLIC_NO_LOGIN);
		privateButton.setChecked(currentFilter == AuraFilter.PRIVATE);

		((Button)findViewById(R.id.rentatix_register_button)).setOnClickListener(new RegisterClickListener(this));

		// Create Map View as a child of ActivityGroup
		Intent intent = new Intent(ActivityHelper.getContext(this), AurasMapActivity.class);
		// The map lives in its own child activity under this ActivityGroup, registered as
		// myAurasMap. Its map view and progress bar are fetched through the local activity
		// manager, and its decor view is added to the flipper. If no window comes back, aurasMap
		// and mapProgressBar stay null.
		Window window = getLocalActivityManager().startActivity(
				"myAurasMap", intent);
		if (window != null) {
			aurasMap = ((AurasMapActivity) getLocalActivityManager().getActivity(
					"myAurasMap")).getMapView();
			mapProgressBar = ((AurasMapActivity) getLocalActivityManager().getActivity(
					"myAurasMap")).getProgressBar();
			aurasMap.markReady();
			// Add the view of this Activity to the flipper
			flipper.addView(window.getDecorView());

			aurasMap.setup(new AurasMapCallback(this));

		}

		//Setup email layout
		//set default edit text as email/username
		EditText emailField = (EditText) findViewById(R.id.rentatix_email_et);
		// Prefills the account e-mail from the session, if there is one. The two listeners below
		// send a change when editing ends with Done or when focus leaves the field.
		emailField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		SessionInfo sessionInfo = DataManager.getInstance().getSessionInfo();
		if (sessionInfo != null) {
			emailField.setText(sessionInfo.email);
		}
		emailField.setOnEditorActionListener(new EmailEditorActionListener(this));
		emailField.setOnFocusChangeListener(new EmailFocusListener(this));

		EditText passwordField = (EditText) findViewById(R.id.rentatix_password_et);
		passwordField.setOnFocusChangeListener(new PasswordFocusListener(this));
		passwordField.setOnEditorActionListener(new PasswordEditorActionListener(this));

		//Setup password layout
		EditText passwordLayoutNewPassword = (EditText) findViewById(R.id.rentatix_new_password_et);
		// The confirmation listener is given the new-password field so it can compare the two
		// entries.
		passwordLayoutNewPassword.setOnEditorActionListener(new NewPasswordEditorActionListener(this));

		EditText passwordLayoutConfirmPassword = (EditText) findViewById(R.id.rentatix_confirm_password_et);
		passwordLayoutConfirmPassword.setOnEditorActionListener(new ConfirmPasswordEditorActionListener(this,
				passwordLayoutNewPassword));

		//Setup logout button
		Button logoutButton = (Button)findViewById(R.id.rentatix_logout_button);
		logoutButton.setOnClickListener(new LogoutClickListener(this));

		//Default registering state
		registering = false;

		// create an OnKeyListener
		View.OnKeyListener onKeyListener = new FieldKeyListener();

		// now assign the keyListener to the fields
		((EditText)findViewById(R.id.rentatix_txt_username)).setOnKeyListener(onKeyListener);
		((EditText)findViewById(R.id.rentatix_txt_username)).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		((EditText)findViewById(R.id.rentatix_txt_password)).setOnKeyListener(onKeyListener);
		((EditText)findViewById(R.id.rentatix_txt_confirm_password)).setOnKeyListener(onKeyListener);

		// The registration e-mail field is the form's last field: Enter there submits the form
		// instead of moving focus.
		EditText registerEmailField = (EditText)findViewById(R.id.rentatix_txt_email);
		registerEmailField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		registerEmailField.setOnKeyListener(new EmailKeyListener(this));

		TextView forgotPasswordLink = (TextView) findViewById(R.id.rentatix_forgot_password);
		forgotPasswordLink.setOnClickListener(new ForgotPasswordClickListener(this));

		actionButton = (Button)findViewById(R.id.rentatix_btnAction);
		actionButton.setOnClickListener(new ActionButtonClickListener(this));

		registerContainer = (LinearLayout)findViewById(R.id.rentatix_registerContainer);

		// Posted to run on the main thread after onCreate returns; it hides the register fields
		// unless registering is already true by then.
		registerContainer.post(new RegisterContainerRunnable(this));

		actionSwitchLayout = (RelativeLayout)findViewById(R.id.rentatix_action_btn_switch_layout);
		((RadioGroup)findViewById(R.id.rentatix_new_existing_radios)).setOnCheckedChangeListener(new NewExistingRadioListener(this));
	}
	
	/**
	 * Each tab and filter button gets its own listener bound to its target pair.
	 */
	private View.OnClickListener tabClickListener(MeTab mt, AuraFilter af) {
		return new TabClickListener(this, mt, af);
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		// Every resume fetches the user's auras again. Edit mode is switched off, My Auras is
		// marked loading, and a new MyAurasAction is run; its listener refills the lists and
		// redraws. switchTab is forced so the current tab's views are applied again even though
		// the tab has not changed. Without the feature, only Following is shown.
		super.onResume();
		DataManager.initialize(getApplicationContext());
		if (FeatureFlags.myAurasEnabled) {
			editButton.setChecked(false);

			setLoadingState(MeTab.MY_AURAS);

			MyAurasListener listener = new MyAurasListener(this);
			auraListAction = new MyAurasAction(listener);

			DataManager.getInstance().execute(auraListAction);

			updateLoadingView();
			switchTab(currentTab, currentFilter, true);
		} else {
			updateLoadingView();
			switchTab(MeTab.FOLLOWING, AuraFilter.NONE, true);
		}

		if (aurasMap != null) {
			aurasMap.enableLocation();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		// Undoes what onResume builds. Guest mode may end, location updates stop, both aura and
		// channel lists are emptied, and the following list's adapter is cleared, so the next
		// visit to Following finds it empty and fetches again.
		leaveGuestMode();

		if (aurasMap != null) {
			aurasMap.disableLocation();
		}

		if (FeatureFlags.myAurasEnabled) {
			for (AuraFilter af: aurasByType.keySet()) {
				aurasByType.get(af).clear();
				channelsByType.get(af).clear();
			}
		}

        followingList.setScrollContainer(false);
    	// reclaimViews moves the list's child views into this bin, which is then discarded.
    	ArrayList<View> recycleBin = new ArrayList<View>();
        followingList.reclaimViews(recycleBin);
        if (followingList.getAdapter() instanceof ArrayAdapter<?>) {
        	((ArrayAdapter<?>)followingList.getAdapter()).clear();
        	((ArrayAdapter<?>)followingList.getAdapter()).notifyDataSetChanged();
        }
        
        if (FeatureFlags.myAurasEnabled) {
        	pausingFlag = true;
            myAurasGrid.setScrollContainer(false);
            // The grid's adapter is told its data changed after the lists above were emptied and
            // before its views are reclaimed.
            if (myAurasGrid.getAdapter() instanceof BaseAdapter) {
            	if (myAurasGrid.getAdapter() != null) {
            		((BaseAdapter)myAurasGrid.getAdapter()).notifyDataSetChanged();
            	}
            }
        	recycleBin = new ArrayList<View>();
        	myAurasGrid.reclaimViews(recycleBin);
        	pausingFlag = false;
        }

		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		// Cancels and drops every action still referenced, so none is left running for the
		// destroyed activity.
		if (pausing != null) {
			pausing.cancel();
			pausing = null;
		}

		if (loginAction != null) {
			loginAction.cancel();
			loginAction = null;
		}

		if (forgotPasswordAction != null) {
			forgotPasswordAction.cancel();
			forgotPasswordAction = null;
		}

		if (subscribedChannelsAction != null) {
			subscribedChannelsAction.cancel();
			subscribedChannelsAction = null;
		}

		if (auraListAction != null) {
			auraListAction.cancel();
			auraListAction = null;
		}

		if (extraAction != null) {
			extraAction.cancel();
			extraAction = null;
		}

		if (deleteAuraAction != null) {
			deleteAuraAction.cancel();
			deleteAuraAction = null;
		}

		if (pendingAction != null) {
			pendingAction.cancel();
			pendingAction = null;
		}

		if (emailCheckAction != null) {
			emailCheckAction.cancel();
			emailCheckAction = null;
		}

		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// When this activity is nested, Back is handed to the parent instead of being handled
		// here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getParent() != null)
				return getParent().onKeyDown(keyCode, msg);
		}

		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * Shows a spinner with a message, a message alone, or nothing, depending on loadingStates for
	 * the current tab. While loading, Following and My Auras show their loading text with the
	 * spinner; Settings has no text, so both views hide. Once loaded, Following with an adapter of
	 * zero items shows the no-following text. My Auras on the private filter with an empty grid
	 * adapter shows the no-auras text, without a spinner. A null adapter shows nothing.
	 */
	final void updateLoadingView() {
		int messageId = 0;
		// This local variable hides the loading field of the same name.
		boolean loading = loadingStates[currentTab.ordinal()] == 501;

		if (loading) {
			if (currentTab == MeTab.FOLLOWING) {
				messageId = R.string.rentatix_me_loading_following;
			}
			else if (currentTab == MeTab.MY_AURAS) {
				messageId = R.string.rentatix_me_my_auras_loading;
			}
		} else {
			if (currentTab == MeTab.FOLLOWING) {
				if (followingList.getAdapter() != null && followingList.getAdapter().getCount() == 0) {
					messageId = R.string.rentatix_me_no_following;
				}
			}
			if (currentTab == MeTab.MY_AURAS) {
				if (currentFilter == AuraFilter.PRIVATE) {
					if (myAurasGrid.getAdapter() != null && myAurasGrid.getAdapter().isEmpty()) {
						messageId = R.string.rentatix_me_no_auras;
						loading = false;
					}
				}
			}

		}

		if (messageId == 0) {
			progressBar.setVisibility(View.GONE);
			loadingInfo.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

			loadingInfo.setVisibility(View.VISIBLE);
			loadingInfo.setText(messageId);
		}
	}

	/**
	 * Marks a tab as loading and redraws at once.
	 */
	private void setLoadingState(MeTab mt) {
		loadingStates[mt.ordinal()] = 501;
		updateLoadingView();
	}

	/**
	 * Resolves the filter, sets which panels show, then loads or refreshes the new tab's content.
	 * Without force, a tap on My Auras while already there is ignored unless it names a different
	 * filter.
	 */
	final void switchTab(final MeTab newTab, final AuraFilter newFilter, boolean force) {
		if (newTab == MeTab.MY_AURAS) {
			if (!force && currentTab == MeTab.MY_AURAS && (newFilter == AuraFilter.NONE || newFilter == currentFilter)) {
				return;
			}

			// For My Auras: a current filter of NONE always becomes PRIVATE, whatever was asked.
			// Otherwise PUBLIC while signed out becomes PUBLIC_NO_LOGIN, which shows the register
			// prompt instead of the grid. Otherwise a named filter replaces the current one, and
			// NONE keeps it. For example, with PRIVATE current and the user signed out, the public
			// button gives PUBLIC_NO_LOGIN.
			if (currentFilter == AuraFilter.NONE) {
				currentFilter = AuraFilter.PRIVATE;
			} else if (newFilter == AuraFilter.PUBLIC && !DataManager.getInstance().getLoginState().isLoggedIn()) {
				currentFilter = AuraFilter.PUBLIC_NO_LOGIN;
			} else if (newFilter != AuraFilter.NONE) {
				currentFilter = newFilter;
			}
		}

		// Moving to any tab but Settings may end guest mode and closes the keyboard that the
		// settings fields opened.
		if (newTab != MeTab.SETTINGS) {
			leaveGuestMode();
		}

		if (newTab != MeTab.SETTINGS && FeatureFlags.myAurasEnabled) {
			InputMethodManager manager = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(editDetailsLayout.getWindowToken(),
					0);
		}

		if (FeatureFlags.myAurasEnabled) {
			if ((activeRequest == 102) && (currentFilter == AuraFilter.PRIVATE || currentFilter == AuraFilter.PUBLIC)) {
				aurasMap.clearOverlay();
				if (!mapHasAuras && mapButton.isChecked()) {
					mapButton.setChecked(false);
				}
			}
		}

		currentTab = newTab;

		if (FeatureFlags.myAurasEnabled) {
			// The grid, its toolbar and the map show only on My Auras with PUBLIC or PRIVATE, and
			// the register prompt only on My Auras with PUBLIC_NO_LOGIN. Settings shows the
			// account row when signed in and the sign-in form otherwise. The subheading keeps its
			// last text for other filters.
			myAurasTabBar.setVisibility(currentTab == MeTab.MY_AURAS ? View.VISIBLE : View.GONE);
			followingList.setVisibility(currentTab == MeTab.FOLLOWING ? View.VISIBLE : View.GONE);
			myAurasToolbar.setVisibility(currentTab == MeTab.MY_AURAS && (currentFilter == AuraFilter.PUBLIC || currentFilter == AuraFilter.PRIVATE) ? View.VISIBLE : View.GONE);
			if (currentFilter == AuraFilter.PUBLIC)
				subheading.setText(getResources().getString(R.string.rentatix_myauras_toolbar_public_heading));
			else if (currentFilter == AuraFilter.PRIVATE) 
				subheading.setText(getResources().getString(R.string.rentatix_myauras_toolbar_private_heading));
			myAurasGrid.setVisibility(currentTab == MeTab.MY_AURAS && (currentFilter == AuraFilter.PUBLIC || currentFilter == AuraFilter.PRIVATE) ? View.VISIBLE : View.GONE);
			aurasMap.setVisibility(currentTab == MeTab.MY_AURAS && (currentFilter == AuraFilter.PUBLIC || currentFilter == AuraFilter.PRIVATE) ? View.VISIBLE : View.GONE);
			publicRegisterLayout.setVisibility(currentTab == MeTab.MY_AURAS && currentFilter == AuraFilter.PUBLIC_NO_LOGIN ? View.VISIBLE : View.GONE);
			editDetailsLayout.setVisibility(currentTab == MeTab.SETTINGS && DataManager.getInstance().getLoginState().isLoggedIn() ? View.VISIBLE : View.GONE);
			loginLayout.setVisibility(currentTab == MeTab.SETTINGS && !DataManager.getInstance().getLoginState().isLoggedIn() ? View.VISIBLE : View.GONE);
		} else {
			followingList.setVisibility(View.VISIBLE);
			findViewById(R.id.rentatix_my_auras_flipper).setVisibility(View.GONE);
		}

		updateLoadingView();

		// Following fetches subscribed channels only when its list has no adapter or an empty one,
		// which is the case after onPause; a filled list is reused.
		if (currentTab == MeTab.FOLLOWING) {
			ArrayAdapter<?> aa = (ArrayAdapter<?>)followingList.getAdapter();
			if (aa == null || aa.isEmpty()) {
				setLoadingState(MeTab.FOLLOWING);

				subscribedChannelsAction = new ActionGetChannels(ChannelFlags.SUBSCRIBED, new SubscribedChannelsListener(this));
				DataManager.getInstance().execute(subscribedChannelsAction);
			} else {
				followingList.setVisibility(View.VISIBLE);
			}
		}
		else if (currentTab == MeTab.MY_AURAS) {
			// Only asks the grid to redraw; the grid's data is loaded by MyAurasListener.
			if (currentFilter == AuraFilter.PUBLIC || currentFilter == AuraFilter.PRIVATE) {
				MyAurasAdapter adapter = (MyAurasAdapter) myAurasGrid.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each managed dialog the first time its id is shown; the activity reuses it after
		// that. Id 0 is a progress dialog, 1 the logout question and 3 the large aura image.
		// String resource ids name error messages, and any id not listed gets the generic error
		// dialog. Every dialog except id 3 uses the parent activity as its context.
		Dialog dialog = null;

		if (id == 0) {
			dialog = new ProgressDialog(getParent());
		} else if (id == 1) {
			LogoutConfirmListener logoutListener = new LogoutConfirmListener(this);
			ChannelDialog confirmDialog = new ChannelDialog(getParent(), R.string.rentatix_logout_question, logoutListener, null);
			dialog = confirmDialog;
			confirmDialog.setCancelable(true);
		} else if (id == R.string.rentatix_InvalidUsernameOrPassword && !registering) {
			CreateAccountConfirmListener moveToCreateAccountListener = new CreateAccountConfirmListener(this);

			ChannelDialog confirmDialog = new ChannelDialog(getParent(), R.string.rentatix_InvalidExistingUsernameOrPassword, moveToCreateAccountListener, null);
			dialog = confirmDialog;
			confirmDialog.setCancelable(true);
		} else if (id == R.string.rentatix_password_does_not_match_old ||
				id == R.string.rentatix_loginAuthenticationError ||
				id == R.string.rentatix_networkError ||
				id == R.string.rentatix_loginCookieError ||
				id == R.string.rentatix_basicDownloadManagerError ||
				id == R.string.rentatix_InvalidUsername ||
				id == R.string.rentatix_noMatchPassword ||
				id == R.string.rentatix_InvalidPassword ||
				id == R.string.rentatix_InvalidUsernameOrPassword ||
				id == R.string.rentatix_InvalidEmailAddress ||
				id == R.string.rentatix_LoginFailure ||
				id == R.string.rentatix_usernameTakenError ||
				id == R.string.rentatix_passwordPolicyError) {		
			dialog = new ErrorDialog(getParent(), id);
		} else if (id == 3) {
			channelInfoDialog = new Dialog(ActivityHelper.getContext(this));
			channelInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			channelInfoDialog.setContentView(R.layout.rentatix_channelinfo_large_aura_bitmap);
			channelInfoDialog.setCancelable(true);
			channelInfoDialog.setCanceledOnTouchOutside(true);
			channelInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog = channelInfoDialog;
		} else {
			dialog = new ErrorDialog(getParent(), R.string.rentatix_error_dialog);
		}

		return dialog;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing, so dialog 3 loads the image and title of whatever aura
		// selectedAura holds at that time. The image is sized from the content frame's current
		// width and height, and tapping the image area dismisses the dialog.
		switch (id) {
		case 3:
			URLLoadingImageView bitmap = ((URLLoadingImageView)dialog.findViewById(R.id.rentatix_channelinfo_large_image));
			bitmap.loadImage(UrlHelper.imageUrl(selectedAura.getImagePath()), null, selectedAura.getImageSize(contentFrame.getWidth(), contentFrame.getHeight()));
			((TextView)dialog.findViewById(R.id.rentatix_channelinfo_large_image_title)).setText(selectedAura.getTitle());

			RelativeLayout relativeLayoutTouch = ((RelativeLayout)dialog.findViewById(R.id.rentatix_channel_info_large_image_layout));
			relativeLayoutTouch.setOnClickListener(new LargeImageClickListener(dialog));
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// As in onKeyDown, Back goes to the parent when this activity is nested.
		Activity parent = getParent();

		if (parent != null) {
			parent.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Acts only when auto guest is off and the login state is a guest. It calls setGuestMode on
	 * the login state, clears the user's data, resets UserState and restores the tab title, which
	 * it finds two parents up as organizer() does.
	 */
	private void leaveGuestMode() {
		if (!autoGuestUser && DataManager.getInstance().getLoginState().isGuest()) {
			DataManager.getInstance().getLoginState().setGuestMode();
			DataManager.getInstance().clearUserData();
			UserState.reset();
			((OrganizerTabActivity) getParent().getParent()).setActivityTitle(getResources().getString(R.string.rentatix_me_tab_name));
		}
	}

	// hide keyboard
	final void hideKeyboard() {
		// Hides the soft keyboard using the window tokens of the sign-in password, e-mail and user
		// name fields.
		EditText usernameLoginField = (EditText)findViewById(R.id.rentatix_txt_username);
		EditText passwordLoginField = (EditText)findViewById(R.id.rentatix_txt_password);
		EditText emailField = (EditText)findViewById(R.id.rentatix_txt_email);
		InputMethodManager manager = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(passwordLoginField.getWindowToken(),
				0);

		manager.hideSoftInputFromWindow(emailField.getWindowToken(),
				0);

		manager.hideSoftInputFromWindow(usernameLoginField.getWindowToken(),
				0);
	}

	protected final boolean validateForm() {
		boolean ok = true;

		if (registering) {
			ok = validateUsername() && validatePassword();
			if (ok) {
				EditText emailField = (EditText)findViewById(R.id.rentatix_txt_email);
				if (emailField.getText().length() != 0) {
					Pattern p = Pattern
							.compile("^[^\\s@]+@[^\\s@]+(\\.[^\\s@.]+)*\\.[A-Za-z]{2,4}$");

					Matcher m = p.matcher(emailField.getText());
					// Set before matching, so a failed match leaves the e-mail error in
					// inputError.
					inputError = FormError.EX_INVALID_EMAIL;
					ok = m.matches();
				}
			}
		} else {
			ok = validateUsername() && validatePassword();
		}

		return ok;
	}

	/**
	 * Requires three or more letters, digits, dots, underscores or hyphens: jo fails and jo.b
	 * passes. inputError is set whatever the result.
	 */
	private boolean validateUsername() {
		EditText usernameField = (EditText)findViewById(R.id.rentatix_txt_username);
		Pattern p = Pattern.compile("[A-Za-z0-9._-]{3,}");
		Matcher m = p.matcher(usernameField.getText());
		inputError = FormError.EX_INVALID_USERNAME;
		return m.matches();
	}

	/**
	 * An empty password fails first. The confirmation is compared only while registering, and
	 * exactly, so spaces count.
	 */
	private boolean validatePassword() {
		EditText passwordField = (EditText)findViewById(R.id.rentatix_txt_password);
		if (passwordField.getText().length() == 0) {
			inputError = FormError.EX_INVALID_PASSWORD;
			return false;
		}

		EditText confirmPasswordField = (EditText)findViewById(R.id.rentatix_txt_confirm_password);
		if (registering) {
			if (passwordField.getText().toString()
					.equals(confirmPasswordField.getText().toString()) == false) {
				inputError = FormError.EX_INVALID_CONFIRMATION;
				return false;
			}
		}

		return true;
	}

	/**
	 * Called only after validateForm passes. Registering runs a RegisterAction held in pausing,
	 * and signing in runs a LoginAction held in loginAction; both results end in signedIn.
	 */
	public final void submit() {
		if (registering) {
			hideKeyboard();

			EditText usernameField = (EditText)findViewById(R.id.rentatix_txt_username);
			EditText passwordField = (EditText)findViewById(R.id.rentatix_txt_password);
			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			String email = ((EditText)findViewById(R.id.rentatix_txt_email))
			.getText().toString();

			pausing = new RegisterAction(this, username, password, email);
			DataManager.getInstance().execute(pausing);
		} else {
			hideKeyboard();

			EditText usernameField = (EditText)findViewById(R.id.rentatix_txt_username);
			EditText passwordField = (EditText)findViewById(R.id.rentatix_txt_password);
			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();

			loginAction = new LoginAction(this, username, password);
			DataManager.getInstance().execute(loginAction);
		}
	}

	// clear the account settings password fields
	void clearPasswordFields() {
		EditText passwordField = (EditText) findViewById(R.id.rentatix_password_et);
		EditText newPasswordField = (EditText) findViewById(R.id.rentatix_new_password_et);
		EditText confirmPasswordField = (EditText) findViewById(R.id.rentatix_confirm_password_et);
		passwordField.setText("");
		newPasswordField.setText("");
		confirmPasswordField.setText("");
	}

	/**
	 * selectedAura must be set before showDialog, because onPrepareDialog reads it.
	 */
	void showAuraDialog(Aura aura) {
		selectedAura = aura;
		showDialog(3);
	}

	/**
	 * Asks first and hands the dialog a Runnable listener, which starts the delete when the dialog
	 * runs it. The dialog uses ActivityHelper's context, not the parent activity.
	 */
	void confirmDeleteAura(Aura aura, int position) {
		DeleteAuraConfirmListener listener = new DeleteAuraConfirmListener(this, position, aura);
		new ChannelDialog(ActivityHelper.getContext(this), R.string.rentatix_confirm_delete_aura_request, listener, null).show();
	}

	void confirmDeleteChannel(Channel channel, int position) {
		DeleteChannelConfirmListener listener = new DeleteChannelConfirmListener(this, position, channel);
		new ChannelDialog(ActivityHelper.getContext(this), R.string.rentatix_confirm_delete_channel_request, listener, null).show();
	}

	/**
	 * Marks a tab loaded and redraws; result listeners call it once their data is in place.
	 */
	void setLoadedState(MeTab mt) {
		loadingStates[mt.ordinal()] = 500;
		updateLoadingView();
	}

	/**
	 * The unforced switch used by taps.
	 */
	void switchTab(MeTab newTab, AuraFilter newFilter) {
		switchTab(newTab, newFilter, false);
	}

	// an empty address is accepted as well as a valid one
	void changeEmail(CharSequence email) {
		// The progress dialog shows first. ChangeEmailListener dismisses it on a reply; for an
		// invalid address it is dismissed here and the invalid-address error is shown. The pattern
		// is the same one validateForm uses.
		showDialog(0);
		boolean valid = email.length() == 0
				|| Pattern.compile("^[^\\s@]+@[^\\s@]+(\\.[^\\s@.]+)*\\.[A-Za-z]{2,4}$").matcher(email).matches();
		if (valid) {
			ChangeEmailListener listener = new ChangeEmailListener(this);
			emailCheckAction = new ActionChangeEmail(email.toString(), listener);
			DataManager.getInstance().execute(emailCheckAction);
		} else {
			dismissProgressDialog();
			showDialog(R.string.rentatix_InvalidEmailAddress);
		}
	}

	/**
	 * Progress stays up until ForgotPasswordListener dismisses it.
	 */
	void requestPasswordReset(String username) {
		showDialog(0);
		ForgotPasswordListener listener = new ForgotPasswordListener(this);
		forgotPasswordAction = new ActionForgotPassword(username, listener);
		DataManager.getInstance().execute(forgotPasswordAction);
	}

	// the map button is only shown when at least one aura has a location
	void updateMapAuras(List<Aura> auras) {
		// A null list changes nothing. If any aura in the list has a location (say one of five),
		// the button is shown, the whole list goes to the map and the button becomes clickable. If
		// none has a location, the button is hidden but keeps its space, and the map's last auras
		// and the button's clickability stay as they were.
		if (auras == null) {
			return;
		}
		boolean hasLocation = false;
		for (Aura aura : auras) {
			if (aura.getLocation() != null) {
				hasLocation = true;
				break;
			}
		}
		if (hasLocation) {
			mapHasAuras = true;
			mapButton.setVisibility(View.VISIBLE);
			aurasMap.updateAuras(auras);
			mapButton.setClickable(true);
		} else {
			mapButton.setVisibility(View.INVISIBLE);
			mapHasAuras = false;
		}
	}

	/**
	 * The logout row shows exactly when the new and confirm password rows are hidden, so the two
	 * never show together.
	 */
	void setPasswordFieldsVisibility(int visibility) {
		LinearLayout newPasswordLayout = (LinearLayout) findViewById(R.id.rentatix_new_password_linear_layout);
		LinearLayout confirmPasswordLayout = (LinearLayout) findViewById(R.id.rentatix_confirm_password_linear_layout);
		newPasswordLayout.setVisibility(visibility);
		confirmPasswordLayout.setVisibility(visibility);
		View logoutLayout = findViewById(R.id.rentatix_logout_linear_layout);
		if (visibility == View.VISIBLE) {
			logoutLayout.setVisibility(View.GONE);
		} else {
			logoutLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The public and private buttons change only on My Auras; with PUBLIC_NO_LOGIN both are
	 * unchecked.
	 */
	void updateToggleButtons() {
		if (currentTab == MeTab.MY_AURAS) {
			publicButton.setChecked(currentFilter == AuraFilter.PUBLIC);
			privateButton.setChecked(currentFilter == AuraFilter.PRIVATE);
		}
		followingButton.setChecked(currentTab == MeTab.FOLLOWING);
		myAurasButton.setChecked(currentTab == MeTab.MY_AURAS);
		settingsButton.setChecked(currentTab == MeTab.SETTINGS);
	}

	/**
	 * dismissDialog throws IllegalArgumentException for an id never shown with showDialog, so this
	 * can be called whether or not the progress dialog is up.
	 */
	void dismissProgressDialog() {
		try {
			dismissDialog(0);
		} catch (IllegalArgumentException e) {
			// the dialog was not shown
		}
	}

	/**
	 * Passes the current-password field's text to the login state's password check.
	 */
	boolean checkPassword() {
		EditText passwordField = (EditText) findViewById(R.id.rentatix_password_et);
		return DataManager.getInstance().getLoginState().checkPassword(passwordField.getText().toString());
	}

	/** {@inheritDoc} */
	@Override
	public final int getTabId() {
		// Encodes the tab and filter as 500 + tab * 10 + filter, which onCreate decodes from
		// TabFrom. Settings with no filter gives 531, and My Auras with PUBLIC_NO_LOGIN gives 524.
		int tab = 500;
		
		switch (currentTab) {
			case FOLLOWING: tab += 10; break;
			case MY_AURAS: tab += 20; break;
			case SETTINGS: tab += 30; break;
		}
		
		switch (currentFilter) {
			case NONE: tab += 1; break;
			case PRIVATE: tab += 2; break;
			case PUBLIC: tab += 3; break;
			case PUBLIC_NO_LOGIN: tab += 4; break;
		}
		
		return tab;
	}

	/** {@inheritDoc} */
	@Override
	public final void onTabChanged(int tabId) {
	}

	/** {@inheritDoc} */
	@Override
	public final void enableMapButton(int hasAuras) {
		// Makes the map button clickable whatever count is passed.
		mapButton.setClickable(true);
	}

	/**
	 * Run when the register fields slide in (animationListener) or out (secondAnimationListener);
	 * NewExistingRadioListener picks which one.
	 */
	Animation.AnimationListener animationListener = new ActionSwitchAnimationListener(this);

	Animation.AnimationListener secondAnimationListener = new ActionSwitchBackAnimationListener(this);

	/**
	 * The ordinals index loadingStates, so this order must match the array.
	 */
	enum MeTab {
		FOLLOWING, MY_AURAS, SETTINGS
	}

	/**
	 * The order matches getTabId's filter digits 1 to 4, which onCreate decodes as the same
	 * filters.
	 */
	enum AuraFilter {
		NONE, PRIVATE, PUBLIC, PUBLIC_NO_LOGIN
	}

	/**
	 * Every name except EX_NONE must also exist in LoginAndRegisterActivity.ValidationError,
	 * because ActionButtonClickListener converts between the two by name.
	 */
	enum FormError {
		EX_NONE, EX_INVALID_EMAIL, EX_INVALID_USERNAME, EX_INVALID_PASSWORD, EX_INVALID_CONFIRMATION
	}

	/**
	 * The auras of the filter shown (public, else private).
	 */
	final List<Aura> shownAuras() {
		return aurasByType.get(currentFilter == AuraFilter.PUBLIC ? AuraFilter.PUBLIC : AuraFilter.PRIVATE);
	}

	/**
	 * The filter that shows a channel and its auras: public for a public channel, else private.
	 */
	static AuraFilter filterOf(Channel channel) {
		// A null channel, as when no channel is found for an aura, counts as private.
		return channel != null && channel.getPrivacy() == ChannelPrivacy.PUBLIC ? AuraFilter.PUBLIC : AuraFilter.PRIVATE;
	}

	/**
	 * The user's channels of the filter shown (public, else private).
	 */
	final List<Channel> shownChannels() {
		return channelsByType.get(currentFilter == AuraFilter.PUBLIC ? AuraFilter.PUBLIC : AuraFilter.PRIVATE);
	}

	/**
	 * The organizer over the Me screen.
	 */
	final OrganizerTabActivity organizer() {
		// Assumes the grandparent activity is an OrganizerTabActivity; otherwise the cast throws
		// ClassCastException.
		return (OrganizerTabActivity) getParent().getParent();
	}

	/**
	 * Switches to the registering (new user) or the signing-in form.
	 */
	final void checkNewUser(boolean newUser) {
		// Child 0 is the new-user radio and child 1 the existing-user radio. Checking a different
		// one fires NewExistingRadioListener.
		RadioGroup radios = (RadioGroup) findViewById(R.id.rentatix_new_existing_radios);
		radios.check(radios.getChildAt(newUser ? 0 : 1).getId());
	}

	/**
	 * Calls onRecycled on each FixedViewGridCell that the grid moves to its scrap heap; other
	 * views are left alone.
	 */
	static final class GridRecyclerListener implements AbsListView.RecyclerListener {
		@Override
		public void onMovedToScrapHeap(View view) {
			if (view instanceof FixedViewGridCell) {
				((FixedViewGridCell) view).onRecycled();
			}
		}
	}

	/**
	 * The account's row opens the fields to change the password.
	 */
	static final class EditDetailsClickListener implements View.OnClickListener {
		private final MeActivity me;

		EditDetailsClickListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onClick(View view) {
			me.setPasswordFieldsVisibility(View.VISIBLE);
		}
	}

	/**
	 * A tap switches without force, then syncs every toggle, so the resolved state overrides the
	 * tapped button's own toggle. On My Auras, the map button then follows the auras of the filter
	 * now shown.
	 */
	static final class TabClickListener implements View.OnClickListener {
		private final MeActivity me;
		private final MeTab tab;
		private final AuraFilter filter;

		TabClickListener(MeActivity me, MeTab tab, AuraFilter filter) {
			this.me = me;
			this.tab = tab;
			this.filter = filter;
		}

		@Override
		public void onClick(View view) {
			me.switchTab(tab, filter);
			me.updateToggleButtons();
			if (me.currentTab == MeTab.MY_AURAS) {
				me.updateMapAuras(me.shownAuras());
			}
		}
	}

	/**
	 * Flips between the grid and the map of the user's auras; the map takes the auras held back for it.
	 */
	static final class MapToggleListener implements CompoundButton.OnCheckedChangeListener {
		private final MeActivity me;

		MapToggleListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// The button stays unclickable until enableMapButton or updateMapAuras enables it
			// again. runPendingUpdate is called only when the map is being shown.
			button.setClickable(false);
			me.flipper.setDisplayedChild(checked ? 1 : 0);
			if (checked) {
				me.aurasMap.runPendingUpdate();
			}
		}
	}

	/**
	 * In edit mode the auras offer to be deleted or moved.
	 */
	static final class EditToggleListener implements CompoundButton.OnCheckedChangeListener {
		private final MeActivity me;

		EditToggleListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// Edit mode applies only once MyAurasListener has set a MyAurasAdapter on the grid.
			if (me.myAurasGrid.getAdapter() instanceof MyAurasAdapter) {
				((MyAurasAdapter) me.myAurasGrid.getAdapter()).setEditMode(checked);
			}
		}
	}

	/**
	 * Makes a new aura: the organizer closes for the create screens.
	 */
	static final class AddAuraClickListener implements View.OnClickListener {
		private final MeActivity me;

		AddAuraClickListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onClick(View view) {
			me.organizer().finishWithResult();
		}
	}

	/**
	 * Public auras need an account: the settings open on registering.
	 */
	static final class RegisterClickListener implements View.OnClickListener {
		private final MeActivity me;

		RegisterClickListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onClick(View view) {
			me.switchTab(MeTab.SETTINGS, AuraFilter.NONE);
			me.updateToggleButtons();
			// Called after the switch, so the form opens on the new-user radio.
			me.checkNewUser(true);
		}
	}

	/**
	 * The map's progress shows while it finds the device; then its button may be used.
	 */
	static final class AurasMapCallback implements AurasMapView.MapCallbacks {
		private final MeActivity me;

		AurasMapCallback(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onSetupStarted() {
			me.mapProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onSetupFinished(boolean located) {
			me.mapProgressBar.setVisibility(View.GONE);
			// located is not read; the button is enabled either way.
			me.enableMapButton(me.mapHasAuras ? 1 : 0);
		}
	}

	static final class EmailEditorActionListener implements TextView.OnEditorActionListener {
		private final MeActivity me;

		EmailEditorActionListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Only Done changes the address; other actions return false and get default handling.
			if (actionId != EditorInfo.IME_ACTION_DONE) {
				return false;
			}
			me.changeEmail(view.getText());
			return true;
		}
	}

	/**
	 * Leaving the e-mail field with a new address changes it.
	 */
	static final class EmailFocusListener implements View.OnFocusChangeListener {
		private final MeActivity me;

		EmailFocusListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			CharSequence email = ((TextView) view).getText();
			SessionInfo sessionInfo = DataManager.getInstance().getSessionInfo();
			String current = sessionInfo == null ? null : sessionInfo.email;
			// A missing session e-mail compares as empty, so an empty field with no session sends
			// nothing. Any other text that differs from the stored address is sent when focus
			// leaves.
			if (!hasFocus && !email.toString().equals(current == null ? "" : current)) {
				me.changeEmail(email);
			}
		}
	}

	static final class PasswordFocusListener implements View.OnFocusChangeListener {
		private final MeActivity me;

		PasswordFocusListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// Focusing the current-password field opens the new and confirm rows and hides logout.
			if (hasFocus) {
				me.setPasswordFieldsVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The current password must be the user's before a new one is typed.
	 */
	static final class PasswordEditorActionListener implements TextView.OnEditorActionListener {
		private final MeActivity me;

		PasswordEditorActionListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Any editor action checks the password, and the event is always consumed.
			if (me.checkPassword()) {
				me.findViewById(R.id.rentatix_new_password_et).requestFocus();
			} else {
				me.showDialog(R.string.rentatix_password_does_not_match_old);
			}
			return true;
		}
	}

	static final class NewPasswordEditorActionListener implements TextView.OnEditorActionListener {
		private final MeActivity me;

		NewPasswordEditorActionListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Any editor action moves on to the confirmation field.
			me.findViewById(R.id.rentatix_confirm_password_et).requestFocus();
			return true;
		}
	}

	/**
	 * The confirmed new password replaces the user's; one that differs from the new one is refused.
	 */
	static final class ConfirmPasswordEditorActionListener implements TextView.OnEditorActionListener {
		private final MeActivity me;
		private final EditText newPasswordField;

		ConfirmPasswordEditorActionListener(MeActivity me, EditText newPasswordField) {
			this.me = me;
			this.newPasswordField = newPasswordField;
		}

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			String newPassword = newPasswordField.getText().toString();
			// Checked in order: the current password, then a non-empty new one, then an exact
			// match with the confirmation; only the first failure is shown. On success the fields
			// are emptied and hidden, which brings the logout row back.
			if (!me.checkPassword()) {
				me.showDialog(R.string.rentatix_password_does_not_match_old);
			} else if (newPassword.length() == 0) {
				me.showDialog(R.string.rentatix_InvalidPassword);
			} else if (!newPassword.equals(view.getText().toString())) {
				me.showDialog(R.string.rentatix_noMatchPassword);
			} else {
				DataManager.getInstance().getSessionManager().changePassword(newPassword);
				me.clearPasswordFields();
				me.setPasswordFieldsVisibility(View.GONE);
			}
			return true;
		}
	}

	static final class LogoutClickListener implements View.OnClickListener {
		private final MeActivity me;

		LogoutClickListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onClick(View view) {
			// Dialog 1 is the logout question built in onCreateDialog.
			me.showDialog(1);
		}
	}

	/**
	 * Logs the user out; once the session has ended, the user's data goes and the settings show signing in.
	 */
	static final class LogoutConfirmListener implements Runnable, SessionManagerLogonEvents {
		private final MeActivity me;

		LogoutConfirmListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void run() {
			// Added as a listener before logOut so that sessionCleared reaches it; it removes
			// itself there once called.
			DataManager.getInstance().getSessionManager().addLogonListener(this);
			DataManager.getInstance().getSessionManager().logOut();
		}

		@Override
		public void sessionCleared(SessionManager sessionManager, boolean success, int messageId) {
			sessionManager.removeLogonListener(this);
			DataManager.getInstance().clearUserData();
			UserState.reset();
			me.organizer().setActivityTitle(me.getString(R.string.rentatix_me_tab_name));
			me.switchTab(MeTab.SETTINGS, AuraFilter.NONE, true);
		}

		@Override
		public void loginFinished(SessionManager sessionManager) {
		}

		@Override
		public void tokenRefreshed(SessionManager sessionManager, int errorMessageId) {
		}
	}

	/**
	 * No such user: the form turns to registering one.
	 */
	static final class CreateAccountConfirmListener implements Runnable {
		private final MeActivity me;

		CreateAccountConfirmListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void run() {
			me.checkNewUser(true);
		}
	}

	/**
	 * Enter moves on to the next field.
	 */
	static final class FieldKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// Both the down and up events of Enter are consumed, so the field never receives
			// Enter. Focus moves on the up event to the next view below, if there is one.
			if (keyCode != KeyEvent.KEYCODE_ENTER) {
				return false;
			}
			View next = view.focusSearch(View.FOCUS_DOWN);
			if (event.getAction() == KeyEvent.ACTION_UP && next != null) {
				next.requestFocus();
			}
			return true;
		}
	}

	/**
	 * Enter in the last field sends the form.
	 */
	static final class EmailKeyListener implements View.OnKeyListener {
		private final MeActivity me;

		EmailKeyListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (keyCode != KeyEvent.KEYCODE_ENTER) {
				return false;
			}
			// Takes the same path as the action button: validate, then submit or show the error.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				new ActionButtonClickListener(me).onClick(view);
			}
			return true;
		}
	}

	static final class ForgotPasswordClickListener implements View.OnClickListener {
		private final MeActivity me;

		ForgotPasswordClickListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onClick(View view) {
			String userName = ((EditText) me.findViewById(R.id.rentatix_txt_username)).getText().toString();
			// An empty user name shows an error without sending a request.
			if (userName.isEmpty()) {
				me.showDialog(R.string.rentatix_InvalidUsername);
			} else {
				me.requestPasswordReset(userName);
			}
		}
	}

	/**
	 * Sends the form when its fields pass the checks, else shows what failed.
	 */
	static final class ActionButtonClickListener implements View.OnClickListener {
		private final MeActivity me;

		ActionButtonClickListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onClick(View view) {
			// On failure, valueOf throws IllegalArgumentException if the FormError name has no
			// match in ValidationError.
			if (me.validateForm()) {
				me.submit();
			} else {
				// the form's checks are the sign-in screen's, under the same names
				me.showDialog(LoginAndRegisterActivity.messageOf(
						LoginAndRegisterActivity.ValidationError.valueOf(me.inputError.name())));
			}
		}
	}

	/**
	 * The form opens on signing in: the new account's fields are hidden.
	 */
	static final class RegisterContainerRunnable implements Runnable {
		private final MeActivity me;

		RegisterContainerRunnable(MeActivity me) {
			this.me = me;
		}

		@Override
		public void run() {
			// Skipped if registering was set before the post ran.
			if (!me.registering) {
				me.registerContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * New user (the first choice) or existing one: registering or signing in, with the new account's
	 * fields sliding in or out.
	 */
	static final class NewExistingRadioListener implements RadioGroup.OnCheckedChangeListener {
		private final MeActivity me;

		NewExistingRadioListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The checked radio's index decides, and 0 means registering. The container slides in
			// from the left or out to the right, and the chosen listener sets its visibility and
			// the button's label.
			me.registering = group.indexOfChild(group.findViewById(checkedId)) == 0;
			Animation slide = AnimationUtils.loadAnimation(me,
					me.registering ? android.R.anim.slide_in_left : android.R.anim.slide_out_right);
			slide.setAnimationListener(me.registering ? me.animationListener : me.secondAnimationListener);
			me.registerContainer.startAnimation(slide);
		}
	}

	/**
	 * The new account's fields have slid in: the button registers.
	 */
	static final class ActionSwitchAnimationListener implements Animation.AnimationListener {
		private final MeActivity me;

		ActionSwitchAnimationListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Made visible at the start so the slide-in can be seen.
			me.registerContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			me.actionButton.setText(R.string.rentatix_register);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * The new account's fields have slid out: the button logs in.
	 */
	static final class ActionSwitchBackAnimationListener implements Animation.AnimationListener {
		private final MeActivity me;

		ActionSwitchBackAnimationListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Hidden only after the slide-out ends.
			me.registerContainer.setVisibility(View.GONE);
			me.actionButton.setText(R.string.rentatix_login);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * The user's channels, public or private, and their auras, by their channel's privacy, fill the grid;
	 * the auras the map too.
	 */
	static final class MyAurasListener implements ResultListener<List<Aura>> {
		private final MeActivity me;

		MyAurasListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void handleResult(List<Aura> auras, Throwable error) {
			// Marked loaded before the null check, so the spinner also stops on failure, when the
			// network error is shown.
			me.setLoadedState(MeTab.MY_AURAS);
			if (auras == null) {
				me.showDialog(R.string.rentatix_networkError);
				return;
			}
			// The lists are cleared in place, keeping the list objects created in onCreate.
			me.aurasByType.get(AuraFilter.PUBLIC).clear();
			me.aurasByType.get(AuraFilter.PRIVATE).clear();
			me.channelsByType.get(AuraFilter.PUBLIC).clear();
			me.channelsByType.get(AuraFilter.PRIVATE).clear();
			// Channels are read from auraListAction. Each channel goes into a bucket by its
			// privacy, and each aura by its channel's privacy, so an aura for which getChannel
			// returns null lands in PRIVATE.
			for (Channel channel : me.auraListAction.getChannels()) {
				me.channelsByType.get(filterOf(channel)).add(channel);
			}
			for (Aura aura : auras) {
				Channel channel = me.auraListAction.getChannel(aura.getChannelId());
				me.aurasByType.get(filterOf(channel)).add(aura);
			}
			// A new adapter is set each time. The map then follows the filter shown, and a forced
			// switchTab applies the panels for the filled lists.
			me.myAurasGrid.setAdapter(new MyAurasAdapter(me));
			me.updateMapAuras(me.shownAuras());
			me.switchTab(me.currentTab, me.currentFilter, true);
		}
	}

	/**
	 * The user's own auras.
	 */
	static final class MyAurasAction extends ActionGetAuras {
		MyAurasAction(ResultListener<List<Aura>> listener) {
			super(listener);
		}
	}

	/**
	 * The channels the user follows, by name; one opens the channel's page.
	 */
	static final class SubscribedChannelsListener implements ResultListener<List<Channel>> {
		private final MeActivity me;

		SubscribedChannelsListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void handleResult(final List<Channel> channels, Throwable error) {
			// On failure the tab is still marked loaded, so the spinner stops and the network
			// error shows.
			if (channels == null) {
				me.setLoadedState(MeTab.FOLLOWING);
				me.showDialog(R.string.rentatix_networkError);
				return;
			}
			List<String> names = new ArrayList<String>();
			for (Channel channel : channels) {
				names.add(channel.getName());
			}
			// The list shows names only. The click listener indexes the same channels list, so
			// position n opens ChannelInfoActivity for the n-th channel, with its id under
			// channelId.
			me.followingList.setAdapter(new ArrayAdapter<String>(me, android.R.layout.simple_list_item_1, names));
			me.followingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					me.startActivity(new Intent(me, ChannelInfoActivity.class).putExtra("channelId", channels.get(position).getId()));
				}
			});
			// Marked loaded after the adapter is set, so updateLoadingView can show the
			// no-following text for an empty list.
			me.setLoadedState(MeTab.FOLLOWING);
		}
	}

	static final class ChangeEmailListener implements ResultListener<String> {
		private final MeActivity me;

		ChangeEmailListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void handleResult(String email, Throwable error) {
			me.dismissProgressDialog();
			// A returned address is stored in the session; null means failure and shows the
			// generic error.
			if (email != null) {
				DataManager.getInstance().getSessionManager().setEmail(email);
			} else {
				me.showDialog(R.string.rentatix_error_dialog);
			}
		}
	}

	/**
	 * The server will let the user set a new password (a toast says so), or knows no such user.
	 */
	static final class ForgotPasswordListener implements ResultListener<Boolean> {
		private final MeActivity me;

		ForgotPasswordListener(MeActivity me) {
			this.me = me;
		}

		@Override
		public void handleResult(Boolean sent, Throwable error) {
			me.dismissProgressDialog();
			if (sent != null) {
				UiHelper.shortToast(me, me.getString(R.string.rentatix_password_reset_sent)).show();
			} else {
				// A 404 from the server means no such user; any other failure shows the network
				// error.
				me.showDialog(error instanceof HttpResponseException && ((HttpResponseException) error).getStatusCode() == 404
						? R.string.rentatix_InvalidUsername : R.string.rentatix_networkError);
			}
		}
	}

	/**
	 * Registers the user (a guest becomes the user) and signs in: the settings show the account.
	 */
	static final class RegisterAction extends PauseAction {
		private final MeActivity me;

		RegisterAction(MeActivity me, String userName, String password, String email) {
			super(userName, password, email);
			this.me = me;
		}

		@Override
		public void handleResult(SessionManager session, Throwable error) {
			// Cleared first so that onDestroy does not cancel an action that has already finished.
			me.pausing = null;
			signedIn(me, session, error);
		}
	}

	static final class LoginAction extends StartupAction {
		private final MeActivity me;

		LoginAction(MeActivity me, String userName, String password) {
			super(userName, password);
			this.me = me;
		}

		@Override
		public void handleResult(SessionManager session, Throwable error) {
			me.loginAction = null;
			signedIn(me, session, error);
		}
	}

	/**
	 * Shared by registration and sign-in. On success the title becomes the user name and Settings
	 * is forced to redraw, now with the account row. On failure, a RentatixNumberedException
	 * supplies its own string id as the dialog id and anything else uses the login failure id;
	 * onCreateDialog turns any id it does not list into the generic error.
	 */
	static void signedIn(MeActivity me, SessionManager session, Throwable error) {
		if (error == null) {
			me.organizer().setActivityTitle(session.getUserName());
			me.switchTab(MeTab.SETTINGS, AuraFilter.NONE, true);
		} else {
			me.showDialog(error instanceof RentatixNumberedException ? ((RentatixNumberedException) error).getStringId()
					: R.string.rentatix_LoginFailure);
		}
	}

	/**
	 * Deletes the aura once confirmed; then it leaves the grid and the map.
	 */
	static final class DeleteAuraConfirmListener implements Runnable, ResultListener<Boolean> {
		private final MeActivity me;
		private final Aura aura;

		DeleteAuraConfirmListener(MeActivity me, int position, Aura aura) {
			this.me = me;
			this.aura = aura;
		}

		@Override
		public void run() {
			// Stored so that onDestroy can cancel it; this listener also receives the result.
			me.deleteAuraAction = new ActionDeleteAura(aura, this);
			DataManager.getInstance().execute(me.deleteAuraAction);
		}

		@Override
		public void handleResult(Boolean deleted, Throwable error) {
			me.deleteAuraAction = null;
			if (deleted == null) {
				me.showDialog(R.string.rentatix_error_dialog);
				return;
			}
			// The aura is removed from both lists because which list holds it is not recorded; the
			// grid and map are then refreshed.
			for (List<Aura> auras : me.aurasByType.values()) {
				auras.remove(aura);
			}
			((BaseAdapter) me.myAurasGrid.getAdapter()).notifyDataSetChanged();
			me.updateMapAuras(me.shownAuras());
		}
	}

	/**
	 * Deletes the channel once confirmed, at the revision the server holds; then it leaves the grid, and its
	 * auras, gone with it, leave the grid and the map.
	 */
	static final class DeleteChannelConfirmListener implements Runnable, ResultHandler<com.rentatix.aurasmasdk.Channel> {
		private final MeActivity me;
		private final Channel channel;

		DeleteChannelConfirmListener(MeActivity me, int position, Channel channel) {
			this.me = me;
			this.channel = channel;
		}

		@Override
		public void run() {
			try {
				// First fetches the server's copy of the channel by id, and handleResult then
				// removes that copy. A RentatixException from getting the service shows the
				// generic error at once.
				QueryService.getService(DataManager.getInstance().getRentatixContext()).getChannel(channel.getId(), null, this);
			} catch (RentatixException e) {
				me.showDialog(R.string.rentatix_error_dialog);
			}
		}

		@Override
		public void handleResult(com.rentatix.aurasmasdk.Channel found, Throwable error) {
			try {
				// A found channel is removed, and the outcome is posted to the DataManager's
				// handler as a RemovedChannel; a lookup error is posted the same way. With no
				// channel and no error, nothing happens.
				if (found != null) {
					RemoveService.getService(DataManager.getInstance().getRentatixContext()).removeChannel(found,
							new ResultHandler<String>() {
								@Override
								public void handleResult(String removed, Throwable removeError) {
									DataManager.getInstance().getHandler().post(new RemovedChannel(me, channel, removeError));
								}
							});
				} else if (error != null) {
					DataManager.getInstance().getHandler().post(new RemovedChannel(me, channel, error));
				}
			} catch (RentatixException e) {
				// An error from getting the remove service is shown through the same handler.
				DataManager.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						me.showDialog(R.string.rentatix_error_dialog);
					}
				});
			}
		}
	}

	/**
	 * On the main thread: the deleted channel and its auras leave the grid and the map; a failure is told.
	 */
	static final class RemovedChannel implements Runnable {
		private final MeActivity me;
		private final Channel channel;
		private final Throwable error;

		RemovedChannel(MeActivity me, Channel channel, Throwable error) {
			this.me = me;
			this.channel = channel;
			this.error = error;
		}

		@Override
		public void run() {
			// Any error stops here with the generic error.
			if (error != null) {
				me.showDialog(R.string.rentatix_error_dialog);
				return;
			}
			// The channel leaves the list for its privacy, and every aura of that channel leaves
			// both aura lists. Auras are removed through the iterator because the lists change
			// while being walked. For a channel with id c7, auras with channel ids c7, c2 and c7
			// leave only c2.
			me.channelsByType.get(filterOf(channel)).remove(channel);
			for (List<Aura> auras : me.aurasByType.values()) {
				for (Iterator<Aura> it = auras.iterator(); it.hasNext();) {
					if (channel.getId().equals(it.next().getChannelId())) {
						it.remove();
					}
				}
			}
			((BaseAdapter) me.myAurasGrid.getAdapter()).notifyDataSetChanged();
			me.updateMapAuras(me.shownAuras());
		}
	}

	static final class LargeImageClickListener implements View.OnClickListener {
		private final Dialog dialog;

		LargeImageClickListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			dialog.dismiss();
		}
	}
}

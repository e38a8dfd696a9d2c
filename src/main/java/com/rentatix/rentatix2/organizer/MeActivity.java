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
import com.rentatix.rentatix2.addaura.URLLoadingImageView;
import com.rentatix.rentatix2.views.ActivityHelper;
import com.rentatix.rentatix2.views.AurasMapView;
import com.rentatix.rentatix2.views.RentatixBasicListView;
import com.rentatix.rentatix2.views.RentatixGridView;
import com.rentatix.rentatix2.views.CyclicViewFlipper;
import com.rentatix.rentatix2.views.GothamTextView;
import com.rentatix.rentatix2.views.MapPanelListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeActivity extends ActivityGroup implements ExpandableTab,
		MapPanelListener {

	/**
	 * Loading flags are indexed by MeTab ordinal, so there must be one entry per MeTab constant.
	 * 501 means loading and 500 means loaded. The array is static, so its values are shared by
	 * every instance and outlive a recreated activity.
	 */
	static int[] loadingStates = {501, 501, 500};
	FormError inputError = FormError.EX_NONE;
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
	boolean pausingFlag = false;
	boolean mapHasAuras;
	private boolean autoGuestUser = true;
	int activeRequest = -1;

	Map<AuraFilter, List<Aura>> aurasByType;
	Map<AuraFilter, List<Channel>> channelsByType;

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
	AurasMapView aurasMap;
	ProgressBar mapProgressBar;
	CyclicViewFlipper flipper;

	//Settings tab layout elements
	LinearLayout registerContainer;
	RelativeLayout actionSwitchLayout;
	Button actionButton;
	boolean registering;
	
	ChannelDialog confirmDialog;
	
	Aura selectedAura;
	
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
		// The tens digit picks the tab and the units digit the filter, the same layout getTabIndex
		// produces. For 523, (523 % 100) / 10 = 2 gives MY_AURAS and 523 % 10 = 3 gives PUBLIC.
		// Any other digit falls back to FOLLOWING or NONE.
		int filterNumber = tabIndex % 10;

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

		// With my auras off, setup stops here and every field assigned below stays null. Code that
		// runs with the flag off must not rely on them.
		if (!FeatureFlags.myAurasEnabled) {
			findViewById(R.id.rentatix_me_main_tabbar).setVisibility(View.GONE);
			return;
		}

		myAurasGrid = (RentatixGridView) findViewById(R.id.rentatix_myAuras_gridview);
		// The grid gets four columns when this check passes, otherwise three.
		int columns = android.support.v4.a.a.a(this) ? 4 : 3;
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

		// The map toggle stays unclickable until enableMapButton or updateMapAuras enables it.
		mapButton.setClickable(false);
		mapButton.setOnCheckedChangeListener(new MapToggleListener(this));
		
		editButton.setOnCheckedChangeListener(new EditToggleListener(this));
		addButton.setOnClickListener(new AddAuraClickListener(this));

		followingButton.setChecked(currentTab == MeTab.FOLLOWING);
		myAurasButton.setChecked(currentTab == MeTab.MY_AURAS);
		settingsButton.setChecked(currentTab == MeTab.SETTINGS);
		publicButton.setChecked(currentFilter == AuraFilter.PUBLIC || currentFilter == AuraFilter.PUBLIC_NO_LOGIN);
		privateButton.setChecked(currentFilter == AuraFilter.PRIVATE);

		((Button)findViewById(R.id.rentatix_register_button)).setOnClickListener(new RegisterClickListener(this));

		// Create Map View as a child of ActivityGroup
		Intent intent = new Intent(ActivityHelper.getContext(this), AurasMapActivity.class);
		// The map activity is started inside this group. The map fields stay null when no window
		// comes back, which onResume and onPause check for.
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

		EditText registerEmailField = (EditText)findViewById(R.id.rentatix_txt_email);
		registerEmailField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		registerEmailField.setOnKeyListener(new EmailKeyListener(this));

		TextView forgotPasswordLink = (TextView) findViewById(R.id.rentatix_forgot_password);
		forgotPasswordLink.setOnClickListener(new ForgotPasswordClickListener(this));

		actionButton = (Button)findViewById(R.id.rentatix_btnAction);
		actionButton.setOnClickListener(new ActionButtonClickListener(this));

		registerContainer = (LinearLayout)findViewById(R.id.rentatix_registerContainer);

		// Posted, so it runs on the UI thread after onCreate has returned.
		registerContainer.post(new RegisterContainerRunnable(this));

		actionSwitchLayout = (RelativeLayout)findViewById(R.id.rentatix_action_btn_switch_layout);
		((RadioGroup)findViewById(R.id.rentatix_new_existing_radios)).setOnCheckedChangeListener(new NewExistingRadioListener(this));
	}
	
	private View.OnClickListener tabClickListener(MeTab mt, AuraFilter af) {
		return new TabClickListener(this, mt, af);
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();
		DataManager.initialize(getApplicationContext());
		if (FeatureFlags.myAurasEnabled) {
			editButton.setChecked(false);

			// The my-auras tab is marked as loading before its request starts, so the spinner
			// shows until setLoadedState is called.
			setLoadingState(MeTab.MY_AURAS);

			MyAurasListener listener = new MyAurasListener(this);
			auraListAction = new MyAurasAction(listener);

			DataManager.getInstance().execute(auraListAction);

			updateLoadingView();
			// This is forced so the current tab is redrawn even though it has not changed.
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
		// Guest mode is left on every pause, not only when the tab changes.
		leaveGuestMode();

		if (aurasMap != null) {
			aurasMap.disableLocation();
		}

		if (FeatureFlags.myAurasEnabled) {
			// Both maps hold only the PUBLIC and PRIVATE keys set in onCreate, so one key set
			// covers both.
			for (AuraFilter af: aurasByType.keySet()) {
				aurasByType.get(af).clear();
				channelsByType.get(af).clear();
			}
		}

        followingList.setScrollContainer(false);
    	ArrayList<View> recycleBin = new ArrayList<View>();
        followingList.reclaimViews(recycleBin);
        // Emptying the adapter here makes switchTab fetch the subscribed channels again on the
        // next resume.
        if (followingList.getAdapter() instanceof ArrayAdapter<?>) {
        	((ArrayAdapter<?>)followingList.getAdapter()).clear();
        	((ArrayAdapter<?>)followingList.getAdapter()).notifyDataSetChanged();
        }
        
        if (FeatureFlags.myAurasEnabled) {
        	// pausingFlag is true only while the grid is refreshed and its views are reclaimed
        	// during pause.
        	pausingFlag = true;
            myAurasGrid.setScrollContainer(false);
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
		// Cancels and releases each action this activity may still hold, including a registration
		// held in pausing.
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
		// Back is passed to the parent activity when there is one, so the hosting group handles
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getParent() != null)
				return getParent().onKeyDown(keyCode, msg);
		}

		return super.onKeyDown(keyCode, msg);
	}

	final void updateLoadingView() {
		int messageId = 0;
		// This local hides the field of the same name. Only loadingStates decides it.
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
				// Once a tab has loaded, only an empty following list or an empty private grid
				// gets a message. SETTINGS and the public filters never show one.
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

		// A message id of 0 hides both the spinner and the text.
		if (messageId == 0) {
			progressBar.setVisibility(View.GONE);
			loadingInfo.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

			loadingInfo.setVisibility(View.VISIBLE);
			loadingInfo.setText(messageId);
		}
	}

	private void setLoadingState(MeTab mt) {
		loadingStates[mt.ordinal()] = 501;
		updateLoadingView();
	}

	final void switchTab(final MeTab newTab, final AuraFilter newFilter, boolean force) {
		if (newTab == MeTab.MY_AURAS) {
			// Without force, reselecting MY_AURAS with no filter or with the current one does
			// nothing.
			if (!force && currentTab == MeTab.MY_AURAS && (newFilter == AuraFilter.NONE || newFilter == currentFilter)) {
				return;
			}

			// The first entry into my auras always lands on PRIVATE, whatever filter was asked
			// for. A public request while logged out becomes PUBLIC_NO_LOGIN, and NONE keeps the
			// current filter.
			if (currentFilter == AuraFilter.NONE) {
				currentFilter = AuraFilter.PRIVATE;
			} else if (newFilter == AuraFilter.PUBLIC && !DataManager.getInstance().getLoginState().isLoggedIn()) {
				currentFilter = AuraFilter.PUBLIC_NO_LOGIN;
			} else if (newFilter != AuraFilter.NONE) {
				currentFilter = newFilter;
			}
		}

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

		// currentTab changes only here, so the guest-mode and map handling above still see the
		// previous tab.
		currentTab = newTab;

		if (FeatureFlags.myAurasEnabled) {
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

		if (currentTab == MeTab.FOLLOWING) {
			// The following list's adapter must be an ArrayAdapter. When it is missing or empty,
			// the subscribed channels are fetched again, which is what refills it after onPause
			// has cleared it.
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
		Dialog dialog = null;

		if (id == 0) {
			// Managed dialogs are built on the parent activity, the host of this ActivityGroup
			// child.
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
		switch (id) {
		// This relies on selectedAura, which showAuraDialog sets before showing dialog 3. The
		// image is sized to the content frame's current width and height.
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
		Activity parent = getParent();

		if (parent != null) {
			parent.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	private void leaveGuestMode() {
		// Only a guest session entered without auto-guest is dropped. The title update assumes
		// this activity sits two levels below an OrganizerTabActivity.
		if (!autoGuestUser && DataManager.getInstance().getLoginState().isGuest()) {
			DataManager.getInstance().getLoginState().setGuestMode();
			DataManager.getInstance().clearUserData();
			UserState.reset();
			((OrganizerTabActivity) getParent().getParent()).setTabTitle(getResources().getString(R.string.rentatix_me_tab_name));
		}
	}

	// hide keyboard
	final void hideKeyboard() {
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
				// When registering, the email is optional: only a non-empty address is checked.
				if (emailField.getText().length() != 0) {
					Pattern p = Pattern
							.compile("\\s|^[^\\s@]+@[^\\s@]+(\\.[^\\s@.]+)*\\.[A-Za-z]{2,4}$");

					Matcher m = p.matcher(emailField.getText());
					// inputError is set before each check, so after a false result it names the
					// check that failed. After a true result it holds whatever was set last.
					inputError = FormError.EX_INVALID_EMAIL;
					ok = m.matches();
				}
			}
		} else {
			ok = validateUsername() && validatePassword();
		}

		return ok;
	}

	private boolean validateUsername() {
		EditText usernameField = (EditText)findViewById(R.id.rentatix_txt_username);
		// The whole name must be at least 3 letters, digits, dots, underscores or hyphens. "a.b"
		// passes, while "ab" and "a b" fail.
		Pattern p = Pattern.compile("[A-Za-z0-9._-]{3,}");
		Matcher m = p.matcher(usernameField.getText());
		inputError = FormError.EX_INVALID_USERNAME;
		return m.matches();
	}

	private boolean validatePassword() {
		EditText passwordField = (EditText)findViewById(R.id.rentatix_txt_password);
		if (passwordField.getText().length() == 0) {
			inputError = FormError.EX_INVALID_PASSWORD;
			return false;
		}

		EditText confirmPasswordField = (EditText)findViewById(R.id.rentatix_txt_confirm_password);
		// The confirmation field is compared only when registering.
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
	 * Sends the form as a registration or a login, depending on registering. It does not validate
	 * the fields itself.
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

			// The registration is held in pausing so onDestroy can cancel it.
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

	void showAuraDialog(Aura aura) {
		selectedAura = aura;
		showDialog(3);
	}

	void confirmDeleteAura(Aura aura, int position) {
		// These confirmations are shown directly rather than managed through onCreateDialog, so
		// they are not cached by id.
		DeleteAuraConfirmListener listener = new DeleteAuraConfirmListener(this, position, aura);
		new ChannelDialog(ActivityHelper.getContext(this), R.string.rentatix_confirm_delete_aura_request, listener, null).show();
	}

	void confirmDeleteChannel(Channel channel, int position) {
		DeleteChannelConfirmListener listener = new DeleteChannelConfirmListener(this, position, channel);
		new ChannelDialog(ActivityHelper.getContext(this), R.string.rentatix_confirm_delete_channel_request, listener, null).show();
	}

	void setLoadedState(MeTab mt) {
		loadingStates[mt.ordinal()] = 500;
		updateLoadingView();
	}

	void switchTab(MeTab newTab, AuraFilter newFilter) {
		switchTab(newTab, newFilter, false);
	}

	// an empty address is accepted as well as a valid one
	void changeEmail(CharSequence email) {
		// The progress dialog is shown first and dismissed at once if the address is rejected.
		showDialog(0);
		boolean valid = email.length() == 0
				|| Pattern.compile("\\s|^[^\\s@]+@[^\\s@]+(\\.[^\\s@.]+)*\\.[A-Za-z]{2,4}$").matcher(email).matches();
		if (valid) {
			ChangeEmailListener listener = new ChangeEmailListener(this);
			emailCheckAction = new ActionChangeEmail(email.toString(), listener);
			DataManager.getInstance().execute(emailCheckAction);
		} else {
			dismissProgressDialog();
			showDialog(R.string.rentatix_InvalidEmailAddress);
		}
	}

	void requestPasswordReset(String username) {
		showDialog(0);
		ForgotPasswordListener listener = new ForgotPasswordListener(this);
		forgotPasswordAction = new ActionForgotPassword(username, listener);
		DataManager.getInstance().execute(forgotPasswordAction);
	}

	// the map button is only shown when at least one aura has a location
	void updateMapAuras(List<Aura> auras) {
		// A null list leaves the map, its button and mapHasAuras unchanged.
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
			aurasMap.showAuras(auras);
			mapButton.setClickable(true);
		} else {
			// INVISIBLE keeps the button's space in the layout. mapHasAuras set to false lets
			// switchTab uncheck the map toggle.
			mapButton.setVisibility(View.INVISIBLE);
			mapHasAuras = false;
		}
	}

	void setPasswordFieldsVisibility(int visibility) {
		LinearLayout newPasswordLayout = (LinearLayout) findViewById(R.id.rentatix_new_password_linear_layout);
		LinearLayout confirmPasswordLayout = (LinearLayout) findViewById(R.id.rentatix_confirm_password_linear_layout);
		newPasswordLayout.setVisibility(visibility);
		confirmPasswordLayout.setVisibility(visibility);
		View logoutLayout = findViewById(R.id.rentatix_logout_linear_layout);
		// The logout row is shown whenever the password fields are not VISIBLE, including
		// INVISIBLE.
		if (visibility == View.VISIBLE) {
			logoutLayout.setVisibility(View.GONE);
		} else {
			logoutLayout.setVisibility(View.VISIBLE);
		}
	}

	void updateToggleButtons() {
		if (currentTab == MeTab.MY_AURAS) {
			// Filter buttons are updated only on MY_AURAS. PUBLIC_NO_LOGIN leaves both unchecked
			// here, while onCreate checks public for it.
			publicButton.setChecked(currentFilter == AuraFilter.PUBLIC);
			privateButton.setChecked(currentFilter == AuraFilter.PRIVATE);
		}
		followingButton.setChecked(currentTab == MeTab.FOLLOWING);
		myAurasButton.setChecked(currentTab == MeTab.MY_AURAS);
		settingsButton.setChecked(currentTab == MeTab.SETTINGS);
	}

	void dismissProgressDialog() {
		try {
			// dismissDialog throws IllegalArgumentException when dialog 0 was never shown, so this
			// can be called whether or not the progress dialog is up.
			dismissDialog(0);
		} catch (IllegalArgumentException e) {
			// the dialog was not shown
		}
	}

	boolean checkPassword() {
		EditText passwordField = (EditText) findViewById(R.id.rentatix_password_et);
		return DataManager.getInstance().getLoginState().checkPassword(passwordField.getText().toString());
	}

	/** {@inheritDoc} */
	@Override
	public final int getTabIndex() {
		// The result is 500, plus 10, 20 or 30 for the tab, plus 1 to 4 for the filter, so
		// MY_AURAS with PUBLIC gives 523. onCreate decodes these same digits from the TabFrom
		// extra.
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
		// The argument is ignored, so any call makes the map button clickable.
		mapButton.setClickable(true);
	}

	Animation.AnimationListener animationListener = new ActionSwitchAnimationListener(this);

	Animation.AnimationListener secondAnimationListener = new ActionSwitchBackAnimationListener(this);
}

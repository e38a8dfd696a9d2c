/*
 * Shows a rich payoff: a titled content area (video, YouTube, image or tappable button image)
 * above a row of coin views, each of which runs an action. The payoff comes in through the
 * argument Bundle and is read lazily by getRichPayoff. onCreateView injects dependencies and
 * starts timers, and onViewCreated finds the views and calls init. init creates the coins and sets
 * up the content type once every coin has reported loaded, or at once if there are none. The
 * content's load callback then animates the layout in. Along the way, load and display times and
 * byte sizes are written to the newest ScanInfo row, and failures are posted as events on the Otto
 * bus.
 */
package com.hp.linkreadersdk.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.common.base.Optional;
import com.hp.linkreadersdk.Injector;
import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff2;
import com.hp.linkreadersdk.animation.DevicesExceptionList;
import com.hp.linkreadersdk.animation.RichPayoffFragmentAnimator;
import com.hp.linkreadersdk.animation.SimpleRichPayoffFragmentAnimator;
import com.hp.linkreadersdk.coins.action.CoinActionFactory;
import com.hp.linkreadersdk.coins.action.error.UnknownCoinActionType;
import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.coins.payoff.ContentType;
import com.hp.linkreadersdk.coins.payoff.Payoff;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.coins.payoff.PayoffDataContent;
import com.hp.linkreadersdk.coins.payoff.UnsupportedContentTypeException;
import com.hp.linkreadersdk.payoff.ParcelableLayoutPayoff;
import com.hp.linkreadersdk.resolver.FinishCallback;
import com.hp.linkreadersdk.resolver.PayloadSource;
import com.hp.linkreadersdk.scan.ScanInfo;
import com.hp.linkreadersdk.utils.Log;
import com.hp.linkreadersdk.utils.OkDownloaderSizeMessenger;
import com.hp.linkreadersdk.widget.CoinView;
import com.hp.linkreadersdk.widget.CoinsLayout;
import com.hp.linkreadersdk.widget.CustomYoutubePlayer;
import com.hp.linkreadersdk.widget.RichPayoffVideoView;
import com.hp.linkreadersdk.widget.Timer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class RichPayoffFragment extends BaseFragment {

	/**
	 * These view fields are looked up from the activity's whole view hierarchy in onViewCreated,
	 * not from the view this fragment inflates, and they stay null before that.
	 */
	protected CoinsLayout coinsContainer;
	// Picasso holds each coin's icon target weakly, so the coins are kept here while their icons load.
	private final List<CoinView> createdCoins = new ArrayList<CoinView>();
	protected TextView payoffTitle;
	protected ImageView previewImage;
	protected View contentView;
	protected RichPayoffVideoView videoView;
	protected View videoViewCoverTop;
	protected View videoViewCoverBottom;
	protected View playButton;
	protected View pauseButton;
	protected View loadingVideoProgressView;
	protected View loadingCoinsProgressView;
	protected View loadingImageProgressView;
	protected View failVideoTryBrowser;

	@Inject
	CoinActionFactory coinActionFactory;
	
	@Inject
	RichPayoffFragmentAnimator richPayoffAnimator;
	
	@Inject
	SimpleRichPayoffFragmentAnimator simpleRichPayoffAnimator;
	
	@Inject
    Picasso picasso;
	
	@Inject
	Bus bus;
	
	/**
	 * timeToLoad spans content setup to the load callback; timeToLoadCoins spans coin creation to
	 * the last coin loaded; timeToPresentLayout and timeShowingLoadingAnimation end when the show
	 * animation finishes.
	 */
	public Timer timeToLoad;
	public Timer timeToLoadCoins;
	public Timer timeToPresentLayout;
	public Timer timeShowingLoadingAnimation;

	public static final String RICHPAYOFF_BUNDLE_KEY = "richpayoff";
	/**
	 * The landscape content height is this share of the display height; for example, a display
	 * 1080 px tall gives round(1080 × 0.6) = 648 px.
	 */
	public static final float LANDSCAPE_CONTENT_CONTAINER_HEIGHT_RATIO = 0.6f;
	
	public static final String LANDSCAPE = "Landscape";
	public static final String PORTRAIT = "Portrait";
	/**
	 * Created eagerly and attached as a child fragment only for YouTube content, but
	 * isInFullscreenMode and setFullscreenModeOff consult it for every content type.
	 */
	private CustomYoutubePlayer youtubePlayer = new CustomYoutubePlayer();

	/**
	 * Cache filled on the first call to getRichPayoff, so a converted payoff is built once per
	 * fragment instance.
	 */
	private LayoutPayoff richPayoff;
	private long coinsSessionStartMillis;
	/**
	 * Passed to whichever action runs first and then cleared, so only the first coin, button or
	 * first video playback sees true.
	 */
	private boolean isFirstTimeUserInteractsWithCoinsLayout = true;

	private int numberOfVideoPlays = 0;
    
	/**
	 * Stored as is; getRichPayoff later casts any argument that is not a ParcelableLayoutPayoff to
	 * LayoutPayoff.
	 */
	public static RichPayoffFragment create(Payoff.RichPayoff richPayoff) {
		RichPayoffFragment result = new RichPayoffFragment();
		Bundle bundle =  new Bundle();
		bundle.putParcelable(RICHPAYOFF_BUNDLE_KEY, richPayoff);
		result.setArguments(bundle);
		return result;
	}
	
	/**
	 * LayoutPayoff2 is wrapped in ParcelableLayoutPayoff so that it can be stored in the
	 * Bundle. getRichPayoff makes a LayoutPayoff of it again.
	 */
	public static RichPayoffFragment create(LayoutPayoff2 richPayoff) {
		RichPayoffFragment result = new RichPayoffFragment();
		Bundle bundle =  new Bundle();
		bundle.putParcelable(RICHPAYOFF_BUNDLE_KEY, new ParcelableLayoutPayoff(richPayoff));
		result.setArguments(bundle);
		return result;
	}

	public static RichPayoffFragment create(LayoutPayoff lrRichPayoff) {
		RichPayoffFragment result = new RichPayoffFragment();
		Bundle bundle =  new Bundle();
		bundle.putParcelable(RICHPAYOFF_BUNDLE_KEY, lrRichPayoff);
		result.setArguments(bundle);
		return result;
	}
	
	/**
	 * Called when content finishes loading: by the video view or YouTube player, or by the Picasso
	 * callbacks for image and button content. It stops timeToLoad, records the preview size and
	 * load time, then shows the layout.
	 */
	public FinishCallback contentTypeLoadedCallback = new FinishCallback() {
 		@Override
 		public void onFinish() {
 			timeToLoad.stop();

 			try {
				// IMAGE and BUTTON have no branch here; image byte counts reach ScanInfo through
				// receivedSize instead.
				switch (getRichPayoff().getContentType()) {
				case VIDEO:
					scanInfoContentSize(videoView.getPreviewImageBytes());
					break;
				case YOUTUBE:
					scanInfoContentSize(videoView.getPreviewImageBytes());
					break;
				}
			} catch (UnsupportedContentTypeException e) {
				// After the error is posted, the method goes on to record the load time.
				postUnexpectedError();
			}

 			scanInfoTimeToLoadUpdate();

			try {
				if (getRichPayoff().getContentType() == ContentType.IMAGE) {
					// Image content was already shown before its download began, so only the
					// timing is recorded here.
					return;
				}
			} catch (UnsupportedContentTypeException e) {
				postUnexpectedError();
			}

 			show();
 		}
 	};

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payoff, container, false);
		// The timers are recreated each time the view is created, so measurements restart with a
		// new view.
		timeToLoad = new Timer();
		timeToLoadCoins = new Timer();
		timeToPresentLayout = new Timer();
		timeShowingLoadingAnimation = new Timer();
		// Injection must happen before onViewCreated, which needs bus, picasso and the animators.
		Injector.getObjectGraph().inject(this);

		// Runs until the show animation ends.
		timeShowingLoadingAnimation.start();
        return view;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		coinsContainer = (CoinsLayout) getActivity().findViewById(R.id.coins_container);
		payoffTitle = (TextView) getActivity().findViewById(R.id.payoff_title);
		previewImage = (ImageView) getActivity().findViewById(R.id.payoff_image);
		contentView = getActivity().findViewById(R.id.content_container);
		videoView = (RichPayoffVideoView) getActivity().findViewById(R.id.richpayoff_video);
		videoViewCoverTop = getActivity().findViewById(R.id.richpayoff_video_cover_top);
		videoViewCoverBottom = getActivity().findViewById(R.id.richpayoff_video_cover_bottom);
		playButton = getActivity().findViewById(R.id.play_button);
		pauseButton = getActivity().findViewById(R.id.pause_button);
		loadingVideoProgressView = getActivity().findViewById(R.id.loadingVideoProgressView);
		loadingCoinsProgressView = getActivity().findViewById(R.id.loadingCoinsProgressView);
		loadingImageProgressView = getActivity().findViewById(R.id.loadingImageProgressView);
		failVideoTryBrowser = getActivity().findViewById(R.id.failVideoTryBrowserCover);

		// init needs the view fields above. The orientation layout comes after it, using the
		// current configuration, because contentView must be found first.
		init();
		setupContentContainerLayoutByScreenOrientation(getResources().getConfiguration().orientation);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes can arrive before onViewCreated has found the views, so each view
		// is checked for null first.
		if (coinsContainer != null) {
			coinsContainer.setCoinsOrientation(
					newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0);
		}

		if (contentView != null) {
			setupContentContainerLayoutByScreenOrientation(newConfig.orientation);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// videoView is assumed to be set by onViewCreated by the time the fragment stops.
		videoView.onParentFragmentStop();
	}
	
	public void show()
	{
		// The presentation timer restarts on every call, including calls that return early below.
		timeToPresentLayout.start();
		
		if(contentView.getVisibility() == View.VISIBLE) { //if it's already visible, we don't need to make it visible
			return;
		}

		loadingCoinsProgressView.setVisibility(View.GONE);

		// The title stays hidden while the native video is fullscreen, but its padding and shadow
		// are set regardless.
		if (!videoView.isInFullscreenMode) {
			payoffTitle.setVisibility(View.VISIBLE);
		}
		payoffTitle.setPadding(5, 0, 5, 0); //horizontal padding around the title
		payoffTitle.setShadowLayer (4.0f, 5.0f, 5.0f, android.graphics.Color.BLACK);

		// Content that is not fullscreen animates in over 600 ms. Devices in the exception list
		// use the simple animator with duration 0 and no end listener, so their show timings are
		// not recorded. Fullscreen content just reveals the coins.
		if (!richPayoff.isContentFullscreen()) {
			if (!DevicesExceptionList.EXCEPTIONS.contains(new DevicesExceptionList.DeviceName(Build.MANUFACTURER, Build.MODEL))) {
				richPayoffAnimator.createRichPayoffShowAnimation(600, payoffTitle, contentView, coinsContainer, new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						timeShowingLoadingAnimation.stop();
						timeToPresentLayout.stop();
						scanInfoTimeShowingLoadingAnimationUpdate();
						scanInfoTimeToShowUpdate();
					}
				}).start();
			} else {
				simpleRichPayoffAnimator.createRichPayoffShowAnimation(0, payoffTitle, contentView, coinsContainer).start();
			}
		} else {
			coinsContainer.makeCoinsVisible();
			coinsContainer.setVisibility(View.VISIBLE);
		}

		// Set last; this visibility is also the check that makes repeated calls return early.
		contentView.setVisibility(View.VISIBLE);
	}

	public void setupContentContainerLayoutByScreenOrientation(int screenOrientation) {
		// While fullscreen, the container height is left alone. The YouTube fullscreen listener
		// reapplies the landscape height when fullscreen ends.
		if(!isInFullscreenMode()) {
			if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				setContentContainerLandscapeLayout();

			} else {
				setContentContainerPortraitLayout();
			}
		}
	}

	private void setContentContainerPortraitLayout() {
		ViewGroup.LayoutParams params = contentView.getLayoutParams();
		// Portrait height is a fixed dimension resource, whatever the screen size.
		int contentHeight = (int) getResources().getDimensionPixelOffset(R.dimen.video_height);
		params.height = contentHeight;
		contentView.setLayoutParams(params);
	}

	public void setContentContainerLandscapeLayout() {
		ViewGroup.LayoutParams params = contentView.getLayoutParams();
		int contentHeight;
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		// The display height is measured at call time, so after rotation it reflects the new
		// orientation.
		contentHeight = Math.round(size.y * LANDSCAPE_CONTENT_CONTAINER_HEIGHT_RATIO);
		params.height = contentHeight;
		contentView.setLayoutParams(params);
	}




	/**
	 * True if either the native video view or the YouTube player reports fullscreen; null checks
	 * allow calls before the views exist.
	 */
	public boolean isInFullscreenMode() {
		return (videoView != null && videoView.isInFullscreenMode) ||
				(youtubePlayer != null && youtubePlayer.isFullScreenMode());
	}

	public void setFullscreenModeOff() {
		videoView.setFullscreenModeOff();
		youtubePlayer.setFullscreenModeOff();
	}

	@Override
	public void onResume() {
		super.onResume();
		videoView.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		videoView.pause();
	}

	/**
	 * Uses the same device test as show, and passes the caller's listener through so the caller
	 * learns when dismissal ends.
	 */
	public void runDismissAnimation(Animator.AnimatorListener lastAnimationListener)
	{
		if (!DevicesExceptionList.EXCEPTIONS.contains(new DevicesExceptionList.DeviceName(Build.MANUFACTURER, Build.MODEL))) {
			richPayoffAnimator.createRichPayoffDismissAnimation(600, payoffTitle, contentView, coinsContainer, lastAnimationListener).start();
		} else {
			simpleRichPayoffAnimator.createRichPayoffDismissAnimation(0, payoffTitle, contentView, coinsContainer, lastAnimationListener).start();
		}
	}

	public void userHasInteractedWithCoinsLayout() {
		isFirstTimeUserInteractsWithCoinsLayout = false;
	}

	/**
	 * A first playback counts as interaction, so later actions receive false for the
	 * first-interaction flag.
	 */
	public void videoPlaybackStarted(boolean isFirstPlayback) {
		numberOfVideoPlays ++;
		if (isFirstPlayback) {
			userHasInteractedWithCoinsLayout();
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Initialization for coins and content preview
	//////////////////////////////////////////////////////////////////////
	
	private void init() {
		coinsSessionStartMillis = System.currentTimeMillis();
		LayoutPayoff richPayoff = getRichPayoff();

		if (richPayoff != null) {
			setUpForRichPayoff();
		} else {
			postUnexpectedError();
		}
	}

	private void setUpForRichPayoff() {
		timeToLoadCoins.start();
		// With no actions, content setup starts right away; otherwise it waits until the coin
		// callback below has seen every coin load.
		if (getRichPayoff().getActions().isEmpty()) {
			setupForContentType();
		} else {
			createCoins(getRichPayoff(), new CoinView.CoinLoadedCallback() {
				// Indexed by layout position, so coins enter the container in action order
				// whatever order their icons finish loading in.
				private CoinView[] loadedCoins = new CoinView[getRichPayoff().getActions().size()];
				private AtomicInteger numberOfLoadedCoins = new AtomicInteger(0);

				@Override
				public void onCoinLoaded(CoinView loadedCoin, int coinPositionInLayout) {
					loadedCoins[coinPositionInLayout] = loadedCoin;
					scanInfoCoinSize(loadedCoin.getBitmapBytes(), coinPositionInLayout);
					// The counter is atomic so that exactly one callback, the one that brings it
					// to the action count, adds the coins and sets up the content.
					if (numberOfLoadedCoins.incrementAndGet() == getRichPayoff().getActions().size()) {
						addLoadedCoinsToContainer();
						setupForContentType();
						timeToLoadCoins.stop();
						scanInfoCoinsUpdate();
					}
				}

				private void addLoadedCoinsToContainer() {
					// Coins are added only to an empty container, so a container that already
					// holds coins is never filled twice.
					if (!coinsContainer.isEmpty())
						return;
					for (CoinView coin : loadedCoins) {
						coinsContainer.addCoin(coin);
					}
				}
			});
		}
	}
	
	private void setupForContentType() {
		// The title is set before the activity check, so it is filled even when the fragment has
		// no activity.
		payoffTitle.setText(getRichPayoff().getLabel());

		if (getActivity() == null) {
			return;
		}

		try {
			switch (getRichPayoff().getContentType()) {
			case VIDEO:
				setupVideoContentType();
				break;

			case YOUTUBE:
				setupYoutubeContentType();
				break;

			case IMAGE:
				setupForImageContentType();
				break;

			case BUTTON:
				setupForButtonContentType();
				break;
			}
		} catch (UnsupportedContentTypeException e) {
			Log.e(RichPayoffFragment.class.getSimpleName(), "setting up layout for content type", e);
			postUnexpectedError();
		}
	}

	/**
	 * getLastScanInfo never returns null; with no stored row, a new ScanInfo is created and saved.
	 */
	private void scanInfoContentSize(int bitmapBytes) {
		ScanInfo scanInfo = getLastScanInfo();
		scanInfo.setContentBitmapBytes(bitmapBytes);
		scanInfo.save();
	}

	private void scanInfoCoinSize(int bitmapBytes, int coinPosition) {
		ScanInfo scanInfo = getLastScanInfo();
		if (scanInfo != null) {
			// Only positions 0 to 2 have columns; for any other position the row is saved
			// unchanged.
			switch (coinPosition) {
				case 0:
					scanInfo.setCoin1BitmapBytes(bitmapBytes);
					break;
				case 1:
					scanInfo.setCoin2BitmapBytes(bitmapBytes);
					break;
				case 2:
					scanInfo.setCoin3BitmapBytes(bitmapBytes);
					break;
			}
			scanInfo.save();
		}
	}

	private void scanInfoTimeToLoadUpdate() {
		ScanInfo scanInfo = getLastScanInfo();
		try {
			// If the content type is unsupported, the data type is left as it was and the load
			// time is still saved.
			scanInfo.setDataType(getRichPayoff().getContentType().toString());
		} catch (UnsupportedContentTypeException e) {
			e.printStackTrace();
		}
		scanInfo.setTimeToLoad(timeToLoad.getIntervalInNano());
		scanInfo.save();
	}

	private void scanInfoTimeToShowUpdate() {
		ScanInfo scanInfo = getLastScanInfo();
		scanInfo.setTimeToShow(timeToPresentLayout.getIntervalInNano());
		scanInfo.save();
	}

	private void scanInfoCoinsUpdate() {
		ScanInfo scanInfo = getLastScanInfo();
		scanInfo.setCoinsTime(timeToLoadCoins.getIntervalInNano());
		scanInfo.save();
	}

	private void scanInfoTimeShowingLoadingAnimationUpdate() {
		ScanInfo scanInfo = getLastScanInfo();
		scanInfo.setLoadingAnimationTime(timeShowingLoadingAnimation.getIntervalInNano());
		scanInfo.save();
	}

	private ScanInfo getLastScanInfo() {
		// Takes the row with the highest id, the most recently inserted scan, through an
		// ActiveAndroid query.
		ScanInfo scanInfo = new Select().from(ScanInfo.class).orderBy("id DESC").executeSingle();
		if (scanInfo == null) {
			scanInfo = new ScanInfo();
		}
		return scanInfo;
	}

	private void setupVideoContentType() {
		timeToLoad.start();
		videoView.setUp(previewImage, loadingVideoProgressView, playButton, pauseButton, videoViewCoverTop, videoViewCoverBottom, this, failVideoTryBrowser, picasso, bus);
		videoView.setUpForRichPayoff(getRichPayoff(), contentTypeLoadedCallback);
	}

	private void setupYoutubeContentType() {
		timeToLoad.start();
		// When YouTube goes fullscreen, the title, coins and content are hidden and the background
		// turns black; leaving fullscreen restores them.
		youtubePlayer.setUp(previewImage, loadingVideoProgressView, playButton, getActivity(), contentTypeLoadedCallback, new YouTubePlayer.OnFullscreenListener() {
			@Override
			public void onFullscreen(boolean isFullScreen) {
				if (isFullScreen) { //fullscreen, hide content, title and coins
					contentView.setVisibility(View.GONE);
					coinsContainer.setVisibility(View.GONE);
					payoffTitle.setVisibility(View.GONE);
					// getView and getResources need the fragment to be attached, so the background
					// is changed only while it is added.
					if (isAdded()) {
						getView().setBackgroundColor(getResources().getColor(R.color.black));
					}
				} else { //no fullscreen
					contentView.setVisibility(View.VISIBLE);
					coinsContainer.setVisibility(View.VISIBLE);
					payoffTitle.setVisibility(View.VISIBLE);
					try {
						if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							// Reapplied here because
							// setupContentContainerLayoutByScreenOrientation skips all layout
							// changes while fullscreen.
							setContentContainerLandscapeLayout();
						}
					}  catch (NullPointerException nullException) {
						Log.e(RichPayoffFragment.class.getSimpleName(), "While getting activity's view resources in Youtube's onFullScreenListener.", nullException);
					}
					if (isAdded()) {
						getView().setBackgroundColor(getResources().getColor(R.color.transparent));
					}
				}
			}
		}, failVideoTryBrowser, this, picasso, bus);
		youtubePlayer.setUpForRichPayoff(getRichPayoff());
		loadingCoinsProgressView.setVisibility(View.GONE);
		// commitAllowingStateLoss lets the player be added even after the activity has saved its
		// state, at the cost of the transaction not being restored.
		getFragmentManager().beginTransaction().replace(R.id.fragment_youtube_player, youtubePlayer).commitAllowingStateLoss();
	}

	private View.OnClickListener buttonTypeRichPayoffClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Optional<PayoffDataContent.ContentData.ContentDataPayoff> buttonPayoffOpt = getRichPayoff().getContentPayoff();

			// A button payoff without content data makes the click do nothing.
			if (buttonPayoffOpt.isPresent()) {
				try {
					// The flag is read before userHasInteractedWithCoinsLayout clears it, so the
					// first action sees true.
					coinActionFactory.actionForPayoff(buttonPayoffOpt.get().toPayoffAction(), getActivity())
							.perform(isFirstTimeUserInteractsWithCoinsLayout);
					userHasInteractedWithCoinsLayout();
				} catch (UnknownCoinActionType error) {
					Log.e(RichPayoffFragment.class.getSimpleName(), "when clicking on button type RichPayoff", error);
					postUnexpectedError();
				} catch (CoinError coinError) {
					onCoinError(coinError);
				}
			}
		}
	};

	private void setLoadingSpinner() {
		if (isAdded()) {
			contentView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			// The spinner is looked up again inside contentView, replacing the reference found
			// from the activity.
			loadingImageProgressView = contentView.findViewById(R.id.loadingImageProgressView);
			loadingImageProgressView.setVisibility(View.VISIBLE); //loading spinner visible
		}
	}

	private void setupForImageContentType() {

		timeToLoad.start();
		setLoadingSpinner();
		loadingCoinsProgressView.setVisibility(View.GONE);
		// Image content is shown before the download starts, with the spinner visible, which is
		// why the load callback skips show for IMAGE.
		show();

		picasso
			.load(getRichPayoff().getUrl())
			.into(previewImage, imageURLLoadCallback);
	}

	/**
	 * A failed image hides both the preview and the whole content area.
	 */
	private Callback imageURLLoadCallback = new Callback() {
		@Override
		public void onSuccess() {
			successURLLoadCallback();
		}
		
		@Override
		public void onError() {
			errorURLLoadCallback(View.GONE);
		}
	};
	
	/**
	 * A failed button image keeps the preview and content visible, so the error drawable set in
	 * setupForButtonContentType is shown.
	 */
	private Callback buttonURLLoadCallback = new Callback() {
		@Override
		public void onSuccess() {
			successURLLoadCallback();
		}
		
		@Override
		public void onError() {
			errorURLLoadCallback(View.VISIBLE);
		}
	};

	private void successURLLoadCallback() {
		// onFinish runs first, recording timings and, for button content, showing the layout
		// before the preview is revealed.
		contentTypeLoadedCallback.onFinish();
		previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		previewImage.setVisibility(View.VISIBLE);
		loadingImageProgressView.setVisibility(View.GONE);
	}
	
	private void errorURLLoadCallback(int visibility) {
		contentTypeLoadedCallback.onFinish();
		previewImage.setScaleType(ImageView.ScaleType.CENTER);
		previewImage.setVisibility(visibility);
		contentView.setVisibility(visibility);
		loadingImageProgressView.setVisibility(View.GONE);
	}

	@Subscribe
	public void receivedSize(OkDownloaderSizeMessenger.DownloadedSizeEvent downloadedSizeEvent)
	{
		// Size events arrive for every download on the bus, so only the one whose URL equals the
		// payoff URL is recorded.
		if(getRichPayoff().getUrl().equals(downloadedSizeEvent.getUrl())){
			scanInfoContentSize(downloadedSizeEvent.getByteCount());
		}
	}
	
	private void setupForButtonContentType() {

		timeToLoad.start();
		setLoadingSpinner();
		// The preview image is the button: tapping it runs the payoff's content action.
		previewImage.setOnClickListener(buttonTypeRichPayoffClickListener);
        if(isAdded())
        {
            Picasso.with(context)
                    .load(getRichPayoff().getImageUrl())
                    .error(getResources().getDrawable(R.drawable.button_content_fail_icon))
                    .into(previewImage, buttonURLLoadCallback);
        }
	}
	
	private void createCoins(LayoutPayoff richPayoff, CoinView.CoinLoadedCallback coinLoadedCallback) {
		// positionInLayout is the action's index; coin callbacks use it as the index into
		// loadedCoins and as the ScanInfo coin slot.
		for (int positionInLayout = 0; positionInLayout < richPayoff.getActions().size(); positionInLayout++) {
			CoinView coinView = createCoinForPayoffAction(richPayoff.getActions().get(positionInLayout),
					coinLoadedCallback, positionInLayout);
			if (coinView == null) { // error was already posted
				continue;
			}
			createdCoins.add(coinView);
			// A click only starts the coin animation; the action runs from the animator listener
			// when the animation starts.
			coinView.setAnimatorListener(new CoinViewAnimatorListener(coinView));
			coinView.setOnClickListener(createCoinViewClickListener(coinView));
		}
	}

	private CoinView createCoinForPayoffAction(PayoffAction payoffAction,
											   CoinView.CoinLoadedCallback coinLoadedCallback, int positionInLayout) {
		CoinView coinView = null;
		try {
			coinView = new CoinView(context, payoffAction, coinActionFactory.actionForPayoff(payoffAction, getActivity()), coinLoadedCallback, positionInLayout, picasso, bus);
		} catch (UnknownCoinActionType e) {
			postUnexpectedError();
		}
		return coinView;
	}

	private View.OnClickListener createCoinViewClickListener(final CoinView coinView) { return new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			coinView.animateCoin();
		}
	};
	}

	private class CoinViewAnimatorListener extends AnimatorListenerAdapter {
		/**
		 * Held weakly so the listener stored on the coin does not keep that coin alive.
		 */
		WeakReference<CoinView> coinView;
		
		public CoinViewAnimatorListener(CoinView coinView) {
			this.coinView = new WeakReference<CoinView>(coinView);
		}
		
		@Override
		public void onAnimationStart(Animator animation) {
			super.onAnimationStart(animation);
			try {
				coinView.get().performAction(isFirstTimeUserInteractsWithCoinsLayout);
				userHasInteractedWithCoinsLayout();
			} catch (CoinError coinError) {
				onCoinError(coinError);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Error handling
	//////////////////////////////////////////////////////////////////////
	
	private void onCoinError(CoinError error) {
		// A CoinError of any other subtype posts nothing.
		if (error instanceof CoinError.CoinNetworkError) {
			bus.post(new CoinError.CoinNetworkErrorEvent((CoinError.CoinNetworkError) error));
		} else if (error instanceof CoinError.CoinUnexpectedError) {
			bus.post(new CoinError.CoinUnexpectedErrorEvent((CoinError.CoinUnexpectedError) error));
		} else if (error instanceof CoinError.CoinNoTelephonyError) {
			bus.post(new CoinError.CoinNoTelephonyErrorEvent((CoinError.CoinNoTelephonyError) error));
		}
	}
	
	private void postUnexpectedError() {
		// Every setup failure posts the same generic unexpected-error event.
		bus.post(new CoinError.CoinUnexpectedErrorEvent(CoinError.coinUnexpectedError("While creating RichPayoffFragment")));
	}
	
	private Long getCoinsSessionDuration() {
		return System.currentTimeMillis() - coinsSessionStartMillis;
	}

	//////////////////////////////////////////////////////////////////////
	// Property Accessors
	//////////////////////////////////////////////////////////////////////

	private LayoutPayoff getRichPayoff() {
		// The first call reads the argument. A ParcelableLayoutPayoff is converted back to a
		// LayoutPayoff, and anything else is cast directly.
		if (richPayoff == null) {
			Parcelable parcelable = getArguments().getParcelable(RICHPAYOFF_BUNDLE_KEY);
			if (parcelable == null) {
				// A fragment created without a payoff argument fails here on its first read.
				throw new IllegalStateException("RichPayoff is not present in bundle");
			}
			richPayoff = parcelable instanceof ParcelableLayoutPayoff
					? LayoutPayoff.fromLayoutPayoff2(((ParcelableLayoutPayoff) parcelable).getLrLayoutPayoff())
					: (LayoutPayoff) parcelable;
		}
		return richPayoff;
	}

	private PayloadSource getPayloadSource() {
		// Returns null when the arguments have no payload source key.
		return getArguments().containsKey("payloadSource") ? (PayloadSource) getArguments().getSerializable("payloadSource") : null;
	}

}

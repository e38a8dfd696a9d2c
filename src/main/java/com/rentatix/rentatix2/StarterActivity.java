package com.rentatix.rentatix2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.rentatix.rentatix.R$drawable;
import com.rentatix.rentatix.R$id;
import com.rentatix.rentatix.R$layout;
import com.rentatix.rentatix.R$string;
import com.rentatix.rentatix.actions.StartupAction;
import com.rentatix.rentatix.actions.PauseAction;
import com.rentatix.rentatix.addaura.ShareLink;
import com.rentatix.rentatix.application.AugmentationCacheCleaner;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.LaunchOptions;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.application.FeatureFlags;
import com.rentatix.rentatix.application.Tracker;
import com.rentatix.rentatix.data.SessionManager;
import com.rentatix.rentatix.data.SessionManager$UserMode;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.interfaces.ConnectivityObserver$ConnectionType;
import com.rentatix.rentatix2.views.guide.GuidePager;

import java.util.concurrent.Semaphore;

/**
 * Launch screen. It shows the splash or first-time guide, hands over to custom tracking when
 * required and processes incoming share links.
 */
public class StarterActivity extends Activity {
    static final Logger logger = new Logger("Start");
    /**
     * The gate starts with no permits. handleSharedLink releases one only when the intent carries
     * no link.
     */
    final Semaphore startGate = new Semaphore(0);
    private boolean needsTracking = false;
    boolean started = false;
    VideoView videoView;
    ImageView splashImage;
    StartupAction startupAction;
    PauseAction pauseAction;
    boolean showGuide;
    boolean splashDelayed;
    GuidePager guidePager;
    SessionManager$UserMode userMode;

    void handleSharedLink(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            startGate.release();
        } else {
            new ShareLink(getString(R$string.rentatix_share_link_scheme), getString(R$string.rentatix_share_link_host));
            try {
                Uri uri;
                if (data.getScheme().equals("http")) {
                    uri = ShareLink.parse(data.getPath().substring(1));
                } else {
                    if (!data.getScheme().equals("rentatix")) {
                        throw new RentatixNumberedException(this, R$string.rentatix_receivedSharedAnywhereFailure);
                    }
                    uri = ShareLink.parse(data.getSchemeSpecificPart().substring(2));
                }
                String action = uri.getQueryParameter("action");
                String channelId = uri.getQueryParameter("channelid");
                if (action != null && channelId != null) {
                    if (action.equals("subscribe")) {
                        ChannelSubscriber channelSubscriber = new ChannelSubscriber(this, channelId, uri);
                        DataManager.getInstance().enqueue(channelSubscriber);
                    } else {
                        showDialog(R$string.rentatix_receivedSharedAnywhereFailure);
                    }
                } else {
                    showDialog(R$string.rentatix_receivedSharedAnywhereFailure);
                }
            } catch (RentatixNumberedException e) {
                showDialog(R$string.rentatix_receivedSharedAnywhereFailure);
            }
        }
    }

    void cleanUpAugmentationCache(Runnable runnable) {
        int cachedCount = ((Tracker) DataManager.getInstance().getTracker()).getCachedAugmentationCount();
        // a large cache takes a while to clean, so tell the user
        if (cachedCount > 10) {
            showDialog(2);
        }
        if (cachedCount > 0) {
            ((AugmentationCacheCleaner) DataManager.getInstance().getTracker())
                    .cleanUp(new CacheCleanUpCallback(this, cachedCount, runnable), 30.0);
        } else {
            // With an empty cache the continuation runs at once, on the calling thread.
            runnable.run();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R$layout.rentatix_start);
        videoView = (VideoView) findViewById(R$id.rentatix_videoView);
        splashImage = (ImageView) findViewById(R$id.rentatix_splashImage1);
        guidePager = (GuidePager) findViewById(R$id.rentatix_ftg);

        if (FeatureFlags.sdkMode) {
            try {
                // Calling this before Rentatix is loaded throws. The error is logged and
                // needsTracking stays false.
                needsTracking = DataManager.getInstance().isCustomTrackingRequired();
            } catch (UnsupportedOperationException e) {
                Log.e("Rentatix", "You are calling startActivity before Rentatix is loaded, please use RentatixIntentFactory.startRentatixPreload");
            }
        }

        // the first time guide is shown when it is enabled and has not been seen yet
        Context applicationContext = getApplicationContext();
        // A stored counter of zero or less means the guide has not been seen yet.
        showGuide = FeatureFlags.firstTimeGuideEnabled && applicationContext.getSharedPreferences("rentatixPrefs", 0)
                .getInt("rentatixSeenNewFirstTimeGuide_" + "mainGuide", 0) <= 0;
        userMode = SessionManager.userModeFrom(getApplicationContext().getSharedPreferences("Rentatix", Context.MODE_PRIVATE));
        // users without an account are shown the guide as well
        showGuide = showGuide || (userMode == SessionManager$UserMode.NOUSER);
        // The splash is only held back outside SDK mode and when no guide is shown.
        splashDelayed = !FeatureFlags.sdkMode && !showGuide;
        if (showGuide) {
            splashImage.setImageResource(R$drawable.rentatix_ftg_background_clouds);
            splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
        protected void onResume() {
        super.onResume();

        // Custom tracking is required: hand over to the tracking activity.
        if (needsTracking) {
            startActivity(new Intent(this, CustomTrackingActivity.class));
            finish();
            return;
        }

        // Permits left over from an earlier resume are cleared, so the gate only reflects this
        // resume.
        startGate.drainPermits();

        // The delayed path waits 200 ms; the immediate path is posted with no delay.
        new Handler().postDelayed(splashDelayed ? delayedRunnable : immediateRunnable, splashDelayed ? 200 : 0);

        new Handler().postDelayed(new DelayedResumeRunnable(this), 200);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Both actions are cancelled on every pause, so a later resume has to start them again.
        if (pauseAction != null) {
            pauseAction.cancel();
        }

        if (startupAction != null) {
            startupAction.cancel();
        }
    }

    public final void startRentatix() {
        this.showDialog(0);
        // DataManager is initialised before getInstance is used below.
        DataManager.init(this.getApplicationContext());
 
        LaunchCallback launchActionCallback = new LaunchCallback(this);
      LaunchOptions launchOptions = (LaunchOptions) getIntent().getParcelableExtra("com.rentatix.rentatix.launchOptions");
        // loadRunnable runs on its own thread while the launch proceeds.
        new Thread(loadRunnable).start();
        DataManager.getInstance().launch(launchOptions, launchActionCallback);
    }

    private final Runnable delayedRunnable = new DelayedRunnable(this);

    private final Runnable immediateRunnable = new ImmediateRunnable(this);

    private final Runnable loadRunnable = new LoadRunnable(this);
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog result = null;

        // No dialog is built for an activity that is already finishing.
        if (isFinishing()) {
            return result;
        } else if (id == 1) {
            result = new ErrorDialog(this, R$string.rentatix_start_error, new StartErrorListener(this));
        } else if (id == 0 || id == -1) {
            result = new ProgressDialog(this, R$string.rentatix_load_message);
            // Ids 0 and -1 share one layout: anchored 100 px above the bottom with no dimming, so
            // the splash behind stays visible.
            WindowManager.LayoutParams wmlp = result.getWindow().getAttributes();

            wmlp.gravity = Gravity.BOTTOM;
            wmlp.y = 100;
            wmlp.dimAmount = 0.0f;
            result.getWindow().setAttributes(wmlp);
        } else if (id == 2) {
            result = new ProgressDialog(this, R$string.rentatix_clean_up_augmentations_long_time);
        } else if (id == 3) {
            ConnectivityObserver$ConnectionType connType = DataManager.getInstance().getConnectivityObserver().getConnectionType();
        // With Wi-Fi or cell connectivity, the failure is reported with the shared-link text;
        // otherwise it is reported as a network error.
        if ((connType == ConnectivityObserver$ConnectionType.CONNECTION_WIFI) || (connType == ConnectivityObserver$ConnectionType.CONNECTION_CELL)) {
                result = new ErrorDialog(this, R$string.rentatix_receivedSharedAnywhereFailure, new NetworkErrorListener(this));
            } else {
                result = new ErrorDialog(this, R$string.rentatix_networkError, new NetworkErrorListener(this));
            }
        } else if (id == R$string.rentatix_receivedSharedAnywhereFailure) {
            // The string resource id doubles as the dialog id, as in handleSharedLink.
            result = new ErrorDialog(this, R$string.rentatix_receivedSharedAnywhereFailure, new StartErrorRetryListener(this));
        } else {
            result = new ErrorDialog(this, id);
        }
        return result;
    }
}

/*
 * Runs the start screen: it shows a splash image or the first-time guide, launches through
 * DataManager, cleans the augmentation cache, handles a share link the screen was opened with, and
 * then opens CustomTrackingActivity. The hand-over is gated by startGate, a semaphore that starts
 * empty and is drained on each resume. A background LoadRunnable thread waits for two permits: one
 * released after launch and cache clean-up, and one once the share link is dealt with, whether it
 * is absent, a channel subscription succeeds, or the user dismisses a link error. The start error
 * releases both permits at once and finishes, so the waiting thread wakes and skips the hand-over.
 */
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.StartupAction;
import com.rentatix.rentatix.actions.PauseAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.addaura.ShareLink;
import com.rentatix.rentatix.application.AugmentationCacheCleaner;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.LaunchOptions;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.application.FeatureFlags;
import com.rentatix.rentatix.application.Tracker;
import com.rentatix.rentatix.data.SessionManager;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.trackingar.MainActivity;
import com.rentatix.rentatix.interfaces.ConnectivityObserver;
import com.rentatix.rentatix2.views.guide.GuidePager;

import java.util.concurrent.Semaphore;

public class StarterActivity extends Activity {
    static final Logger logger = new Logger("Start");
    /**
     * Starts with no permits; LoadRunnable waits for two, which the launch callback and the share
     * link handling each release.
     */
    final Semaphore startGate = new Semaphore(0);
    /**
     * Set only in SDK mode, from DataManager; when true, onResume skips the whole start and opens
     * the tracking screen at once.
     */
    private boolean needsTracking = false;
    /**
     * Makes startRentatix start the load thread once per activity instance, while the launch
     * itself is requested on each call.
     */
    boolean started = false;
    VideoView videoView;
    ImageView splashImage;
    StartupAction startupAction;
    PauseAction pauseAction;
    /**
     * True when the guide flag is on and the guide has not been seen, or when the session has no
     * user.
     */
    boolean showGuide;
    /**
     * Chooses a 200 ms delay before the start instead of none; it applies only outside SDK mode
     * and without the guide.
     */
    boolean splashDelayed;
    GuidePager guidePager;
    SessionManager.UserMode userMode;

    /**
     * Every outcome handled here ends one of three ways: the link permit is released at once when
     * there is no link data, a subscription is enqueued whose result releases it or shows dialog
     * 3, or the link-failure dialog is shown and dismissing it releases the permit.
     */
    void handleSharedLink(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            startGate.release();
        } else {
            new ShareLink(getString(R.string.rentatix_share_link_scheme), getString(R.string.rentatix_share_link_host));
            try {
                Uri uri;
                // For an http link, the path without its leading slash is parsed, so a path of
                // "/abc" gives "abc". An empty path makes substring throw, which is caught below
                // as a link failure.
                if (data.getScheme().equals("http")) {
                    uri = ShareLink.parse(data.getPath().substring(1));
                } else {
                    if (!data.getScheme().equals("rentatix")) {
                        throw new RentatixNumberedException(this, R.string.rentatix_receivedSharedAnywhereFailure);
                    }
                    // For the custom scheme, the first two characters of the scheme-specific part
                    // are dropped, so "//abc" gives "abc".
                    uri = ShareLink.parse(data.getSchemeSpecificPart().substring(2));
                }
                String action = uri.getQueryParameter("action");
                String channelId = uri.getQueryParameter("channelid");
                // Both query parameters must be present, and only the subscribe action is acted
                // on.
                if (action != null && channelId != null) {
                    if (action.equals("subscribe")) {
                        ChannelSubscriber channelSubscriber = new ChannelSubscriber(this, channelId, uri);
                        // Enqueued rather than run here; ChannelSubscriber.handleResult later
                        // releases the gate or shows dialog 3.
                        DataManager.getInstance().enqueue(channelSubscriber);
                    } else {
                        showDialog(R.string.rentatix_receivedSharedAnywhereFailure);
                    }
                } else {
                    showDialog(R.string.rentatix_receivedSharedAnywhereFailure);
                }
            } catch (RentatixNumberedException | StringIndexOutOfBoundsException e) {
                showDialog(R.string.rentatix_receivedSharedAnywhereFailure);
            }
        }
    }

    /**
     * Runs runnable once the cache is dealt with: at once when nothing is cached, otherwise from
     * the clean-up callback on the UI thread. Counts above 10 show the long clean-up dialog, which
     * the callback dismisses using the same threshold. For example, 0 entries skip the clean-up, 5
     * are cleaned without a dialog, and 12 keep dialog 2 up until the clean-up is done.
     */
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

        setContentView(R.layout.rentatix_start);
        videoView = (VideoView) findViewById(R.id.rentatix_videoView);
        splashImage = (ImageView) findViewById(R.id.rentatix_splashImage1);
        guidePager = (GuidePager) findViewById(R.id.rentatix_ftg);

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
        // A count missing from the "rentatixPrefs" preferences reads as 0, so the guide counts as
        // not yet seen.
        showGuide = FeatureFlags.firstTimeGuideEnabled && applicationContext.getSharedPreferences("rentatixPrefs", 0)
                .getInt("rentatixSeenNewFirstTimeGuide_" + "mainGuide", 0) <= 0;
        userMode = SessionManager.userModeFrom(getApplicationContext().getSharedPreferences("Rentatix", Context.MODE_PRIVATE));
        // users without an account are shown the guide as well
        showGuide = showGuide || (userMode == SessionManager.UserMode.NOUSER);
        splashDelayed = !FeatureFlags.sdkMode && !showGuide;
        // While the guide shows, the splash image becomes its cloud background, cropped to fill
        // the screen.
        if (showGuide) {
            splashImage.setImageResource(R.drawable.rentatix_ftg_background_clouds);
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

        // Clears permits left over from an earlier resume, so the hand-over waits for this
        // resume's launch and link check.
        startGate.drainPermits();

        // Posts either DelayedRunnable after 200 ms or ImmediateRunnable at once. Both call
        // startRentatix, and only the immediate one reveals the guide.
        new Handler().postDelayed(splashDelayed ? delayedRunnable : immediateRunnable, splashDelayed ? 200 : 0);

        // The share link is read 200 ms after each resume, whatever the splash setting.
        new Handler().postDelayed(new DelayedResumeRunnable(this), 200);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Cancels whichever of the two actions has been set when the screen leaves the foreground.
        if (pauseAction != null) {
            pauseAction.cancel();
        }

        if (startupAction != null) {
            startupAction.cancel();
        }
    }

    /**
     * Shows loading dialog 0, which LoadRunnable dismisses on hand-over and LaunchCallback
     * dismisses on failure. It then initialises DataManager with the application context and asks
     * it to launch with the launch options extra, which may be absent from the intent.
     */
    public final void startRentatix() {
        this.showDialog(0);
        DataManager.init(this.getApplicationContext());
 
        LaunchCallback launchActionCallback = new LaunchCallback(this);
      LaunchOptions launchOptions = (LaunchOptions) getIntent().getParcelableExtra("com.rentatix.rentatix.launchOptions");
        // loadRunnable runs on its own thread while the launch proceeds; one thread serves every resume.
        if (!started) {
            started = true;
            new Thread(loadRunnable).start();
        }
        // The launch reports to LaunchCallback, whose success path leads to the gate's launch
        // permit.
        DataManager.getInstance().launch(launchOptions, launchActionCallback);
    }

    /**
     * Each of these runnables is created once per activity, so every resume posts the same
     * instances.
     */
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

        // While the screen is finishing, no dialog is built and null is returned.
        if (isFinishing()) {
            return result;
        } else if (id == 1) {
            result = new ErrorDialog(this, R.string.rentatix_start_error, new StartErrorListener(this));
        } else if (id == 0 || id == -1) {
            // Ids 0 and -1 get the same loading dialog, placed at the bottom 100 pixels up and
            // without dimming, so the splash or guide behind it stays undimmed.
            result = new ProgressDialog(this, R.string.rentatix_load_message);
            WindowManager.LayoutParams wmlp = result.getWindow().getAttributes();

            wmlp.gravity = Gravity.BOTTOM;
            wmlp.y = 100;
            wmlp.dimAmount = 0.0f;
            result.getWindow().setAttributes(wmlp);
        } else if (id == 2) {
            result = new ProgressDialog(this, R.string.rentatix_clean_up_augmentations_long_time);
        } else if (id == 3) {
            // With a Wi-Fi or cellular connection the failure is shown as a link failure,
            // otherwise as a network error. Both dismiss into NetworkErrorListener, which releases
            // the link permit.
            ConnectivityObserver.ConnectionType connType = DataManager.getInstance().getConnectivityObserver().getConnectionType();
        if ((connType == ConnectivityObserver.ConnectionType.CONNECTION_WIFI) || (connType == ConnectivityObserver.ConnectionType.CONNECTION_CELL)) {
                result = new ErrorDialog(this, R.string.rentatix_receivedSharedAnywhereFailure, new NetworkErrorListener(this));
            } else {
                result = new ErrorDialog(this, R.string.rentatix_networkError, new NetworkErrorListener(this));
            }
        } else if (id == R.string.rentatix_receivedSharedAnywhereFailure) {
            // Dismissing the link-failure dialog releases the link permit through
            // StartErrorRetryListener, so a bad link does not block the start.
            result = new ErrorDialog(this, R.string.rentatix_receivedSharedAnywhereFailure, new StartErrorRetryListener(this));
        } else {
            result = new ErrorDialog(this, id);
        }
        return result;
    }

    /**
     * Subscribes the user to the shared channel, then lets the start go on; a failure is told (dialog 3).
     */
    static final class ChannelSubscriber extends MainActivity.SubscribeChannelAction {

        ChannelSubscriber(StarterActivity activity, String channelId, Uri link) {
            super(activity, channelId, link);
        }

        @Override
        public void handleResult(String channelId, Throwable error) {
            // activity is held by the superclass; the cast holds because the constructor only
            // accepts a StarterActivity.
            StarterActivity starter = (StarterActivity) activity;
            if (error == null) {
                starter.startGate.release();
            } else {
                logger.error("The shared channel was not subscribed to", error);
                starter.showDialog(3);
            }
        }
    }

    /**
     * The cache is clean: the long clean-up's dialog goes, and the start goes on.
     */
    static final class CacheCleanUpCallback implements AugmentationCacheCleaner.CleanUpCallback {

        private final StarterActivity activity;
        private final int cachedCount;
        private final Runnable next;

        CacheCleanUpCallback(StarterActivity activity, int cachedCount, Runnable next) {
            this.activity = activity;
            this.cachedCount = cachedCount;
            this.next = next;
        }

        @Override
        public void onCleanUpFinished() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the same threshold as cleanUpAugmentationCache, so dialog 2 is
                    // dismissed only when it was shown.
                    if (cachedCount > 10) {
                        activity.dismissDialog(2);
                    }
                    next.run();
                }
            });
        }
    }

    /**
     * The launch's end: a failure (no licensed context, no session) shows the start error; once launched the
     * cache is cleaned, and then (run) the tracking screen may open.
     */
    static final class LaunchCallback implements ResultListener<SessionManager>, Runnable {

        private final StarterActivity activity;

        LaunchCallback(StarterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleResult(SessionManager session, Throwable error) {
            if (error == null) {
                // Passes this object as the clean-up's follow-up, so run() releases the launch
                // permit only after the clean-up ends.
                activity.cleanUpAugmentationCache(this);
            } else {
                logger.error("Rentatix did not launch", error);
                // Replaces the loading dialog with the start error; that dialog's listener
                // finishes the screen and frees the waiting thread.
                activity.dismissDialog(0);
                activity.showDialog(1);
            }
        }

        @Override
        public void run() {
            activity.startGate.release();
        }
    }

    /**
     * The splash has shown for a while: the start begins.
     */
    static final class DelayedRunnable implements Runnable {

        private final StarterActivity activity;

        DelayedRunnable(StarterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.startRentatix();
        }
    }

    /**
     * The start begins at once, over the first-time guide when it is due.
     */
    static final class ImmediateRunnable implements Runnable {

        private final StarterActivity activity;

        ImmediateRunnable(StarterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity.showGuide) {
                activity.guidePager.setVisibility(View.VISIBLE);
            }
            activity.startRentatix();
        }
    }

    /**
     * Waits, on its own thread, until the launch is over and the share link is dealt with (the gate's two
     * permits), then opens the tracking screen, unless the start screen has closed meanwhile.
     */
    static final class LoadRunnable implements Runnable {

        private final StarterActivity activity;

        LoadRunnable(StarterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Blocks this worker thread, not the UI thread, until two permits are available, and
            // keeps waiting even if the thread is interrupted.
            activity.startGate.acquireUninterruptibly(2);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The screen is finishing after a start error or when it is already being
                    // left; in that case nothing is opened.
                    if (!activity.isFinishing()) {
                        activity.dismissDialog(0);
                        activity.startActivity(new Intent(activity, CustomTrackingActivity.class).putExtra("transition", 501));
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * After the resume, the share link that the start screen was opened with, if any.
     */
    static final class DelayedResumeRunnable implements Runnable {

        private final StarterActivity activity;

        DelayedResumeRunnable(StarterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Reads the intent the activity holds when this runs.
            activity.handleSharedLink(activity.getIntent());
        }
    }

    /**
     * Without a launch there is nothing to start: the screen closes, and the waiting load sees it closing.
     */
    static final class StartErrorListener implements Runnable {

        private final StarterActivity activity;

        StartErrorListener(StarterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Finishing before the release means LoadRunnable sees isFinishing() as true when it
            // wakes, and so skips the hand-over.
            activity.finish();
            activity.startGate.release(2);
        }
    }

    /**
     * The shared channel could not be subscribed to: the start goes on without it.
     */
    static class NetworkErrorListener implements Runnable {

        private final StarterActivity activity;

        NetworkErrorListener(StarterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Releases a single permit, the share link's, so the start goes on.
            activity.startGate.release();
        }
    }

    /**
     * The share link could not be read: the start goes on without it.
     */
    static final class StartErrorRetryListener extends NetworkErrorListener {

        /**
         * Reuses the parent's run(), so a link failure releases the same single permit.
         */
        StartErrorRetryListener(StarterActivity activity) {
            super(activity);
        }
    }
}

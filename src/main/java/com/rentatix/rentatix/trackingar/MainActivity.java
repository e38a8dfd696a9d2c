/*
 * Serves as the base activity of the AR screen. A subclass sets a layout containing a
 * RentatixMainView, and onContentChanged picks it up along with the popups. onCreate initialises
 * the DataManager and gives the tracker its event callback. onResume resumes the camera views, the
 * tracker, the background queues and a once-a-minute network-state poll, and onPause undoes this
 * in roughly reverse order. Tracker and augmentation events are posted to the UI thread, where
 * they call setTrackingState. That method is the single place that moves the screen between IDLE,
 * DETECTING, TRACKING and the info pane, and it reports the resulting browsing state. Share links
 * that subscribe to a channel, and dialogs for camera and augmentation errors, are handled here
 * too.
 */
package com.rentatix.rentatix.trackingar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentatix.aurasmasdk.augmentationevents.AugmentationActionInfoPane;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationErrorEvent;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationEvent;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.jni.interfaces.AugmentationEventHandler;
import com.rentatix.aurasmasdk.jni.interfaces.ErrorHandler;
import com.rentatix.aurasmasdk.jni.interfaces.TrackerEventHandler;
import com.rentatix.aurasmasdk.trackerevents.AuraStarted;
import com.rentatix.aurasmasdk.trackerevents.TrackerEvent;
import com.rentatix.rentatix.RentatixBrowsingState;
import com.rentatix.rentatix.RentatixDialog;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.UsageEvent;
import com.rentatix.rentatix.actions.DataManagerAction;
import com.rentatix.rentatix.actions.LogEventAction;
import com.rentatix.rentatix.actions.PostNetStateAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.addaura.ShareLinkDecoder;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.FeatureFlags;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.data.SessionManager;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.interfaces.AugLoadUrlListener;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.network.RequestCallback;
import com.rentatix.rentatix2.views.popup.PopupController;
import com.rentatix.rentatix2.views.popup.SlidingDrawer;
import com.rentatix.rentatix2.views.popup.WebviewPopup;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity {

    // time of the last pause, -1 before the first one
    private static long lastPauseTime = -1L;

    protected String statusMessage;

    /**
     * Taken from the DataManager in onCreate. Its event callback is set once there, while its
     * augmentation handlers follow onResume and onPause.
     */
    TrackerInterface tracker;
    RentatixMainView mainView;
    AugLoadUrlListener loadUrlListener;
    /**
     * Only stored here, by setError, before the matching dialog is shown.
     */
    RentatixNumberedException lastError;

    // checked on back press to forward it as a double tap
    boolean doubleTapActive = false;
    // handler from the DataManager
    Handler handler;
    boolean busy = false;
    boolean active = false;

    // maps request ids to channels
    final Map<String, String> urlMap = new HashMap<String, String>();

    /**
     * Set from the aura id when an aura starts, and used to build channel names for requests.
     */
    String currentChannel = null;
    boolean channelPending = false;

    /**
     * Changed only through setTrackingState, which keeps the info pane state until a forced
     * transition.
     */
    protected TrackingState trackingState = TrackingState.IDLE;

    final static Logger logTag = new Logger("main");

    /**
     * PollRunnable, posted one minute after resume
     */
    private final Runnable pollRunnable = new PollRunnable(this);

    /**
     * AugmentationEventHandler
     */
    private final AugmentationEventHandler augEventHandler = new MainAugmentationEventHandler(this);

    /**
     * TrackerErrorLogger
     */
    private final ErrorHandler errorLogger = new MainTrackerErrorLogger(this);

    /**
     * Tracker Event Handler
     */
    private final TrackerEventHandler trackerEventHandler = new MainTrackerEventHandler(this);

    /**
     * Created in onContentChanged, so it is null before a layout is set. onBackPressed checks for
     * this.
     */
    private PopupController popupController;

    /**
     * Names the channel of a request relative to the current one. If "r1" maps to "chA" and the
     * current channel is "chB", the result is "chA:chB". If both are "chA", it is "chA". An
     * unknown id gives "unknown:chB", or "unknown:null" when there is no current channel.
     */
    String channelForRequest(String requestId) {
        String channel = urlMap.get(requestId);
        return channel == null ? "unknown:" + currentChannel
                : channel.equals(currentChannel) ? currentChannel : channel + ":" + currentChannel;
    }

    /**
     * Records the event without posting the network state.
     */
    static void logEvent(int eventId, String sparkId) {
        recordEvent(eventId, sparkId, false);
    }

    void handleSharedLink(Uri uri) {
        new ShareLinkDecoder(getString(R.string.rentatix_share_link_scheme),
                getString(R.string.rentatix_share_link_host));
        try {
            // The leading slash of the path is dropped before decoding, so "/abc" is decoded as
            // "abc".
            Uri link = ShareLinkDecoder.decode(uri.getPath().substring(1));
            String action = link.getQueryParameter("action");
            String channelId = link.getQueryParameter("channelid");
            // Both parameters are required, and "subscribe" is the only action acted on. The other
            // cases and a decoding failure each show the same failure toast.
            if (action != null && channelId != null) {
                if (action.equals("subscribe")) {
                    SubscribeChannelAction subscribeAction = new SubscribeChannelAction(this, channelId, link);
                    DataManager.getInstance().runAction(subscribeAction);
                } else {
                    // runOnUiThread runs the toast at once when already on the UI thread, and
                    // posts it otherwise.
                    runOnUiThread(new UnsupportedShareActionRunnable(this));
                }
            } else {
                runOnUiThread(new IncompleteShareLinkRunnable(this));
            }
        } catch (RentatixNumberedException e) {
            runOnUiThread(new ShareLinkErrorRunnable(this));
        }
    }

    PopupController getPopupController() {
        return popupController;
    }

    void setGlActive(boolean active) {
        mainView.setGlActive(active);
    }

    boolean handlesLoadUrl() {
        // False when no listener has been set.
        return loadUrlListener == null ? false : loadUrlListener.handlesUrl();
    }

    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure the DataManager is created.
        final DataManager dataManager = DataManager.initialize(getApplicationContext());
        // Without an initialised DataManager the activity finishes and fails at once, before any
        // view or tracker is touched.
        if (!dataManager.isInitialized()) {
            finish();
            throw new IllegalStateException("Unable to start Rentatix. Make sure the DataManager was constructed correctly.");
        }

        // Records whether the activity was declared portrait, for code reading FeatureFlags.
        FeatureFlags.portrait = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Volume keys act on the music stream, the stream AudioPlayer plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Window features must be requested before content is set, which a subclass does after
        // this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tracker = dataManager.getTracker();
        handler = dataManager.getHandler();

        tracker.setTrackerEventCallback(trackerEventHandler);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Runs after a subclass sets its layout. That layout must contain an RentatixMainView with
        // id rentatix_mainView.
        mainView = (RentatixMainView) findViewById(R.id.rentatix_mainView);
        if (null == mainView) {
            throw new RuntimeException("Your MainActivity's layout file must include an RentatixWindowView object with id @com.rentatix.rentatix:id/rentatix_mainView");
        }

        // The info pane slider and social popup come from the main view, so this cannot happen
        // before the layout exists.
        popupController = new MainPopupController(
                this, mainView.getInfoPaneSlider(), mainView.getSocialPopup());

        View toggleButton = mainView.findViewById(R.id.rentatix_dismissInfoButton);
        toggleButton.setOnClickListener(new DismissInfoClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        final DataManager dataManager = DataManager.initialize(getApplicationContext());

        mainView.resumeViews(); //This sets up the camera

        dataManager.getAnimationManager().resume();
        // No transition animation
        overridePendingTransition(0, 0);

        // First start
        if (-1 == lastPauseTime) {
            // 1008 is logged with the network state on the first start in this process, since
            // lastPauseTime is static.
            recordEvent(1008, null, true);
        }
        // Resuming after more than ten minutes in the background
        if (lastPauseTime >= 0 && (SystemClock.elapsedRealtime() - lastPauseTime) > 600000L) {
            dataManager.getSessionManager().relogin();
            recordEvent(1008, null, true);
        }

        // The first poll comes after 60 s. PollRunnable then posts itself again every 60 s until
        // onPause removes it.
        handler.postDelayed(pollRunnable, 60 * 1000);
        doubleTapActive = false;
        // The tracker is started before it is marked running. onPause clears running before
        // stopping it.
        tracker.trackerStart();
        tracker.setRunning(true);

        tracker.setAugmentationEventHandler(augEventHandler);
        tracker.setAugmentationErrorCallback(errorLogger);

        tracker.setWebView(mainView.getWebEmbed(), this);

        // Not forced, so an open info pane survives the resume. Otherwise this stops the
        // augmentation player and resumes the animation manager.
        setTrackingState(TrackingState.DETECTING, false, null, false);

        DataManager dm = DataManager.getInstance();
        dm.getCacheManager().resume();
        dm.getDownloadQueue().resume();
        dm.getUploadQueue().resume();
        dm.getNetworkMonitor().start();
        dm.getAugmentationPlayer().resume();
    }

    @Override
    protected void onPause() {
        final DataManager dataManager = DataManager.getInstance();

        // The player is paused first, before the tracker stops feeding it events.
        dataManager.getAugmentationPlayer().pause();

        tracker.setRunning(false);
        tracker.setAugmentationEventHandler((AugmentationEventHandler) null);
        tracker.setWebView(null, null);
        tracker.trackerStop();

        // Not forced, so a screen left in the info pane keeps that state across the pause.
        setTrackingState(TrackingState.IDLE, false, null, false);

        // Removes the pending poll, so polling stops until the next onResume.
        handler.removeCallbacks(pollRunnable);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        //noinspection deprecation
        mainView.pauseViews(!pm.isScreenOn());

        popupController.closeAll();

        dataManager.getCacheManager().pause();
        dataManager.getDownloadQueue().pause();
        dataManager.getUploadQueue().pause();
        dataManager.getNetworkMonitor().stop();

        // A finishing activity leaves the previous time in place, so only real trips to the
        // background count toward the ten-minute relogin.
        if (!isFinishing()) {
            lastPauseTime = SystemClock.elapsedRealtime();
        }

        super.onPause();
    }

    // Actions -------------------------------------

    @Override
    public void onBackPressed() {
        // A pending double tap takes precedence, then an open popup, and only then does back close
        // the screen.
        if (doubleTapActive) {
            // Forwarded to the tracker as a double tap at (0, 0).
            tracker.didDoubleTap(0, 0);
        } else if (null != popupController && popupController.handleBack()) {
            // handled by the popup controller
        } else {
            closeActivity();
        }
    }

    protected void closeActivity() {
        setResult(RESULT_OK);
        finish();

        // Called after finish to suppress the exit animation.
        overridePendingTransition(0, 0);
    }

    // Dialogs -------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        return createDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return createDialog(id);
    }

    /**
     * Dialog ids are string resource ids. Camera errors get a dialog whose OK closes the screen,
     * the augmentation tracking error one whose cancel returns to detecting, and any other id a
     * plain dialog. Both onCreateDialog overloads end here, and their Bundle is ignored.
     */
    private Dialog createDialog(int id) {
        Dialog dialog;

        if (R.string.rentatix_cameraBeingUsedError == id || R.string.rentatix_generalCameraError == id) {
            CameraErrorDialogListener okListener = new CameraErrorDialogListener(this);
            dialog = new RentatixDialog(this, id, okListener);
        } else if (R.string.rentatix_augErrorTracking == id) {
            AugErrorDialogListener cancelListener = new AugErrorDialogListener(this);
            dialog = new RentatixDialog(this, id, cancelListener);
        } else {
            dialog = new RentatixDialog(this, id);
        }

        return dialog;

    }

    public final boolean isActive() {
        return active;
    }

    public final void setRenderer(TrackerRenderer renderer) {
        mainView.setRenderer(renderer);
    }

    /**
     * Builds a usage event from the session's user name and id and the current connection type,
     * and runs it as a log action. It also posts the network state when asked.
     */
    static void recordEvent(int eventId, String sparkId, boolean postNetState) {
        SessionManager sm = DataManager.getInstance().getSessionManager();

        UsageEvent event = new UsageEvent(eventId, sparkId,
                sm.getUserName(),
                sm.getUserId(),
                DataManager.getInstance().getNetworkMonitor()
                        .getConnectionType());

        LogEventAction eventAction = new LogEventAction(event);
        DataManager.getInstance().runAction(eventAction);

        if (postNetState) {
            PostNetStateAction nwAction = new PostNetStateAction();
            DataManager.getInstance().runAction(nwAction);
        }
    }

    /**
     * Sets the current TrackingState state of the tracker and updates the browsing state.
     *
     * @param state           The new state the tracker is going to be in
     * @param allowZoetrope   Used while detecting to choose between the idle and searching browsing states
     * @param channelPath     Passed on to onTrackingStateChanged
     * @param forceTransition Whether to allow leaving the info pane state
     */
    public final void setTrackingState(final TrackingState state, final boolean allowZoetrope,
                                       final String channelPath, final boolean forceTransition) {
        final DataManager dataManager = DataManager.getInstance();

        // While in NON_TRACKING_INFO_PANE, only a forced call may change the state. An unforced
        // one, such as DETECTING from the tracker, returns here without reporting any browsing
        // state. When the state is unchanged, onTrackingStateChanged is skipped, but the browsing
        // state below is still recomputed and reported.
        if (trackingState != state) {
            if (trackingState != TrackingState.NON_TRACKING_INFO_PANE || forceTransition) {
                trackingState = state;
                onTrackingStateChanged(state, channelPath);
            } else {
                // In the info pane without a forced transition, so don't change.
                return;
            }
        }

        RentatixBrowsingState browsingState;

        switch (state) {
            case IDLE:
            default:
                browsingState = RentatixBrowsingState.IDLE;
                break;
            case NON_TRACKING_INFO_PANE:
                // fall through
            case TRACKING_FULLSCREEN:
                // fall through
            case TRACKING:
                browsingState = RentatixBrowsingState.VIEWING;
                // All three viewing states map to VIEWING and switch the player and animations
                // into viewing.
                dataManager.getAugmentationPlayer().setViewing(true);
                dataManager.getAnimationManager().setMode(5);
                break;
            case DETECTING:
                // The idle browsing state while detecting needs both allowZoetrope and a tracker
                // that is not detecting. EVERY_AURA_FINISHED passes true, while onResume and the
                // dismiss paths pass false and so always get SEARCHING.
                browsingState = allowZoetrope && !tracker.isDetecting() ? RentatixBrowsingState.IDLE : RentatixBrowsingState.SEARCHING;
                dataManager.getAugmentationPlayer().stop();
                dataManager.getAnimationManager().resume();
                break;
        }

        // Reached on every call except the early return above.
        dataManager.getBrowsingStateListener().onBrowsingStateChanged(browsingState);
    }

    /**
     * Called only when the state really changes, after trackingState is updated.
     */
    protected void onTrackingStateChanged(final TrackingState trackingState, final String channelPath) {
        // Does nothing here; subclasses may override.
    }

    protected Toast makeToast(String text, int duration) {
        return Toast.makeText(this, text, duration);
    }

    public final Collection<String> getSubscribedChannels() {
        // Uses the same naming as channelForRequest, and the Set drops duplicates. With values
        // "a", "b", "a" and current channel "b", the result is "a:b" and "b". An empty map gives
        // an empty set.
        final Collection<String> VALUES = urlMap.values();
        final Set<String> channels = new HashSet<String>(VALUES.size());

        if (!urlMap.isEmpty()) {
            for (String value : VALUES) {
                channels.add(
                        value.equals(currentChannel) ? value : value + ":" + currentChannel);
            }
        }

        return channels;
    }

    final public void setError(RentatixNumberedException error) {
        lastError = error;
    }

    /**
     * Every minute while the screen shows, tells the server the network's state.
     */
    static final class PollRunnable implements Runnable {

        private final MainActivity activity;

        PollRunnable(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Posts the network state, then schedules itself again. removeCallbacks in onPause
            // stops the chain because the activity keeps this single instance.
            DataManager.getInstance().runAction(new PostNetStateAction());
            activity.handler.postDelayed(this, 60 * 1000);
        }
    }

    /**
     * The augmentations' events, from the tracker's thread: an error is shown, and an info pane opens over
     * the picture.
     */
    static final class MainAugmentationEventHandler implements AugmentationEventHandler {

        private final MainActivity activity;

        MainAugmentationEventHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAugmentationEvent(final AugmentationEvent event) {
            // Events are handled on the UI thread, since they change views and dialogs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event instanceof AugmentationErrorEvent) {
                        // The error is stored before the dialog, whose id createDialog matches to
                        // give a cancel that returns to detecting.
                        activity.setError(new RentatixNumberedException(activity, R.string.rentatix_augErrorTracking));
                        activity.showDialog(R.string.rentatix_augErrorTracking);
                    } else if (event instanceof AugmentationActionInfoPane) {
                        // Forced, so the info pane opens from any state. The aura id is passed as
                        // the channel path.
                        activity.setTrackingState(TrackingState.NON_TRACKING_INFO_PANE, false, event.getAuraID(), true);
                        activity.mainView.showView(R.id.rentatix_info_pane_slider);
                        activity.mainView.showView(R.id.rentatix_dismissInfoButton);
                    }
                }
            });
        }
    }

    /**
     * Logs the tracker's errors.
     */
    static final class MainTrackerErrorLogger implements ErrorHandler {

        /**
         * The activity is not kept, since only logging happens here.
         */
        MainTrackerErrorLogger(MainActivity activity) {
        }

        @Override
        public void onError(int domain, int code, String functionName, String message) {
            // Domain 2, code 5 from "init" with message "x" logs "tracker error 2/5 in init: x".
            logTag.error("tracker error " + domain + "/" + code + " in " + functionName + ": " + message);
        }
    }

    /**
     * What the tracker recognises, from its thread: an aura that starts is tracked, one that goes fullscreen
     * fills the screen, and when every aura has finished the screen detects again.
     */
    static final class MainTrackerEventHandler implements TrackerEventHandler {

        private final MainActivity activity;

        MainTrackerEventHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTrackerEvent(final TrackerEvent event) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (event.getTrackerEventType()) {
                        case AURA_STARTED:
                            // The current channel is updated first, so the state change carries
                            // the new aura id.
                            activity.currentChannel = ((AuraStarted) event).getAuraId();
                            // Unforced, so tracker events are ignored while the info pane is open.
                            activity.setTrackingState(TrackingState.TRACKING, false, activity.currentChannel, false);
                            break;
                        case STARTED_FULLSCREEN:
                            activity.setTrackingState(TrackingState.TRACKING_FULLSCREEN, false, activity.currentChannel, false);
                            break;
                        case EVERY_AURA_FINISHED:
                            // allowZoetrope is true here, so the screen can return to IDLE once
                            // the tracker is no longer detecting.
                            activity.setTrackingState(TrackingState.DETECTING, true, null, false);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Subscribes the user to a shared channel, through the session, and tells the user how it went.
     */
    public static class SubscribeChannelAction extends DataManagerAction<String>
            implements RequestCallback<JSONObject>, ResultListener<String> {

        protected final Activity activity;
        private final String channelId;

        public SubscribeChannelAction(Activity activity, String channelId, Uri link) {
            this.activity = activity;
            this.channelId = channelId;
        }

        @Override
        protected void run(DataManager dataManager) {
            // The channel id goes in as the addId parameter, and this action receives the
            // response.
            HttpRequest request = new HttpRequest(ServerType.PHONE, "/channels/subscriptions");
            request.addParam("addId", channelId);
            request.setRequestType(1);
            request.setResponseHandler(this);
            // The session manager sends the request. Its answer comes back through onResult or
            // onError, each ending in finish.
            dataManager.getSessionManager().addRequest(nextRequestId(), request);
        }

        @Override
        public void onResult(JSONObject result) {
            finish(channelId, null);
        }

        @Override
        public void onError(Exception error) {
            finish(null, error);
        }

        @Override
        public void handleResult(String subscribed, Throwable error) {
            // Only failures are shown to the user. A successful subscription shows nothing here.
            if (error != null) {
                // The cast requires the action to have been created from a MainActivity.
                new ShareLinkErrorRunnable((MainActivity) activity).run();
            }
        }
    }

    /**
     * Tells the user that a share link could not be followed.
     */
    static class ShareLinkErrorRunnable implements Runnable {

        private final MainActivity activity;

        ShareLinkErrorRunnable(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Shown long, and built through makeToast so a subclass can change how it is made.
            activity.makeToast(activity.getString(R.string.rentatix_receivedSharedAnywhereFailure), Toast.LENGTH_LONG).show();
        }
    }

    /** A share link of another action than subscribe. */
    static final class UnsupportedShareActionRunnable extends ShareLinkErrorRunnable {

        /**
         * Shows the same failure message as its parent and only names the case.
         */
        UnsupportedShareActionRunnable(MainActivity activity) {
            super(activity);
        }
    }

    /** A share link without its action or channel. */
    static final class IncompleteShareLinkRunnable extends ShareLinkErrorRunnable {

        /**
         * Shows the same failure message as its parent and only names the case.
         */
        IncompleteShareLinkRunnable(MainActivity activity) {
            super(activity);
        }
    }

    /**
     * The info pane and the social popup; back closes the one that is open, and leaves the info pane.
     */
    static final class MainPopupController extends PopupController {

        private final MainActivity activity;

        MainPopupController(MainActivity activity, SlidingDrawer infoPane, WebviewPopup socialPopup) {
            super(infoPane, socialPopup);
            this.activity = activity;
        }

        @Override
        public boolean handleBack() {
            // When the base controller handles back, the info pane state is left as well,
            // whichever popup was open.
            if (!super.handleBack()) {
                return false;
            }
            // The listener does not read its view, so null is passed.
            new DismissInfoClickListener(activity).onClick(null);
            return true;
        }
    }

    /**
     * Leaves the info pane: it closes and the screen detects again.
     */
    static final class DismissInfoClickListener implements View.OnClickListener {

        private final MainActivity activity;

        DismissInfoClickListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.popupController.closeAll();
            activity.mainView.hideView(R.id.rentatix_dismissInfoButton);
            // Forced, because this is how the screen leaves NON_TRACKING_INFO_PANE.
            activity.setTrackingState(TrackingState.DETECTING, false, null, true);
        }
    }

    /**
     * Without a camera the screen can do nothing: it closes.
     */
    static final class CameraErrorDialogListener implements Runnable {

        private final MainActivity activity;

        CameraErrorDialogListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Closing goes through closeActivity, which returns RESULT_OK without an exit
            // animation.
            activity.closeActivity();
        }
    }

    /**
     * After an augmentation's error the screen detects again.
     */
    static final class AugErrorDialogListener implements Runnable {

        private final MainActivity activity;

        AugErrorDialogListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Forced, so detecting resumes even from the info pane.
            activity.setTrackingState(TrackingState.DETECTING, false, null, true);
        }
    }
}

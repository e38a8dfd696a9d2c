package com.rentatix.rentatix.application;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.OrientationEventListener;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.Owner;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.db.RentatixDatabase;
import com.rentatix.rentatix.RentatixButtonType;
import com.rentatix.rentatix.SessionInfo;
import com.rentatix.rentatix.actions.DataManagerAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.actions.StartupAction;
import com.rentatix.rentatix.data.SessionManager;
import com.rentatix.rentatix.interfaces.ChannelManagerListener;
import com.rentatix.rentatix.interfaces.TrackerAuraListener;
import com.rentatix.rentatix.location.LocationProvider;
import com.rentatix.rentatix.util.EventDispatcher;

import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The older version's hub, one a process: init makes it with the application context and every other entry
 * (initialize, start, get) is init under an old name; getInstance returns it once made. It keeps the session
 * (SessionManager), the device services that the old screens ask for, the tracker and the other parts of the
 * old engine (stand-ins: Tracker, EnginePart), and runs the actions: execute starts a DataManagerAction on a
 * worker thread (runAction, submit and enqueue are execute under old names), and the action hands its
 * result to its listener on the main thread. Where the old screens ask for one thing under several names,
 * the others call the one.
 * <p>
 * The server is reached only through the main SDK's context that Rentatix.createContextWithKey made once a
 * licence was read (getRentatixContext): the session's OAuth client, its server addresses and the main
 * services all come from it.
 */
public final class DataManager {

    private static DataManager instance;
    static final Logger LOG = new Logger("DataManager");

    private final Context applicationContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ObjectMapper objectMapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final ConnectivityMonitor connectivityMonitor;
    private final LocationProvider locationProvider;
    private final RefreshState refreshState = new RefreshState();
    private final Tracker tracker = new Tracker();
    private final EventDispatcher<TrackerAuraListener> auraTracker = new EventDispatcher<TrackerAuraListener>(handler);
    private final EventDispatcher<ChannelManagerListener> channelListeners =
            new EventDispatcher<ChannelManagerListener>(handler);
    private final EnginePart animationManager = new EnginePart();
    private final EnginePart augmentationPlayer = new EnginePart();
    private final EnginePart cacheManager = new EnginePart();
    private final EnginePart downloadQueue = new EnginePart();
    private final EnginePart uploadQueue = new EnginePart();
    private final EnginePart downloadManager = new EnginePart();
    private final EnginePart browsingStateListener = new EnginePart();
    private final EnginePart reporter = new EnginePart();
    private final AuraStore auraStore = new AuraStore(this);
    private SessionManager sessionManager;
    private OrientationListener orientationListener;
    private Size previewSize;
    private volatile boolean launched;

    private DataManager(Context applicationContext) {
        this.applicationContext = applicationContext;
        connectivityMonitor = new ConnectivityMonitor(applicationContext);
        locationProvider = new LocationProvider(applicationContext);
    }

    /**
     * Makes the DataManager on the first call; later calls return the same one.
     */
    public static synchronized DataManager init(Context context) {
        if (instance == null) {
            instance = new DataManager(context.getApplicationContext());
        }
        return instance;
    }

    public static DataManager initialize(Context context) {
        return init(context);
    }

    public static DataManager start(Context context) {
        return init(context);
    }

    public static DataManager get(Context context) {
        return init(context);
    }

    /**
     * The DataManager that init made, or null before it.
     */
    public static synchronized DataManager getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public Resources getResources() {
        return applicationContext.getResources();
    }

    /**
     * Reads the server's JSON; fields that a model does not hold are skipped.
     */
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public ConnectivityMonitor getConnectivityMonitor() {
        return connectivityMonitor;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    /**
     * The size of the camera's preview frames, as the camera preview set it; null before.
     */
    public Size getPreviewSize() {
        return previewSize;
    }

    public void setPreviewSize(Size previewSize) {
        this.previewSize = previewSize;
    }

    public RefreshState getRefreshState() {
        return refreshState;
    }

    /**
     * The user's session, kept in the preferences "Rentatix"; its events come on the main thread.
     */
    public synchronized SessionManager getSessionManager() {
        if (sessionManager == null) {
            sessionManager = new SessionManager(applicationContext.getSharedPreferences("Rentatix", Context.MODE_PRIVATE),
                    handler);
        }
        return sessionManager;
    }

    public SessionManager getLoginState() {
        return getSessionManager();
    }

    public SessionManager getUserAccount() {
        return getSessionManager();
    }

    public SessionManager getController() {
        return getSessionManager();
    }

    /**
     * Who is signed in, by name and e-mail.
     */
    public SessionInfo getSessionInfo() {
        return getSessionManager().getSessionInfo();
    }

    /**
     * Forgets what the main SDK's cache holds for the user (channels, auras, owners), as the main version does
     * when its user changes; a failure is only logged.
     */
    public void clearUserData() {
        try {
            RentatixDatabase database = getRentatixContext().getDatabase();
            database.clearTable(Channel.class);
            database.clearTable(Aura.class);
            database.clearTable(Owner.class);
        } catch (SQLException | RentatixException e) {
            LOG.error("The cached user data stays.", e);
        }
    }

    /**
     * Whether the older version can reach the server: the main SDK's licensed context exists.
     */
    public boolean isInitialized() {
        try {
            getRentatixContext();
            return true;
        } catch (RentatixException e) {
            return false;
        }
    }

    /**
     * The main SDK's context, which exists only once a licence was read (RentatixContextHolder).
     *
     * @throws RentatixException without one: the licence check refused or never ran
     */
    public RentatixContext getRentatixContext() throws RentatixException {
        return RentatixContextHolder.getRentatixContext(applicationContext);
    }

    /**
     * The main thread's handler.
     */
    public Handler getHandler() {
        return handler;
    }

    public Object getSystemService(String name) {
        return applicationContext.getSystemService(name);
    }

    public ConnectivityMonitor getNetworkMonitor() {
        return getConnectivityMonitor();
    }

    public ConnectivityMonitor getConnectivityObserver() {
        return getConnectivityMonitor();
    }

    /**
     * Whether the device can send text messages.
     */
    public boolean canSendSms() {
        return applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * The device's orientation, kept while enabled.
     */
    public synchronized OrientationListener getOrientationListener() {
        if (orientationListener == null) {
            orientationListener = new OrientationListener(applicationContext);
        }
        return orientationListener;
    }

    /**
     * The drawable that the host app gives the AR view's button; 0 keeps the layout's own. The older version
     * is no host app's here: every button keeps its own.
     */
    public int getButtonDrawable(RentatixButtonType type) {
        return 0;
    }

    /**
     * Saves what the older version keeps: the session saves itself as it changes, and the engine's cache
     * is not here, so nothing is left to save.
     */
    public void persist() {
    }

    /**
     * The AR tracker (a stand-in).
     */
    public Tracker getTracker() {
        return tracker;
    }

    public Tracker getTrackerService() {
        return getTracker();
    }

    /**
     * Tells its listeners of the auras that join or leave the user's auras; the actions that add or remove
     * one dispatch it.
     */
    public EventDispatcher<TrackerAuraListener> getAuraTracker() {
        return auraTracker;
    }

    public void addChannelListener(ChannelManagerListener listener) {
        channelListeners.addListener(listener);
    }

    public void removeChannelListener(ChannelManagerListener listener) {
        channelListeners.removeListener(listener);
    }

    /**
     * Tells the channel listeners of what an action found or changed.
     */
    public void dispatchChannelEvent(EventDispatcher.Event<ChannelManagerListener> event) {
        channelListeners.dispatch(event);
    }

    /**
     * The auras this device holds for the user.
     */
    public AuraStore getAuraStore() {
        return auraStore;
    }

    public EnginePart getAnimationManager() {
        return animationManager;
    }

    public EnginePart getAugmentationPlayer() {
        return augmentationPlayer;
    }

    public EnginePart getCacheManager() {
        return cacheManager;
    }

    public EnginePart getDownloadQueue() {
        return downloadQueue;
    }

    public EnginePart getUploadQueue() {
        return uploadQueue;
    }

    public EnginePart getDownloadManager() {
        return downloadManager;
    }

    public EnginePart getBrowsingStateListener() {
        return browsingStateListener;
    }

    public EnginePart getReporter() {
        return reporter;
    }

    /**
     * Starts the older version: its session signs in again, as the user it keeps or, without one, as a new
     * guest, and the callback hears the session (on the main thread). Without the main SDK's licensed context
     * (getRentatixContext) it fails with the RentatixException that says so.
     */
    public void launch(LaunchOptions options, final ResultListener<SessionManager> callback) {
        execute(new LaunchAction(new ResultListener<SessionManager>() {
            @Override
            public void handleResult(SessionManager session, Throwable error) {
                launched = error == null;
                callback.handleResult(session, error);
            }
        }));
    }

    /**
     * Whether an app that embeds the older version is to go straight to its tracking screen: it may once
     * the older version has launched.
     *
     * @throws UnsupportedOperationException before it has launched
     */
    public boolean isCustomTrackingRequired() {
        if (!launched) {
            throw new UnsupportedOperationException("Rentatix has not launched yet");
        }
        return true;
    }

    /**
     * Starts the action on a worker thread.
     */
    public void execute(final DataManagerAction<?> action) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                action.start(DataManager.this);
            }
        });
    }

    public void runAction(DataManagerAction<?> action) {
        execute(action);
    }

    public void submit(DataManagerAction<?> action) {
        execute(action);
    }

    public void enqueue(DataManagerAction<?> action) {
        execute(action);
    }

    /**
     * The launch: the licensed context first, then the session's sign-in.
     */
    static final class LaunchAction extends DataManagerAction<SessionManager> {

        LaunchAction(ResultListener<SessionManager> listener) {
            super(listener);
        }

        @Override
        protected void run(DataManager dataManager) throws RentatixException {
            dataManager.getRentatixContext();
            SessionManager session = dataManager.getSessionManager();
            session.addLogonListener(new StartupAction.LogonOutcome(this));
            session.relogin();
        }
    }

    /**
     * Keeps the latest orientation that the device's sensor gave, while enabled.
     */
    public static final class OrientationListener extends OrientationEventListener {

        private volatile int orientation = ORIENTATION_UNKNOWN;

        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            this.orientation = orientation;
        }

        /**
         * In degrees, or ORIENTATION_UNKNOWN (-1) while not known.
         */
        public int getOrientation() {
            return orientation;
        }
    }

    /**
     * Whether the user asked, by pulling a grid down, for its content to be loaded again.
     */
    public static final class RefreshState {

        private volatile boolean refreshRequested;

        public boolean isRefreshRequested() {
            return refreshRequested;
        }

        public void setRefreshRequested(boolean refreshRequested) {
            this.refreshRequested = refreshRequested;
        }
    }
}

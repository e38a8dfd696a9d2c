package com.rentatix.rentatix.application;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.rentatix.actions.DataManagerAction;
import com.rentatix.rentatix.data.SessionManager;
import com.rentatix.rentatix.location.LocationProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The older version's hub, one a process: init makes it with the application context and every other entry
 * (initialize, start, get) is init under an old name; getInstance returns it once made. It keeps the session
 * (SessionManager), the device services that the old screens ask for, and runs the actions: execute starts a
 * DataManagerAction on a worker thread (runAction, submit and enqueue are execute under old names), and the
 * action hands its result to its listener on the main thread.
 * <p>
 * The server is reached only through the main SDK's context that Rentatix.createContextWithKey made once a
 * licence was read (getRentatixContext): the session's OAuth client, its server addresses and the main
 * services all come from it.
 */
public final class DataManager {

    private static DataManager instance;

    private final Context applicationContext;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ObjectMapper objectMapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final ConnectivityMonitor connectivityMonitor;
    private final LocationProvider locationProvider;
    private final RefreshState refreshState = new RefreshState();
    private SessionManager sessionManager;
    private Size previewSize;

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
                    new Handler(Looper.getMainLooper()));
        }
        return sessionManager;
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

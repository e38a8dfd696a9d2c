/*
 * Holds the per-instance state of the SDK: native stores, download manager, data event handler,
 * HTTP client, SQLite database, caches, feature flags and a thread pool that runs posted work and
 * result callbacks. The main constructor builds in dependency order, starting with the native
 * error handler, then the stores, then the objects that reference them, then the database and the
 * caches restored from it. It also registers a connectivity receiver that preloads overlay data on
 * Wi-Fi and cancels preloads otherwise, and it schedules a periodic database size cap. destroy
 * unwinds the receiver, stores, handler and native context, then commits the caches before closing
 * the database.
 */
package com.rentatix.aurasmasdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.Client;
import com.rentatix.aurasmasdk.http.util.ConnectionHelpers;
import com.rentatix.aurasmasdk.jni.AuraStore;
import com.rentatix.aurasmasdk.jni.CoreDownloadManager;
import com.rentatix.aurasmasdk.jni.DataEventHandler;
import com.rentatix.aurasmasdk.jni.OverlayStore;
import com.rentatix.aurasmasdk.jni.TriggerStore;
import com.rentatix.aurasmasdk.jni.interfaces.ErrorHandler;
import com.rentatix.aurasmasdk.localcontent.LocalContentCache;
import com.rentatix.aurasmasdk.matching.MatchingCache;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.aurasmasdk.sync.CapDatabaseSizeTask;
import com.rentatix.aurasmasdk.tracking.SurfaceRecorderHelper;
import com.rentatix.aurasmasdk.usage.UsageManager;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.db.RentatixDatabase;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Class representing the "context" of this Rentatix instance. Only used for services
 * and stores. 
 * @hide
 */
@KeepBasicSDK
public final class RentatixContext {
	
	//jni interface
	@Keep
	private long errorHandler;
		
	/**
	 * Like errorHandler, this field is kept for the native side; no Java code here reads or writes
	 * it.
	 */
	@Keep
	private long loggerCallback;


    /** The name of the <code>SharedPreferences</code>. */
    public static final String RENTATIX_PREFERENCES_KEY = "RentatixSDK";
	
	/** the log */
	private static ALog LOG = new ALog("RentatixContext");
		
	private final AuraStore auraStore;
	private final OverlayStore overlayStore;
	private final TriggerStore triggerStore;
	private final DataEventHandler dataEventHandler;
	private final CoreDownloadManager coreDownloadManager;
	private final RentatixDatabase database; //SQLite database
	private final String rootDir;
	private final String sdCardDir;
	
	private final Context androidContext;
	
	/**
	 * Not final, because setClient can replace it after construction.
	 */
	private Client client;
	
	private final GlobalOptions globalOptions;
	private final UsageManager usageManager;
	private final MatchingCache matchingCache;
	private final LocalContentCache localContentCache;
	private final String useragentName;
	private final boolean hasTargeting;
	private final boolean isCustomPlugin;
	private final boolean canEditSubscribed;
	private final boolean canCreate;
	private final boolean allowScreenshotWatermarkChanges;
	private final boolean allowRegister;
	private final BroadcastReceiver connectivityReceiver;
	/**
	 * Every posted Runnable and every fired result goes through this pool.
	 */
	private final ExecutorService rentatixThreadPool;
	/**
	 * Runs CapDatabaseSizeTask periodically; destroy shuts it down.
	 */
	private ScheduledExecutorService scheduledDatabaseCleanUpWorker;
	private final LinkCredentials linkCredentials;
	
	/**
	 * Set only at the end of destroy. preloadAllOverlaysIfNeeded checks it so that no preloading
	 * starts once the context is destroyed.
	 */
	private boolean isDestroyed;
	
	/** destroys the context */
	void destroy() {	
		// On the local developer VM the Android receiver and native objects are skipped, so only
		// the worker shutdown, cache commits and database close run.
		if (!Rentatix.IS_LOCAL_DEVELOPER_VM) {
			if (connectivityReceiver != null) { 
				// The receiver is null when the test constructor built this context.
				androidContext.getApplicationContext().unregisterReceiver(connectivityReceiver);
			}
			
			// Destroy the stores before we destroy our native objects
			auraStore.destroy();
			overlayStore.destroy();
			triggerStore.destroy();
			
			// Destroy the DataEventHandler
			dataEventHandler.destroy();
			
			// Now the native object can be destroyed.
			destroyNative();
		}
		
		// shutdownNow cancels the periodic task and interrupts a run in progress, but it does not
		// wait for that run to finish before the database is closed below.
		if (scheduledDatabaseCleanUpWorker != null) {
			scheduledDatabaseCleanUpWorker.shutdownNow();
		}
		
		if (matchingCache != null) {
		    try {
		        // Both caches write into the database, so they must be committed before
		        // database.close().
		        matchingCache.commit(database);
		    } catch (SQLException e) {
		        LOG.warn("Error writing matching cache", e);
		    }
		}
		
				if (localContentCache != null) {
		    try {
		        localContentCache.commit(database);
		    } catch (SQLException e) {
		        LOG.warn("Error writing matching cache", e);
		    }
		}
		
				if (database != null) {
		    database.close();
		}
		// Set last, so preloadAllOverlaysIfNeeded stays enabled until teardown has finished.
		isDestroyed = true;
	}
	
	/** package private */
	RentatixContext(Context context, 
			String rootDirPath, 
			String sdCardPath,
			GlobalOptions globalOptions,
			String clientId,
			String clientSecret,
			String useragentName,
			boolean hasTargeting,
			boolean isCustomPlugin,
			boolean canEditSubscribed,
			boolean canCreate,
			boolean allowScreenshotWatermarkChanges,
			boolean allowRegister,
			LinkCredentials linkCredentials) throws RentatixException {
		
		this.rootDir = rootDirPath;
		this.sdCardDir = sdCardPath;
		this.globalOptions = globalOptions;
		
		// Init the native error handler before creating any native objects.
		this.init(
				// The current error handler just suppresses errors from native code.
				new ErrorHandler() {
					public void onError(int domain, int code, String functionName, String message) {
					}
				});
		
		// Create native objects that we access.
		auraStore = new AuraStore(rootDirPath);
		overlayStore = new OverlayStore(rootDirPath);
		triggerStore = new TriggerStore(rootDirPath);
		
		// Create native support objects.
		dataEventHandler = new DataEventHandler(this);
		// The download manager depends on overlayStore and dataEventHandler, so those two must be
		// built first.
		coreDownloadManager = new CoreDownloadManager(overlayStore, dataEventHandler);
		
		this.androidContext = context;
		
		// Client and DataEventHandler receive this while later fields are unset. When
		// DataEventHandler is created, androidContext, client and database are still null.
		this.client = new Client(this, clientId, clientSecret, useragentName);
				    
		// Start our SQLite database
		database = new RentatixDatabase(context, useragentName);
		
		// And restore the matching cache
		matchingCache = new MatchingCache();
		// Restoring reads from the database, so the caches must be created after it.
		matchingCache.restore(database);
		
		// And local content cache
		localContentCache = new LocalContentCache();
		localContentCache.restore(database);
		
		// Clears the recorded video cache each time a context is created.
		SurfaceRecorderHelper.clearVideoCache(context);
		
		usageManager = new UsageManager(this, 
				LocationMeasurement.getLocationMeasurementSharedInstance(context, globalOptions));

		this.useragentName = useragentName;
		this.hasTargeting = hasTargeting;
		this.isCustomPlugin = isCustomPlugin;
		this.canEditSubscribed = canEditSubscribed;
		this.canCreate = canCreate;
		this.allowScreenshotWatermarkChanges = allowScreenshotWatermarkChanges;
		this.allowRegister = allowRegister;
		this.linkCredentials = linkCredentials;
	
		// Results and posted work run here; see DefaultRentatixThreadPoolExecutor.
		rentatixThreadPool = new DefaultRentatixThreadPoolExecutor();
		
		// Runs an initial preload before the receiver exists. It needs only overlayStore,
		// coreDownloadManager and globalOptions, which are set by this point.
		preloadAllOverlaysIfNeeded(context);
		
		// Preload on wifi, cancel preloading otherwise
		connectivityReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver ignores broadcasts that arrive without a Context.
				if (null != context)
				{
					if ( ConnectionHelpers.isWifi(context) )
					{
						preloadAllOverlaysIfNeeded(context);
					}
					else 
					{
						// Leaving Wi-Fi cancels outstanding preload calls, and returning to Wi-Fi
						// re-queues every overlay through the branch above.
						dataEventHandler.cancelAllPreloadAugDataCalls();
					}
				}	
			}	
		};
		
		// Registered on the application context, which is the same context destroy unregisters
		// from.
		context.getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		scheduledDatabaseCleanUpWorker = Executors.newSingleThreadScheduledExecutor();
		// With fixed delay, the first cap runs 60 seconds after construction. Each later run
		// starts 300 seconds after the previous one finishes.
		scheduledDatabaseCleanUpWorker.scheduleWithFixedDelay(new CapDatabaseSizeTask(this), CLEANUP_TRIGGER_INTERVAL, CLEANUP_INTERVAL, TimeUnit.SECONDS);
	}
	
	/**
	 * Test constructor that wires in supplied collaborators. Unlike the main constructor, it runs
	 * no native init, restores no caches, registers no receiver, does no preload and schedules
	 * nothing.
	 */
	@IncreasedVisibilityForTests
	RentatixContext(Context context, 
			String rootDirPath, 
			String sdCardPath, 
			GlobalOptions globalOptions,
			AuraStore auraStore, 
			OverlayStore overlayStore,
			TriggerStore triggerStore,
			CoreDownloadManager coreDownloadManager, 
			DataEventHandler dataEventHandler, 
			Client client, 
			UsageManager usageManager, 
			ErrorHandler errorHandle, 
			ExecutorService rentatixThreadPool,
			RentatixDatabase rentatixDatabase,
			MatchingCache matchingCache,
			LocalContentCache localContentCache,
			ScheduledExecutorService scheduledDatabaseCleanupWorker,
			String useragentName,
			boolean hasTargeting,
			boolean isCustomPlugin,
			boolean canEditSubscribed,
			boolean canCreate,
			boolean allowScreenshotWatermarkChanges,
			boolean allowRegister,
		    LinkCredentials linkCredentials) {
		this.rootDir = rootDirPath;
		this.sdCardDir = sdCardPath;
		this.globalOptions = globalOptions;
		this.auraStore = auraStore;
		this.overlayStore = overlayStore;
		this.triggerStore = triggerStore;
		this.dataEventHandler = dataEventHandler;
		this.coreDownloadManager = coreDownloadManager;
		this.androidContext = context;
		this.client = client;
		this.usageManager = usageManager;
		this.database = rentatixDatabase;
		this.matchingCache = matchingCache;
		this.localContentCache = localContentCache;
		this.useragentName = useragentName;
		this.hasTargeting = hasTargeting;
		this.isCustomPlugin = isCustomPlugin;
		this.canEditSubscribed = canEditSubscribed;
		this.canCreate = canCreate;
		this.allowScreenshotWatermarkChanges = allowScreenshotWatermarkChanges;
		this.allowRegister = allowRegister;
		this.connectivityReceiver = null;
		this.rentatixThreadPool = rentatixThreadPool;
		this.scheduledDatabaseCleanUpWorker = scheduledDatabaseCleanupWorker;
		this.linkCredentials = linkCredentials;
	}
	
    @IncreasedVisibilityForTests
    void setClient(Client client) {
        this.client = client;
    }
	
	@IncreasedVisibilityForTests
	void preloadAllOverlaysIfNeeded(Context context)
	{
		// Preloading is the default. For example, a null globalOptions leaves it enabled.
		boolean shouldPreloadData = true;

		if (null != globalOptions && globalOptions.hasDisabledPreDownloadingOverlayData())
		{
			shouldPreloadData = false;
		}
		// All three conditions must hold: the context is not destroyed, preloading is not
		// disabled, and the device is on Wi-Fi. Every overlay id in the store is then queued for
		// preload.
		if (!isDestroyed && shouldPreloadData && ConnectionHelpers.isWifi(context))
			{
				List<String> overlayIds = this.overlayStore.getAllIds();
				
				for (String overlayId : overlayIds)
				{
					coreDownloadManager.preloadOverlay(overlayId);
				}
			}
	}
	
	/** Deletes all the local user data. */
	public void deleteUserData(final ResultHandler<Void> callback) {
		
		// Do this on a different thread and call the handler when you're done.
		Thread thread = new Thread(new Runnable() {
			// Runs on a new thread, not the Rentatix thread pool, so the callback is called on that
			// thread. Deletion goes auras, then triggers, then overlays. attemptDelete results are
			// not checked, and the callback always gets (null, null). If a call throws, the
			// callback is never reached.
			@Override
			public void run() {
				List<String> ids = auraStore.getAllIds();
				for (String id: ids) {
					auraStore.attemptDelete(id);
				}
				
				ids = triggerStore.getAllIds();
				for (String id : ids) {
					triggerStore.attemptDelete(id);
				}
				
				ids = overlayStore.getAllIds();
				for (String id: ids) {
					overlayStore.attemptDelete(id);
				}
				
				if (callback != null) {
					callback.handleResult(null, null);
				}
			}
		});
		
		// The work runs on a fresh thread rather than the Rentatix pool.
		thread.start();
	}

	public RentatixDatabase getDatabase() {
		return database;
	}
	
	public GlobalOptions getGlobalOptions() {
		return globalOptions;
	}
	
	/** @return the AuraStore */
	public AuraStore getAuraStore() {
		return auraStore;
	}
	
	/** @return the OverlayStore */
	public OverlayStore getOverlayStore() {
		return overlayStore;
	}
	
	/** @return the TriggerStore */
	public TriggerStore getTriggerStore() {
		return triggerStore;
	}
	
	/** @return the DataEventHandler */
	public DataEventHandler getDataEventHandler() {
		return dataEventHandler;
	}
	
	public CoreDownloadManager getCoreDownloadManager() {
		return coreDownloadManager;
	}
	
	/** @return the UsageManager for this context */
	public UsageManager getUsageManager() {
		return usageManager;
	}

	/** @return the matching cache */
	public MatchingCache getMatchingCache() {
		return matchingCache;
	}
	
	/** @return the LocalContentCache */
	public LocalContentCache localContentCache() {
		return localContentCache;
	}
	
	/** @return the root directory */
	public String getRootDir() {
		return rootDir;
	}
	
	public String getSdCardDir() {
	    return sdCardDir;
	}
	
	/** the Android Context */
	public Context getAndroidContext() {
		return androidContext;
	}
	
	/** @return the client */
	public Client getClient() {
		return client;
	}
		
	String getUseragentName() {
		return useragentName;
	}
	
	boolean hasTargeting() {
		return hasTargeting;
	}
	
	public boolean isCustomPlugin() {
		return isCustomPlugin;
	}
	
	boolean canEditSubscribed() {
		return canEditSubscribed;
	}
	
	boolean canCreate() {
		return canCreate;
	}

	public boolean doesAllowScreenshotWatermarkChanges() {
		return allowScreenshotWatermarkChanges;
	}
	
	public boolean doesAllowRegister() {
		return allowRegister;
	}

	LinkCredentials getLinkCredentials() {
		return linkCredentials;
	}
	
	// -------------- public Rentatix threading model chokepoint ------------------------------- //
	public <RETURNTYPE> void fireResultOnThreadingModel(final ResultHandler<RETURNTYPE> resultHandler, final Throwable throwable, final Object result) {
		// Submitted as a Callable, so any exception thrown by the handler is captured in the
		// future and logged by afterExecute. result is cast unchecked to the handler's type.
		rentatixThreadPool.submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				@SuppressWarnings("unchecked")
				ResultHandler<RETURNTYPE> rh = (ResultHandler<RETURNTYPE>)resultHandler;
				rh.handleResult((RETURNTYPE)result, throwable);
				return null;
			}
			
		});
	}
	
	public void postOnThreadingModel(final Runnable message) {
		// submit wraps the Runnable in a FutureTask, which is what afterExecute relies on when it
		// casts r.
		rentatixThreadPool.submit(message);
	}
	
	/**
	 * Delay before the first database cap run; CLEANUP_INTERVAL is the delay between later runs.
	 */
	private static final int CLEANUP_TRIGGER_INTERVAL = 60; //seconds
	private static final int CLEANUP_INTERVAL = 300; //seconds
	
	private static class DefaultRentatixThreadPoolExecutor extends ThreadPoolExecutor {

		private static ALog LOG = new ALog("Executor");
		
		private DefaultRentatixThreadPoolExecutor() {
			// The pool has zero core threads, no practical maximum and a SynchronousQueue, so a
			// task is never queued. Each submit that finds no idle thread starts a new one, and
			// idle threads exit after 60 seconds. Posted tasks therefore run concurrently with no
			// ordering between them.
			super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		}
		
		@Override
		protected void afterExecute(Runnable r, Throwable t) {
		    super.afterExecute(r, t);
		    if (t != null) {
		    	LOG.error("Error after Execute", t);
		    } else {
		        try {
					// Tasks in this file enter only through submit, so the future holds any
					// exception thrown by the task. t is then null, and the cause is recovered
					// through get().
					RunnableFuture<?> f = (RunnableFuture<?>)r;
		            if (f.isDone()) {
		                // isDone is true after the task has run, so get() returns or throws at
		                // once without blocking.
		                f.get();
		            }
		        } catch (ExecutionException ee) {
		            LOG.error("Execution exception, cause:", ee.getCause());
		        } catch (CancellationException ce) {
		            LOG.warn("CancellationException:", ce);
		        } catch (InterruptedException e) {
		        	LOG.warn("InterruptedException:", e);
					Thread.currentThread().interrupt(); // reset the interrupt flag
				}
		    }
		}
		
	}
	
	/** init the native context */
	private native void init(ErrorHandler errorHandler);

	/** destroy the native context */
	private native void destroyNative();
	
	/** Check a data signature.
	 * @param data The byte[] that was signed.
	 * @param signature The signature to check.
	 * @return true if the signature is valid.
	 */
	public native boolean validateDataSignature(byte[] data, byte[] signature);
}

package com.hp.linkreadersdk;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.hp.linkreadersdk.api.LPPType;
import com.hp.linkreadersdk.utils.InitializationOfSDK;
import com.hp.linkreadersdk.utils.LinkReaderPreferences;

import dagger.ObjectGraph;

/**
 * Static entry point; initialize() must run before inject() or getObjectGraph() is used.
 */
public class LinkReaderSDK {
    /**
     * Initializes the SDK: sets up the database, the dependency injection graph and the domains.
     *
     * @param applicationContext Reference to the Applications context
     */
    public static void initialize( Context applicationContext ) {
        // The application context is passed on so the database and the long-lived graph never hold
        // an activity. The database is set up on every call.
        new DatabaseInitializer().initialize(applicationContext.getApplicationContext());

        // The graph is built only once, so repeated initialize() calls reuse the existing one.
        if ( Injector.getObjectGraph() == null ) {
            Injector.createObjectGraph(applicationContext.getApplicationContext());
        }
        new InitializationOfSDK(applicationContext).initializeDomains();
    }

    /**
     * Stores the chosen LPP stack in preferences and returns what the preferences store reports.
     */
    public static boolean setLppStack(Context applicationContext, LPPType type){
        return LinkReaderPreferences.setLPPType(applicationContext,type);
    }


    public static String getLppStack(Context applicationContext){
        return LinkReaderPreferences.getLPPType(applicationContext);
    }


    /**
     * Terminates the SDK
     *
     * @param applicationContext Reference to the Applications context
     */
    public static void terminate( Context applicationContext ) {
        // Only disposes ActiveAndroid; the injection graph is left in place.
        ActiveAndroid.dispose();
    }

    /**
     * Injects the objects with @Inject annotations
     * Dagger is used for dependency injection.
     *
     * @param object The object to inject. The object needs to have @Inject anotations
     * @param <T> The class object to inject
     * @return The injected object
     */
    public static <T> T inject(T object) {
       // Before initialize() the graph is null, so this call fails.
       return getObjectGraph().inject(object);
    }

    /**
     * Returns the Object Graph for the dagger dependency injection
     *
     * @return object graph
     */
    public static ObjectGraph getObjectGraph() {
        return Injector.getObjectGraph();
    }

}

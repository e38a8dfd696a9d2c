/*
 * Stand-in for Google Maps v1 (not served): the activity that shows a map view; no map service is
 * connected.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /**
     * Whether the map shows a route, as the maps service asks.
     */
    protected abstract boolean isRouteDisplayed();
}

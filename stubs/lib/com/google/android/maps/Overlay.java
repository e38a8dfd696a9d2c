/*
 * Stand-in for Google Maps v1 (not served): what a map view draws over its map, in the order of its list.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    /**
     * Draws the overlay on the map; by default nothing.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}

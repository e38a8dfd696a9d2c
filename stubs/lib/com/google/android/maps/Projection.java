/*
 * Stand-in for Google Maps v1 (not served): turns a point of the map into the view's pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    /**
     * The pixel of the view at which the point is, in out (a new one when out is null).
     */
    Point toPixels(GeoPoint in, Point out);
}

/*
 * Stand-in for Google Maps v1 (not served): moves and zooms its map view.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    /**
     * Moves to the point at once (the stand-in has no animation).
     */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /**
     * Zooms as close as the map can while it still shows the spans (in microdegrees).
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM && (mapView.spanE6(mapView.mapHeight(), zoom) < latSpanE6
                || mapView.spanE6(mapView.mapWidth(), zoom) < lonSpanE6)) {
            zoom--;
        }
        setZoom(zoom);
    }
}

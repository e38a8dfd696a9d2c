/*
 * Stand-in for Google Maps v1 (not served): the device's place on a map view, from the location
 * providers (GPS and network) while enabled, drawn as a plain dot. What waits for the first fix runs on
 * the main thread once it comes.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private final LocationManager locationManager;
    private final MapView mapView;
    private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Location location;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.mapView = mapView;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        paint.setColor(Color.BLUE);
    }

    /**
     * Listens to the providers that are on; false when none is.
     */
    public boolean enableMyLocation() {
        boolean listening = false;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                listening = true;
            }
        }
        return listening;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    /**
     * Runs the runnable once a fix has come: now when one has, else at the first; true when it ran now.
     */
    public boolean runOnFirstFix(Runnable runnable) {
        if (location != null) {
            runnable.run();
            return true;
        }
        firstFixRunnables.add(runnable);
        return false;
    }

    /**
     * The latest fix, or null before one came.
     */
    public GeoPoint getMyLocation() {
        return location == null ? null
                : new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        boolean first = location == null;
        location = newLocation;
        mapView.invalidate();
        if (first) {
            for (Runnable runnable : new ArrayList<Runnable>(firstFixRunnables)) {
                runnable.run();
            }
            firstFixRunnables.clear();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void draw(Canvas canvas, MapView map, boolean shadow) {
        GeoPoint here = getMyLocation();
        if (here != null) {
            Point pixel = map.getProjection().toPixels(here, null);
            canvas.drawCircle(pixel.x, pixel.y, 8, paint);
        }
    }
}

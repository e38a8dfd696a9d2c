package com.rentatix.rentatix2.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.rentatix.aurasmasdk.util.LatLong;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.MapAreaSearchAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix2.organizer.AuraMapOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * A {@link MapView} for displaying {@link Aura}s.
 */
public class AurasMapView extends MapView {

    /** The {@link Drawable} for aura pins */
    private Drawable pinDrawable;

    /** The {@link MapController} controlling this map */
    MapController mapController;

    /** The overlay showing the current location of this device */
    private MyLocationOverlay locationOverlay;

    /** The overlay used to display auras */
    private AuraMapOverlay auraOverlay;

    /** The {@link Context} of the application */
    final Context context;

    private boolean ready = false;

    private boolean dragging = false;
    boolean locationHandled = false;
    private GeoPoint lastCenter;
    private MapAreaSearchAction searchTask;

    public AurasMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public AurasMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Performs the initial locating of the user and centering of the
     * map. This should be called before anything else.
     * @param callbacks the {@link MapCallbacks} for receiving
     *                  notification when the initial location and pin add tasks
     *                  are complete
     */
    public final void setup(final MapCallbacks callbacks) {
        // Must run before the other methods, which rely on mapController, the overlays and handler
        // being created here.
        mapController = getController();
        mapController.setZoom(16);
        setBuiltInZoomControls(true);
        setClickable(true);
        setSatellite(false);
        setEnabled(true);

        // add the aura pins overlay
        pinDrawable = getResources().getDrawable(R.drawable.rentatix_pindrop_follow);
        pinDrawable.setBounds(0, 0, pinDrawable.getIntrinsicWidth(), pinDrawable.getIntrinsicHeight());
        auraOverlay = new AuraMapOverlay(pinDrawable, context.getApplicationContext(), this);

        // add 'my location'
        locationOverlay = new MyLocationOverlay(context.getApplicationContext(), this);
        // The location overlay is added first, so aura pins are drawn above it.
        this.getOverlays().add(locationOverlay);
        this.getOverlays().add(auraOverlay);
        enableLocation();

        handler = new Handler();
        // Both the first-fix task and the timeout get the same callbacks. The timeout fires 5
        // seconds (5 * 1000 ms) after setup.
        locationTimeout = new LocationTimeoutTask(this, callbacks);

        callbacks.onSetupStarted();

        locationOverlay.runOnFirstFix(new FirstFixTask(this, callbacks));

        handler.removeCallbacks(locationTimeout);
        handler.postDelayed(locationTimeout, 5 * 1000);
    }

    /**
     * Marks the {@link AurasMapView} so that aura updates are held back until
     * {@link #runPendingUpdate()} is called.
     */
    public final void markReady() {
        // While ready is set, updateAuras stores its update instead of running it, and drag-ended
        // searches in onTouchEvent are skipped.
        this.ready = true;
    }

    /** @return true if aura updates are held back for this {@link AurasMapView} */
    public final boolean isReady() {
        return ready;
    }

    /** Switches on location services for the map view */
    public final void enableLocation() {
        if (locationOverlay != null) locationOverlay.enableMyLocation();
    }

    /** Switches off location services for the map view */
    public final void disableLocation() {
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }
        if (locationOverlay != null) locationOverlay.disableMyLocation();
    }

    /** Disjoins the map view's location and aura tracking, leaving it a blank map */
    public final void release() {
        // Afterwards the aura methods do nothing and location calls skip the overlay, but
        // getCurrentLocation throws NullPointerException.
        if (locationOverlay != null) locationOverlay.disableMyLocation();
        locationOverlay = null;
        auraOverlay = null;
    }

    public final void setAuras(List<Aura> auras) {
        if (auraOverlay != null) {
            auraOverlay.setAuras(auras);
            invalidate();
        }
    }

    /** Forces the map view to update its display. */
    public final void refresh() {
        invalidate();
    }

    /**
     * Updates the {@link AurasMapView} with the given auras, either at once or,
     * if updates are held back, when {@link #runPendingUpdate()} is called.
     * @param auras the auras to display on the map.
     */
    public final void updateAuras(final List<Aura> auras) {
        if (auraOverlay != null) {
            auraOverlay.setAuras(auras);
            // Only the latest held-back update is kept. The overlay receives the auras immediately
            // in both cases.
            if (!ready) createUpdateRunnable(auras).run();
            else pendingUpdate = createUpdateRunnable(auras);
            invalidate();
        }
    }

    /**
     * Displays all the given {@link Aura}s, centering and zooming
     * to contain all aura locations in the current view.
     * @param auras the auras to display
     * @param point the current location of the device
     */
    public final void zoomToAuras(final List<Aura> auras, GeoPoint point) {
        if (auraOverlay != null) {
            auraOverlay.setAuras(auras);
            new AurasCenterTask(this, auras, point).run();
            invalidate();
        }
    }

    /** Removes all the current aura pins from the map */
    public final void clearOverlay() {
        if (auraOverlay != null) {
            auraOverlay.clearAuras();
        }
    }

    /**
     * Computes the bounds of the given {@link Aura}s, starting from a single point.
     * @param latitude the latitude to start from
     * @param longitude the longitude to start from
     * @param auras the list of auras to use (Can change)
     * @return an int array of the form [center-lat, center-lon, lat-span, lon-span]
     */
    static int[] computeBoundsAround(int latitude, int longitude, List<Aura> auras) {
        // Starts from a zero-size box at the given point, so the spans always include it. The
        // centre is the middle of that box.
        return computeBounds(latitude, latitude, longitude, longitude, auras);
    }

    /**
     * Computes the bounds of the given {@link Aura}s alone.
     * @param auras the list of auras to use (Can change)
     * @return an int array of the form [center-lat, center-lon, lat-span, lon-span]
     */
    static int[] computeAuraBounds(List<Aura> auras) {
        // Starts from an inverted box (top -90000000, bottom 90000000 in microdegrees) so any aura
        // widens it. An empty list returns centre 0,0 with spans -180000000 and -360000000.
        return computeBounds(-90000000, 90000000, -180000000, 180000000, auras);
    }

    /**
     * Computes the ideal bounds for a range of {@link Aura}s.
     * @param top our initial maximum latitude
     * @param bot our initial minimum latitude
     * @param right our initial maximum longitude
     * @param left our initial minimum longitude
     * @param auras the list of auras to use (Can change)
     * @return an int array of the form [center-lat, center-lon, lat-span, lon-span]
     */
    static int[] computeBounds(int top, int bot, int right, int left,
                                                   final List<Aura> auras) {
        int b = bot;
        int t = top;
        int l = left;
        int r = right;

        int c_lat = 0;
        int c_lng = 0;

        // auras without a location are removed from the list
        Iterator<Aura> auraItr = auras.iterator();
        while (auraItr.hasNext()) {
            final Aura a = auraItr.next();
            if (a.getLocation() == null) {
                auraItr.remove();
            }
        }

        for (final Aura a : auras) {
            final int lat = (int) (a.getLocation().getLatitude() * 1E6);
            final int lng = (int) (a.getLocation().getLongitude() * 1E6);

            if (lat > t) {
                t = lat;
            }
            if (lat < b) {
                b = lat;
            }
            if (lng > r) {
                r = lng;
            }
            if (lng < l) {
                l = lng;
            }
        }

        // Spans are in microdegrees, so 2000000 means 2 degrees.
        final int span_lat = t - b;
        final int span_lng = r - l;

        // The centre is the middle of the box.
        c_lat = b + span_lat / 2;
        c_lng = l + span_lng / 2;

        return new int[] {
                c_lat, c_lng, span_lat, span_lng
        };
    }

    /**
     * Handler running the location timeout task.
     */
    private Handler handler;

    /**
     * The timeout task for getting locations.
     */
    private TimerTask locationTimeout;

    /** The current pending update task, if it exists. */
    private Runnable pendingUpdate;

    /**
     * Creates a runnable for updating the map
     * @param auras the auras to add to the map
     * @return an AurasUpdateTask performing the update actions
     */
    private Runnable createUpdateRunnable(final List<Aura> auras) {
        return new AurasUpdateTask(this, auras);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent from stealing the gesture while the map is touched. It is
                // released again on ACTION_UP.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // Searches only when a drag ends while ready is false. If ready is set, dragging
                // stays true until a later drag ends with ready cleared.
                if(dragging && !ready) {
                    dragging = false;
                    boolean sufficientRelocation = true;
                    // The first search, when lastCenter is null, always runs. Otherwise the
                    // combined lat and lng movement must exceed 1000 microdegrees; for example,
                    // moves of 600 and 500 give 0.0011 degrees and trigger a search.
                    if(lastCenter != null) {
                        GeoPoint oldPosition = lastCenter;
                        GeoPoint newPosition = getMapCenter();
                        // trigger search if we've moved > 0.001 degrees in total
                        sufficientRelocation = (Math.abs(oldPosition.getLatitudeE6() - newPosition.getLatitudeE6())
                                + Math.abs(oldPosition.getLongitudeE6() - newPosition.getLongitudeE6())) / 1e6 > 0.001;
                    }
                    if(sufficientRelocation) {
                        LatLong currentLocation = new LatLong(getMapCenter().getLatitudeE6() / 1e6,
                                getMapCenter().getLongitudeE6() / 1e6);
                        SearchResultCallback callback = new SearchResultCallback(this);
                        // Only the latest search is kept, so disableLocation can cancel only that
                        // one.
                        searchTask =
                                new MapAreaSearchAction(currentLocation, getLatitudeSpan() / 1e6, getLongitudeSpan() / 1e6, callback);
                        DataManager.getInstance().submit(searchTask);
                        lastCenter = getMapCenter();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * @return a {@link GeoPoint} of the device's current location in Lat/Lng
     */
    public final GeoPoint getCurrentLocation() {
        return locationOverlay.getMyLocation();
    }

    public final void runPendingUpdate() {
        // The pending update runs at most once and is then cleared.
        if (pendingUpdate != null) pendingUpdate.run();
        pendingUpdate = null;
    }

    /**
     * Told when the map starts finding the device and when it is done: located, or given up after the
     * timeout.
     */
    public interface MapCallbacks {
        void onSetupStarted();

        void onSetupFinished(boolean located);
    }

    /**
     * No fix came in time: the map is set up where it is.
     */
    static final class LocationTimeoutTask extends TimerTask {
        private final AurasMapView map;
        private final MapCallbacks callbacks;

        LocationTimeoutTask(AurasMapView map, MapCallbacks callbacks) {
            this.map = map;
            this.callbacks = callbacks;
        }

        @Override
        public void run() {
            if (!map.locationHandled) {
                map.locationHandled = true;
                callbacks.onSetupFinished(false);
            }
        }
    }

    /**
     * The first fix: the map centres on the device, on the main thread.
     */
    static final class FirstFixTask implements Runnable {
        private final AurasMapView map;
        private final MapCallbacks callbacks;

        FirstFixTask(AurasMapView map, MapCallbacks callbacks) {
            this.map = map;
            this.callbacks = callbacks;
        }

        @Override
        public void run() {
            map.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!map.locationHandled && map.locationOverlay != null) {
                        map.locationHandled = true;
                        map.handler.removeCallbacks(map.locationTimeout);
                        map.mapController.animateTo(map.getCurrentLocation());
                        callbacks.onSetupFinished(true);
                    }
                }
            });
        }
    }

    /**
     * Centres and zooms the map on the auras that have a place and the given point, or on the auras alone
     * without one; with no aura placed, the map stays.
     */
    static final class AurasCenterTask implements Runnable {
        private final AurasMapView map;
        private final List<Aura> auras;
        private final GeoPoint point;

        AurasCenterTask(AurasMapView map, List<Aura> auras, GeoPoint point) {
            this.map = map;
            this.auras = new ArrayList<Aura>(auras);
            this.point = point;
        }

        @Override
        public void run() {
            int[] bounds = point != null ? computeBoundsAround(point.getLatitudeE6(), point.getLongitudeE6(), auras)
                    : computeAuraBounds(auras);
            if (!auras.isEmpty()) {
                map.mapController.setCenter(new GeoPoint(bounds[0], bounds[1]));
                map.mapController.zoomToSpan(bounds[2], bounds[3]);
            }
        }
    }

    /**
     * Shows the auras: the map centres and zooms on them.
     */
    static final class AurasUpdateTask implements Runnable {
        private final AurasMapView map;
        private final List<Aura> auras;

        AurasUpdateTask(AurasMapView map, List<Aura> auras) {
            this.map = map;
            this.auras = auras;
        }

        @Override
        public void run() {
            new AurasCenterTask(map, auras, null).run();
            map.invalidate();
        }
    }

    /**
     * The auras found in the area the map was dragged to.
     */
    static final class SearchResultCallback implements ResultListener<List<Aura>> {
        private final AurasMapView map;

        SearchResultCallback(AurasMapView map) {
            this.map = map;
        }

        @Override
        public void handleResult(List<Aura> auras, Throwable error) {
            if (auras != null) {
                map.updateAuras(auras);
            }
        }
    }
}

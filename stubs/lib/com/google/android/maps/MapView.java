/*
 * Stand-in for Google Maps v1 (not served): a map view with no map service behind it. It keeps its centre,
 * zoom and overlays, tells the span it shows from its zoom and size (Web Mercator's 256 pixels for the
 * world at zoom 0, taken as flat), moves its centre as it is dragged, and draws a plain placeholder with its
 * overlays over it: no tiles are fetched.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    /** The placeholder's colour: a pale land green. */
    private static final int PLACEHOLDER = Color.rgb(0xE4, 0xEE, 0xDA);

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private int latitudeE6;
    private int longitudeE6;
    private int zoom = MIN_ZOOM;
    private float lastX;
    private float lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    /**
     * The stand-in shows no zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * The stand-in has no imagery: the placeholder stays.
     */
    public void setSatellite(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(latitudeE6, longitudeE6);
    }

    /**
     * The latitudes the view shows, in microdegrees.
     */
    public int getLatitudeSpan() {
        return spanE6(mapHeight(), zoom);
    }

    public int getLongitudeSpan() {
        return spanE6(mapWidth(), zoom);
    }

    public Projection getProjection() {
        return new FlatProjection(this);
    }

    int setZoom(int zoomLevel) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        invalidate();
        return zoom;
    }

    void setCenter(GeoPoint point) {
        latitudeE6 = Math.max(-90000000, Math.min(90000000, point.getLatitudeE6()));
        longitudeE6 = point.getLongitudeE6();
        invalidate();
    }

    /**
     * The microdegrees that so many pixels cover at the zoom.
     */
    int spanE6(int pixels, int zoomLevel) {
        return (int) (pixels * 360e6 / (256 * Math.pow(2, zoomLevel)));
    }

    /**
     * The view's size once laid out; before, the screen's, which a map fills.
     */
    int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A drag moves the map with the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int dx = spanE6((int) (event.getX() - lastX), zoom);
            int dy = spanE6((int) (event.getY() - lastY), zoom);
            setCenter(new GeoPoint(latitudeE6 + dy, longitudeE6 - dx));
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(PLACEHOLDER);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * The map's points at their pixels around the view's middle, at its zoom.
     */
    static final class FlatProjection implements Projection {

        private final MapView map;

        FlatProjection(MapView map) {
            this.map = map;
        }

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            Point pixel = out != null ? out : new Point();
            double microdegreesPerPixel = map.spanE6(1 << 16, map.zoom) / 65536.0;
            pixel.x = (int) (map.mapWidth() / 2 + (in.getLongitudeE6() - map.longitudeE6) / microdegreesPerPixel);
            pixel.y = (int) (map.mapHeight() / 2 - (in.getLatitudeE6() - map.latitudeE6) / microdegreesPerPixel);
            return pixel;
        }
    }
}

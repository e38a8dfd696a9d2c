/*
 * Hosts a map screen. onCreate initializes DataManager, sets the layout and looks up the
 * AurasMapView and the progress bar. Location on the map view is enabled in onResume, disabled in
 * onPause and released in onDestroy. The layout and map view ids come from overridable methods.
 */
package com.rentatix.rentatix2.organizer;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix2.views.AurasMapView;
import com.google.android.maps.MapActivity;

public class AurasMapActivity extends MapActivity {
    private AurasMapView mapView;
    private ProgressBar progressBar;

    protected int getLayoutId() {
        return R.layout.rentatix_map;
    }

    protected int getMapViewId() {
        return R.id.rentatix_mapview;
    }

    /**
     * Returning false tells MapActivity that no route is shown.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    public final AurasMapView getMapView() {
        return this.mapView;
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataManager.initialize(getApplicationContext());
        setContentView(getLayoutId());
        // The lookup must follow setContentView, and the view with this id must be an AurasMapView
        // or the cast fails.
        this.mapView = (AurasMapView) findViewById(getMapViewId());
        this.progressBar = (ProgressBar) findViewById(R.id.rentatix_map_progress_bar);
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        // Repeats the onCreate initialization on every resume, before location is enabled.
        DataManager.initialize(getApplicationContext());
        this.mapView.enableLocation();
    }

    @Override // com.google.android.maps.MapActivity, android.app.Activity
    protected void onPause() {
        super.onPause();
        this.mapView.disableLocation();
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        this.mapView.release();
    }

    public final ProgressBar getProgressBar() {
        return this.progressBar;
    }
}

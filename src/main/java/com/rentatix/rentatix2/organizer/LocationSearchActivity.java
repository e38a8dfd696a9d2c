/*
 * Shows a map of auras around the device: the map view stays hidden while it sets up, then it is
 * shown, its visible area is searched on the server and the map zooms to the auras found.
 * MapListener drives this: setup start shows the progress bar, and setup finish marks the map
 * ready, starts the search and runs any queued actions. Work that needs the map, such as showing
 * results, goes through runWhenMapReady, which runs it at once or queues it in pendingActions
 * until setup finishes. LocationSearchCallback takes the result, hides the progress bar and
 * reports a failure with a toast.
 */
package com.rentatix.rentatix2.organizer;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.ProgressBar;

import com.rentatix.aurasmasdk.util.LatLong;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.LocationSearchRequest;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix2.views.AurasMapView;
import com.google.android.maps.GeoPoint;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Activity for searching for auras based on location and displaying those auras on the map.
 */
public class LocationSearchActivity extends AurasMapActivity
{
   ProgressBar progressBar2;

   /**
    * Actions asked for before map setup finished; runWhenMapReady fills it and runPendingActions
    * drains it in order.
    */
   Queue<Runnable> pendingActions;

   boolean mapReady = false;

   /**
    * The search in flight, kept so onDestroy can cancel it; the callback clears it when a result
    * arrives.
    */
   LocationSearchRequest searchTask = null;

   final void startSearch()
   {
      // Map coordinates are integer microdegrees, so dividing by 1E06 gives degrees: a latitude of
      // 51500000 becomes 51.5.
      LatLong center = new LatLong(getMapView().getMapCenter().getLatitudeE6() / 1E06,
         getMapView().getMapCenter().getLongitudeE6() / 1E06);
      LocationSearchCallback callback = new LocationSearchCallback(this);
      // map spans are given in microdegrees
      searchTask = new LocationSearchRequest(center, getMapView().getLatitudeSpan() / 1E06,
         getMapView().getLongitudeSpan() / 1E06, callback);
      DataManager.getInstance().execute(searchTask);
   }

   final void runPendingActions()
   {
      // First in, first out; each action is removed before it runs, so the queue ends empty.
      while (!pendingActions.isEmpty())
      {
         pendingActions.remove().run();
      }
   }

   @Override
   public void onCreate(Bundle b)
   {
      super.onCreate(b);
      DataManager.initialize(getApplicationContext());
      // Created before setup starts, because MapListener calls runPendingActions when setup
      // finishes.
      pendingActions = new LinkedList<Runnable>();

      progressBar2 = (ProgressBar) findViewById(R.id.rentatix_map_progress_bar);

      // Stays hidden until MapListener.onSetupFinished makes it visible.
      getMapView().setVisibility(View.GONE);

      getMapView().setup(new MapListener(this));
   }

   @Override
   protected final int getLayoutId()
   {
      return R.layout.rentatix_map;
   }

   @Override
   protected final int getMapViewId()
   {
      return R.id.rentatix_mapview;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      DataManager.initialize(getApplicationContext());
   }

   @Override
   protected void onPause()
   {
      super.onPause();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // Only a search that has not answered is still referenced here, because the callback nulls
      // this field.
      if (searchTask != null)
      {
         searchTask.cancel();
         searchTask = null;
      }
   }

   public final void showAuras(List<Aura> auras, GeoPoint location)
   {
      getMapView().zoomToAuras(auras, location);
   }

   public final void runWhenMapReady(Runnable runnable)
   {
      if (!mapReady)
      {
         pendingActions.add(runnable);
      }
      else
      {
         runnable.run();
      }
   }

   /**
    * Shows the auras found around the device, once the map is ready.
    */
   static final class LocationSearchCallback implements ResultListener<List<Aura>>
   {
      private final LocationSearchActivity search;

      LocationSearchCallback(LocationSearchActivity search)
      {
         this.search = search;
      }

      @Override
      public void handleResult(final List<Aura> auras, Throwable error)
      {
         // Cleared first so onDestroy no longer cancels a request that has already answered.
         search.searchTask = null;
         search.progressBar2.setVisibility(View.GONE);
         if (error != null)
         {
            Log.w("LocationSearchActivity", "Location search failed", error);
            Toast.makeText(search, R.string.rentatix_networkError, Toast.LENGTH_LONG).show();
         }
         // An error with a null list shows nothing on the map, while a non-null list is shown even
         // after an error.
         if (auras == null)
         {
            return;
         }
         search.runWhenMapReady(new Runnable()
         {
            @Override
            public void run()
            {
               search.showAuras(auras, search.getMapView().getCurrentLocation());
            }
         });
      }
   }

   /**
    * While the map finds the device the progress shows; then the map shows and its area is searched.
    */
   static final class MapListener implements AurasMapView.MapCallbacks
   {
      private final LocationSearchActivity search;

      MapListener(LocationSearchActivity search)
      {
         this.search = search;
      }

      @Override
      public void onSetupStarted()
      {
         search.progressBar2.setVisibility(View.VISIBLE);
      }

      @Override
      public void onSetupFinished(boolean located)
      {
         // Set before the search starts and the queue runs, so any action asked for from here on
         // runs at once instead of being queued.
         search.mapReady = true;
         search.getMapView().setVisibility(View.VISIBLE);
         search.startSearch();
         search.runPendingActions();
      }
   }
}

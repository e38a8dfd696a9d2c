/*
 * Fragment that shows a searchable, three-column grid of library overlays. It loads the overlays
 * in pages of 20 from SearchService and fetches thumbnails one at a time from QueryService into
 * thumbMap. Submitting a query clears the grid and reloads from skip 0. Rendering the last cell
 * requests the next page, with skip equal to the current count, unless the last page came back
 * short or a search is still pending. The volatile request-id fields drop stale search results and
 * stop getView from requesting the same thumbnail twice in a row. Tapping a cell asks a
 * SelectOverlayTabsActivity host to preview that overlay.
 */
package com.rentatix.rentatix4.create;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SearchService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RentatixLibraryOverlaysTab extends Fragment {

    private static final ALog LOG = new ALog("RentatixLibraryOverlaysTab");

    private ArrayAdapter<Overlay> arrayAdapter;
    private QueryService queryService;
    private SearchService searchService;

    private Handler handler;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * A ConcurrentHashMap, because result callbacks write to it while getView reads it. Entries
     * are only ever added, so cached thumbnails survive new searches for the life of the fragment.
     */
    private Map<String, Bitmap> thumbMap = new ConcurrentHashMap<>();
    /**
     * Id of the single thumbnail request in flight, or null when none is pending. A new request
     * overwrites it.
     */
    private volatile String currentThumbQueryId;
    /**
     * Id of the pending search, or null when none is pending. A null value is what allows getView
     * to load the next page.
     */
    private volatile String currentSearchQueryId;
    /**
     * Becomes true once a page returns fewer than pageSize items, which stops further paging until
     * the next submitted query.
     */
    private volatile boolean gotAllSearchObjects;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            searchService = SearchService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            // Bound to the looper of the thread running onCreate, and used only to post the
            // delayed adapter refresh.
            handler = new Handler(Looper.myLooper());
        }catch(RentatixException e){
            ErrorDialog.showErrorDialog(getActivity(),R.string.rentatix_error_dialog,e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rentatix_overlay_rentatix_library, container, false);

        final SearchView searchView = (SearchView) v.findViewById(R.id.rentatix_overlay_search_bar_view);
        final GridView gridView =  (GridView) v.findViewById(R.id.rentatix_overlay_gridview);

        arrayAdapter = new ArrayAdapter<Overlay>(getActivity(), R.layout.rentatix_grid_cell) {
            // Cells are recycled through convertView, so every field of the cell must be reset for
            // the current item, including the thumbnail image.
            @  Override @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                ViewGroup cellLayout = null;
                if (convertView == null) {
                    cellLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.rentatix_grid_cell, parent, false);
                } else {
                    cellLayout = (ViewGroup) convertView;
                }
                final Overlay overlay = getItem(position);

                if ((overlay != null) && (overlay.getId() != null)) {
                    String overlayId = overlay.getId();
                    TextView textView = (TextView) cellLayout.findViewById(R.id.rentatix_grid_cell_text);
                    textView.setTextColor(getResources().getColor(R.color.black));
                    textView.setText(overlay.getName());
                    ImageView thumbView = (ImageView) cellLayout.findViewById(R.id.rentatix_grid_cell_image);
                    thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    if (thumbMap.containsKey(overlayId)) {
                        thumbView.setImageBitmap(thumbMap.get(overlayId));
                        thumbView.setVisibility(View.VISIBLE);
                    } else {
                        // The image is cleared first, so a recycled cell does not show another
                        // overlay's thumbnail while this one loads.
                        thumbView.setImageBitmap(null);
                        // This skips a repeat request only when this id is the one already in
                        // flight. A different id replaces the pending one.
                        if (!overlayId.equals(currentThumbQueryId)) {
                            getThumbnail(overlayId);
                        }
                    }
                    // Reaching the last cell triggers paging. For example, after a first page of
                    // 20 items, rendering position 19 calls search(query, 20). The null check on
                    // currentSearchQueryId prevents a second request while that page is still
                    // loading.
                    if ((position == getCount() - 1) && (!gotAllSearchObjects)
                            && (currentSearchQueryId == null)) {
                        RentatixLibraryOverlaysTab.this.search(searchView.getQuery().toString(), getCount());
                    }

                    cellLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Clicks do nothing when the fragment is detached or hosted by any
                            // other activity type.
                            if (RentatixLibraryOverlaysTab.this.getActivity() != null) {
                                if (RentatixLibraryOverlaysTab.this.getActivity() instanceof SelectOverlayTabsActivity) {
                                    SelectOverlayTabsActivity customActivity = (SelectOverlayTabsActivity) RentatixLibraryOverlaysTab.this.getActivity();
                                    customActivity.showOverlayPreview( overlay );
                                }
                            }
                        }
                    });
                }
                return cellLayout;
            }
        };
        gridView.setAdapter(arrayAdapter);
        gridView.setNumColumns(3);
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
            }
        };
        // The listener is registered on the activity's fragment manager and removed in
        // onDestroyView, so it does not outlive this view.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // A new query clears the list and resets the end-of-results flag, then loads from
                // skip 0. Returning false leaves SearchView's default submit handling in place.
                arrayAdapter.clear();
                gotAllSearchObjects=false;
                RentatixLibraryOverlaysTab.this.search(query, 0);
                return false;
            }
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchView.onActionViewExpanded();
            }
        });
        // Initial load: the first page for an empty query.
        arrayAdapter.clear();
        search("",0);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null && backStackListener != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
    }

    private void setSpinnerVisibility(final int visibility) {
        // This is a no-op when the fragment is detached or its view or spinner is missing, because
        // callbacks may arrive after the view is gone.
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null && getView().findViewById(R.id.rentatix_search_overlay_grid_spinner) != null) {
                        getView().findViewById(R.id.rentatix_search_overlay_grid_spinner).setVisibility(visibility);
                    }
                }
            });
        }
    }

    private void notifyAdapterOfDataChange() {
        if (arrayAdapter!=null) {
            // post with a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    arrayAdapter.notifyDataSetChanged();
                }
            }, 50);
        }
    }

    private void search(final String searchText, int skip) {
        final int pageSize = 20;
        if (searchService == null) {
            return;
        }
        try {
            setSpinnerVisibility(View.VISIBLE);
            // Each request gets a unique id, so a result whose id is no longer current is ignored.
            final String queryId = UUID.randomUUID().toString();
            // Replacing the current id makes any earlier pending search stale, so its result is
            // dropped in the check below.
            currentSearchQueryId = queryId;
            ListOptions listOptions = new ListOptions(false, true, true, pageSize, skip);
            searchService.findAccessories(searchText, null, listOptions, new ResultHandler<List<Overlay>>() {
                @Override
                public void handleResult(final List<Overlay> results, final Throwable throwable) {
                    if (!queryId.equals(currentSearchQueryId)) {
                        return;
                    }
                    // Clearing the id marks that no search is pending, which lets getView request
                    // the next page.
                    currentSearchQueryId = null;
                    if (getActivity() != null) {
                        setSpinnerVisibility(View.INVISIBLE);
                        if (throwable != null) {
                            LOG.error("search overlays failed:", throwable);
                            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_search_failed, throwable);
                        } else {
                            if (arrayAdapter == null) {
                                LOG.error("No list adapter");
                            } else {
                                // A full page of 20 means more items may exist, and a page of 7
                                // ends paging. If the total is an exact multiple, such as 40, the
                                // third request returns 0 items and ends paging then.
                                gotAllSearchObjects = results.size() != pageSize;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The adapter is changed only on the UI thread, whichever
                                        // thread delivered the result.
                                        arrayAdapter.addAll(results);
                                        notifyAdapterOfDataChange();
                                    }
                                });
                            }
                        }
                    }
                }
            });
        } catch(RentatixException rentatixException) {
            LOG.error("Failed to get localContentService.listAuras, errorType: ", rentatixException);
            setSpinnerVisibility(View.INVISIBLE);
            ErrorDialog.showErrorDialog(getActivity(),R.string.rentatix_error_dialog,rentatixException);
        }
    }

    private void getThumbnail(final String id) {
        // The id is recorded before the request so that getView does not repeat it while it is
        // pending. Every outcome clears it, which lets a failed thumbnail be requested again on a
        // later getView.
        currentThumbQueryId = id;
        setSpinnerVisibility(View.VISIBLE);
        try {
            queryService.getThumbnail(id, null, new ResultHandler<Bitmap>() {
                @Override
                public void handleResult(Bitmap result, Throwable throwable) {
                    setSpinnerVisibility(View.INVISIBLE);
                    if (throwable != null) {
                        LOG.error("getThumbnail failed:", throwable);
                        currentThumbQueryId = null;
                    } else {
                        // Caching the result means the next getView for this id shows it directly,
                        // without another request.
                        thumbMap.put(id, result);
                        currentThumbQueryId = null;
                        // Triggers a redraw so that visible cells pick up the newly cached
                        // thumbnail.
                        notifyAdapterOfDataChange();
                    }
                }
            });
        }catch(RentatixException rentatixException){
            LOG.error("Failed to get thumbnail, errorType: ", rentatixException);
            currentThumbQueryId = null;
            setSpinnerVisibility(View.INVISIBLE);
            ErrorDialog.showErrorDialog(getActivity(),R.string.rentatix_error_dialog,rentatixException);
        }
    }

}

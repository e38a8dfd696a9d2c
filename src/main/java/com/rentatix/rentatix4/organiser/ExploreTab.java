/*
 * Shows a three-column grid of aura ids, filled first from local content in pages of 100 and then
 * from universal channels, where channels come in pages of 20 and each channel's auras also come
 * in pages of 20. The adapter's getView binds cached names and thumbnails from concurrent maps,
 * starts a fetch for whichever is missing, and asks for the next page when the last cell is bound.
 * The gettingAuras flag keeps page loads from overlapping, and the channel lists and per-channel
 * map hold the paging offsets. onCreate must look up the services before onCreateView starts the
 * first load. Broadcast receivers reload the grid on subscription changes, drop or refresh auras
 * that were deleted or edited, and resume paging when the network comes back.
 */
package com.rentatix.rentatix4.organiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.FirstTimeWalkthroughHelper;
import com.rentatix.rentatix4.util.FragmentBackPressedListener;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.LocalContentService;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.RelationService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SyncService;
import com.rentatix.aurasmasdk.UniversalService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExploreTab extends Fragment implements FragmentBackPressedListener {
    private static final ALog LOG = new ALog("ExploreTab");

    /**
     * Looked up in onCreate; the loaders test some of these for null before use.
     */
    private SyncService syncService;
    private QueryService queryService;
    private RelationService relationService;
    private LocalContentService localContentService;
    private UniversalService universalService;

    /**
     * Holds aura ids in display order; each cell's text and image come from auraMap and thumbMap,
     * keyed by that id.
     */
    private ArrayAdapter<String> organiserImageAdapter;
    /**
     * Created in onCreate, which runs on the main thread, so every runnable posted here runs on
     * the main thread, including those posted from service callbacks.
     */
    private Handler handler;

    /**
     * Id of the last thumbnail request started, cleared by its callback on success or failure;
     * getView skips a new request only for this one id, and starting a request for another id
     * overwrites it.
     */
    private volatile String currentThumbQueryId;
    /**
     * Same role as currentThumbQueryId, for aura name lookups done by getAura.
     */
    private volatile String currentAuraQueryId;
    /**
     * Set once a channel page returns fewer than 20 ids; fetchAuras resets it to false to start
     * paging over.
     */
    private volatile boolean gotAllChannels;
    /**
     * True while a local listing, a channel listing or a channel's aura listing is in flight;
     * getView checks it so binding the last cell does not start a second page load.
     */
    private volatile boolean gettingAuras;

    /**
     * Every channel id fetched so far; its size is the skip for the next channel page.
     */
    private List<String> channelIds =  Collections.synchronizedList(new ArrayList<String>());
    /**
     * Queue of channels that may still have auras to fetch; only the head is worked on, and a
     * channel leaves the queue when its page comes back short.
     */
    private List<String> channelIdsToGet =  Collections.synchronizedList(new ArrayList<String>());
    /**
     * Thumbnails by aura id, filled by getThumbnail; fetchAuras does not clear this map, so
     * thumbnails survive a refresh.
     */
    private Map<String, Bitmap> thumbMap = new ConcurrentHashMap<String, Bitmap>();
    /**
     * Aura objects by id, filled by getAura and also kept across fetchAuras; an edit or delete
     * broadcast removes the entry.
     */
    private Map<String, Aura> auraMap  = new ConcurrentHashMap<String, Aura>();
    /**
     * Auras received so far for each channel; the list's size is the skip for that channel's next
     * page.
     */
    private Map<String, List<String>> channelToAuraMap  = new ConcurrentHashMap<String, List<String>>();

    /**
     * Set while a preview dialog is open so a second tap does not open another; onResume and
     * fragmentBecameLive clear it.
     */
    private boolean exploreIsHidden;

    /**
     * Last state seen by connectivityReceiver; null until the first broadcast arrives.
     */
    private NetworkInfo.State connectionState;

    /**
     * Kept in a field so onDestroyView can remove the same instance that onCreateView added.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.myLooper());

        try {
            // An exception stops the remaining lookups, and every service after the failing one
            // stays null, and the loads that would use them stop before they start.
            queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            relationService = RelationService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            universalService = UniversalService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            localContentService = LocalContentService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            syncService = SyncService.getService(RentatixContextHolder.getRentatixContext(getContext()));
        } catch (RentatixException e) {
            LOG.error("Error getting services:", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View exploreView = inflater.inflate(R.layout.rentatix_explore_tab, container, false);
        // Shows or hides the first-time walkthrough overlay before the grid is set up.
        setupFTWT(exploreView);

        Button viewFinderButton = (Button) exploreView.findViewById(R.id.rentatix_viewfinderButton);
        viewFinderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchViewFinder(v);
            }
        });

        HeaderGridView gridView = (HeaderGridView) exploreView.findViewById(R.id.rentatix_explore_gridview);

        organiserImageAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rentatix_grid_cell) {
            @NonNull
            @Override
            public View getView(int position, View convertView,
                                @NonNull ViewGroup parent) {

                // With the fragment detached no cell is built, and the recycled view is handed
                // back as it is.
                if (getActivity() == null) {
                    return convertView;
                }

                ViewGroup gridCell;

                if (convertView == null) {
                    gridCell = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.rentatix_grid_cell, parent, false);
                } else {
                    gridCell = (ViewGroup) convertView;
                }

                final String auraId = getItem(position);

                if (auraId == null) {
                    return gridCell;
                }

                // A recycled cell still carries the listener of the id it showed before, so the
                // listener is set again on every bind.
                gridCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAuraDetails(auraId);
                    }
                });

                // A cached name is shown at once; otherwise the text is blanked and a lookup
                // starts, and its callback refreshes the adapter so this cell binds again with the
                // name. If the id is already the one in flight, no second request is made.
                if (auraMap.containsKey(auraId)) {
                    TextView textView = (TextView) gridCell.findViewById(R.id.rentatix_grid_cell_text);
                    textView.setText(auraMap.get(auraId).getName());
                } else {
                    if (!auraId.equals(currentAuraQueryId)) {
                        getAura(auraId);
                    }
                    TextView textView = (TextView) gridCell.findViewById(R.id.rentatix_grid_cell_text);
                    textView.setText("");
                }

                if (thumbMap.containsKey(auraId)) {
                    ImageView image = (ImageView) gridCell.findViewById(R.id.rentatix_grid_cell_image);
                    image.setImageBitmap(thumbMap.get(auraId));
                    gridCell.findViewById(R.id.rentatix_grid_cell_image).setVisibility(View.VISIBLE);
                } else {
                    ImageView image = (ImageView) gridCell.findViewById(R.id.rentatix_grid_cell_image);
                    // Clearing the bitmap stops a recycled cell from showing the previous aura's
                    // thumbnail while this one loads.
                    image.setImageBitmap(null);
                    if (!auraId.equals(currentThumbQueryId)) {
                        getThumbnail(auraId);
                    }
                }

                //Paging: the queued channel's next page, or the next page of channels
                if (position == this.getCount() - 1) {
                    // For example, with 45 ids loaded, binding position 44 while the queue is
                    // empty, gotAllChannels is false and nothing is loading calls
                    // getNextUniversalAuras, which fetches the next 20 channels.
                    if ((!channelIdsToGet.isEmpty() || !gotAllChannels) && !gettingAuras) {
                        getNextUniversalAuras();
                    }
                }


                return gridCell;
            }
        };

        View searchView = inflater.inflate(R.layout.rentatix_search_header, null);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof OrganiserFragmentActivity) {
                    ((OrganiserFragmentActivity) getActivity()).launchSearch();
                }
            }
        });
        gridView.addHeaderView(searchView);
        gridView.setAdapter(organiserImageAdapter);
        // The header cell spans the row above these three columns.
        gridView.setNumColumns(3);

        // The callback does nothing; the listener is only added here and removed in onDestroyView.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }
        };
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Listen for auras being edited or deleted.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(auraChangedReceiver, new IntentFilter("com.rentatix.rentatix.auraedited"));

        // A pull asks the sync service to sync, then reloads with a 1000 ms delayForNewAuras
        // before the local listing starts.
        SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) exploreView.findViewById(R.id.rentatix_explore_refresh_pull);
        pullToRefresh.setColorSchemeResources(R.color.rentatix_themeColor);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (syncService != null) {
                    syncService.syncNow();
                }
                fetchAuras(1000);
            }
        });

        // Initial load with no extra delay after the reset.
        fetchAuras(0);

        // Registered on the activity, not on LocalBroadcastManager, so it is unregistered through
        // the activity in onDestroyView.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return exploreView;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets super.onDestroyView still run. When the activity is gone,
        // nothing is unregistered.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(subscriptionReceiver);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(auraChangedReceiver);
                getActivity().unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException e) {
                LOG.error("Error calling unregisterReceiver on broadcast receivers", e);
            }
        }
        super.onDestroyView();
    }

    /**
     * Until the walkthrough is marked done, the overlay covers the tab. Tapping the overlay hides
     * it and starts the create flow but does not mark it done, so it shows again on the next view;
     * only the skip button marks it done.
     */
    private void setupFTWT(View parentView) {

        final View ftwt = parentView.findViewById(R.id.rentatix_ftwt_explore);

        if (!FirstTimeWalkthroughHelper.isFTWTDone(getContext())) {

            ftwt.setVisibility(View.VISIBLE);
            ftwt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    if (getActivity() != null && getActivity() instanceof OrganiserFragmentActivity) {
                        ((OrganiserFragmentActivity) getActivity()).startCreate(v);
                    }
                }
            });

            Button skipButton = (Button) parentView.findViewById(R.id.rentatix_ftwt_skip);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ftwt.setVisibility(View.GONE);
                    FirstTimeWalkthroughHelper.markFTWT(getContext());
                }
            });

        } else {
            ftwt.setVisibility(View.GONE);
        }
    }

    /**
     * getView must be non-null, so this only works between onCreateView and onDestroyView.
     */
    public void hideFTWT() {
        View ftwt = getView().findViewById(R.id.rentatix_ftwt_explore);
        ftwt.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        exploreIsHidden = false;
        getActivity().setTitle(R.string.rentatix_browse_tab_name);
        // Unregistering first keeps repeated resumes from registering the receiver more than once.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(subscriptionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subscriptionReceiver, new IntentFilter("subscriptionChanged"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // popBackStack only queues a pop, so the count does not change while the loop runs; with 2
        // entries, two pops are queued and the stack ends empty.
        for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * After 50 ms the grid and all paging state are reset on the main thread, and after
     * delayForNewAuras more the local listing restarts at skip 0; from pull-to-refresh that is
     * about 1050 ms.
     */
    private void fetchAuras(final int delayForNewAuras) {
        // syncService is assigned last in onCreate, so a non-null value means none of the earlier
        // lookups threw.
        if (getActivity() == null || syncService == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                organiserImageAdapter.clear();
                notifyAdapterOfDataChange();
                channelIds.clear();
                channelIdsToGet.clear();
                channelToAuraMap.clear();
                gotAllChannels = false;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        getLocalAuras(0);
                    }
                }, delayForNewAuras);
            }
        }, 50);
    }

    /**
     * Can be called from any thread; the change is posted to the UI thread and skipped once the
     * view is gone.
     */
    private void setSpinnerVisibility(final int visibility) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        View gridSpinner = getView().findViewById(R.id.rentatix_explore_grid_spinner);
                        SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.rentatix_explore_refresh_pull);

                        if (gridSpinner != null && pullToRefresh != null) {
                            // Leave the grid spinner alone while pull-to-refresh shows its own indicator
                            if (!pullToRefresh.isRefreshing()) {
                                gridSpinner.setVisibility(visibility);
                            }

                            // Any hide also ends the pull-to-refresh indicator, which set by
                            // itself would keep spinning.
                            if (visibility != View.VISIBLE) {
                                pullToRefresh.setRefreshing(false);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads local auras 100 at a time. A full page asks for the next one right away, and a short
     * page hands over to the universal channels. For example, 230 local auras take calls at skip
     * 0, 100 and 200, and the 30 from the last call lead to getNextUniversalAuras; exactly 200
     * take a third call that returns 0.
     */
    private void getLocalAuras(final int skip) {
        try {
            gettingAuras = true;
            ListOptions listOptions = new ListOptions(false, true, false, 100, skip);
            localContentService.listAuras(listOptions, new ResultHandler<List<String>>() {
                @Override
                public void handleResult(final List<String> results, Throwable errorType) {
                    gettingAuras = false;
                    if (getActivity() != null) {
                        if (errorType != null) {
                            setSpinnerVisibility(View.GONE);
                            LOG.error("localContentService.listAuras failed:", errorType);
                            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_auras_get_failed, errorType);
                            return;
                        }
                        if (organiserImageAdapter != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // getPosition is a linear search over the adapter, which keeps
                                    // an id from being added twice when pages overlap with ids
                                    // already shown.
                                    List<String> resultsNotAlreadyThere = new ArrayList<String>();
                                    for (String result : results) {
                                        if (organiserImageAdapter.getPosition(result) == -1) {
                                            resultsNotAlreadyThere.add(result);
                                        }
                                    }
                                    organiserImageAdapter.addAll(resultsNotAlreadyThere);
                                    notifyAdapterOfDataChange();
                                }
                            });

                            // The next page is requested at once, while the add above runs later
                            // on the UI thread, so pages may be added in a different order than
                            // they were fetched.
                            if (results.size() == 100) {
                                getLocalAuras(skip + 100);
                            } else {
                                getNextUniversalAuras();
                            }
                        }
                    }
                }
            });
        } catch (RentatixException rentatixException) {
            LOG.error("Failed to get localContentService.listAuras, errorType: ", rentatixException);
            gettingAuras = false;
            setSpinnerVisibility(View.GONE);
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_auras_get_failed, rentatixException);
        }
    }

    /**
     * Each call posts its own refresh 100 ms later on the main thread, so callers on any thread
     * may use it; several calls close together refresh several times.
     */
    private void notifyAdapterOfDataChange() {
        if (organiserImageAdapter != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    organiserImageAdapter.notifyDataSetChanged();
                }
            }, 100);
        }
    }

    /**
     * Works through the queued channel at the head before fetching more channels, and hides the
     * spinner once both sources are used up.
     */
    private void getNextUniversalAuras() {
        if (universalService == null) {
            return;
        }
        setSpinnerVisibility(View.VISIBLE);
        if (!channelIdsToGet.isEmpty()) {
            getAurasForChannel(channelIdsToGet.get(0));
        } else if (!gotAllChannels) {
            // The skip is the number of channels already held; after two full pages it is 40.
            getUniversalChannels(channelIds.size());
        } else {
            setSpinnerVisibility(View.GONE);
        }
    }

    /**
     * Adds each new page of channel ids to both the full list and the queue, then goes straight on
     * to the first queued channel's auras.
     */
    private void getUniversalChannels(final int skip) {
        gettingAuras = true;
        try {
            ListOptions listOptions = new ListOptions(false, true, false, 20, skip);
            universalService.listChannels(listOptions, new ResultHandler<List<String>>() {
                @Override
                public void handleResult(final List<String> result, Throwable errorType) {
                    gettingAuras = false;
                    if (errorType != null) {
                        setSpinnerVisibility(View.GONE);
                        LOG.error("getUniversalChannels failed:", errorType);
                        ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_auras_get_failed, errorType);
                        return;
                    } else {
                        channelIds.addAll(result);
                        channelIdsToGet.addAll(result);

                        // A page of 20 means more may follow; 7 means the end. An empty page also
                        // ends paging, and with the queue empty the spinner is then hidden.
                        gotAllChannels = (result.size() != 20);

                        getNextUniversalAuras();
                    }
                }
            });
        } catch (RentatixException rentatixException) {
            LOG.error("Failed to universal channels, errorType: ", rentatixException);
            gettingAuras = false;
            setSpinnerVisibility(View.GONE);
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_auras_get_failed, rentatixException);
        }
    }

    private void getAurasForChannel(final String id) {
        gettingAuras = true;
        // The skip is how many auras this channel has returned so far; after two full pages it is
        // 40.
        int skip = 0;
        if (channelToAuraMap.containsKey(id)) {
            skip = channelToAuraMap.get(id).size();
        }
        try {
            ListOptions listOptions = new ListOptions(false, true, false, 20, skip);
            relationService.listAurasForChannel(id, listOptions, new ResultHandler<List<String>>() {
                @Override
                public void handleResult(final List<String> results, Throwable errorType) {
                    if (getActivity() != null) {
                        gettingAuras = false;
                        // The spinner is hidden after every reply, even when paging goes on.
                        setSpinnerVisibility(View.GONE);

                        if (errorType != null) {
                            // Only logged; the channel stays at the head of the queue, so the next
                            // page request tries it again.
                            LOG.error("getAuras failed:", errorType);
                            return;
                        } else {
                            if (channelToAuraMap.containsKey(id)) {
                                channelToAuraMap.get(id).addAll(results);
                            } else {
                                // The first page's list is stored, and later pages for this
                                // channel are appended to it.
                                channelToAuraMap.put(id, results);
                            }

                            // A short page means the channel is done; a full page keeps it queued,
                            // so the next last-cell bind fetches its next page.
                            if (results.size() != 20) {
                                channelIdsToGet.remove(id);
                            }

                            // An empty page adds nothing to bind, so no last-cell bind would
                            // follow; paging goes on at once with the next channel or channel
                            // page.
                            if (results.size() == 0) {
                                getNextUniversalAuras();
                            } else {
                                if (organiserImageAdapter != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            List<String> resultsNotAlreadyThere = new ArrayList<String>();
                                            for (String result : results) {
                                                if (organiserImageAdapter.getPosition(result) == -1) {
                                                    resultsNotAlreadyThere.add(result);
                                                }
                                            }
                                            organiserImageAdapter.addAll(resultsNotAlreadyThere);
                                            notifyAdapterOfDataChange();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });
        } catch (RentatixException rentatixException) {
            LOG.error("Failed to Auras for channel, errorType: ", rentatixException);
            gettingAuras = false;
            setSpinnerVisibility(View.GONE);
        }
    }

    /**
     * Caches the result in thumbMap and refreshes the adapter so the cell rebinds with the image;
     * failures are logged and the id is cleared so a later bind can try again.
     */
    private void getThumbnail(final String id) {
        currentThumbQueryId = id;
        try {
            queryService.getThumbnail(id, null, new ResultHandler<Bitmap>() {
                @Override
                public void handleResult(Bitmap result, Throwable errorType) {
                    if (errorType != null) {
                        LOG.error("getThumbnail failed:", errorType);
                        currentThumbQueryId = null;
                    } else {
                        thumbMap.put(id, result);
                        currentThumbQueryId = null;
                        notifyAdapterOfDataChange();
                    }
                }
            });
        } catch (RentatixException rentatixException) {
            LOG.error("Failed to get thumbnail, errorType: ", rentatixException);
            currentThumbQueryId = null;
        }
    }

    /**
     * Caches the aura in auraMap and refreshes the adapter so the cell's name appears; with the
     * service missing nothing is requested, and the cell stays blank.
     */
    private void getAura(final String id) {
        if (queryService == null) {
            return;
        }
        currentAuraQueryId = id;
        try {
            queryService.getAura(id, null, new ResultHandler<Aura>() {
                @Override
                public void handleResult(Aura result, Throwable errorType) {
                    if (errorType != null) {
                        LOG.error("getAura failed:", errorType);
                        currentAuraQueryId = null;
                    } else {
                        auraMap.put(id, result);
                        currentAuraQueryId = null;
                        notifyAdapterOfDataChange();
                    }
                }
            });
        } catch (RentatixException rentatixException) {
            LOG.error("Failed to Aura, errorType: ", rentatixException);
            currentAuraQueryId = null;
        }
    }

    /**
     * Synchronized together with exploreIsHidden so only the first tap opens a preview until the
     * flag is cleared. The dialog gets the channel id and thumbnail from the caches, either of
     * which may be null if not yet loaded.
     */
    private synchronized void showAuraDetails(final String auraId) {
        if (getActivity() == null || exploreIsHidden) {
            return;
        }

        exploreIsHidden = true;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    Aura aura = auraMap.get(auraId);
                    AuraPreviewDialogFragment newFragment = AuraPreviewDialogFragment
                        .newInstance(auraId,
                                (aura == null ? null : aura.getChannelId()),
                                thumbMap.get(auraId),
                                false);

                    // The dialog is given this fragment as its target, with request code 12.
                    newFragment.setTargetFragment(ExploreTab.this, 12);
                    newFragment.show(getActivity().getSupportFragmentManager(), "AuraPreview");
                }
            }
        });
    }

    @Override
    public void fragmentBecameLive() {
        // Clearing the flag lets a tap open a preview again once the tab is live.
        exploreIsHidden = false;
        if (getActivity() != null) {
            getActivity().setTitle(R.string.rentatix_browse_tab_name);
        }
    }

    public void launchViewFinder(View button) {
        if (getActivity() != null && getActivity() instanceof OrganiserFragmentActivity) {
            ((OrganiserFragmentActivity) getActivity()).launchViewfinder();
        }
    }

    /**
     * Registered in onResume; an intent with either extra reloads the whole grid.
     */
    private BroadcastReceiver subscriptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("newSubscription") || intent.hasExtra("newUnsubscription")) {
                fetchAuras(0);
            }
        }
    };

    /**
     * A delete of either kind removes the id from the grid and the name cache. An edit drops the
     * cached aura and fetches it again, which also marks it in flight so getView does not request
     * it twice; the cached thumbnail is kept.
     */
    private BroadcastReceiver auraChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("auraDeleted")) {
                String auraId = intent.getStringExtra("auraDeleted");
                removeAura(auraId);
            } else if (intent.hasExtra("auraDeletedFromOverlays")) {
                String auraId = intent.getStringExtra("auraDeletedFromOverlays");
                removeAura(auraId);
            } else if (intent.hasExtra("auraEditedAuraId")) {
                String auraId = intent.getStringExtra("auraEditedAuraId");
                if (auraMap != null) {
                    auraMap.remove(auraId);
                }
                getAura(auraId);
            }
        }
    };

    /**
     * Runs on the UI thread because it changes the adapter; ArrayAdapter.remove removes the first
     * match, and the dedup on add leaves one at most.
     */
    private void removeAura(final String auraId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (organiserImageAdapter != null) {
                        organiserImageAdapter.remove(auraId);
                        notifyAdapterOfDataChange();
                    }
                    if (auraMap != null) {
                        auraMap.remove(auraId);
                    }
                }
            });
        }
    }

    /**
     * Paging resumes only on a change from DISCONNECTED to CONNECTED. The first broadcast finds
     * connectionState null and only records the state, so a connection that exists at registration
     * does not trigger a load.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if (NetworkInfo.State.DISCONNECTED.equals(connectionState)) {
                        getNextUniversalAuras();
                    }

                    connectionState = NetworkInfo.State.CONNECTED;
                } else if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                    connectionState = NetworkInfo.State.DISCONNECTED;
                }
            }
        }
    };
}

/*
 * Shows the signed-in user's owned auras as a grid of cells, paging the data in from remote
 * services as the user scrolls. fetchAuras resets state and calls getOwnedChannels, which collects
 * owned channel ids 100 at a time into a queue. getNextOwnedAuras and getAurasForChannel then
 * drain that queue 20 aura ids at a time into the adapter, and getView asks for the next page when
 * the last cell is drawn. Each cell's name and thumbnail are fetched lazily into shared caches. A
 * long press puts one cell into edit mode: delete goes through a confirm dialog, and move goes
 * through MoveToChannelActivity, whose answer comes back as a local broadcast. Service callbacks
 * may arrive off the UI thread, so view work is posted through runOnUiThread or the handler.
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
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.CustomAlertDialog;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.EditService;
import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.OwnedService;
import com.rentatix.aurasmasdk.QueryOptions;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.RelationService;
import com.rentatix.aurasmasdk.RemoveService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This represents the my auras me fragment in the View auras screen
 * It shows a grid of auras owned by the logged in user in a grid
 * long press will put the grid into edit mode and show move and delete buttons on the selected item
 */
public class MyAurasMeTab extends Fragment {
    private static final ALog LOG = new ALog("MyAurasMeTab");

    /**
     * Last connectivity state seen by connectivityReceiver. It is null until the first broadcast,
     * so a refetch only follows a recorded DISCONNECTED.
     */
    private NetworkInfo.State connectionState;
    /**
     * True while a channel or aura page load is in flight. fetchAuras and the paging check in
     * getView read it so a second load is not started, and every result or error path of a load
     * sets it back to false.
     */
    private volatile boolean gettingAuras;
    /**
     * Together with mSelectedAuraId, this picks the single cell that shows the move and delete
     * buttons. Any tap on a cell, a tap on blank grid space, or onPause clears it.
     */
    private volatile boolean inEditMode;
    private ArrayAdapter<String> myAurasAdapter;
    private String mSelectedAuraId = "";
    private QueryService queryService;
    private List<String> channelIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Queue of channel ids whose auras are not yet fully paged in. Only the head is queried, and a
     * channel leaves the queue once a page for it comes back with fewer than 20 ids.
     */
    private List<String> channelIdsToGet = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Thumbnail cache keyed by aura id, filled by getThumbnail and read by getView and
     * showAuraPreview. fetchAuras does not clear it, so cached images survive a refetch.
     */
    private Map<String, Bitmap> thumbMap = new ConcurrentHashMap<>();
    /**
     * Loaded Aura objects keyed by id. They supply cell names and the current channel id for moves
     * and previews, and onChannelToMove replaces an entry after a move.
     */
    private Map<String, Aura> auraMap = new ConcurrentHashMap<>();
    /**
     * Aura ids fetched so far per channel id. The size of each list is the skip offset for that
     * channel's next page.
     */
    private Map<String, List<String>> channelToAuraMap = new ConcurrentHashMap<>();
    /**
     * Bound to the looper of the thread running onCreate, which is the UI thread for a fragment,
     * so the delayed posts below run there.
     */
    private Handler handler;
    /**
     * Id of the one aura lookup in flight, or null. getView skips starting a second request for
     * this same id, and any result or error resets it. A different id can still start its own
     * request in parallel.
     */
    private volatile String currentAuraQueryId;
    /**
     * Same role as currentAuraQueryId, but for thumbnail requests.
     */
    private volatile String currentThumbQueryId;
    private OwnedService ownedService;
    private RelationService relationService;
    private EditService editService;
    private RemoveService removeService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.myLooper());
        LOG.debug("onCreate fragment id is " + getId() + ", Tag is " + getTag());
        try {
            // All services come from the same context in order. If any lookup throws, that service
            // and every one after it stay null; editService is last, so fetchAuras then returns
            // early and no load starts.
            queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            relationService = RelationService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            ownedService = OwnedService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            removeService = RemoveService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            editService = EditService.getService(RentatixContextHolder.getRentatixContext(getContext()));
        }
        catch (RentatixException e) {
            LOG.error("Failed to get services, errorType: ", e, new Object[0]);
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_error_dialog, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.rentatix_my_auras_me_tab, container, false);
        final GridView gridView = (GridView) v.findViewById(R.id.rentatix_myAuras_gridview);

        // The adapter holds only aura id strings. getView binds each id to its name, thumbnail and
        // edit buttons from the caches, and starts fetches for whatever is missing.
        myAurasAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rentatix_grid_cell) {


            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view;

                // When the fragment is detached, the recycled view is handed back unbound.
                if (getActivity() == null) {
                    view = convertView;
                } else {
                    if (convertView == null) {
                        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                        view = layoutInflater.inflate(R.layout.rentatix_grid_cell, parent, false);
                    } else {
                        view = convertView;
                    }
                    final String auraId = getItem(position);
                    if (auraId != null) {
                        // Listeners are set again on every bind because recycled views would
                        // otherwise keep the handlers of the aura they showed before. In edit
                        // mode, a tap on any cell only leaves edit mode and does not open the
                        // preview.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //if in edit mode turn it off
                                if (inEditMode) {
                                    inEditMode = false;
                                    notifyAdapterOfDataChange();
                                } else {
                                    showAuraPreview(auraId);
                                }
                            }
                        });
                        // Returning true consumes the long press, so the click listener does not
                        // also fire and open the preview.
                        view.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                inEditMode = true;
                                mSelectedAuraId = auraId;
                                notifyAdapterOfDataChange();
                                return true;
                            }
                        });
                        // The selected id is matched ignoring case; every other cell hides its
                        // buttons, which also resets recycled views.
                        if ((inEditMode) && (auraId.equalsIgnoreCase(mSelectedAuraId))) {
                            view.findViewById(R.id.rentatix_explore_edit_move).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.rentatix_explore_edit_delete).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.rentatix_explore_edit_move).setVisibility(View.GONE);
                            view.findViewById(R.id.rentatix_explore_edit_delete).setVisibility(View.GONE);
                        }
                        view.findViewById(R.id.rentatix_explore_edit_move).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View btn) {
                                startMoveAura(auraId);
                            }
                        });
                        view.findViewById(R.id.rentatix_explore_edit_delete).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View btn) {
                                askDeleteAura(auraId);
                            }
                        });

                        // When the name is not cached yet, the text is cleared so a recycled cell
                        // does not show the previous aura's name. Once getAura fills the cache, it
                        // triggers a refresh that rebinds the cell.
                        if (auraMap.containsKey(auraId)) {
                            ((TextView) view.findViewById(R.id.rentatix_grid_cell_text)).setText(auraMap.get(auraId).getName());
                        } else {
                            // Skipped only when this exact id is the one already being queried.
                            if (!auraId.equals(currentAuraQueryId)) {
                                getAura(auraId);
                            }
                            ((TextView) view.findViewById(R.id.rentatix_grid_cell_text)).setText("");
                        }
                        if (thumbMap.containsKey(auraId)) {
                            ((ImageView) view.findViewById(R.id.rentatix_grid_cell_image)).setImageBitmap(thumbMap.get(auraId));
                            view.findViewById(R.id.rentatix_grid_cell_image).setVisibility(View.VISIBLE);
                        } else {
                            //set current image to null so that the old image from a previous (recycled view) won't show up
                            ((ImageView) view.findViewById(R.id.rentatix_grid_cell_image)).setImageBitmap(null);
                            if (!auraId.equals(currentThumbQueryId)) {
                                getThumbnail(auraId);
                            }
                        }
                        // Trigger the next query of owned auraIds if this is the last item
                        // and if there are more
                        if ((position == getCount() - 1) && (! channelIdsToGet.isEmpty()) && (!gettingAuras)) {
                            getNextOwnedAuras();
                        }
                    }

                }
                return view;
            }

        };
        gridView.setAdapter(myAurasAdapter);

        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // pointToPosition returns -1 when the touch is over no cell, and only ACTION_DOWN
                // counts. Returning false lets the grid still handle scrolling and clicks.
                if ((gridView.pointToPosition((int) event.getX(), (int) event.getY()) == -1) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                    //in edit mode and we have clicked on a blank space so turn off edit mode
                    if (inEditMode) {
                        inEditMode = false;
                        notifyAdapterOfDataChange();
                    }
                }

                return false;
            }
        });


        // The empty-state view stays hidden until showNoAuras finds no channels or no auras.
        v.findViewById(R.id.rentatix_no_auras_view).setVisibility(View.INVISIBLE);

        // Registered here and unregistered in onDestroyView. This fragment also sends on the
        // auraedited action, but its receiver only reacts to the auraDeletedFromOverlays extra, so
        // its own deleted or edited broadcasts are ignored here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(auraRemovedReceiver,
                new IntentFilter("com.rentatix.rentatix.auraedited"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(movetoChannelReceiver, new IntentFilter("com.rentatix.rentatix.movetochannel"));
        // Connectivity changes are system broadcasts, so this receiver is registered on the
        // activity rather than the local manager.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        fetchAuras();

        return v;
    }

    /**
     * Posts the refresh 100 ms later on the handler, so callbacks on any thread can call it. Each
     * call posts its own refresh.
     */
    private void notifyAdapterOfDataChange() {
        if (myAurasAdapter != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    myAurasAdapter.notifyDataSetChanged();
                }
            }, 100);
        }
    }

    /**
     * Full reload. gettingAuras is set before the delayed post, so a second call within the 50 ms
     * returns early. The posted work clears the adapter and the channel bookkeeping but keeps
     * auraMap and thumbMap as caches.
     */
    private void fetchAuras() {
        if ((getActivity() == null) || (gettingAuras) || (editService == null)) {
            return;
        }

        gettingAuras = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                myAurasAdapter.clear();
                channelIds.clear();
                channelIdsToGet.clear();
                channelToAuraMap.clear();
                // Collects every owned channel id across pages; its size is the offset for the
                // next channel page.
                final List<String> tempList = new ArrayList<String>(0);
                getOwnedChannels(tempList);
            }
        }, 50);


    }

    private void getOwnedChannels(final List<String> tempList) {
        setSpinnerVisibility(View.VISIBLE);

        try {
            // Pages of 100 channels, skipping those already collected. After a first full page,
            // tempList holds 100, so the next request skips 100.
            ListOptions listOptions = new ListOptions(true, false, false, 100, tempList.size());
            ownedService.listChannels(listOptions, new ResultHandler<List<String>>() {
                @Override
                public void handleResult(List<String> result, Throwable throwable) {
                    if (throwable != null) {
                        LOG.error("getUniversalChannels failed:", throwable, new Object[0]);
                        gettingAuras = false;
                        setSpinnerVisibility(View.GONE);
                        ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_auras_get_failed, throwable);
                    } else {
                        tempList.addAll(result);
                        channelIdsToGet.addAll(result);
                        // A full page may mean more channels remain. For example, 250 channels
                        // take requests at offsets 0, 100 and 200; the third returns 50 and paging
                        // stops. An exact multiple of 100 costs one extra request that returns
                        // nothing.
                        if (result.size() == 100) {
                            getOwnedChannels(tempList);
                        } else {
                            // No owned channels at all means nothing to show, so the empty-state
                            // view appears.
                            if (tempList.size() == 0) {
                                showNoAuras();
                            } else {
                                getNextOwnedAuras();
                            }
                        }

                    }
                }
            });
        }
        catch (RentatixException e) {
            LOG.error("Failed to owned channels, errorType: ", e, new Object[0]);
            gettingAuras = false;
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_auras_get_failed, e);
        }
    }

    /**
     * When detached, only the load flag is cleared. Otherwise the spinner is hidden, the
     * empty-state view is shown and the flag is cleared on the UI thread.
     */
    private void showNoAuras() {
        if (getActivity() == null || getView() == null) {
            gettingAuras = false;
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSpinnerVisibility(View.GONE);
                    getView().findViewById(R.id.rentatix_no_auras_view).setVisibility(View.VISIBLE);
                    gettingAuras = false;
                }
            });

        }
    }

    /**
     * Always queries the head of the channel queue. An empty queue means everything is loaded, so
     * the load flag and spinner are reset.
     */
    private void getNextOwnedAuras() {
        if (!channelIdsToGet.isEmpty()) {
            setSpinnerVisibility(View.VISIBLE);
            getAurasForChannel(channelIdsToGet.get(0));
        } else {
            gettingAuras = false;
            setSpinnerVisibility(View.GONE);
        }
    }

    /**
     * Fetches the next 20 aura ids of one channel, skipping the ids already held for it. For a
     * channel with 45 auras, the requests use skip 0, 20 and 40; the last returns 5, so the
     * channel leaves the queue.
     */
    private void getAurasForChannel(final String id) {
        gettingAuras = true;
        int skip = 0;
        if (channelToAuraMap.containsKey(id)) {
            skip = channelToAuraMap.get(id).size();
        }
        try {
            ListOptions listOptions = new ListOptions(false, true, false, 20, skip);
            relationService.listAurasForChannel(id, listOptions, new ResultHandler<List<String>>() {
                @Override
                public void handleResult(final List<String> results, Throwable throwable) {
                    // If we are no longer attached, don't do anything
                    if (getActivity() == null) {
                        gettingAuras = false;
                        return;
                    }
                    if (throwable != null) {
                        LOG.error("getAuras failed:", throwable, new Object[0]);
                        //todo check this throwable
                        setSpinnerVisibility(View.GONE);
                        gettingAuras = false;
                        ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_auras_get_failed, throwable);
                    } else {
                        if (channelToAuraMap.containsKey(id)) {
                            channelToAuraMap.get(id).addAll(results);
                        } else {
                            // The returned list itself becomes this channel's entry, and later
                            // pages are appended to it.
                            channelToAuraMap.put(id, results);
                        }
                        // A page shorter than 20 means the channel is exhausted. A page of exactly
                        // 20 keeps it at the head, so the next request continues it.
                        if (results.size() != 20) {
                            channelIdsToGet.remove(id);
                        }
                        if (myAurasAdapter == null) {
                            gettingAuras = false;
                            setSpinnerVisibility(View.GONE);
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Adapter changes run on the UI thread because ArrayAdapter
                                    // notifies its views.
                                    myAurasAdapter.addAll(results);
                                    notifyAdapterOfDataChange();
                                    // Three outcomes: nothing queued and an empty grid shows the
                                    // empty state; an empty page moves straight to the next
                                    // channel, since it added no cell whose drawing could trigger
                                    // paging; otherwise the load ends until getView reaches the
                                    // last cell.
                                    if ((channelIdsToGet.size() == 0) && (myAurasAdapter.getCount() == 0)) {
                                        showNoAuras();

                                        setSpinnerVisibility(View.GONE);
                                    } else if (results.size() == 0) {
                                        //the previous set of auras was empty so get the next set
                                        getNextOwnedAuras();

                                    } else {
                                        gettingAuras = false;
                                        setSpinnerVisibility(View.GONE);
                                    }

                                }
                            });
                        }

                    }
                }
            });
        }
        catch (RentatixException e) {
            LOG.error("Failed to Auras for channel, errorType: ", e, new Object[0]);
            gettingAuras = false;
            setSpinnerVisibility(View.GONE);
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_auras_get_failed, e);
        }
    }

    /**
     * Loads one thumbnail into thumbMap and refreshes the grid so the waiting cell rebinds. A
     * failure only clears the in-flight marker, so a later bind of that cell asks again.
     */
    private void getThumbnail(final String id) {
        currentThumbQueryId = id;
        try {
            queryService.getThumbnail(id, null, new ResultHandler<Bitmap>() {
                @Override
                public void handleResult(Bitmap result, Throwable throwable) {
                    if (throwable != null) {
                        LOG.error("getThumbnail failed:", throwable, new Object[0]);
                        //todo check this throwable
                        currentThumbQueryId = null;
                    } else {
                            thumbMap.put(id, result);
                            currentThumbQueryId = null;
                        notifyAdapterOfDataChange();
                    }
                }
            });
        }
        catch (RentatixException e) {
            LOG.error("Failed to get thumbnail, errorType: ", e, new Object[0]);
            currentThumbQueryId = null;
        }
    }

    /**
     * Loads one aura into auraMap for its cell name and channel id. As with thumbnails, a failure
     * just clears the in-flight marker so the next bind retries.
     */
    private void getAura(final String id) {
        currentAuraQueryId = id;
        try {
            queryService.getAura(id, null, new ResultHandler<Aura>() {
                @Override
                public void handleResult(Aura result, Throwable throwable) {
                    if (throwable != null) {
                        LOG.error("getAura failed:", throwable, new Object[0]);
                        //todo check this throwable
                        currentAuraQueryId = null;

                    } else {
                        auraMap.put(id, result);
                        currentAuraQueryId = null;
                        notifyAdapterOfDataChange();
                    }
                }
            });
        }
        catch (RentatixException e) {
            LOG.error("Failed to Aura, errorType: ", e, new Object[0]);
            currentAuraQueryId = null;
        }
    }


    /**
     * deleteAura runs only when OK is pressed. Cancel, a back press or a touch outside just closes
     * the dialog, with no cancel action.
     */
    private void askDeleteAura(final String auraId) {
        //ask the user if they are sure about deletion
        if (getActivity() != null) {
            Runnable deleteAura = new Runnable() {
                @Override
                public void run() {
                    deleteAura(auraId);
                }
            };
            CustomAlertDialog myAurasDeleteDialog = new CustomAlertDialog(getActivity(), R.string.rentatix_sure_delete_aura, deleteAura, null);
            myAurasDeleteDialog.setOkText(android.R.string.ok);
            myAurasDeleteDialog.setCancelText(android.R.string.cancel);
            myAurasDeleteDialog.setCancelable(true);
            myAurasDeleteDialog.setCanceledOnTouchOutside(true);
            myAurasDeleteDialog.show();
        }
    }

    /**
     * Deletion takes two calls: the aura is fetched again with QueryOptions(true), and that object
     * is passed to removeService.removeAura. Every failure path leaves edit mode through
     * turnOffEditMode, which also hides the spinner, and shows an error. Success continues in
     * removeAuraFromGridAndNotify.
     */
    private void deleteAura(final String auraId) {
        setSpinnerVisibility(View.VISIBLE);

        final ResultHandler<String> deleteResultHandler = new ResultHandler<String>() {
            @Override
            public void handleResult(String result, Throwable throwable) {
                if (throwable != null) {

                    LOG.error("delete aura failed:", throwable, new Object[0]);
                    turnOffEditMode();
                    ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_delete_failed, throwable);
                } else {
                    removeAuraFromGridAndNotify(auraId);
                }
            }
        };
        ResultHandler<Aura> getResultHandler = new ResultHandler<Aura>() {
            @Override
            public void handleResult(Aura result, Throwable throwable) {
                if (throwable != null) {
                    turnOffEditMode();
                    LOG.error("getAura for delete failed:", throwable, new Object[0]);
                    ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_delete_failed, throwable);
                } else {
                    try {
                        removeService.removeAura(result, deleteResultHandler);
                    }
                    catch (RentatixException e) {
                        turnOffEditMode();
                        LOG.error("delete aura failed:", e, new Object[0]);
                        ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_delete_failed, e);
                    }
                }
            }
        };

        try {
            queryService.getAura(auraId, new QueryOptions(true), getResultHandler);
        }
        catch (RentatixException e) {
            LOG.error("getAura for delete failed:", e, new Object[0]);
            turnOffEditMode();
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_delete_failed, e);
        }
    }

    /**
     * Besides the cell, the id is removed from every channel list, so each list's size still
     * counts only the ids held, and that size is the offset for the channel's next page.
     */
    private void removeAuraFromGridAndNotify(final String auraId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myAurasAdapter.remove(auraId);
                    for (List<String> auraIds : channelToAuraMap.values()) {
                        auraIds.remove(auraId);
                    }
                    turnOffEditMode();

                    Intent intent = new Intent();
                    // Tells other screens about the deletion under the auraDeleted extra, which
                    // this fragment's own receiver does not act on.
                    intent.setAction("com.rentatix.rentatix.auraedited");
                    intent.putExtra("auraDeleted", auraId);

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * Opens the channel picker with the aura's current channel, or null if the aura is not cached
     * yet. The chosen channel comes back through movetoChannelReceiver into onChannelToMove.
     */
    private void startMoveAura(final String auraId) {
        if (getActivity() != null) {
            Intent movetoChannelIntent = new Intent(getActivity(), MoveToChannelActivity.class);
            movetoChannelIntent.putExtra("auraid", auraId);
            Aura aura = auraMap.get(auraId);
            movetoChannelIntent.putExtra("channelId", aura == null ? null : aura.getChannelId());
            movetoChannelIntent.putExtra("myaurasMoveChannel", true);
            getActivity().startActivity(movetoChannelIntent);
        }
    }

    /**
     * Common end of move and delete. It hides the spinner, clears edit mode and redraws the cells
     * without their buttons.
     */
    private void turnOffEditMode() {
        setSpinnerVisibility(View.GONE);
        inEditMode = false;
        notifyAdapterOfDataChange();
    }


    /**
     * Moves an aura in three chained calls: getAura, then editAura with the target channel, then
     * getAura again to refresh the cache. It returns early when an id is null, the aura is not
     * cached, or the target is its current channel.
     */
    public void onChannelToMove(final String channelId, final String auraId) {
        LOG.debug("onChannelToMove called");
        if ((auraId == null) || (channelId == null) || (auraMap.get(auraId) == null) || (auraMap.get(auraId).getChannelId().equals(channelId))) {
            // no need to continue, either we don't have an aura id or the new channel is the same as the old one
            LOG.debug("new channel is the same as current channel, no need to continue");
            turnOffEditMode();
            return;
        }
        setSpinnerVisibility(View.VISIBLE);
        final ResultHandler<Aura> getResultAgainHandler = new ResultHandler<Aura>() {
            @Override
            public void handleResult(Aura result, Throwable throwable) {
                if (throwable != null) {
                    LOG.error("getAura again for move failed:", throwable, new Object[0]);
                    ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_move_error, throwable);
                } else {
                    // Only the cached aura changes, so later previews and moves see the new
                    // channel id; the cell stays where it is in the grid.
                    auraMap.put(auraId, result);
                    if (getActivity() != null) {
                        // The toast text is built here because the activity may be gone by the
                        // time the posted runnable runs.
                        final String message = String.format(getActivity().getString(R.string.rentatix_channel_changed), result.getName());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setAction("com.rentatix.rentatix.auraedited");
                                intent.putExtra("auraEditedAuraId", auraId);

                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            }
                        });
                    }
                }
                // Reached on both branches, so edit mode ends even when the refresh fails.
                turnOffEditMode();
            }
        };

        final ResultHandler<String> editResultHandler = new ResultHandler<String>() {
            @Override
            public void handleResult(String result, Throwable throwable) {
                if (throwable != null) {
                    LOG.error("editAura failed:", throwable, new Object[0]);
                    turnOffEditMode();
                    ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_move_error, throwable);
                } else {
                    try {
                        queryService.getAura(auraId, new QueryOptions(true), getResultAgainHandler);
                    }
                    catch (RentatixException e) {
                        LOG.error("editAura failed:", e, new Object[0]);
                        turnOffEditMode();
                        ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_move_error, e);
                    }
                }
            }
        };

        final ResultHandler<Aura> getResultHandler = new ResultHandler<Aura>() {
            @Override
            public void handleResult(Aura result, Throwable throwable) {
                if (throwable != null) {
                    LOG.error("getAura for move failed:", throwable, new Object[0]);
                    turnOffEditMode();
                    ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_move_error, throwable);
                } else {
                    try {
                        editService.editAura(result, channelId, editResultHandler);
                    }
                    catch (RentatixException e) {
                        LOG.error("getAura for move aura failed:", e, new Object[0]);
                        turnOffEditMode();
                        ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_move_error, e);
                    }
                }
            }
        };


        try {
            queryService.getAura(auraId, new QueryOptions(true), getResultHandler);
        }
        catch (RentatixException e) {
            LOG.error("getAura for move failed:", e, new Object[0]);
            turnOffEditMode();
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_move_error, e);
        }
    }


    /**
     * Handles deletions made elsewhere by removing only the cell. Unlike
     * removeAuraFromGridAndNotify, it sends no broadcast and leaves channelToAuraMap untouched.
     */
    private void removeAuraFromGrid(final String auraId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (myAurasAdapter != null) {
                        myAurasAdapter.remove(auraId);
                        notifyAdapterOfDataChange();
                    }
                }
            });
        }
    }


    private BroadcastReceiver auraRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("auraDeletedFromOverlays")) {
                String auraId = intent.getStringExtra("auraDeletedFromOverlays");
                removeAuraFromGrid(auraId);
            }
        }
    };

    /**
     * Acts only when both the aura id and the channel id extras are present.
     */
    private BroadcastReceiver movetoChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.debug("movetochannel received in my auras ");
            if (intent.hasExtra("auraid")) {
                String auraId = intent.getStringExtra("auraid");

                if (intent.hasExtra("channelId")) {
                    String channelId = intent.getStringExtra("channelId");

                    onChannelToMove(channelId, auraId);
                }
            }
        }
    };


    /**
     * Refetches only on a change from DISCONNECTED to CONNECTED with no load running. From the
     * initial null state, a CONNECTED broadcast just records CONNECTED. After a broadcast flagged
     * with no connectivity records DISCONNECTED, the next connected broadcast reloads. A broadcast
     * without the flag that is not connected changes nothing.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                if ((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
                    if ((NetworkInfo.State.DISCONNECTED.equals(connectionState)) && (!gettingAuras)) {
                        fetchAuras();
                    }
                    connectionState = NetworkInfo.State.CONNECTED;
                } else if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY))  {
                    connectionState = NetworkInfo.State.DISCONNECTED;
                }
            }
        }
    };


    /**
     * Unregisters the three receivers registered in onCreateView. Context.unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered, and catching it lets
     * super.onDestroyView still run.
     */
    @Override
    public void onDestroyView() {
        LOG.debug("onDestroyView");
        if (getActivity() != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(auraRemovedReceiver);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(movetoChannelReceiver);
                getActivity().unregisterReceiver(connectivityReceiver);
            }
            catch (IllegalArgumentException e) {
                LOG.error("Error calling unregisterReceiver on broadcast receivers", e, new Object[0]);
            }
        }
        super.onDestroyView();
    }

    /**
     * Opens the preview dialog with the cached channel id and thumbnail, either of which is null
     * if not loaded yet. The activity is checked again inside the runnable because it can detach
     * before the runnable runs.
     */
    private synchronized void showAuraPreview(final String auraId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Aura a = auraMap.get(auraId);
                        AuraPreviewDialogFragment auraPreviewDialogFragment = AuraPreviewDialogFragment.newInstance(
                                auraId, a == null ? null : a.getChannelId(), thumbMap.get(auraId), false);
                        auraPreviewDialogFragment.setTargetFragment(MyAurasMeTab.this, 12);
                        auraPreviewDialogFragment.show(getActivity().getSupportFragmentManager(), "AuraPreview");
                    }
                }
            });
        }
    }


    /**
     * Edit mode is cleared without a redraw, so cells show no buttons the next time they bind.
     * popBackStack is asynchronous, so the count does not drop during the loop, and one pop is
     * queued per entry present at the start.
     */
    @Override
    public void onPause() {
        super.onPause();
        // turn off edit mode if it was on
        inEditMode = false;
        // pop every entry off the back stack
        for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Callable from any thread. It does nothing when the fragment is detached or its view or
     * spinner is gone.
     */
    private void setSpinnerVisibility(final int visibility) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((getView() != null) && (getView().findViewById(R.id.rentatix_myauras_grid_spinner) != null)) {
                        getView().findViewById(R.id.rentatix_myauras_grid_spinner).setVisibility(visibility);
                    }
                }
            });
        }
    }
}

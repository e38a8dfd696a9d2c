/*
 * Shows the overlays the signed-in user owns as a three-column grid, loading details lazily and
 * offering add, edit and delete actions. Opening the view pages through the owned-overlay ids with
 * OwnedService, and the adapter fetches each overlay's details and thumbnail through QueryService
 * only when its cell is first drawn, caching them in shared concurrent maps. Network callbacks may
 * run off the UI thread, so spinner, adapter and dialog updates are posted back with runOnUiThread
 * or the Handler. Deleting is a chain of callbacks: list the auras linked to the overlay, fetch
 * each, confirm, remove them one by one, then remove the overlay and its grid cell. The add button
 * opens two nested picker dialogs that start a camera or gallery activity on the host activity.
 */
package com.rentatix.rentatix4.create;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.CustomAlertDialog;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.OwnedService;
import com.rentatix.aurasmasdk.QueryOptions;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.RelationService;
import com.rentatix.aurasmasdk.RemoveService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceOverlaysTab extends Fragment
{
    private static final ALog LOG = new ALog("DeviceOverlaysTab");

    /**
     * Fragment tags for PhotoVideoDialog; CameraLibraryDialog shows it under one of these and
     * PhotoVideoDialog reads getTag() to pick camera or gallery intents.
     */
    private static final String SELECT_CAMERA = "Camera";
    private static final String SELECT_DEVICE = "Device";

    /**
     * Id of the overlay or thumbnail request in flight, or null; the adapter checks these so
     * redrawing the same cell does not start a second request, and only the most recent id is
     * held. Volatile because result handlers write them.
     */
    private volatile String currentOverlayQueryId;
    private volatile String currentThumbQueryId;
    /**
     * Number of delayed retries allowed per thumbnail after a NOT_FOUND error, counted in
     * retryMap.
     */
    private static final int RETRY_ATTTEMPT_LIMIT = 3;
    /**
     * Created on the thread that runs onCreate and used to post delayed adapter refreshes and
     * thumbnail retries.
     */
    private Handler handler;
    /**
     * When true, loaded cells show a delete button; read by getView on every redraw.
     */
    private volatile boolean inEditMode;
    /**
     * Caches keyed by overlay id: thumbnails, loaded overlay details, and NOT_FOUND retry counts.
     * Concurrent maps because result handlers fill them while getView reads them.
     */
    private Map<String, Bitmap> thumbMap = new ConcurrentHashMap<>();
    private Map<String, Overlay> overlayMap = new ConcurrentHashMap<>();
    private Map<String, Integer> retryMap = new ConcurrentHashMap<>();
    private ArrayAdapter<String> overlayAdapter;
    private QueryService queryService;
    private OwnedService ownedService;
    private RemoveService removeService;
    private RelationService relationService;
    /**
     * Kept so onDestroyView can unregister exactly the listener added in onCreateView.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // All four services come from the same context holder; if any lookup throws, the later
            // ones are not assigned and the error dialog is shown instead.
            queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            ownedService = OwnedService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            removeService = RemoveService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            relationService = RelationService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            // Looper.myLooper() is the looper of the calling thread, so later delayed runnables
            // run on that thread.
            handler = new Handler(Looper.myLooper());
        }
        catch (RentatixException e)
        {
            showErrorAndHideSpinner(R.string.rentatix_error_dialog, e);
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.rentatix_overlay_device, container, false);
        GridView gridView = (GridView) v.findViewById(R.id.rentatix_overlay_gridview_device);

        // Items are overlay ids only; names and images come from overlayMap and thumbMap, so a
        // notifyDataSetChanged after a cache fill is what makes a cell show its data.
        overlayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rentatix_grid_cell)
        {
            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull final ViewGroup parent)
            {
                ViewGroup cellLayout;
                // Reuses the recycled cell when the grid passes one, so every branch below must
                // reset text, image, listeners and button visibility it could have inherited.
                if(convertView == null)
                {
                    cellLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.rentatix_grid_cell, parent, false);
                }
                else
                {
                    cellLayout = (ViewGroup) convertView;
                }

                final String overlayId = this.getItem(position);
                if(overlayId != null)
                {
                    // Details not loaded yet: blank the cell, drop any old click listener and
                    // delete button from a recycled cell, and request the overlay.
                    if(!overlayMap.containsKey(overlayId))
                    {
                        ((TextView)cellLayout.findViewById(R.id.rentatix_grid_cell_text)).setText(null);
                        ((ImageView)cellLayout.findViewById(R.id.rentatix_grid_cell_image)).setImageBitmap(null);
                        cellLayout.setOnClickListener(null);
                        cellLayout.findViewById(R.id.rentatix_explore_edit_delete).setVisibility(View.GONE);
                        // Skips the fetch when this id is already the request in flight;
                        // getOverlay's handler clears the id and triggers a redraw that lands in
                        // the else branch.
                        if(!(overlayId.equals(currentOverlayQueryId)))
                        {
                            getOverlay(overlayId);
                        }
                    }
                    else
                    {
                        final Overlay overlay = overlayMap.get(overlayId);
                        TextView textView = (TextView)cellLayout.findViewById(R.id.rentatix_grid_cell_text);
                        textView.setTextColor(getResources().getColor(R.color.black));
                        textView.setText(overlay.getName());

                        ImageView thumbView = (ImageView)cellLayout.findViewById(R.id.rentatix_grid_cell_image);
                        thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // Thumbnail cached: show it; otherwise clear the old image and fetch once,
                        // guarded by currentThumbQueryId in the same way as the overlay fetch.
                        if (thumbMap.containsKey(overlayId))
                        {
                            thumbView.setVisibility(View.VISIBLE);
                            thumbView.setImageBitmap(thumbMap.get(overlayId));
                        }

                        else
                        {
                            thumbView.setImageBitmap(null);
                            if(!(overlayId.equals(currentThumbQueryId)))
                            {
                                getThumbnail(overlayId);
                            }
                        }

                        // Captures the loaded overlay so a tap previews it in the host activity.
                        cellLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The preview works only inside SelectOverlayTabsActivity; in any
                                // other host the tap does nothing.
                                if(getActivity() != null
                                        && getActivity() instanceof SelectOverlayTabsActivity)
                                {
                                    SelectOverlayTabsActivity activity = (SelectOverlayTabsActivity) getActivity();
                                    activity.showOverlayPreview(overlay);
                                }
                            }
                        });

                        // Edit mode hides the move control and wires delete to this cell's id;
                        // outside edit mode the delete button is hidden so recycled cells never
                        // keep it.
                        if(inEditMode)
                        {
                            cellLayout.findViewById(R.id.rentatix_explore_edit_move).setVisibility(View.GONE);
                            View deleteButton = cellLayout.findViewById(R.id.rentatix_explore_edit_delete);
                            deleteButton.setVisibility(View.VISIBLE);
                            deleteButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(final View v)
                                {
                                    askDeleteOverlay(overlayId);
                                }
                            });
                        }
                        else
                        {
                            cellLayout.findViewById(R.id.rentatix_explore_edit_delete).setVisibility(View.GONE);
                        }
                    }
                }

                return cellLayout;
            }
        };

        // The grid column count is set in code to three.
        gridView.setAdapter(overlayAdapter);
        gridView.setNumColumns(3);

        // Starts the add flow: CameraLibraryDialog chooses camera or gallery, then
        // PhotoVideoDialog chooses photo or video.
        v.findViewById(R.id.rentatix_add_overlay_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                CameraLibraryDialog cameraLibraryDialog = new CameraLibraryDialog();
                cameraLibraryDialog.show(getFragmentManager(), "CameraVideo");
            }
        });

        // Toggles edit mode; setEditMode updates the button label and redraws the cells.
        v.findViewById(R.id.rentatix_edit_overlays_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View button)
            {
                setEditMode(!inEditMode);
            }
        });

        // Any back stack change, such as returning from the overlay preview, schedules a redraw of
        // the grid from the caches.
        backStackListener = new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                notifyAdapterOfDataChange();
            }
        };
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Initial load uses the service cache; callers of refreshContent(true) can force fresh
        // data.
        refreshContent(false);

        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Unregisters the back stack listener added in onCreateView so a destroyed view is not
        // refreshed; skipped if there is no activity to reach the fragment manager.
        if (backStackListener != null && getActivity() != null)
        {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onDestroyView();
    }

    /**
     * Reloads the list of owned overlay ids: clears the adapter and retry counts so every
     * thumbnail gets fresh retries, then starts paging from an empty list. overlayMap and thumbMap
     * are kept, so already loaded cells redraw at once.
     */
    void refreshContent(boolean bypassCache)
    {
        overlayAdapter.clear();
        retryMap.clear();

        getOwnedOverlays(new ArrayList<String>(), bypassCache);
    }

    /**
     * Safe to call from any thread: the change is posted to the UI thread and dropped if the
     * fragment has no activity or the view or spinner is gone.
     */
    private void setSpinnerVisibility(final int visibility)
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null && getView().findViewById(R.id.rentatix_device_overlay_grid_spinner) != null)
                    {
                        getView().findViewById(R.id.rentatix_device_overlay_grid_spinner).setVisibility(visibility);
                    }
                }
            });
        }

    }

    /**
     * The flag is set at once, but the label change and redraw run on the UI thread; nothing
     * happens at all when the fragment is detached.
     */
    void setEditMode(final boolean newEditMode)
    {
        if(getActivity() != null)
        {
            inEditMode = newEditMode;
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getView() != null && getView().findViewById(R.id.rentatix_edit_overlays_button) != null)
                    {
                        ((TextView) getView().findViewById(R.id.rentatix_edit_overlays_button)).setText(inEditMode ? R.string.rentatix_done : R.string.rentatix_edit);
                        if (overlayAdapter != null) {
                            // The redraw is posted 100 ms later so getView reads the new
                            // inEditMode for every cell.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    overlayAdapter.notifyDataSetChanged();
                                }
                            }, 100);
                        }
                    }
                }
            });
        }

    }

    /**
     * Posts a redraw through the handler after 50 ms; does nothing before the adapter exists.
     */
    private void notifyAdapterOfDataChange()
    {
        if (overlayAdapter != null)
        {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayAdapter.notifyDataSetChanged();
                }
            }, 50);
        }
    }

    /**
     * Fetches one thumbnail into thumbMap and redraws on success; a NOT_FOUND error is retried
     * after a delay, any other failure only hides the spinner.
     */
    private void getThumbnail(final String id)
    {
        // Marks the id as in flight before the call so getView will not request it again
        // meanwhile.
        currentThumbQueryId = id;
        setSpinnerVisibility(View.VISIBLE);
        try
        {
            queryService.getThumbnail(id, null, new ResultHandler<Bitmap>()
            {
                @Override
                public void handleResult(final Bitmap result, final Throwable throwable)
                {
                    if (throwable != null)
                    {
                        LOG.error("getThumbnail failed:", throwable);
                        currentThumbQueryId = null;
                        // Retry count per id: first NOT_FOUND stores 1 and retries, then 2, then
                        // 3; at the fourth NOT_FOUND the stored 3 reaches RETRY_ATTTEMPT_LIMIT and
                        // fetching stops, so one id gets at most four calls until refreshContent
                        // clears the map.
                        if (throwable instanceof RentatixException && ((RentatixException) throwable).getErrorType() == RentatixErrorType.NOT_FOUND)
                        {
                            int numRetries = 1;
                            if (retryMap.containsKey(id))
                            {
                                numRetries = retryMap.get(id).intValue();
                                if (numRetries >= RETRY_ATTTEMPT_LIMIT)
                                {
                                    setSpinnerVisibility(View.INVISIBLE);
                                    return;
                                }
                                else
                                {
                                    numRetries++;
                                }
                            }

                            // The retry is posted 2000 ms later on the handler and calls
                            // getThumbnail again, which marks the id in flight afresh.
                            retryMap.put(id, numRetries);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getThumbnail(id);
                                }
                            }, 2000);
                        }
                        else
                        {
                            setSpinnerVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        // Cache first, then clear the in-flight id, then redraw, so the next
                        // getView finds the bitmap instead of fetching again.
                        thumbMap.put(id, result);
                        currentThumbQueryId = null;
                        notifyAdapterOfDataChange();
                        setSpinnerVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        catch (RentatixException e)
        {
            LOG.error("Failed to get thumbnail, errorType: ", e);
            currentThumbQueryId = null;
            setSpinnerVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads one overlay's details into overlayMap and redraws; on failure the in-flight id is
     * cleared, so the next redraw of that cell tries again.
     */
    private void getOverlay(final String id)
    {
        setSpinnerVisibility(View.VISIBLE);
        // Set before the call so cells redrawn while it runs skip this id.
        currentOverlayQueryId = id;
        try
        {
            queryService.getOverlay(id, null, new ResultHandler<Overlay>()
            {
                @Override
                public void handleResult(final Overlay result, final Throwable throwable)
                {
                    // Hides the spinner for both outcomes before handling the result.
                    setSpinnerVisibility(View.GONE);
                    if (throwable != null)
                    {
                        LOG.error("getOverlay failed:", throwable);
                        currentOverlayQueryId = null;
                    }
                    else
                    {
                        overlayMap.put(id, result);
                        currentOverlayQueryId = null;
                        notifyAdapterOfDataChange();
                    }
                }
            });
        }
        catch (RentatixException e)
        {
            setSpinnerVisibility(View.GONE);
            LOG.error("Failed to getOverlay, errorType: ", e);
            currentOverlayQueryId = null;
        }

    }

    /**
     * Collects owned overlay ids one page of 100 at a time, accumulating into ownedOverlaysList
     * and passing the current count as the starting point. For example, 250 ids arrive as pages of
     * 100, 100 and 50; the short page ends the loop and all 250 go into the adapter at once.
     */
    private void getOwnedOverlays(final List<String> ownedOverlaysList, final boolean bypassCache)
    {
        setSpinnerVisibility(View.VISIBLE);
        try
        {
            // Only the first page honors bypassCache; the recursive calls pass false.
            ListOptions listOptions = new ListOptions(bypassCache, true, true, 100, ownedOverlaysList.size());
            ownedService.listOverlays(listOptions, new ResultHandler<List<String>>()
            {
                @Override
                public void handleResult(final List<String> results, final Throwable throwable)
                {
                    // Results that arrive after the fragment left its activity are dropped without
                    // hiding the spinner or showing errors.
                    if (getActivity() != null)
                    {
                        if (throwable != null)
                        {
                            LOG.error("listOverlays failed:", throwable);
                            setSpinnerVisibility(View.GONE);
                            showErrorAndHideSpinner(R.string.rentatix_overlay_get_failed, throwable);
                        }
                        else if (overlayAdapter == null)
                        {
                            LOG.error("No list adapter");
                            setSpinnerVisibility(View.GONE);
                        }
                        else
                        {
                            ownedOverlaysList.addAll(results);
                            // A full page of exactly 100 means more may follow; if the total is a
                            // multiple of 100 the last request returns an empty page, which ends
                            // the loop.
                            if (results.size() == 100)
                            {
                                getOwnedOverlays(ownedOverlaysList, false);
                            }
                            else
                            {
                                setSpinnerVisibility(View.GONE);
                                // The adapter is filled on the UI thread because the callback may
                                // run elsewhere.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        overlayAdapter.addAll(ownedOverlaysList);
                                        notifyAdapterOfDataChange();
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
        catch (RentatixException e)
        {
            setSpinnerVisibility(View.GONE);
            LOG.error("Failed to get listOverlays, errorType: ", e);
        }
    }

    /**
     * First step of deletion: confirm, then check which auras use the overlay before anything is
     * removed.
     */
    private void askDeleteOverlay(final String overlayId)
    {
        if(getActivity() != null)
        {
            // Runs only when the user confirms; it starts the membership check with an empty list
            // of aura ids.
            final Runnable deleteAura = new Runnable()
            {
                @Override
                public void run()
                {
                    checkOverlayMembership(overlayId, new ArrayList<String>());
                }
            };

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    CustomAlertDialog overlayDeleteDialog = new CustomAlertDialog(getActivity(), R.string.rentatix_sure_delete_overlay, R.string.rentatix_confirm, deleteAura, null);
                    overlayDeleteDialog.setOkText(android.R.string.ok);
                    overlayDeleteDialog.setCancelText(android.R.string.cancel);
                    overlayDeleteDialog.setCancelable(true);
                    overlayDeleteDialog.setCanceledOnTouchOutside(true);
                    overlayDeleteDialog.show();
                }
            });
        }
    }

    /**
     * Pages through the ids of auras linked to the overlay, 100 at a time, accumulating into
     * auraIds; the first options argument is true here, unlike the grid's default listing.
     */
    private void checkOverlayMembership(final String overlayId, final List<String> auraIds)
    {
        ResultHandler<List<String>> listResultHandler = new ResultHandler<List<String>>()
        {
            @Override
            public void handleResult(final List<String> result, final Throwable throwable)
            {
                if (throwable != null)
                {
                    showErrorAndHideSpinner(R.string.rentatix_delete_failed, throwable);
                    LOG.error("relation for delete failed:", throwable);
                }
                else
                {
                    auraIds.addAll(result);

                    // As in getOwnedOverlays, only a full page of 100 leads to another request.
                    if (result.size() == 100)
                    {
                        checkOverlayMembership(overlayId, auraIds);
                    }
                    else
                    {
                        // Hands over the collected ids; an empty result leads straight to deleting
                        // the overlay.
                        getAurasIfRequired(overlayId, auraIds, new ArrayList<Aura>(auraIds.size()));
                    }
                }
            }
        };

        try
        {
            relationService.listAurasForOverlay(overlayId, new ListOptions(true, false, false, 100, auraIds.size()), listResultHandler);
        }
        catch (RentatixException e)
        {
            LOG.error("relation for delete failed:", e);
            showErrorAndHideSpinner(R.string.rentatix_delete_failed, e);
        }
    }

    /**
     * Fetches auras one at a time, consuming auraIdsToGet from the front and appending to auras,
     * then recurses until the id list is empty. With no linked auras the overlay is deleted
     * directly; otherwise the user is asked to delete those auras first. Any failure stops the
     * chain with an error dialog.
     */
    private void getAurasIfRequired(final String overlayId, final List<String> auraIdsToGet, final List<Aura> auras)
    {
        if (auraIdsToGet.size() == 0)
        {
            if(auras.size() == 0)
            {
                deleteOverlay(overlayId);
            }
            else
            {
                askDeleteOverlayAuras(overlayId, auras);
            }
        }
        else
        {
            ResultHandler<Aura> getResultHandler = new ResultHandler<Aura>()
            {
                @Override
                public void handleResult(final Aura result, final Throwable throwable)
                {
                    if (throwable != null)
                    {
                        showErrorAndHideSpinner(R.string.rentatix_delete_failed, throwable);
                        LOG.error("auraGet for delete failed:", throwable);
                    }
                    else
                    {
                        auras.add(result);

                        getAurasIfRequired(overlayId, auraIdsToGet, auras);
                    }
                }
            };

            try
            {

                // remove(0) both picks the next id and shrinks the list, which is what eventually
                // ends the recursion; the aura is requested with QueryOptions(true).
                queryService.getAura(auraIdsToGet.remove(0), new QueryOptions(true), getResultHandler);
            }
            catch (RentatixException e)
            {
                LOG.error("auraGet for delete failed:", e);
                showErrorAndHideSpinner(R.string.rentatix_delete_failed, e);
            }
        }
    }

    /**
     * Asks whether to delete the overlay together with the listed auras; on confirm
     * deleteOverlayAuras runs, on cancel nothing is removed.
     */
    private void askDeleteOverlayAuras(final String overlayId, final List<Aura> auras)
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    //Build a String containing all the names of the Auras.
                    String auraNames = "";
                    for (Aura aura : auras)
                    {
                        // Each name is followed by a newline, so two auras named A and B give
                        // "A\nB\n", which is passed as the format argument of the message string.
                        auraNames = auraNames.concat(aura.getName()).concat("\n");
                    }

                    Runnable deleteAuras = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            deleteOverlayAuras(overlayId, auras);
                        }
                    };

                    // Built with zero resource ids and the message set afterwards, because the
                    // text contains the aura names.
                    CustomAlertDialog overlayAurasDeleteDialog = new CustomAlertDialog(getActivity(), 0, 0, deleteAuras, null);
                    String message = getString(R.string.rentatix_sure_delete_overlay_auras, auraNames);
                    overlayAurasDeleteDialog.setMessageText(message);
                    overlayAurasDeleteDialog.setOkText(android.R.string.ok);
                    overlayAurasDeleteDialog.setCancelText(android.R.string.cancel);
                    overlayAurasDeleteDialog.setCancelable(true);
                    overlayAurasDeleteDialog.setCanceledOnTouchOutside(true);
                    overlayAurasDeleteDialog.show();
                }
            });

        }
    }

    /**
     * Removes auras one at a time from the front of the list, recursing after each success; once
     * the list is empty the overlay itself is deleted. A failure stops the chain, leaving the
     * overlay and any remaining auras in place.
     */
    private void deleteOverlayAuras(final String overlayId, final List<Aura> auras)
    {
        if (auras.size() == 0)
        {
            deleteOverlay(overlayId);
        }
        else
        {
            setSpinnerVisibility(View.VISIBLE);
            // Taking the aura out before the call shrinks the list for the next round and gives
            // the handler its own final reference for the broadcast.
            final Aura aura = auras.remove(0);
            ResultHandler<String> deleteResultHandler = new ResultHandler<String>()
            {
                @Override
                public void handleResult(final String result, final Throwable throwable)
                {
                    if (throwable != null)
                    {
                        showErrorAndHideSpinner(R.string.rentatix_delete_failed, throwable);
                        LOG.error("delete aura failed:", throwable);
                    }
                    else
                    {
                        // Starts the next removal before posting the broadcast; the broadcast
                        // still carries this aura's id because it reads the captured variable.
                        deleteOverlayAuras(overlayId, auras);
                        if(getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Intent intent = new Intent();
                                    // Local broadcast announcing each removed aura's id, for
                                    // receivers elsewhere in the app.
                                    intent.setAction("com.rentatix.rentatix.auraedited");
                                    intent.putExtra("auraDeletedFromOverlays", aura.getId());
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                }
                            });
                        }
                    }
                }
            };

            try
            {
                removeService.removeAura(aura, deleteResultHandler);
            }
            catch (RentatixException e)
            {
                showErrorAndHideSpinner(R.string.rentatix_delete_failed, e);
                LOG.error("delete Overlay failed:", e);
            }
        }
    }

    /**
     * Re-fetches the overlay with QueryOptions(true) and passes that object to
     * removeService.removeOverlay; on success the id is removed from the grid.
     */
    private void deleteOverlay(final String overlayId)
    {
        setSpinnerVisibility(View.VISIBLE);
        ResultHandler<String> deleteResultHandler = new ResultHandler<String>()
        {
            @Override
            public void handleResult(final String result, final Throwable throwable)
            {
                if (throwable != null)
                {
                    showErrorAndHideSpinner(R.string.rentatix_delete_failed, throwable);
                    LOG.error("delete Overlay failed:", throwable);
                }
                else
                {
                    removeOverlayFromGrid(overlayId);
                }
            }
        };

        // Runs first; only after the fetch succeeds does it start the removal that
        // deleteResultHandler completes.
        ResultHandler<Overlay> getResultHandler = new ResultHandler<Overlay>()
        {
            @Override
            public void handleResult(final Overlay result, final Throwable throwable)
            {
                if (throwable != null)
                {
                    showErrorAndHideSpinner(R.string.rentatix_delete_failed, throwable);
                    LOG.error("getOverlay for delete failed:", throwable);
                }
                else
                {
                    try
                    {
                        removeService.removeOverlay(result, deleteResultHandler);
                    }
                    catch (RentatixException e)
                    {
                        showErrorAndHideSpinner(R.string.rentatix_delete_failed, e);
                        LOG.error("delete Overlay failed:", e);
                    }
                }
            }
        };

        try
        {
            queryService.getOverlay(overlayId, new QueryOptions(true), getResultHandler);
        }
        catch (RentatixException e)
        {
            LOG.error("getOverlay for delete failed:", e);
            showErrorAndHideSpinner(R.string.rentatix_delete_failed, e);
        }
    }

    /**
     * Drops the id from the adapter on the UI thread and hides the spinner; overlayMap and
     * thumbMap keep their entries.
     */
    private void removeOverlayFromGrid(final String overlayId)
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    overlayAdapter.remove(overlayId);
                    setSpinnerVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Hides the spinner first, then shows an error dialog for the given message resource and
     * failure.
     */
    private void showErrorAndHideSpinner(final int stringResId, final Throwable throwable)
    {
        setSpinnerVisibility(View.GONE);
        ErrorDialog.showErrorDialog(getActivity(), stringResId, throwable);
    }

    /**
     * First picker of the add flow: the OK button means camera and the cancel button means
     * gallery, each opening PhotoVideoDialog under the matching tag.
     */
    public static class CameraLibraryDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Runnable cameraRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    PhotoVideoDialog photoDialog = new PhotoVideoDialog();
                    photoDialog.show(getFragmentManager(), SELECT_CAMERA);
                }
            };

            Runnable libraryRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    PhotoVideoDialog photoDialog = new PhotoVideoDialog();
                    photoDialog.show(getFragmentManager(), SELECT_DEVICE);
                }
            };

            CustomAlertDialog myCamerLibraryPickerDialog = null;
            if(getActivity() != null)
            {
                // The dialog is only built while attached; with no activity null is returned.
                myCamerLibraryPickerDialog = new CustomAlertDialog(getActivity(), 0, cameraRunnable, libraryRunnable);
                myCamerLibraryPickerDialog.setOkText(R.string.rentatix_camera);
                myCamerLibraryPickerDialog.setCancelText(R.string.rentatix_gallery);
                myCamerLibraryPickerDialog.setCancelable(true);
                myCamerLibraryPickerDialog.setCanceledOnTouchOutside(true);
            }

            return myCamerLibraryPickerDialog;
        }

    }

    /**
     * Second picker: the OK button takes a photo and the cancel button a video, from the camera or
     * the gallery depending on the tag it was shown with.
     */
    public static class PhotoVideoDialog extends DialogFragment
    {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Runnable getPhoto;
            Runnable getVideo;

            // Any tag other than SELECT_CAMERA, including null, gives the gallery intents.
            if(SELECT_CAMERA.equals(getTag()))
            {
                getPhoto = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            // The photo is written to the URI from the host activity's
                            // getOverlayFileUriPair(), so this dialog must be shown from
                            // SelectOverlayTabsActivity or the cast fails.
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    ((SelectOverlayTabsActivity) getActivity()).getOverlayFileUriPair().second);
                            // Started on the activity, not the fragment, so the activity receives
                            // the result; each of the four choices uses its own request code, from
                            // 2 to 5.
                            getActivity().startActivityForResult(cameraIntent, 2);
                        }
                    }
                };

                getVideo = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            Intent videoCameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            getActivity().startActivityForResult(videoCameraIntent, 3);
                        }
                    }
                };
            }
            else
            {
                getPhoto = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                            galleryIntent.setType("image/*");
                            getActivity().startActivityForResult(galleryIntent, 4);
                        }
                    }
                };

                getVideo = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                            galleryIntent.setType("video/*");
                            getActivity().startActivityForResult(galleryIntent, 5);
                        }
                    }
                };
            }

            // Built without checking getActivity(), unlike CameraLibraryDialog.
            CustomAlertDialog myPhotoVideoPickerDialog = new CustomAlertDialog(getActivity(), 0, getPhoto, getVideo);
            myPhotoVideoPickerDialog.setOkText(R.string.rentatix_photo);
            myPhotoVideoPickerDialog.setCancelText(R.string.rentatix_video);
            myPhotoVideoPickerDialog.setCancelable(true);
            myPhotoVideoPickerDialog.setCanceledOnTouchOutside(true);

            return myPhotoVideoPickerDialog;
        }
    }
}

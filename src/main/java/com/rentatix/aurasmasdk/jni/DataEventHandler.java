package com.rentatix.aurasmasdk.jni;

import android.net.Uri;
import android.util.Pair;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.dataevents.AugmentationDataRequired;
import com.rentatix.aurasmasdk.dataevents.DataEvent;
import com.rentatix.aurasmasdk.dataevents.OverlayGetRequired;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.GetJsonRequest;
import com.rentatix.aurasmasdk.http.request.GetRawRequest;
import com.rentatix.aurasmasdk.http.response.HttpHandler;
import com.rentatix.aurasmasdk.http.util.ConnectionHelpers;
import com.rentatix.aurasmasdk.util.ALog;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Java side of the native data event handler. Native code calls onDataRequiredEvent, and this
 * class either downloads an overlay definition or augmentation data, or reports failure at once.
 * Every outcome goes to the CoreDownloadManager under the event id.
 */
@JniWrapper
public class DataEventHandler extends NativeClass {

    private static final ALog LOG = new ALog(DataEventHandler.class.getSimpleName());

    /**
     * Held weakly so this handler does not keep the RentatixContext alive. Every use calls get()
     * again and has a null path.
     */
    private final WeakReference<RentatixContext> rentatixContextRef;
    /**
     * Keyed by event id, with at most one entry per id. The Boolean is the request's preload flag,
     * and true marks the lower priority. Entries are added when a request is submitted and removed
     * by its response handler on success or failure.
     */
    private final ConcurrentHashMap<String, Pair<RequestFutureTask<byte[]>, Boolean>> augDataRequestMap;
    private final ConcurrentHashMap<String, Pair<RequestFutureTask<Overlay>, Boolean>> overlayGetRequestMap;
    /**
     * Native pointer returned by getPointer. Java code never assigns it, so it holds whatever the
     * native init writes.
     */
    private long dataEventHandler;
    // whether preload requests may be sent
    private boolean preloadingAllowed;

    /**
     * Initiates a new DataEventHandler
     */
    public DataEventHandler(RentatixContext rentatixContext) {
        // The public constructor always runs native init.
        this(rentatixContext, true);
    }

    /**
     * Passing false skips native init so the object can be built without the native library.
     * destroy(boolean) is the matching teardown.
     */
    @IncreasedVisibilityForTests
    DataEventHandler(RentatixContext rentatixContext, boolean runNativeInit) {
        rentatixContextRef = new WeakReference<RentatixContext>(rentatixContext);
        preloadingAllowed = true;
        overlayGetRequestMap = new ConcurrentHashMap<String, Pair<RequestFutureTask<Overlay>, Boolean>>();
        augDataRequestMap = new ConcurrentHashMap<String, Pair<RequestFutureTask<byte[]>, Boolean>>();
        if (runNativeInit) init();
    }

    /**
     * Exposed callback method to be called by native DataEventHandler when augmentation data is required
     * @param dataEvent Callback parameter containing information about data required (augmentation id, data url etc)-
     * wrapping the native DataEvent equivalent
     */
    @Keep
    public void onDataRequiredEvent(DataEvent dataEvent) {

        // With no context or no client, no request can be made, so the event is reported as failed
        // straight away.
        RentatixContext rentatixContext = rentatixContextRef.get();
        if (rentatixContext == null || rentatixContext.getClient() == null) {
            LOG.error("RentatixContext or CoreDownloadManager are null, for successful id: " + dataEvent.getId());
            onFail(dataEvent.getId());
            return;
        }
        final String id = dataEvent.getId();

        // Preload events are refused unless preloading is allowed and the device is on wifi.
        // Non-preload events always pass.
        if (!checkAllowedPriority(dataEvent, rentatixContext)) {
            // priority not allowed, return
            onFail(id);
        } else if (dataEvent instanceof OverlayGetRequired) {
            // When this returns false, a request for the same id is already running. No failure is
            // reported for this event, and the running request reports the result under the same
            // id.
            if (removeOlderOverlayGetCheckContinue((OverlayGetRequired)dataEvent)) {
                GetJsonRequest<Overlay> overlayGetRequest = new GetJsonRequest<Overlay>(Overlay.class);
                overlayGetRequest.setRentatixServerType(ServerType.PHONE);
                overlayGetRequest.setEndpoint("/augmentation/get");
                overlayGetRequest.addRequestQueryParam("id", id);
                RequestFutureTask<Overlay> overlayGetFuture = rentatixContext.getClient().submit(overlayGetRequest);
                // Replaces any entry for this id, such as one whose preload request was just
                // cancelled.
                final Pair<RequestFutureTask<Overlay>, Boolean> overlayGetPair = Pair.create(overlayGetFuture, dataEvent.isPreload());
                overlayGetRequestMap.put(id, overlayGetPair);
                // Both handlers run on the Rentatix thread for this context.
                RequestFutureTask.withRentatixThreadCallbackForContext(overlayGetFuture, rentatixContext, new HttpHandler<Overlay>() {
                    @Override
                    public void handleException(Throwable t) {
                        boolean current = overlayGetRequestMap.remove(id, overlayGetPair);
                        // A cancellation comes from a higher-priority event or from
                        // cancelAllPreloadAugDataCalls. It is only logged more quietly and is
                        // still reported as a failure unless a newer request replaced it.
                        if (t instanceof CancellationException ) {
                            LOG.info("Overlay get request was cancelled for: " + id);
                        } else {
                            LOG.error("Overlay get request failed with exception for: " + id, t);
                        }
                        if (current) onFail(id);
                    }

                    @Override
                    public void onResult(Overlay result) {
                        overlayGetRequestMap.remove(id);
                        addOverlay(result);
                        // Uses the id from the returned overlay, not the request id. True asks the
                        // download manager to preload the overlay afterwards.
                        onSuccess(result.getId(), true);
                    }
                });
            }
        } else if (dataEvent instanceof AugmentationDataRequired) {
            final AugmentationDataRequired augmentationDataRequired = (AugmentationDataRequired)dataEvent;
            if (removeOlderAugDataCheckContinue(augmentationDataRequired)) {
                // An event with no data URL fails without a request and without a map entry.
                if (augmentationDataRequired.getAugDataUrl() == null) {
                    onFail(id);
                } else {
                    GetRawRequest rawRequest = new GetRawRequest(Uri.parse(augmentationDataRequired.getAugDataUrl()));
                    RequestFutureTask<byte[]> rawRequestTask = rentatixContext.getClient().submit(rawRequest);
                    final Pair<RequestFutureTask<byte[]>, Boolean> augDataPair = Pair.create(rawRequestTask, augmentationDataRequired.isPreload());
                    augDataRequestMap.put(id, augDataPair);
                    //handle the response of the augmentation data request on the Rentatix thread
                    RequestFutureTask.withRentatixThreadCallbackForContext(rawRequestTask, rentatixContext, new HttpHandler<byte[]>() {
                        @Override
                        public void handleException(Throwable t) {
                            if (t instanceof CancellationException ) {
                                LOG.info("Request was cancelled for: " + augmentationDataRequired.getAugDataUrl());
                            } else {
                                LOG.error("Request failed with exception for: " + augmentationDataRequired.getAugDataUrl(), t);
                            }
                            if (augDataRequestMap.remove(id, augDataPair)) {
                                onFail(id);
                            }
                        }

                        @Override
                        public void onResult(byte[] result) {
                            augDataRequestMap.remove(id);
                            // Data is stored under the id and revision carried by the event.
                            addOverlayData(result, augmentationDataRequired.getId(), augmentationDataRequired.getAugRevision());
                            onSuccess(augmentationDataRequired.getId(), false);
                        }
                    });
                }
            }
        } else {
            // Any other DataEvent subtype is rejected with an exception rather than left
            // unanswered.
            throw new UnsupportedOperationException("Unrecognised data Event");
        }
    }

    /**
     * Check whether we are allowed to go down the current dataevent - (check if preloading allowed or not and network is wifi)
     */
    private boolean checkAllowedPriority(DataEvent dataEvent, RentatixContext rentatixContext) {
        // A non-preload event is always allowed. A preload event needs both the flag and a wifi
        // connection, so stopPreloads blocks preloads even on wifi.
        return !dataEvent.isPreload() || (preloadingAllowed && ConnectionHelpers.isWifi(rentatixContext.getAndroidContext()));
    }

    /**
     * Cancels old request with lower priority if there is one running or cancel the new request if an old higher priority one exists
     * @param overlayGetDataRequired - the dataEvent to check and potentially cancel the request for
     * @return true if the new request should proceed
     */
    private boolean removeOlderOverlayGetCheckContinue(OverlayGetRequired overlayGetDataRequired) {
        //check if there's an older request for the same augmentation, cancel it if it has lower priority, cancel the new request otherwise
        boolean proceed;
        // Outcomes: no entry means proceed. An old preload with a new non-preload means cancel the
        // old one and proceed only if cancel returns true. Anything else drops the new event, so
        // two preloads or two non-preloads never run together.
        Pair<RequestFutureTask<Overlay>, Boolean> overlaygetPair = overlayGetRequestMap.get(overlayGetDataRequired.getId());
        if (overlaygetPair == null) {
            // no request for the overlay get is running, use the new request with no problem
            proceed = true;
        } else if (overlaygetPair.second && !overlayGetDataRequired.isPreload()) {
            // old one has preload, new one doesn't, cancel the old one and we'll allow this one
            LOG.info("Overlay get request already exists with lower priority, cancelling old for " + overlayGetDataRequired.getId());
            // cancel(false) does not interrupt a running request. If the old request has already
            // finished, cancel fails and the new event is dropped.
            proceed = overlaygetPair.first.cancel(false);
        } else {
            // older one has same or higher priority, cancel the new one
            LOG.warn("Overlay get request already exists with same or higher priority, cancelling new for " + overlayGetDataRequired.getId() );
            // A duplicate with the same or lower priority is not submitted.
            proceed = false;
        }
        return proceed;
    }

    /**
     * Cancels old request with lower priority if there is one running or cancel the new request if an old higher priority one exists
     * @param augmentationDataRequired - the dataEvent to check and potentially cancel the request for
     * @return true if the new request should proceed
     */
    private boolean removeOlderAugDataCheckContinue(AugmentationDataRequired augmentationDataRequired) {
        //check if there's an older request for the same augmentation, cancel it if it has lower priority, cancel the new request otherwise
        boolean proceed;
        // Same priority rules as removeOlderOverlayGetCheckContinue, applied to the augmentation
        // data map.
        Pair<RequestFutureTask<byte[]>, Boolean> augmentationDataPair = augDataRequestMap.get(augmentationDataRequired.getId());
        if (augmentationDataPair == null) {
            // no aug data request is running, use the new request with no problem
            proceed = true;
        } else if (augmentationDataPair.second && !augmentationDataRequired.isPreload()) {
            // old one has preload, new one doesn't, cancel the old one and we'll allow this one
            LOG.info("Aug data request already exists with lower priority, cancelling old for " + augmentationDataRequired.getId());
            // Proceeds only if the old preload was actually cancelled.
            proceed = augmentationDataPair.first.cancel(false);
        } else {
            // older one has same or higher priority, cancel the new one
            LOG.warn("Aug data request already exists with same or higher priority, cancelling new for " + augmentationDataRequired.getId() );
            proceed = false;
        }
        return proceed;
    }

    /**
     * Notify RentatixContext that overlay with overlayId has been downloaded successfully
     * @param overlayId the id of the overlay
     */
    private void onSuccess(String overlayId, boolean preloadAfter) {
        // If the context is gone, success is only logged and no one is notified.
        RentatixContext rentatixContext = rentatixContextRef.get();
        if (rentatixContext == null) {
            LOG.error("RentatixContext is null, for successful id: " + overlayId);
        } else {
            CoreDownloadManager coreDownloadManager = rentatixContext.getCoreDownloadManager();
            if (coreDownloadManager != null) {
                coreDownloadManager.notifySuccessfullDownload(overlayId);
                if (preloadAfter) {
                    // Only overlay get results request this follow-up preload. Augmentation data
                    // passes false.
                    coreDownloadManager.preloadOverlay(overlayId);
                }
            } else {
                LOG.error("CoreDownloadManager is null, for successful id: " + overlayId);
            }
        }
    }

    /**
     * Notify RentatixContetx that overlay with overlayId has failed to download
     * @param overlayId the id of the overlayId
     */
    private void onFail(String overlayId) {
        // Failure is only logged when the context or download manager is gone.
        RentatixContext rentatixContext = rentatixContextRef.get();

        if (rentatixContext == null || rentatixContext.getCoreDownloadManager() == null) {
            LOG.error("RentatixContext or CoreDownloadManager are null, for failed to download id: " + overlayId);
        } else {
            rentatixContext.getCoreDownloadManager().notifyFailedToDownload(overlayId);
        }

    }

    /**
     * Inserts an overlay via the native overlay store
     */
    private void addOverlay(Overlay o) {
        // A missing store turns a downloaded overlay into a reported failure.
        if (rentatixContextRef.get() == null || rentatixContextRef.get().getOverlayStore() == null){
            LOG.error("addOverlay: RentatixContext or OverlayStore are null, for failed to download id: " + o.getId());
            onFail(o.getId());
            return;
        }
        rentatixContextRef.get().getOverlayStore().add(o);
    }

    /**
     * Inserts overlay data via the overlay store
     */
    private void addOverlayData(byte[] inputBytes, String id, String rev) {
        // Same guard as addOverlay, for the augmentation data bytes.
        if (rentatixContextRef.get() == null || rentatixContextRef.get().getOverlayStore() == null){
            LOG.error("addOverlayData: RentatixContext or OverlayStore are null, for failed to download id: " + id);
            onFail(id);
            return;
        }
        rentatixContextRef.get().getOverlayStore().insertOverlayData(inputBytes, id, rev);
    }

    /**
     * Cancel any preload aug data and get augmentation calls
     */
    public void cancelAllPreloadAugDataCalls() {
        // Only entries flagged as preload are cancelled. Entries stay in the maps until their
        // handlers run and remove them. Each cancelled request then reports a failure.
        for (Map.Entry<String, Pair<RequestFutureTask<byte[]>, Boolean>> entry : augDataRequestMap.entrySet()) {
            if (entry.getValue().second) {
                entry.getValue().first.cancel(false);
            }
        }

        // Overlay get preloads are cancelled the same way.
        for (Map.Entry<String, Pair<RequestFutureTask<Overlay>, Boolean>> entry : overlayGetRequestMap.entrySet()) {
            if (entry.getValue().second) {
                entry.getValue().first.cancel(false);
            }
        }
    }

    ///  @cond INT
    @Override
    long getPointer() {
        return dataEventHandler;
    }

    @Override
    public  void destroy() {
        // Clearing the reference first means any late event or callback finds a null context and
        // goes down the logging paths.
        rentatixContextRef.clear();
        destroyNative();
    }

    /**
     * Test teardown. Pass false when the object was built without native init.
     */
    @IncreasedVisibilityForTests
    void destroy(boolean runNative) {
        rentatixContextRef.clear();
        if (runNative) destroyNative();
    }
    /// @endcond

    /**
     * Allow prelaods
     */
    public void allowPreloads() {
        // Affects only events that arrive afterwards.
        preloadingAllowed = true;
    }

    /**
     * Stops Preloads
     */
    public void stopPreloads() {
        // Running preloads keep going. cancelAllPreloadAugDataCalls stops those.
        preloadingAllowed = false;
    }

    private native void init();
    private native void destroyNative();
}

/*
 * Requests the lists of owned overlays, triggers and channels from listOwned endpoints on the
 * phone server and reports only their ids to the caller's handler. getService hands out one
 * instance per RentatixContext from a static map. Each list method builds a request, submits it
 * through the context's client and attaches an internal handler through the Rentatix thread
 * callback. When the ListOptions ask to prefetch objects, that handler also writes each returned
 * document into the context's database before delivering ids. Overlays and triggers share the
 * generic request and handler helpers, while channels build their own.
 */
package com.rentatix.aurasmasdk;

import android.util.Pair;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.GetResultsRequest;
import com.rentatix.aurasmasdk.http.request.JsonRequest;
import com.rentatix.aurasmasdk.http.request.ResultsRequest;
import com.rentatix.aurasmasdk.http.response.ResultHttpHandler;
import com.rentatix.aurasmasdk.jackson.ChannelIdRevDoc;
import com.rentatix.aurasmasdk.jackson.IdRevDoc;
import com.rentatix.aurasmasdk.jackson.OverlayIdRevDoc;
import com.rentatix.aurasmasdk.jackson.TriggerIdRevDoc;
import com.rentatix.aurasmasdk.util.ALog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one instance per RentatixContext. Each list call reports only ids, and it can also store
 * the full objects in the context's database.
 */
@KeepFullSDK
public final class OwnedService {


    private static final ALog LOG = new ALog("OwnedService");

    /**
     * {@link Map} of {@link com.rentatix.aurasmasdk.RentatixContext} to {@link OwnedService} objects.
     */
    private static Map<RentatixContext, OwnedService> contextToServiceMap =
            new HashMap<RentatixContext, OwnedService>();

    private final RentatixContext rentatixContext;


    private OwnedService(final RentatixContext rentatixContext) {
        this.rentatixContext = rentatixContext;
    }

    /**
     * Returns the stored instance for this context, or creates and stores one. Lookups use the
     * context's equals and hashCode, and nothing in this class removes entries.
     */
    @KeepFullSDK
    public static OwnedService getService(final RentatixContext rentatixContext) throws RentatixException {
        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException("Rentatix context is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }
        OwnedService retVal = contextToServiceMap.get(rentatixContext);
        if (retVal == null) {
            retVal = new OwnedService(rentatixContext);
            contextToServiceMap.put(rentatixContext, retVal);
        }
        return retVal;
    }



    /**
     * Throws before any request when callback is null; otherwise ids arrive asynchronously through
     * callback, and with prefetching the full overlays are stored in the database first.
     */
    @KeepFullSDK
    public void listOverlays(final ListOptions options,
                             final com.rentatix.aurasmasdk.ResultHandler<List<String>> callback) throws RentatixException {

        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        performRequest(
                createResultsRequest(options, "/augmentation/listOwned", OverlayIdRevDoc.class),
                createInternalWorkingsHandler(Overlay.class, options, callback));
    }

    /**
     * Same flow as listOverlays against the trigger endpoint, storing Trigger rows when
     * prefetching.
     */
    @KeepFullSDK
    public void listTriggers(final ListOptions options,
                             final com.rentatix.aurasmasdk.ResultHandler<List<String>> callback) throws RentatixException {

        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        performRequest(
                createResultsRequest(options, "/world/listOwned", TriggerIdRevDoc.class),
                createInternalWorkingsHandler(Trigger.class, options, callback));
    }

    @KeepFullSDK
    public void listChannels(final ListOptions options, final ResultHandler<List<String>> callback) throws RentatixException {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        // A null options argument is replaced with defaults so prefetchObjects can be checked in
        // the handler.
        final ListOptions localListOptions;
        if (options != null) {
            localListOptions = options;
        } else {
            localListOptions = new ListOptions();
        }
        final GetResultsRequest<ChannelIdRevDoc> request =
                new GetResultsRequest<ChannelIdRevDoc>(localListOptions, ChannelIdRevDoc.class);
        request.setRentatixServerType(ServerType.PHONE);
        request.setEndpoint("/channels/listOwned");

        // On error the callback gets null and the error. With a result, each channel id is
        // collected and, when prefetching, its document is stored; a database failure is logged
        // and the id is still reported. A null result or list yields an empty list.
        final ResultHandler<Pair<List<ChannelIdRevDoc>, Map<String, List<String>>>> internalCallback =
                new ResultHandler<Pair<List<ChannelIdRevDoc>, Map<String, List<String>>>>() {
                    @Override
                    public void handleResult(Pair<List<ChannelIdRevDoc>, Map<String, List<String>>> result
                            , Throwable throwable) {
                        if (throwable != null) {
                            callback.handleResult(null, throwable);
                        } else if (result != null && result.first != null) {
                            final List<String> retList = new ArrayList<String>(result.first.size());
                            for (ChannelIdRevDoc idRevDoc : result.first) {
                                retList.add(idRevDoc.getId());
                                if (localListOptions.prefetchObjects()) {
                                    try {
                                        rentatixContext.getDatabase().createOrUpdate(Channel.class, idRevDoc.getDoc());
                                    } catch (SQLException ex) {
                                        LOG.error("An error occurred while trying to insert a channel into the database.", ex);
                                    }
                                }
                            }
                            callback.handleResult(retList, null);
                        } else {
                            callback.handleResult(new ArrayList<String>(0), throwable);
                        }

                    }
                };
        final RequestFutureTask clientFuture = rentatixContext.getClient().submit(request);
        // The response reaches internalCallback through a ResultHttpHandler on the Rentatix thread
        // callback.
        clientFuture.withRentatixThreadCallback(
                new ResultHttpHandler<ChannelIdRevDoc>(internalCallback));
    }

    /**
     * Builds a phone-server results request for the given endpoint, passing resultType as the type
     * of each result.
     */
    private JsonRequest createResultsRequest(final ListOptions options, final String endPoint,
                                             final Class resultType) throws RentatixException {
        final ResultsRequest resultsRequest = new ResultsRequest(options, resultType);
        resultsRequest.setRentatixServerType(ServerType.PHONE);
        resultsRequest.setEndpoint(endPoint);
        return resultsRequest;
    }



    /**
     * Builds the handler shared by overlays and triggers. On error it passes null and the error
     * on. Otherwise, when prefetching, it first stores every document as a clz row, logging and
     * skipping database failures, then reports all ids in result order. A null options becomes
     * default ListOptions, captured once when the handler is built.
     */
    private <T> ResultHandler<Pair<List<IdRevDoc<T>>, Map<String, List<String>>>> createInternalWorkingsHandler
            (final Class<T> clz, final ListOptions options, final ResultHandler<List<String>> callback)
                    throws RentatixException {

        final ListOptions localListOptions = options != null ? options : new ListOptions();
        return new ResultHandler<Pair<List<IdRevDoc<T>>, Map<String, List<String>>>>() {
            @Override
            public void handleResult(final Pair<List<IdRevDoc<T>>, Map<String, List<String>>> result,
                                     final Throwable throwable) {
                if (throwable != null) {
                    callback.handleResult(null, throwable);
                } else {

                    // Storing comes before reporting, so a callback that reads the database sees
                    // the prefetched rows.
                    if (localListOptions.prefetchObjects() && result.first.size() > 0){
                        for(final IdRevDoc<T> idRevDoc : result.first){
                            try {
                                rentatixContext.getDatabase().createOrUpdate(clz, idRevDoc.getDoc());
                            } catch (final SQLException se) {
                                LOG.error("An error occurred while trying to insert the model into the database.", se);
                            }
                        }
                    }

                    final ArrayList<String> ids = new ArrayList<String>(result.first.size());
                    for(final IdRevDoc<T> idRevDoc : result.first){
                        ids.add(idRevDoc.getId());
                    }

                    // throwable is null on this branch, so the callback gets the ids and no error.
                    callback.handleResult(ids, throwable);
                }

            }
        };
    }

    /**
     * Submits the request and routes its response to internalCallback through the Rentatix thread
     * callback.
     */
    private <T> void performRequest(final JsonRequest request,
                                    final ResultHandler<Pair<List<IdRevDoc<T>>, Map<String, List<String>>>> internalCallback) {
        final RequestFutureTask clientFuture =
                rentatixContext.getClient().submit(request);

        clientFuture.withRentatixThreadCallback(
                new ResultHttpHandler<IdRevDoc<T>>(internalCallback));
    }
}

package com.rentatix.aurasmasdk;

import android.location.Location;
import android.util.Pair;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.GetResultsRequest;
import com.rentatix.aurasmasdk.http.response.ResultHttpHandler;
import com.rentatix.aurasmasdk.jackson.ChannelIdRevDoc;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.aurasmasdk.util.ALog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Universal service connects to the servers and lists the channels
 * available to the user, optionally near the current location.
 */

@KeepFullSDK
public final class UniversalService {

    private static final ALog LOG = new ALog(UniversalService.class.getSimpleName());

    /**
     * One service is kept per context. Entries are only added, so later calls with the same
     * context reuse the first instance and its location measurement.
     */
    private static Map<RentatixContext, UniversalService> contextToServiceMap = new HashMap<RentatixContext, UniversalService>();

    private final RentatixContext rentatixContext;
    private final LocationMeasurement locationMeasurement;

    /**
     * Constructs a universal service for the given context,
     * and optionally configures location support.
     *
     * @param rentatixContext         mandatory context to configure the service
     * @param locationMeasurement optional location measurement instance
     */
    @IncreasedVisibilityForTests
    /*package*/ UniversalService(RentatixContext rentatixContext, LocationMeasurement locationMeasurement) {
        this.rentatixContext = rentatixContext;
        this.locationMeasurement = locationMeasurement;
    }

    /**
     * Gets the instance of UniversalService for the given RentatixContext.
     * @param rentatixContext mandatory context to configure the service
     * @return an UniversalService instance for the given RentatixContext
     * @throws RentatixException if rentatixContext is null
     */
    @KeepFullSDK
    public static UniversalService getService(RentatixContext rentatixContext) throws RentatixException {
        // The null check comes before the map lookup so callers get an RentatixException rather
        // than a null service.
        if (rentatixContext == null) {
            throw new RentatixException(null,
                    new NullPointerException("rentatixContext is null"),
                    RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }
        UniversalService universalService = contextToServiceMap.get(rentatixContext);
        if (universalService == null) {
            universalService = new UniversalService(rentatixContext,
                    LocationMeasurement.getLocationMeasurementSharedInstance(rentatixContext.getAndroidContext(),
                            rentatixContext.getGlobalOptions()));
            contextToServiceMap.put(rentatixContext, universalService);
        }
        return universalService;
    }

    /**
     * Retrieves a list of channels, made available by the <code>Universal API</code>.
     *
     * @param options Options to be applied at search time. It may be <code>null</code>.
     * @param callback A callback, which will be called when channels will be ready. It must
     *                 not be <code>null</code>.
     * @throws RentatixException if the callback is <code>null</code>.
     */
    @KeepFullSDK
    public void listChannels(ListOptions options, ResultHandler<List<String>> callback) throws RentatixException {
        if (callback == null) {
            throw new RentatixException(null,
                    new NullPointerException("callback is null"),
                    RentatixErrorType.CALLBACK_IS_NULL);
        }

        // A null options argument is replaced by defaults. The prefetch check in the handler reads
        // these defaults, so it never sees null.
        final ListOptions localListOptions = options != null ? options : new ListOptions();

        final GetResultsRequest<ChannelIdRevDoc> getResultsRequest
                = new GetResultsRequest<ChannelIdRevDoc>(localListOptions,
                ChannelIdRevDoc.class);

        // Coordinates are sent only when a measurement exists and has a position. Otherwise the
        // request carries no location parameters.
        if (locationMeasurement != null) {
            Location location = locationMeasurement.getPosition();
            if (location != null) {
                getResultsRequest.addRequestQueryParam("latitude",
                        Double.toString(location.getLatitude()));
                getResultsRequest.addRequestQueryParam("longitude",
                        Double.toString(location.getLongitude()));
            }
         }

        getResultsRequest.setRentatixServerType(ServerType.PHONE);
        getResultsRequest.setEndpoint("/channels/listSuper");

        final ResultHandler<Pair<List<ChannelIdRevDoc>, Map<String, List<String>>>> resultHandler
                = new ResultHandler<Pair<List<ChannelIdRevDoc>, Map<String, List<String>>>>() {
            @Override
            public void handleResult(Pair<List<ChannelIdRevDoc>, Map<String, List<String>>> result,
                                     Throwable exception) {
                // On failure the callback gets a null list along with the exception.
                if (exception != null) {
                    callback.handleResult(null, exception);
                } else {
                    // A missing result or channel list is reported as an empty list, not null.
                    if (result == null || result.first == null) {
                        callback.handleResult(new ArrayList<String>(0), exception);
                        return;
                    }

                    final List<String> retList = new ArrayList<String>(result.first.size());
                    for (ChannelIdRevDoc idRevDoc : result.first) {

                        retList.add(idRevDoc.getId());

                        // With prefetching on, each channel document is also stored. A database
                        // error is only logged, and that channel's id is still returned.
                        if (localListOptions.prefetchObjects()) {
                            try {
                                rentatixContext.getDatabase().createOrUpdate(Channel.class, idRevDoc.getDoc());
                            } catch (SQLException e) {
                                LOG.error("An error occurred while trying to insert a channel into the database.", e);
                            }
                        }
                    }
                    // The exception is always null at this point.
                    callback.handleResult(retList, exception);
                }
            }

        };

        RequestFutureTask channelResultFutureTask = rentatixContext.getClient().submit(getResultsRequest);
        final RequestFutureTask rfutureTask = channelResultFutureTask;
        if (callback != null) {
            // The handler turns the response pair into a list of channel ids before calling the
            // caller's callback.
            rfutureTask.withRentatixThreadCallback(new ResultHttpHandler<ChannelIdRevDoc>(resultHandler));
        }
    }


}

/*
 * Queues analytics usages in the local database and uploads them in batches from one background
 * thread. postUsageEvent builds a Usage with the current user and position and either stores it
 * for the periodic sender or, when forced, sends it alone at once. The sender task runs every 20
 * seconds, drains the table in one transaction, posts the batch and cancels its own schedule once
 * the table is empty; storing a usage or re-saving a retryable failure restarts it. It also keeps
 * a map from world ids to generated tracking ids and combines them into trigger event ids.
 */
package com.rentatix.aurasmasdk.usage;

import android.location.Location;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.request.PostFormRequest;
import com.rentatix.aurasmasdk.http.response.HttpHandler;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.aurasmasdk.util.ALog;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class UsageManager {

    private final static ALog LOG = new ALog("Usages");
    private final RentatixContext rentatixContext;
    /**
     * A single thread, so sender runs never run concurrently with each other.
     */
    private final ScheduledExecutorService usageSender = Executors.newSingleThreadScheduledExecutor();
    private final Runnable sendUsagesTask = new Runnable() {

        @Override
        public void run() {
            try { // Wrap in a try catch to prevent rescheduling if there is an error.
                // Reading and deleting in one transaction means each stored usage is taken by only
                // one run; a usage inserted afterwards waits for a later run.
                List<Usage> usages = rentatixContext.getDatabase().callInTransaction(new Callable<List<Usage>>() {
                    @Override
                    public List<Usage> call() throws Exception {
                        List<Usage> usages = rentatixContext.getDatabase().queryAll(Usage.class);
                        rentatixContext.getDatabase().delete(Usage.class, usages);
                        return usages;
                    }
                });
                if (usages.size() > 0) {
                    Future<Void> responseFuture = rentatixContext.getClient().submit(new SendUsagesRequest(usages
                            .toArray(new Usage[usages.size()])));
                    try {
                        // Blocks the sender thread until the upload finishes; with fixed-rate
                        // scheduling a late run only delays the next one rather than overlapping
                        // it.
                        responseFuture.get();
                    } catch (ExecutionException e) {
                        LOG.warn("Unable to send usges due to ", e);
                        // Only retryable failures are written back; any other failure drops the
                        // batch, whose rows were already deleted.
                        if (e.getCause() instanceof RentatixException && ((RentatixException) e.getCause()).canRetry()) {
                            replaceUsagesInDb(usages);
                        }
                    }
                } else {
                    // The emptiness check and the cancel share the lock used by pokeSendService,
                    // so a usage stored after the check is followed by a poke that sees the null
                    // future and reschedules.
                    synchronized (UsageManager.this) {
                        if (rentatixContext.getDatabase().queryAll(Usage.class).isEmpty()) {
                            suspendSendService();
                        }
                    }
                }
            } catch (SQLException e) {
                LOG.error("Unable to process usages due to ", e);
            } catch (InterruptedException e) {
                LOG.warn("Interrupted processing usages. Some usages may not be sent.");
            }
        }
    };

    private LocationMeasurement locationManager;
    /**
     * Maps a world id to the tracking id created for it; only createTriggerEventId adds entries.
     */
    private final Map<String, String> triggerIdToTriggerEventIdMap;
    /**
     * Tracking id from the latest createTriggerEventId, cleared by any removal.
     */
    private String currentTrackingId;
    /**
     * Handle to the periodic sender; null while suspended, and changed only under this object's
     * lock after construction.
     */
    private ScheduledFuture scheduledFuture;

    /**
     * Starts location updates and schedules the sender at once, with its first run 20 seconds
     * later.
     */
    public UsageManager(RentatixContext rentatixContext, LocationMeasurement locationMeasurement) {
        this.rentatixContext = rentatixContext;
        triggerIdToTriggerEventIdMap = new HashMap<>();
        locationManager = locationMeasurement;
        locationManager.startLocationUpdates();
        scheduledFuture = usageSender.scheduleAtFixedRate(sendUsagesTask, 20, 20, TimeUnit.SECONDS);
    }

    /**
     * data is the payload JSON text or null; forceSend uploads this usage immediately instead of
     * leaving it for the next batch run. A database error is logged and the usage is not stored.
     */
    public void postUsageEvent(int eventValue, String data, boolean forceSend) {
        final Usage usage;
        String userName;
        String userId;
        try {
            AuthService authService = AuthService.getService(rentatixContext);
            userName = authService.getUsername();
            userId = authService.getUserId();
        } catch (RentatixException e) {
            LOG.error("Error getting Auth service: " + e.getErrorType(), e);
            // Without an auth service the event is still recorded, under a placeholder user.
            userName = "unknownUser";
            userId = "unknownUser";
        }
        Location location = locationManager.getPosition();

        usage = new Usage(eventValue, data, userName, userId, location);
        try {
            if (forceSend) {
                rentatixContext.getDatabase().callInTransaction(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Inserting then deleting inside the transaction gives the usage a
                        // generated id for its eventId without leaving a row for the batch sender
                        // to pick up.
                        rentatixContext.getDatabase().createIfNotExists(Usage.class, usage);
                        rentatixContext.getDatabase().delete(Usage.class, usage);
                        // The upload is asynchronous; the transaction commits without waiting for
                        // its result.
                        rentatixContext.getClient().submit(new SendUsagesRequest(new Usage[]{
                                usage
                        })).withRentatixThreadCallback(new HttpHandler<Void>() {
                            @Override
                            public void onResult(Void result) {
                                // no-op
                            }

                            @Override
                            public void handleException(Throwable throwable) {
                                LOG.warn("Usage failed to send: ", throwable);
                                // Only retryable errors put the usage back for the batch sender.
                                if (throwable instanceof RentatixException && ((RentatixException) throwable)
                                        .canRetry()) {
                                    replaceUsagesInDb(Arrays.asList(usage));
                                }
                            }
                        });
                        return null;
                    }
                });
            } else {
                rentatixContext.getDatabase().createIfNotExists(Usage.class, usage);
                pokeSendService();
            }
        } catch (SQLException e) {
            LOG.warn("Usage database error.", e);
        }
    }

    /**
     * Reschedules only when suspended, so repeated calls never stack schedules.
     */
    private synchronized void pokeSendService() {
        if (scheduledFuture == null) {
            scheduledFuture = usageSender.scheduleAtFixedRate(sendUsagesTask, 20, 20, TimeUnit.SECONDS);
        }
    }

    private synchronized void suspendSendService() {
        // Passing false lets a run in progress finish, which matters because this is called from
        // inside the task itself.
        scheduledFuture.cancel(false);
        scheduledFuture = null;
    }

    /**
     * Puts usages back so a later batch run retries them, then restarts the sender in case it was
     * suspended.
     */
    private void replaceUsagesInDb(List<Usage> usages) {
        try {
            for (Usage usage : usages) {
                rentatixContext.getDatabase().createIfNotExists(Usage.class, usage);
            }
            pokeSendService();
        } catch (SQLException e) {
            LOG.error("Unable to re-save usage after failed send: ", e);
        }
    }

    public void createTriggerEventId(String worldId) {
        // A random UUID with its dashes removed gives 32 hex characters.
        String trackingId = UUID.randomUUID().toString().replaceAll("-", "");
        triggerIdToTriggerEventIdMap.put(worldId, trackingId);
        currentTrackingId = trackingId;
    }

    public void removeTriggerEventId(String worldId) {
        triggerIdToTriggerEventIdMap.remove(worldId);
        // Clears currentTrackingId even when worldId was not the one most recently created.
        currentTrackingId = null;
    }

    /**
     * Unmapped trigger with current "b" gives "unknown:b" (or "unknown:null" with no current id);
     * mapped to "a" gives "a:b"; mapped to "b" gives just "b".
     */
    public String getTriggerEventIdForTrigger(String triggerId) {
        String triggerEventId = triggerIdToTriggerEventIdMap.get(triggerId);
        String eventId;
        if (triggerEventId == null) {
            eventId = "" + "unknown" + ":" + currentTrackingId;
        } else {
            if (!triggerEventId.equals(currentTrackingId)) {
                eventId = triggerEventId + ":" + currentTrackingId;
            } else {
                eventId = currentTrackingId;
            }
        }
        return eventId;
    }

    private static class SendUsagesRequest extends PostFormRequest<Void> {

        /**
         * Posts every given usage to the phone server as a single form field "data" holding a JSON
         * array of their getUsageAsJSON objects, in array order.
         */
        private SendUsagesRequest(Usage[] usages) {
            setRentatixServerType(ServerType.PHONE);
            setEndpoint("/phone/saveUsageEvents");

            JSONArray dataArray = new JSONArray();
            for (Usage loadedUsage : usages) {
                dataArray.put(loadedUsage.getUsageAsJSON());
            }
            this.addParam("data", dataArray.toString());
        }

    }

}

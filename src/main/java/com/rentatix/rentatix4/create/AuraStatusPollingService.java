/*
 * Runs in the background after an aura is created, polling until its trigger finishes processing
 * and the aura appears in local content, then shows a success or failure Toast. Each start Intent
 * carries auraid, auraname and triggerId extras; onStartCommand counts it in numPollingAuras and
 * forwards the extras as a Message to a ServiceHandler on its own HandlerThread. The handler polls
 * the trigger with growing delays, and once the trigger is Complete it requests a sync and pages
 * through local auras looking for the id. Each poll ends through checkAndStop, directly or via
 * sendToast, which decrements the counter and stops the service when it reaches zero.
 */
package com.rentatix.rentatix4.create;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.LocalContentService;
import com.rentatix.aurasmasdk.QueryOptions;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.Status;
import com.rentatix.aurasmasdk.SyncService;
import com.rentatix.aurasmasdk.Trigger;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.List;

public class AuraStatusPollingService extends Service {
    private static final ALog LOG = new ALog("AuraStatusPollingService");
    /**
     * Base delay unit: the n-th retry waits n times this, and after a Complete trigger the local
     * lookup starts one interval later.
     */
    private static final int RETRY_INTERVAL_IN_MILLISECOND = 1000;
    /**
     * Retries continue while the try number is at most this, so each phase makes up to 12 rounds
     * before ending through checkAndStop without a Toast.
     */
    private static final int MAX_RETRY_NUM = 10;
    /**
     * Set in onCreate and cleared in onDestroy; isServiceAlive reports whether an instance
     * currently exists.
     */
    private static AuraStatusPollingService runningInstance = null;
    /**
     * Count of started polls not yet finished; onStartCommand and checkAndStop change it under the
     * service's monitor.
     */
    private int numPollingAuras = 0;
    /**
     * Most recent start id, passed to stopSelf so that a start arriving later is not cut off.
     */
    private int lastStartId;
    private QueryService queryService;
    private SyncService syncService;
    private LocalContentService localContentService;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    public static boolean isServiceAlive() {
        return runningInstance != null;
    }

    /**
     * Holds one poll's aura id, display name and trigger id, read from the start Intent extras.
     */
    private final class AuraStatusData {
        private String auraName;
        private String id;
        private String triggerId;

        public AuraStatusData(String auraId, String auraName, String triggerId) {
            this.auraName = auraName;
            this.id = auraId;
            this.triggerId = triggerId;
        }

        public String getAuraName() {
            return auraName;
        }

        public String getTriggerId() {
            return triggerId;
        }

        public String getId() {
            return id;
        }
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        /**
         * Bound to the HandlerThread's Looper from onCreate, so handleMessage and every retry it
         * posts run on that background thread.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle extras = msg.getData();
            AuraStatusData auraStatusData = new AuraStatusData(extras.getString("auraid"), extras.getString("auraname"),
                    extras.getString("triggerId"));
            // If any service lookup failed in onCreate, the poll is reported as failed at once;
            // sendToast still decrements the counter.
            if (queryService == null || syncService == null || localContentService == null) {
                sendToast(false, auraStatusData.getAuraName());
                return;
            }
            checkTriggerStatus(auraStatusData, 0);
        }

        /**
         * True once the try number passes MAX_RETRY_NUM, e.g. for 11 but not for 10.
         */
        private boolean exceedMaxTrialNum(int newTryNum) {
            return newTryNum > MAX_RETRY_NUM;
        }

        /**
         * schedule a retry query trigger
         * 
         * @param auraStatusData the aura being polled
         * @param newTryNum the retry number, also scaling the delay
         */
        private void retryQueryTrigger(final AuraStatusData auraStatusData, final int newTryNum) {
            // The delay grows linearly: try 1 waits 1000 ms, try 11 waits 11000 ms.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkTriggerStatus(auraStatusData, newTryNum);
                }
            }, newTryNum * RETRY_INTERVAL_IN_MILLISECOND);
        }

        /**
         * schedule a retry query local aura
         * 
         * @param auraStatusData the aura being polled
         * @param newTryNum the retry number, also scaling the delay
         */
        private void retryQueryLocalAura(final AuraStatusData auraStatusData, final int newTryNum) {
            // Restarts the local scan from the first page, skip 0, with the new try number.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAuraStatus(auraStatusData, 0, newTryNum);
                }
            }, newTryNum * RETRY_INTERVAL_IN_MILLISECOND);
        }

        /**
         * check whether the trigger poller should continue polling
         * 
         * @param auraStatusData the aura being polled
         * @param tryNum the current retry number
         */
        private void checkTriggerStatus(final AuraStatusData auraStatusData, final int tryNum) {
            ResultHandler<Trigger> queryTriggerCallback = new ResultHandler<Trigger>() {
                @Override
                public void handleResult(Trigger resultTrigger, Throwable throwable) {
                    if (throwable != null) {
                        LOG.error("query trigger returns error ", throwable);
                        // Only errors the SDK marks retryable are retried; any other error is
                        // reported to the user as a failure.
                        if (throwable instanceof RentatixException && ((RentatixException) throwable).canRetry()) {
                            if (!exceedMaxTrialNum(tryNum)) {
                                retryQueryTrigger(auraStatusData, tryNum + 1);
                            } else {
                                checkAndStop();
                            }
                        } else {
                            sendToast(false, auraStatusData.getAuraName());
                        }
                    } else {
                        Status resultStatus = resultTrigger.getStatus();
                        // A Complete trigger requests an immediate sync, then after one interval
                        // the local scan starts at page 0, try 0.
                        if (resultStatus == Status.Complete) { // trigger complete
                            syncService.syncNow();
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkAuraStatus(auraStatusData, 0, 0);
                                }
                            }, RETRY_INTERVAL_IN_MILLISECOND);
                        } else if (resultStatus == Status.Failed) {
                            sendToast(false, auraStatusData.getAuraName());
                        } else {
                            // Pending or other statuses keep polling; past the limit the poll ends
                            // through checkAndStop with no Toast.
                            if (!exceedMaxTrialNum(tryNum)) {
                                retryQueryTrigger(auraStatusData, tryNum + 1);
                            } else {
                                checkAndStop();
                            }
                        }
                    }
                }
            };

            try {
                queryService.getTrigger(auraStatusData.getTriggerId(), new QueryOptions(true), queryTriggerCallback);
            } catch (RentatixException e) {
                // A synchronous exception from the query ends the poll without a Toast.
                LOG.error("Error querying trigger status: ", e);
                checkAndStop();
            }
        }

        /**
         * look for the aura among the local auras, page by page, and show the message once it is found
         * 
         * @param auraStatusData the aura being polled
         * @param skipNum the number of local auras to skip
         * @param newTryNum the current retry number
         */
        private void checkAuraStatus(final AuraStatusData auraStatusData, final int skipNum, final int newTryNum) {
            try {
                // Pages hold up to 100 local aura ids; skipNum advances by 100 for each full page.
                ListOptions listOptions = new ListOptions(false, false, false, 100, skipNum);
                ResultHandler<List<String>> queryLocalAuraCallback = new ResultHandler<List<String>>() {
                    @Override
                    public void handleResult(List<String> result, Throwable throwable) {
                        if (throwable != null) {
                            LOG.error("query local aura returns error ", throwable);
                            if (!exceedMaxTrialNum(newTryNum)) {
                                retryQueryLocalAura(auraStatusData, newTryNum + 1);
                            } else {
                                checkAndStop();
                            }
                        } else {
                            // Example: with 250 local auras and the id absent, the pages at skip 0
                            // and 100 are full and the scan moves on at the same try number, the
                            // page at 200 returns 50 ids, and the scan restarts from 0 after
                            // (newTryNum + 1) seconds.
                            if (result.contains(auraStatusData.getId())) {
                                sendToast(true, auraStatusData.getAuraName());
                                return;
                            } else if (result.size() == 100) {
                                checkAuraStatus(auraStatusData, skipNum + 100, newTryNum);
                            } else {
                                if (!exceedMaxTrialNum(newTryNum)) {
                                    retryQueryLocalAura(auraStatusData, newTryNum + 1);
                                } else {
                                    checkAndStop();
                                }
                            }
                        }
                    }
                };
                localContentService.listAuras(listOptions, queryLocalAuraCallback);
            } catch (RentatixException e) {
                LOG.error("Error querying aura status: ", e);
                checkAndStop();
            }
        }
    }

    /**
     * Shares the service monitor with onStartCommand so the count and lastStartId stay consistent
     * across threads. At zero it calls stopSelf with the latest start id, which leaves the service
     * running if a newer start has arrived.
     */
    private synchronized void checkAndStop() {
        numPollingAuras--;
        if (numPollingAuras == 0) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Shows the result centred for a long duration and ends this poll. On success it also sends a
     * local broadcast so in-process listeners learn that a new aura exists.
     */
    private void sendToast(boolean isSuccess, String auraName) {
        String msg = null;
        if (isSuccess) {
            msg = getResources().getString(R.string.rentatix_create_success, auraName);
        } else {
            msg = getResources().getString(R.string.rentatix_create_fail, auraName);
        }
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        checkAndStop();
        if (isSuccess) {
            Intent intent = new Intent();
            intent.setAction("com.rentatix.rentatix.newauracreated");
            intent.putExtra("newAuraCreated", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        // A failed service lookup is only logged; the null service fields then make each message
        // fail at once in handleMessage.
        runningInstance = this;
        try {
            queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(this));
            syncService = SyncService.getService(RentatixContextHolder.getRentatixContext(this));
            localContentService = LocalContentService.getService(RentatixContextHolder.getRentatixContext(this));
        } catch (RentatixException e) {
            LOG.error("Failed to get service: ", e);
        }

        // Background-priority thread whose Looper runs ServiceHandler, keeping the polling off the
        // main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            lastStartId = startId;
            // A null Intent comes from a sticky restart; it starts no poll, and the service stops
            // if nothing is polling.
            if (intent == null) {
                if (numPollingAuras == 0) {
                    stopSelf(startId);
                }
                return START_STICKY;
            }
            numPollingAuras++;
        }
        // The Intent extras are copied into the Message so handleMessage can rebuild the aura data
        // on the handler thread.
        Message msg = mServiceHandler.obtainMessage();
        msg.setData(intent.getExtras());
        mServiceHandler.sendMessage(msg);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        LOG.debug("on Destroy");
        // Quitting the Looper drops any delayed retries still queued on the handler thread.
        mServiceLooper.quit();
        runningInstance = null;
    }
}

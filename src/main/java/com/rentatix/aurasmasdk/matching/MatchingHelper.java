/*
 * Queues camera frames for server-side image matching and runs a pool of worker threads that send
 * them to the match server. Callers pass RGB pixel arrays to handleServerSideMatchRequest, which
 * copies the pixels into one shared IntBuffer and records pixel count, size and time in a
 * timestamp-ordered queue; jobDataLock guards both. Each worker polls for queued work and submits
 * a MatchRequest whose body is built by taking the oldest queued frame and JPEG-encoding it. It
 * then stores matched auras, triggers and overlay ids and commits the matching cache to the
 * database. Frames older than three seconds are dropped, and a semaphore wakes submitters blocked
 * on a full buffer once space is freed. start must run before frames are accepted, and shutdown
 * waits, up to a timeout, for each worker to count down its latch.
 */
package com.rentatix.aurasmasdk.matching;

import android.graphics.Bitmap;
import android.os.Build;

import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Link;
import com.rentatix.aurasmasdk.Trigger;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.errors.RentatixServerRetryException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.JsonRequest;
import com.rentatix.aurasmasdk.http.util.ConnectionHelpers;
import com.rentatix.aurasmasdk.http.util.HttpURLConnectionWrapper;
import com.rentatix.aurasmasdk.sync.InactiveContent;
import com.rentatix.aurasmasdk.util.ALog;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.IntBuffer;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MatchingHelper {
    //CHECKSTYLE.OFF: ConstantName
    private static final ALog LOG = new ALog("Matching");
    //CHECKSTYLE.ON: ConstantName

    protected static final long WORK_WAIT_MILLIS = 650;
    /**
     * How long handleServerSideMatchRequest lets submit wait for buffer space before giving the
     * frame up.
     */
    private static final long SERVER_DETECTION_SUBMIT_TIMEOUT_MILLIS = 900;
    /**
     * Queued frames older than this, measured from when submit began, are discarded by
     * removeOutOfDateJobs.
     */
    private static final long TIME_LAPSE_MILLIS = 3000; // 3 seconds

    /**
     * Buffer size in ints, one per pixel: 1.5 × 262144 = 393216 on Jelly Bean and later, otherwise
     * 262144. submit rejects any image whose pixel count reaches this value, so a 512×512 frame
     * (262144 pixels) is accepted only with the larger size.
     */
    private static final int RGB_STREAM_CAPACITY = (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
            ? 1.5 * (512 * 512)
            : 512 * 512);

    /**
     * Earliest wall-clock time a worker may send another request. It is shared by all workers, so
     * one server retry response pauses every one of them; the initial zero lets the first request
     * go at once.
     */
    private volatile long retryAfterTime = 0;

    /**
     * Fair lock guarding rgbDataBuffer and jobMetaData together, because a job's metadata says how
     * many ints to take from the buffer, so the two must change as a pair.
     */
    private final ReentrantLock jobDataLock = new ReentrantLock(true);
    /**
     * Lets only one submitter at a time wait for space and write into the buffer.
     */
    private final ReentrantLock submitLock = new ReentrantLock(true);

    /**
     * Starts with no permits; removeOutOfDateJobs and getNextRGBData release permits as they take
     * data out, waking a submitter blocked in submit.
     */
    private final Semaphore bufferAvailabilitySemaphore = new Semaphore(0);

    private final RentatixContext rentatixContext;
    /**
     * Holds the pixels of every queued frame back to back and stays in write mode between
     * operations; readers flip, read and compact so leftover pixels move to the front.
     */
    private final IntBuffer rgbDataBuffer;
    private final Queue<JobMetaData> jobMetaData;
    private final int threadPoolSize;
    private final Set<Thread> threadPool;

    /**
     * Starts true so frames are refused until start runs; once shutdown sets it, workers exit as
     * soon as they find no queued work.
     */
    private volatile boolean isShuttingDown = true;
    private boolean lifeCycleStarted = false;
    /**
     * Counted down by a worker as it exits; starts at zero so it never blocks before start.
     */
    private CountDownLatch threadAliveLatch;

    /**
     * Allocates the shared pixel buffer and a queue that hands out the job with the smallest
     * timestamp first, so the oldest frame is sent next.
     */
    public MatchingHelper(final RentatixContext rentatixContext, int numThreads) {
        this(rentatixContext, numThreads,
                IntBuffer.allocate(RGB_STREAM_CAPACITY),
                new PriorityBlockingQueue<JobMetaData>(3, new Comparator<JobMetaData>() {
                    @Override
                    public int compare(JobMetaData lhs, JobMetaData rhs) {
                        return Long.valueOf(lhs.timestamp).compareTo(rhs.timestamp);
                    }
                }));
    }

    @IncreasedVisibilityForTests
    MatchingHelper(final RentatixContext rentatixContext, int numThreads,
                   IntBuffer rgbDataBuffer,
                   Queue<JobMetaData> jobMetaData) {
        this.rentatixContext = rentatixContext;
        this.rgbDataBuffer = rgbDataBuffer;
        this.jobMetaData = jobMetaData;
        threadPool = new HashSet<Thread>();
        threadPoolSize = numThreads;
        threadAliveLatch = new CountDownLatch(0);
    }

    /**
     * Marks the helper running and sizes the exit latch to the pool so shutdown can wait for all
     * workers. It then starts threadPoolSize threads, all running detectionRunnable.
     */
    public void start() {
        isShuttingDown = false;
        threadAliveLatch = new CountDownLatch(threadPoolSize);
        lifeCycleStarted = true;

        for (int i = 0; i < threadPoolSize; i++) {
            Thread thread = new Thread(detectionRunnable);
            threadPool.add(thread);
            thread.start();
        }
    }

    /**
     * Shut down immeditely running while loop and clear thread pool
     *
     * @throws InterruptedException - if we time out waiting for the detection to finish
     *                              execution
     */
    public void shutdown(long timeout) throws InterruptedException {
        if (!isShuttingDown) {
            isShuttingDown = true;

            // Only drops the thread references; workers are not interrupted and stop on their own
            // once they see the flag with an empty queue.
            threadPool.clear();

            // A timeout is reported as InterruptedException, and the queue and buffer are then
            // left uncleared.
            if (!threadAliveLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                throw new InterruptedException();
            }

            // Reached only after the latch has been counted down by all workers.
            jobMetaData.clear();
            rgbDataBuffer.clear();
        }
    }

    /**
     * Worker loop: sleeps when idle, exits when idle and shutting down, and otherwise sends one
     * match request per pass while no server retry delay is in force. Work already queued is still
     * sent after shutdown begins, until the queue empties or its frames expire.
     */
    private final Runnable detectionRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (!workExists()) {
                    if (isShuttingDown) {
                        threadAliveLatch.countDown();
                        return;
                    }
                    try {
                        Thread.sleep(WORK_WAIT_MILLIS);
                    } catch (InterruptedException e) {
                        threadAliveLatch.countDown();
                        return;
                    }
                } else if (canAttemptRequest(System.currentTimeMillis())) {
                    // The request carries no image yet; its body is written later through
                    // MatchRequest.writeOutputStream, which takes the oldest queued frame.
                    MatchRequest matchRequest = new MatchRequest();
                    matchRequest.setRentatixServerType(ServerType.MATCH);
                    matchRequest.setEndpoint("");
                    matchRequest.addRequestQueryParam("includeModelData",
                            Boolean.TRUE.toString());
                    matchRequest.addRequestQueryParam("includeDocs",
                            Boolean.TRUE.toString());

                    RequestFutureTask task =
                            rentatixContext.getClient().submit(matchRequest);

                    try {
                        @SuppressWarnings("unchecked") RequestFutureTask<MatchResult> matchResultFutureTask = task;
                        // Blocks this worker until the server response is parsed or the request
                        // fails.
                        MatchResult result = matchResultFutureTask.get();

                        if ((result != null) && result.hasMatches()) {
                            LOG.info("SSM: Found a match!");

                            for (Aura auraMatch : result.matchedAuras) {
                                // Each matched aura's overlay ids and its own id are recorded in
                                // the matching cache with the default timeout, and each overlay
                                // may be preloaded.
                                rentatixContext.getAuraStore().add(auraMatch);
                                for (Link link : auraMatch.getLinks()) {
                                    rentatixContext.getMatchingCache().insertDefaultTimeoutId(link.getOverlayId());
                                    MatchingHelper.this.preloadOverlayIfNeeded(link.getOverlayId());
                                }
                                rentatixContext.getMatchingCache().insertDefaultTimeoutId(auraMatch.getId());
                            }
                            if (result.matchedTriggers != null) {
                                for (Trigger triggerMatch : result.matchedTriggers) {
                                    rentatixContext.getTriggerStore().add(triggerMatch);
                                    rentatixContext.getMatchingCache().insertDefaultTimeoutId(triggerMatch.getId());
                                }
                            }

                            // Committed once per response, after all auras and triggers from it
                            // are in the cache.
                            rentatixContext.getMatchingCache().commit(rentatixContext.getDatabase());

                        } else {
                            LOG.info("SSM: No match.");
                        }
                    } catch (SQLException e) {
                        LOG.error("Error committing MatchingCache to DB:", e);
                    } catch (InterruptedException e) {
                        LOG.error("Matching interrupted error:", e);
                        threadAliveLatch.countDown();
                        return;
                    } catch (ExecutionException e) {
                        // Any server retry delay is recorded before deciding whether this failure
                        // ends the worker.
                        setNextAttemptWaitTimeIfRetry(e);
                        if (shouldKillThread(e)) {
                            threadAliveLatch.countDown();
                            return;
                        }
                    } catch (Exception e) {
                        LOG.error("Matching error:", e);
                        threadAliveLatch.countDown();
                        return;
                    }
                }
            }
        }
    };

    @IncreasedVisibilityForTests
    void preloadOverlayIfNeeded(String overlayId) {
        boolean preloadingEnabled = true;

        if ((rentatixContext.getGlobalOptions() != null)
                && rentatixContext.getGlobalOptions().hasDisabledPreDownloadingOverlayData()) {
            preloadingEnabled = false;
        }

        if (preloadingEnabled && ConnectionHelpers.isWifi(rentatixContext.getAndroidContext())) {
            rentatixContext.getCoreDownloadManager().preloadOverlay(overlayId);
        }
    }

    @IncreasedVisibilityForTests
    protected boolean shouldKillThread(ExecutionException e) {
        // An RentatixException or an UnknownHostException cause keeps the thread running; any other
        // cause ends it.
        boolean result = false;
        if (e.getCause() instanceof RentatixException) {
            RentatixException exception = (RentatixException) e.getCause();
            LOG.error("Matching error type: " + exception.getErrorType(), exception);
        } else if (e.getCause() instanceof UnknownHostException) {
            result = false;
            LOG.warn("Matching error type: UnknownHost -- no network", e.getCause());
        } else {
            result = true;
            LOG.error("Matching execution error:", e);
        }
        return result;
    }

    @IncreasedVisibilityForTests
    protected void setNextAttemptWaitTimeIfRetry(ExecutionException e) {
        if (e.getCause() instanceof RentatixServerRetryException) {
            RentatixServerRetryException exception = (RentatixServerRetryException) e.getCause();
            LOG.error("Matching error (retry) type: " + exception.getErrorType(), exception);
            retryAfterTime = System.currentTimeMillis() +
                    TimeUnit.SECONDS.toMillis(exception.getRetryTime());
        }
    }

    @IncreasedVisibilityForTests
    protected boolean canAttemptRequest(long thisTime) {
        return thisTime >= retryAfterTime;
    }

    /**
     * Entry point for frames: queues one image, allowing 900 ms to wait for space. A refused or
     * timed-out frame is dropped without notice, and an oversized one is only logged.
     */
    public void handleServerSideMatchRequest(int[] rgbImage, int width, int height) {

        try {
            if (!isShuttingDown) {
                submit(SERVER_DETECTION_SUBMIT_TIMEOUT_MILLIS, rgbImage, width, height);
            } else {
                LOG.warn("Called handleServerSideMatchRequest when shut down");
            }
        } catch (IllegalArgumentException e) {
            LOG.error("Error! Your phone has not allocated enough memory for us to do server side matching. " +
                    "Server side matching will not happen.");
        }
    }

    @IncreasedVisibilityForTests
    void removeOutOfDateJobs() {
        try {
            jobDataLock.lockInterruptibly();
            boolean hasRemoved = false;

            Iterator<JobMetaData> iter = jobMetaData.iterator();
            while (iter.hasNext()) {
                JobMetaData jobInfo = iter.next();
                if ((System.currentTimeMillis() - jobInfo.timestamp) > TIME_LAPSE_MILLIS) {
                    // flip, get and compact remove exactly pixelCt ints from the front and return
                    // the buffer to write mode with the rest shifted down.
                    rgbDataBuffer.flip();
                    int[] removedRGB = new int[jobInfo.pixelCt];
                    rgbDataBuffer.get(removedRGB);
                    rgbDataBuffer.compact();
                    iter.remove();
                    hasRemoved = true;
                }
            }
            jobDataLock.unlock();
            // The lock is released before waiting submitters are signalled
            if (hasRemoved) {
                bufferAvailabilitySemaphore.release();
            }
        } catch (InterruptedException e) {
            LOG.error("Matching error:", e);
        } catch (IllegalMonitorStateException e) {
            LOG.error("Matching error:", e);
        }
    }

    @IncreasedVisibilityForTests
    SSMImage getNextRGBData() {
        SSMImage image = null;
        try {
            jobDataLock.lockInterruptibly();
            JobMetaData jobInfo = jobMetaData.poll();
            if (jobInfo != null) {
                int[] rgb = new int[jobInfo.pixelCt];
                rgbDataBuffer.flip();
                rgbDataBuffer.get(rgb);
                rgbDataBuffer.compact();
                image = new SSMImage(rgb, jobInfo.width, jobInfo.height);
            }
            bufferAvailabilitySemaphore.release();
            jobDataLock.unlock();
        } catch (InterruptedException e) {
            LOG.error("Matching error:", e);
        } catch (IllegalMonitorStateException e) {
            LOG.error("Matching error:", e);
        }
        return image;
    }

    /**
     * Prunes expired jobs first so stale frames do not block new ones, then compares the buffer's
     * free space with pixelCt.
     */
    private boolean queueSpaceAvailable(int pixelCt) {
        removeOutOfDateJobs();
        boolean hasSpace = false;
        try {
            jobDataLock.lockInterruptibly();
            // The buffer must have more room left than the image's pixel count
            hasSpace = (rgbDataBuffer.remaining() > pixelCt);
            jobDataLock.unlock();
        } catch (InterruptedException e) {
            LOG.error("Matching error:", e);
        } catch (IllegalMonitorStateException e) {
            LOG.error("Matching error:", e);
        }
        return hasSpace;
    }

    @IncreasedVisibilityForTests
    protected boolean submit(long timeout, int[] rgbImage, int width, int height) throws IllegalArgumentException {
        if (rgbImage.length >= RGB_STREAM_CAPACITY) {
            LOG.error("imageRGB.length: " + rgbImage.length + ", RGB_STREAM_CAPACITY: " + RGB_STREAM_CAPACITY);
            throw new IllegalArgumentException("Your image data is too big for our internal buffer.");
        }
        boolean success = false;
        long submitStart = System.currentTimeMillis();

        try {
            submitLock.lockInterruptibly();
            bufferAvailabilitySemaphore.drainPermits(); // Always remove extra blocked permits
            // Space is checked again on each pass because a permit only means some space was
            // freed, not necessarily enough for this image.
            while (!queueSpaceAvailable(rgbImage.length)
                    && !isShuttingDown) {
                if (!bufferAvailabilitySemaphore.tryAcquire(timeout,
                        TimeUnit.MILLISECONDS)) {
                    return false;
                }
                // give up once the timeout has elapsed
                if ((System.currentTimeMillis() > (submitStart + timeout))) {
                    return false;
                }
            }
            // submit called after shutdown
            if (isShuttingDown) {
                return false;
            }

            try {
                jobDataLock.lockInterruptibly();
                rgbDataBuffer.put(rgbImage);
                // The metadata timestamp is the submit start, so time spent waiting for space
                // counts toward the three-second expiry.
                jobMetaData.add(new JobMetaData(submitStart, rgbImage.length, width, height));
                success = true;
                jobDataLock.unlock();
            } catch (InterruptedException e) {
                throw e;
            } catch (IllegalMonitorStateException llme) {
                success = false;
            }
        } catch (InterruptedException e) {
            LOG.warn("Submit failed- server detection service probably shutting down.");
            success = false;
        } finally {
            // If lockInterruptibly was interrupted the lock is not held and unlock throws; that is
            // logged and swallowed.
            try {
                submitLock.unlock();
            } catch (IllegalMonitorStateException llme) {
                LOG.warn("Service may have broken.");
            }
        }
        return success;
    }

    /**
     * Builds the request body: takes the next queued frame, encodes it as JPEG at quality 85, sets
     * Content-Length to the encoded size and writes it to the connection. An empty queue, or an
     * out-of-memory error while encoding, becomes a RentatixException; the return value is the
     * number of bytes written.
     */
    int writeToOutputStream(HttpURLConnectionWrapper urlConn)
            throws RentatixException, IOException {
        SSMImage ssmImage = getNextRGBData();
        if (ssmImage == null) {
            throw new RentatixException("No data in Queue to process.", null,
                    RentatixErrorType.PARAMETER_IS_NULL);
        }
        int bytesWritten = 0;
        try {
            Bitmap bitmap = Bitmap.createBitmap(ssmImage.pixels, ssmImage.width, ssmImage.height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            urlConn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            urlConn.getOutputStream().write(bytes);

            bytesWritten = bytes.length;
            // Recycled only after the write succeeds.
            bitmap.recycle();
        } catch (OutOfMemoryError e) {
            LOG.warn("Out of memory sending image to server for server side matching.");
            throw new RentatixException("Out of memory encoding image for server side matching.", null,
                    RentatixErrorType.PARAMETER_IS_NULL);
        }
        return bytesWritten;
    }

    @IncreasedVisibilityForTests
    boolean workExists() {
        removeOutOfDateJobs();
        boolean hasWork = false;
        try {
            jobDataLock.lockInterruptibly();
            hasWork = (jobMetaData.size() > 0);
            jobDataLock.unlock();
        } catch (InterruptedException e) {
            LOG.error("Matching error:", e);
        } catch (IllegalMonitorStateException e) {
            LOG.error("Matching error:", e);
        }
        return hasWork;
    }

    /**
     * Asks the cache to remove cached and expired entries from the aura, trigger and overlay lists
     * of an inactive-content list, using one timestamp for all three. A null list or an empty
     * cache leaves everything unchanged, and null sublists are skipped.
     */
    public static void filterOutCachedDataFromInvaldList(MatchingCache matchingCache, InactiveContent contentList) {
        if (contentList == null) {
            return;
        }

        // either the content items are already stored or there is none to check
        // faster to return
        if (matchingCache.size() == 0) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        if (contentList.auras != null) {
            // remove already cached and expired entries from the list
            matchingCache.removeCachedAndExpiredFromLists(contentList.auras, currentTime);
        }

        if (contentList.triggers != null) {

            // remove already cached and expired entries from the list
            matchingCache.removeCachedAndExpiredFromLists(contentList.triggers, currentTime);
        }

        if (contentList.overlays != null) {
            // remove already cached and expired entries from the list
            matchingCache.removeCachedAndExpiredFromLists(contentList.overlays, currentTime);
        }
    }

    @IncreasedVisibilityForTests
    static class SSMImage {
        public final int[] pixels;
        public final int width;
        public final int height;

        public SSMImage(int[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    @IncreasedVisibilityForTests
    static class JobMetaData {
        public final long timestamp;
        public final int pixelCt;
        public final int width;
        public final int height;

        public JobMetaData(long timestamp, int pixelCt, int width, int height) {
            this.timestamp = timestamp;
            this.pixelCt = pixelCt;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * POST request whose JPEG body comes from the helper's queue and whose JSON response is parsed
     * as a MatchResult.
     */
    private class MatchRequest extends JsonRequest<MatchResult> {

        MatchRequest() {
            super(TypeFactory.defaultInstance().uncheckedSimpleType(MatchResult.class));
            setRequestMethod("POST");
            addRequestHeader("Content-Type", "image/jpeg");
        }

        @Override
        protected void writeOutputStream(HttpURLConnectionWrapper urlConn)
                throws Exception {

            MatchingHelper.this.writeToOutputStream(urlConn);
        }
    }
}

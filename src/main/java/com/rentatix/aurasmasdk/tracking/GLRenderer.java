/*
 * Runs rendering on one dedicated executor thread, with the subclass supplying surface handling,
 * drawing, recording and screenshots. Attaching the first window submits the GLTask loop and calls
 * controller.initiateGL, and detaching the last window shuts rendering down. Each loop pass drains
 * queued tasks such as resizes, then works under the static GL_LOCK. Under the lock it asks the
 * subclass for surface state, creates surfaces and reports size changes as needed, paces frames,
 * draws through drawSurfaces, and wakes threads waiting on the pre- and post-processing monitors.
 * Once the executor is shut down the renderer cannot be restarted.
 */
package com.rentatix.aurasmasdk.tracking;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Pair;

import com.rentatix.aurasmasdk.ARController;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.ScreenshotBitmap;
import com.rentatix.aurasmasdk.ScreenshotInfo;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.view.SingleThreadedRateLimiter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Directs the GL context through the attached surfaces and controls rendering on a dedicated GL thread.
 */

public abstract class GLRenderer {

    protected static final int FRAMES_PER_SECOND = 30;
    protected static final int ACTION_NONE = 0;
    protected static final int ACTION_DESTROY = 1;
    protected static final int ACTION_CREATE = 2;
    protected static final int ACTION_BAD_SURFACE = 3;

    protected static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    protected static final int EGL_CONTEXT_CLIENT_GLES_COMPAT = 2;
    protected static final int GLES_20 = 0x20000;

    /**
     * Static, so render passes of all renderer instances share one lock and never overlap.
     */
    protected static final Object GL_LOCK = new Object();
    private static final ALog LOG = new ALog("GLRenderer");
    /**
     * The loop notifies this monitor on every pass before drawing, even when there is no surface.
     * postProcessingSynchronizer is notified only after a pass that drew.
     */
    protected final Object preProcessingSynchronizer = new Object();
    protected final Object postProcessingSynchronizer = new Object();
    /**
     * A single thread, so every GL call made by the loop happens on the same thread, named with
     * its thread id.
     */
    protected final ExecutorService glThreadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("Rentatix-GLThread " + t.getId());
            return t;
        }
    });



    /**
     * Render loop run on the GL thread.
     */
    class GLTask implements Runnable {
        @IncreasedVisibilityForTests
        void onSurfaceChanged() {
            // Called from guardedRun only after surfaces are created for a new size, so the
            // controller sees the size the surfaces already have.
            controller.onSurfaceChanged(surfWidth, surfHeight);
        }



        /**
         * Subclasses override this
         *
         * @param num
         */
        void afterDrawFrame(int num) {
            // glFinish blocks until all submitted GL commands have completed.
            GLES20.glFinish();
        }



        /**
         * Subclasses override this.
         *
         * @param layer
         */
        @IncreasedVisibilityForTests
        boolean drawFrame(int layer) {
            // Bind the visible framebuffer
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getVisibleFrameBuffer());

            // Set the unpack alignment to 1
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            // Set the viewport to render into
            GLES20.glViewport(0, 0, surfWidth, surfHeight);

            // clear everything
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClearDepthf(1.0f);
            // Clears to transparent black and the far depth plane, so each layer draws onto an
            // empty frame.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            return controller.drawLayer(layer);
        }

        private SingleThreadedRateLimiter rateLimiter;

        /**
         * Filled by queueEvent from any thread and drained on the GL thread. shutdownRendering
         * also holds this lock.
         */
        private List<Runnable> taskQueue = new LinkedList<Runnable>(); // Protected by taskQueue

        /**
         * Starts true so the first pass that has a surface creates surfaces and calls
         * onSurfaceChanged.
         */
        private boolean sizeHasChanged = true;

        /**
         * Current size of the rendering surface.
         */
        protected int surfWidth, surfHeight;



        private void guardedRun() throws InterruptedException {
            try {
                boolean lostEglContext = false;
                // shutdown() ends the loop at the next check, after the current pass finishes.
                while (!glThreadExecutor.isShutdown()) {
                    boolean needToCreateSurfaces = false;
                    boolean hasSurface = false;
                    synchronized (taskQueue) {
                        Iterator<Runnable> iterator = taskQueue.iterator();
                        while (iterator.hasNext()) {
                            // Queued tasks run in insertion order while the lock is held, so
                            // queueEvent callers on other threads block until the drain ends.
                            iterator.next().run();
                            iterator.remove();
                        }
                    }
                    if (lostEglContext) {
                        // shutdownNow interrupts this thread, so the interrupted check below
                        // throws and the task exits through the cleanup in run.
                        glThreadExecutor.shutdownNow();
                    }

                    synchronized (GLRenderer.GL_LOCK) {
                        Pair<Boolean, Boolean> checkResults = checkSurfaces();
                        hasSurface = checkResults.first;
                        needToCreateSurfaces = checkResults.second;

                        // Thread.interrupted also clears the flag.
                        if (Thread.interrupted()) {
                            throw new InterruptedException("GLThread interrupted");
                        }

                        // Sizes stay 0 until a resize task runs, so nothing is drawn before the
                        // first non-zero onWindowResize.
                        hasSurface = hasSurface && surfWidth > 0 && surfHeight > 0;
                        if (hasSurface) {
                            checkIfSurfacesToCreate(sizeHasChanged);
                            // A size change forces createSurfaces even when the subclass reported
                            // nothing to create.
                            needToCreateSurfaces |= sizeHasChanged;
                        }
                        synchronized (preProcessingSynchronizer) {
                            preProcessingSynchronizer.notifyAll();
                        }
                        lostEglContext = false;

                        if (hasSurface) {
                            // Frame pacing uses the limiter built in run with a 33 ms period, and
                            // it happens while GL_LOCK is held.
                            rateLimiter.holdBack();

                            if (needToCreateSurfaces) {
                                createSurfaces();
                            }

                            if (sizeHasChanged) {
                                onSurfaceChanged();
                                sizeHasChanged = false;
                            }

                            // A false result means the EGL surface is invalid; the next pass then
                            // shuts the executor down.
                            lostEglContext = !drawSurfaces(this, surfWidth, surfHeight);

                            synchronized (postProcessingSynchronizer) {
                                postProcessingSynchronizer.notifyAll();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Rethrown so run treats it as a normal exit and still runs the finally cleanup.
                throw e;
            } catch (Exception e) {
                LOG.info("Error rendering:", e);
                // Any other error stops the loop gracefully, and run's finally block still calls
                // destroyAndCleanupGL.
                glThreadExecutor.shutdown();
            }
        }



        @Override
        public void run() {
            // The integer division gives 1000 / 30 = 33 ms.
            rateLimiter = new SingleThreadedRateLimiter(1000 / FRAMES_PER_SECOND, TimeUnit.MILLISECONDS);
            try {
                guardedRun();
            } catch (InterruptedException e) {
                // fall through and exit normally
            } finally {
                // Runs on the GL thread however the loop ended.
                GLRenderer.this.destroyAndCleanupGL();
            }
        }



        /**
         * Safe to call from any thread; the task runs at the start of the next loop pass.
         */
        public void queueEvent(Runnable r) {
            if (r == null) {
                throw new IllegalArgumentException("event must not be null");
            }

            synchronized (taskQueue) {
                taskQueue.add(r);
            }
        }
    }

    protected int mWidth;

    protected int mHeight;

    protected final GLTask glTask;

    protected final Context context;

    protected final ARController controller;

    protected boolean isRendering;

    /**
     * View ids currently attached. Rendering starts when the set goes from empty to one id and
     * stops when it returns to empty.
     */
    final Set<Integer> windowAttachments = new HashSet<Integer>();



    public GLToken createToken() {
        return new GLToken(this);
    }



    /**
     * @throws RentatixException if OpenGL ES 2.x is not supported.
     */
    public GLRenderer(ARController controller, Context ctx) throws RentatixException {
        this.controller = controller;
        this.context = ctx;
        // Checked before GLTask is built, so the constructor fails early with EGL_2_REQUIRED.
        checkGLESVersion(ctx);
        glTask = new GLTask();
    }



    private void checkGLESVersion(Context ctx) throws RentatixException {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is 2.0. A device
        // reporting 0x30000 passes, and 0x10001 fails.
        if (configurationInfo.reqGlEsVersion < GLES_20) {
            throw new RentatixException(null, null, RentatixErrorType.EGL_2_REQUIRED);
        }
    }



    /**
     * Records the new window size and queues the surface size update on the GL thread.
     */
    void onWindowResize(final int uniqueViewId, final int w, final int h) {
        /* This should be in units of pixels, not dp */

        mWidth = w;
        // mWidth and mHeight keep the last requested size even when it is zero.
        mHeight = h;

        if (0 == w || 0 == h) {
            LOG.warn("Warning 0-size window. You probably didn't want this. No rendering will occur.");
            // A zero-size window queues nothing, so the GL task keeps its previous size.
            return;
        }

        glTask.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Only a real change sets sizeHasChanged, so repeating the same size does not
                // recreate surfaces.
                if (w != glTask.surfWidth || h != glTask.surfHeight) {
                    glTask.surfWidth = w;
                    glTask.surfHeight = h;
                    glTask.sizeHasChanged = true;
                }
            }
        });

    }



    protected abstract void clearSurfaces();



    protected abstract void destroyAndCleanupGL();



    protected abstract void createSurfaces() throws RentatixException;



    protected abstract void checkIfSurfacesToCreate(boolean hasSurfaceSizeChanged) throws RentatixException;



    protected abstract int getVisibleFrameBuffer();



    /**
     * @return whether there is a surface to draw, and whether surfaces need to be created.
     */
    protected abstract Pair<Boolean, Boolean> checkSurfaces();



    /**
     * @param glTask
     * @param w
     * @param h
     * @return False if EGL surface is not valid
     */
    protected abstract boolean drawSurfaces(GLTask glTask, int w, int h);



    /**
     * @param uniqueViewId
     * @param surface
     */
    abstract void surfaceCreated(final Integer uniqueViewId, final SurfaceTexture surface) throws IllegalArgumentException;



    /**
     * @param uniqueViewId
     * @param surface
     */
    abstract void surfaceDestroyed(final Integer uniqueViewId, final SurfaceTexture surface) throws IllegalArgumentException;



    abstract void extendViewStackForToken(int uniqueViewId);

    /**
     * Starts rendering when the first window is attached.
     *
     * @param uniqueViewId
     */
    synchronized void incrementWindowAttachments(int uniqueViewId) {
        // add returns false for an id already present, so re-attaching the same view neither
        // restarts rendering nor hits the double-start check.
        if (windowAttachments.add(uniqueViewId) && windowAttachments.size() == 1) {
            initiateRendering();
        }
    }

    synchronized void decrementWindowAttachments(int uniqueViewId) {
        if (windowAttachments.remove(uniqueViewId) && windowAttachments.isEmpty()) {
            try {
                // Waits up to 200 ms for the GL thread; an interruption is only logged.
                shutdownRendering(200);
            } catch (InterruptedException e) {
                LOG.error("Unable to stop rendering on window removal.");
            }
        }
    }

    public abstract void startRecording(ResultHandler<String> resultHandler, int frameDropFactor);

    public abstract void stopRecording();

    public abstract void drawScreenshot(int viewID, ScreenshotInfo screenshotInfo, ResultHandler<ScreenshotBitmap> resultHandler) throws ExecutionException, InterruptedException;



    private synchronized void initiateRendering() {
        // After shutdown this does nothing, so attaching windows again never restarts rendering.
        if (!glThreadExecutor.isShutdown()) {
            if (isRendering) {
                throw new RuntimeException("Attempted to intitiate rendering twice.");
            }
            isRendering = true;

            // The loop is submitted before the controller is told GL is starting.
            glThreadExecutor.submit(glTask);
            controller.initiateGL();
        }
    }



    /**
     * Corresponding shutdownRendering call.
     *
     * @param millisWait
     * @throws java.lang.InterruptedException
     */
    public synchronized void shutdownRendering(long millisWait) throws InterruptedException {
        if (!glThreadExecutor.isShutdown()) {
            // Holding the queue lock keeps events from being queued or drained while the
            // executor is shut down.
            synchronized (glTask.taskQueue) {
                // The queue lock blocks queueEvent callers while the executor is shut down and
                // controller.shutdownGL runs.
                glThreadExecutor.shutdown();
                controller.shutdownGL();
            }
            boolean threadFinished = glThreadExecutor.awaitTermination(millisWait, TimeUnit.MILLISECONDS);
            if (!threadFinished) {
                // When the thread does not finish in time it is interrupted, and cleanup is also
                // called from the calling thread.
                glThreadExecutor.shutdownNow();
                destroyAndCleanupGL();
            }
            // Runs whether or not the GL thread finished in time.
            clearSurfaces();
        }
    }



    /**
     * A renderer cannot be reinitialized after shutdown; it must be freshly created.
     *
     * @return true iff the underlying glThreadExecutor has been shut down.
     */
    public synchronized boolean isShutdown() {
        return glThreadExecutor.isShutdown();
    }



    @Override
    protected void finalize() throws Throwable {
        // Fallback for a renderer dropped while its thread still runs; it waits up to one second.
        if (!glThreadExecutor.isShutdown()) {
            LOG.warn("GL Renderer destroyed before rendering shut down.");
            shutdownRendering(1000);
        }
        super.finalize();
    }
}

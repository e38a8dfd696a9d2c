/*
 * Owns an EGL 1.0 display, config and OpenGL ES 2 context, and keeps one window surface for each
 * registered GL view, drawing all of them on the glTask thread. Registration adds a SurfaceData
 * from a task queued onto glTask. surfaceCreated and surfaceDestroyed then set per-surface action
 * codes from the caller's thread, and these are acted on by checkIfSurfacesToCreate, checkSurfaces
 * and createSurfaces before drawSurfaces makes each good surface current, draws it, swaps it and
 * releases it. The first entry in the list is special: screenshots draw into it, and destroying it
 * clears the frame, calls controller.cleanupGL and deletes the frame buffers. Subclasses supply
 * the frame buffer count and a hook that runs after any surface drew augmentations.
 */
package com.rentatix.aurasmasdk.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Pair;

import com.rentatix.aurasmasdk.ARController;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.ScreenshotBitmap;
import com.rentatix.aurasmasdk.ScreenshotInfo;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.jni.GLESHelper;
import com.rentatix.aurasmasdk.jni.ShaderCache;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public abstract class GLRenderer10 extends GLRenderer {
    
    private final static ALog LOG = new ALog(GLRenderer10.class.getSimpleName());
    
    /**
     * EGL state is set by eglStart and nulled by eglFinish. The video subclass passes the same
     * display, config and context to its encoder helper.
     */
    protected EGL10 rentatixEgl;
    protected EGLDisplay rentatixEglDisplay;
    protected EGLConfig rentatixEglConfig;
    protected EGLContext rentatixEglContext;
    
    /* Multiple surfaces (views) support */
    private final List<SurfaceData> layerSurfaces = new LinkedList<SurfaceData>();
    /**
     * Lookup from view id to the same SurfaceData objects that layerSurfaces holds. It is a
     * concurrent map because surfaceCreated and surfaceDestroyed read it on the caller's thread
     * while the queued tasks write it on the GL thread. List order matters: a surface's position
     * is the index passed to drawFrame, and position 0 is the screenshot and cleanup surface.
     */
    private final Map<Integer, SurfaceData> surfaceIndex = new ConcurrentHashMap<Integer, SurfaceData>();
    
    /**
     * Chooser used for configuring the egl display.
     */
    EGLConfigChooser rentatixEGLConfigChooser = new EGLConfigChooser(8, 8, 8, 8, 16, 0);
    
    /**
     * Sized by the subclass's getNumFrameBuffers while this class's fields initialise, before any
     * subclass field exists, so that method must return a value that needs no subclass state.
     * Entry 0 is the visible buffer.
     */
    protected int[] frameBuffers = new int[getNumFrameBuffers()];

    /**
     * Per-view EGL state, read and changed on the GL thread. The eglSurfaceAction code is the
     * request that the check and create passes act on.
     */
    private static class SurfaceData {
        
        public EGLSurface eglSurface;
        
        /**
         * 0 = no action
         * 1 = destroy surface
         * 2 = make surface
         * 3 = refresh eglSurface
         */
        public int eglSurfaceAction = 0;
        public SurfaceTexture surfaceTexture;
        public int width;
        public int height;
        /**
         * Set only by surfaceDestroyed and reset nowhere here. Once set, the surface is destroyed
         * instead of recreated, and size changes no longer mark it for creation.
         */
        public boolean windowDestroyed = false;
        
        /**
         * Treats both null (never created, or destroyed) and EGL_NO_SURFACE (a failed create) as
         * having no drawable surface.
         */
        public boolean goodEglSurface() {
            return eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE;
        }
    }
    
    public GLRenderer10(ARController controller, Context ctx) throws RentatixException {
        super(controller, ctx);
    }
    
    /**
     * Adds an entry to the surfaceIndex map on the GlTask thread
     * 
     * @param uniqueViewId the uniqueViewId of the gl view itself
     */
    @Override
    synchronized void extendViewStackForToken(final int uniqueViewId) {
        /* We don't yet have the surface texture but we do know the index */
        final SurfaceData surfaceData = new SurfaceData();
        // The add runs later on the GL thread, so a surfaceCreated for this id can arrive before
        // the map holds it. surfaceCreated covers that race by waiting.
        glTask.queueEvent(new Runnable() {
            @Override
            public void run() {
                layerSurfaces.add(surfaceData);
                surfaceIndex.put(uniqueViewId, surfaceData);
            }
        });
    }
    
    @Override
    protected void clearSurfaces() {
        layerSurfaces.clear();
        surfaceIndex.clear();
    }
    
    /* (non-Javadoc)
     * @see com.rentatix.aurasmasdk.tracking.GLRenderer#getVisibleFrameBuffer()
     */
    @Override
    protected int getVisibleFrameBuffer() {
        return frameBuffers[0];
    }

    @Override
    synchronized void surfaceCreated(final Integer uniqueViewId, final SurfaceTexture surfaceTexture) throws IllegalArgumentException {

        // Checks the id on the caller's thread before queuing anything, so an unregistered view
        // fails fast with IllegalArgumentException.
        if (!surfaceIndex.containsKey(uniqueViewId)) {
            // Race condition with the add done on the gl thread. Pause and wait to see if preprocessing occurs.
            synchronized (preProcessingSynchronizer) {
                try {
                    // Waits at most 1000 ms for preProcessingSynchronizer, then rechecks once. If
                    // the queued add still has not run by then, the view is rejected.
                    preProcessingSynchronizer.wait(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException("Unable to await gl thread preprocessing complete checking for token validity.");
                }
            }

            if (!surfaceIndex.containsKey(uniqueViewId))

                throw new IllegalArgumentException("Surface created for view not created by "
                        + "renderer for GLToken. Only create a GLContainer with the right GLToken");
                        
        }
        // Only records the texture and requests creation (action 2). The EGL surface itself is
        // built later by createSurfaces on the GL thread.
        glTask.queueEvent(new Runnable() {
            @Override
            public void run() {
                SurfaceData surfaceData = surfaceIndex.get(uniqueViewId);
                // The entry may have been removed by clearSurfaces between the check and this task
                // running, so a missing entry is logged and ignored.
                if (surfaceData == null) {
                    LOG.warn("surfaceIndex.get(uniqueViewId) is null for: " + uniqueViewId);
                    return;
                }
                surfaceData.surfaceTexture = surfaceTexture;
                surfaceData.eglSurfaceAction = 2; // make surface
            }
        });
    }
    
    @Override
    synchronized void surfaceDestroyed(final Integer uniqueViewId, final SurfaceTexture surfaceTexture)
            throws IllegalArgumentException {
        // Does nothing once the GL executor is shut down, so late destroy callbacks neither throw
        // nor block.
        if (!glThreadExecutor.isShutdown()) {
            if (!surfaceIndex.containsKey(uniqueViewId))
                throw new IllegalArgumentException("Surface created for view not created by "
                        + "renderer for GLToken. Only create a GLContainer with the right GLToken");

            glTask.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if(surfaceIndex.get(uniqueViewId) != null){
                        surfaceIndex.get(uniqueViewId).eglSurfaceAction = 1; // destroy surface
                        surfaceIndex.get(uniqueViewId).windowDestroyed = true;
                    }else{
                        LOG.warn("surfaceIndex.get(uniqueViewId) is null for: " + uniqueViewId);
                    }
                }
            });

            // Blocks the caller for up to 1000 ms on postProcessingSynchronizer after queuing the
            // destroy request. An interrupt becomes a RuntimeException.
            synchronized (postProcessingSynchronizer) {
                try {
                    postProcessingSynchronizer.wait(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException("Unable to await gl thread rendering complete waiting for surface destroy.");
                }
            }
        }

    }
    
    
    @Override
    public synchronized void drawScreenshot(final int rotation,
            final ScreenshotInfo screenshotInfo,
            final ResultHandler<ScreenshotBitmap> callback)
            throws ExecutionException, InterruptedException {
        if (!glThreadExecutor.isShutdown()) {
            // Runs on the GL thread, so callback.handleResult is also called there. An error is
            // reported through the callback rather than thrown.
            Runnable screenshotTask = new Runnable() {
                @Override
                public void run() {
                    // Only the first surface is used. With no surfaces, or if the first has no
                    // valid EGL surface, NO_LAYERS_TO_DRAW_SCREENSHOT is reported.
                    if (layerSurfaces.size() > 0
                            && layerSurfaces.get(0).goodEglSurface()) {
                        RentatixException exception = null;
                        ScreenshotBitmap aurScreenshotBitmap = null;
                        synchronized (GL_LOCK) {
                            rentatixEgl.eglMakeCurrent(rentatixEglDisplay,
                                    layerSurfaces.get(0).eglSurface,
                                    layerSurfaces.get(0).eglSurface, rentatixEglContext);
                            // Renders into frame buffer 0 at the GL task's surface size, after
                            // clearing colour to transparent black and depth to 1.
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);

                            GLES20.glViewport(0, 0, glTask.surfWidth, glTask.surfHeight);

                            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                            GLES20.glClearDepthf(1.0f);
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                            // When drawAllNoUpdate returns false, the bitmap is null and
                            // CANNOT_DRAW_SCREENSHOT is passed instead. The context stays current
                            // on that path.
                            if (controller.drawAllNoUpdate()) {
                                Bitmap screenshotBitmap = GLESHelper.drawLatestBitmap(glTask.surfWidth,
                                        glTask.surfHeight, rotation);
                                // Waits for GL to finish before releasing the surface and context
                                // from this thread.
                                GLES20.glFinish();
                                rentatixEgl.eglMakeCurrent(rentatixEglDisplay, EGL10.EGL_NO_SURFACE,
                                        EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                                aurScreenshotBitmap = new ScreenshotBitmap(screenshotBitmap,
                                        screenshotInfo);
                            } else {
                                exception = new RentatixException(null, null,
                                        RentatixErrorType.CANNOT_DRAW_SCREENSHOT);
                            }
                        }
                        callback.handleResult(aurScreenshotBitmap, exception);
                    } else {
                        callback.handleResult(null, new RentatixException(null, null,
                                RentatixErrorType.NO_LAYERS_TO_DRAW_SCREENSHOT));
                    }
                }
            };
            glTask.queueEvent(screenshotTask);
        } else {
            throw new IllegalStateException("Unable to draw screenshot when gl thread is shutdown.");
        }
    }
    
    @Override
    protected boolean drawSurfaces(GLTask glTask, int surfWidth, int surfHeight) {
        boolean hasMadeCurrentContext = false;
        // Counts every entry, including ones without a valid surface, so the index passed to
        // drawFrame and afterDrawFrame equals the surface's list position.
        int surfaceIndex = -1;
        boolean drewAugsLastFrame = false;
        for (SurfaceData surfaceData : layerSurfaces) {
            surfaceIndex++;
            if(surfaceData.goodEglSurface()) {
                hasMadeCurrentContext = 
                        rentatixEgl.eglMakeCurrent(rentatixEglDisplay, 
                                                  surfaceData.eglSurface, 
                                                  surfaceData.eglSurface, 
                                                  rentatixEglContext);
    
                if(!hasMadeCurrentContext) {
                    LOG.error("failure in gl thread: " + eglFormatEglError("eglMakeCurrent", rentatixEgl.eglGetError()));
                } else {
                
                    boolean currentFrameDrewAugs = glTask.drawFrame(surfaceIndex);

                    /* Once any one render draws augs we consider rendering complete in the context 
                     * of updating the camera image with the latest update */
                    drewAugsLastFrame = drewAugsLastFrame | currentFrameDrewAugs;
                    // The swap result is checked only after afterDrawFrame has run and the context
                    // has been released.
                    int rv = eglSwap(surfaceData.eglSurface);
                    
                    glTask.afterDrawFrame(surfaceIndex);
    
                    // Releases the surface and context after every draw, so each surface in the
                    // loop makes itself current, and drawToVideoIfNeeded starts with nothing
                    // current.
                    rentatixEgl.eglMakeCurrent(rentatixEglDisplay,
                                              EGL10.EGL_NO_SURFACE,
                                              EGL10.EGL_NO_SURFACE,
                                              EGL10.EGL_NO_CONTEXT);
        
                    if (rv == EGL10.EGL_SUCCESS) {
                        // Swap was successful
                    } else if (rv == EGL11.EGL_CONTEXT_LOST) {
                        // Swap failed because context lost
                        LOG.info("Egl context lost");
                        // A lost context stops the loop, so later surfaces are not drawn and the
                        // video hook is skipped. The false return reports the loss to the caller.
                        return false;
                    } else {
                        // Swap failed for some other reason, mark the surface for refresh
                        LOG.info("GlThread had error on eglSwapBuffers " + Integer.toString(rv));
                        // Any other swap error marks the surface for refresh. checkSurfaces then
                        // turns this into recreation, or destruction if its window is gone.
                        surfaceData.eglSurfaceAction = 3;
                    }
                }
            }
        }

        /* If we have drawn augs then we need to update the video */
        if(drewAugsLastFrame) {
            // Runs once per frame, after all surfaces, and only if at least one drawFrame returned
            // true.
            drawToVideoIfNeeded(surfWidth, surfHeight);
        }
        return true;
    }

    /**
     * Every surface which needs creating must have eglSurfaceAction = EGL_ACTION_CREATE(2)
     * 
     * @throws RentatixException 
     */
    @Override
    protected void createSurfaces() throws RentatixException{
        // Surfaces with any other action code are left alone. A surface whose create fails keeps
        // action 2, so it is tried again on the next call.
        for (SurfaceData surfaceData : layerSurfaces) {
            /* If we have set the eglSurfaceAction to EGL_ACTION_CREATE (surface data has a new or 
             * recreated surface to deal with) we preform the EGL work required */
            if (surfaceData.eglSurfaceAction == 2)
                eglCreateSurface(surfaceData);
        }
    }
    
    @Override
    protected void checkIfSurfacesToCreate(boolean sizeHasChanged) throws RentatixException {
        // Builds the display, context and frame buffers lazily, when a context is missing or was
        // cleared by eglStart's failure path or by eglFinish.
        if(rentatixEglContext == null || rentatixEglContext == EGL10.EGL_NO_CONTEXT) {
            eglStart();
        }
        
        if(sizeHasChanged) {
            // On a size change, every surface whose window still exists is rebuilt by the next
            // createSurfaces pass.
            for (SurfaceData surfaceData : layerSurfaces) {
                if (!surfaceData.windowDestroyed) {
                    surfaceData.eglSurfaceAction = 2;
                }
            }
        }
    }
    
    @Override
    protected Pair<Boolean, Boolean> checkSurfaces() {

        boolean hasSurfacesToDraw = false;
        boolean hasSurfacesToCreate = false;

        /* Before we can move on we need to ensure we have some eglSurfaces */
        for (SurfaceData surfaceData : layerSurfaces) {
            /* If the swap buffers didnt go well */
            if (surfaceData.eglSurfaceAction == 3 ||
                    /* The surface's window has been destroyed */
                    surfaceData.eglSurfaceAction == 1) {
                // Refresh (3) and destroy (1) resolve in one pass. If the window is still alive
                // the surface is queued for recreation; otherwise its EGL surface is destroyed and
                // its action reset to 0.
                if (!surfaceData.windowDestroyed)
                    // handle case where EGL_CONTEXT_LOST but window still exists
                    surfaceData.eglSurfaceAction = 2;
                else
                    eglDestroySurface(surfaceData);
            }
            
            /* We have at least one good surface, we can start updating and drawing */
            if (!hasSurfacesToDraw) { 
                // Counts a surface as drawable if it already has an EGL surface or is about to get
                // one. A surface destroyed just above counts as neither.
                hasSurfacesToDraw = surfaceData.goodEglSurface() || surfaceData.eglSurfaceAction == 2;
            }
            
            if(!hasSurfacesToCreate) {
                hasSurfacesToCreate = surfaceData.eglSurfaceAction == 2;
            }
        }

        // The first value is whether any surface can be drawn; the second is whether
        // createSurfaces has work. For example, one surface pending creation gives (true, true),
        // and one destroyed surface gives (false, false).
        return new Pair<Boolean, Boolean>(hasSurfacesToDraw, hasSurfacesToCreate);
    }
    
    @Override
    protected void destroyAndCleanupGL() {
        // Under GL_LOCK, surfaces are destroyed before the context and display go. The first
        // surface's cleanup still needs the context to clear, swap and delete frame buffers.
        synchronized (GL_LOCK) {
            eglDestroySurfaces();
            try {
                eglFinish();
            } catch (RentatixException e) {
                LOG.error("Error in finishing EGL: ", e);
                // A failure to finish EGL is logged, then rethrown as an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Order matters. The display must be obtained and initialised before a config can be chosen,
     * and the context must exist before frame buffers are generated. A failed or missing context
     * is stored as null so that checkIfSurfacesToCreate tries again later. Missing display or
     * failed initialise throw their own error types.
     */
    private void eglStart() throws RentatixException {

        rentatixEgl = (EGL10) EGLContext.getEGL();

        ShaderCache.createShaderCache();

        rentatixEglDisplay = rentatixEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (rentatixEglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RentatixException(null, null, RentatixErrorType.EGL_GET_DISPLAY_FAILED);
        }

        int[] version = new int[2];
        if (!rentatixEgl.eglInitialize(rentatixEglDisplay, version)) {
            throw new RentatixException(null, null, RentatixErrorType.EGL_INITIALIZE);
        }

        rentatixEglConfig = rentatixEGLConfigChooser.chooseConfig(rentatixEgl, rentatixEglDisplay);
        // 12440 = EGL_CONTEXT_CLIENT_VERSION, requesting an OpenGL ES 2 context
        rentatixEglContext = rentatixEgl.eglCreateContext(rentatixEglDisplay, rentatixEglConfig, EGL10.EGL_NO_CONTEXT, new int[]{12440, 2, EGL10.EGL_NONE});
        if (rentatixEglContext == null || rentatixEglContext == EGL10.EGL_NO_CONTEXT) {
            rentatixEglContext = null;
            throw eglGetException("createContext");
        }

        // Generates getNumFrameBuffers() names into frameBuffers: one without video recording, two
        // with it.
        GLES20.glGenFramebuffers(getNumFrameBuffers(), frameBuffers, 0);

        // Surfaces that still hold an EGL surface and have a texture are marked for creation, so
        // they are rebuilt against this new context.
        for(SurfaceData surfaceData : layerSurfaces) {
            if(surfaceData.goodEglSurface() && surfaceData.surfaceTexture != null)
                surfaceData.eglSurfaceAction = 2;
        }
   }
    
    private void eglCreateSurface(SurfaceData surfaceData) throws RentatixException {

        // Refuses to create a surface before eglStart has set the EGL object, display and config.
        if (rentatixEgl == null) {
            throw new RentatixException(null, null, RentatixErrorType.EGL_NOT_INITIALISED);
        }
        if (rentatixEglDisplay == null) {
            throw new RentatixException(null, null, RentatixErrorType.EGL_DISPLAY_NOT_INITIALISED);
        }

        if (rentatixEglConfig == null) {
            throw new RentatixException(null, null, RentatixErrorType.EGL_CONFIG_NOT_INITIALISED);
        }

        // Any existing surface is destroyed first. For the first surface this also clears it, runs
        // controller.cleanupGL and deletes the frame buffers.
        eglDestroySurface(surfaceData);
        try {
            surfaceData.eglSurface = rentatixEgl.eglCreateWindowSurface(rentatixEglDisplay, rentatixEglConfig, surfaceData.surfaceTexture, null);
            // Action resets to 0 only on success. On failure it stays 2, so the surface is retried
            // by later createSurfaces passes.
            if (surfaceData.goodEglSurface())
                surfaceData.eglSurfaceAction = 0;
        } catch (IllegalArgumentException e) {
            LOG.error("eglCreateWindowSurface ", e);
        }

        // A failed create is logged specially only when eglGetError returns the code the message
        // names. Other failures are silent here.
        if ((surfaceData.eglSurface == null || surfaceData.eglSurface == EGL10.EGL_NO_SURFACE) && rentatixEgl.eglGetError() == 12299) {
            LOG.error("createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
        }

    }

    /**
     * Returns EGL_SUCCESS, or the EGL error code read right after a failed swap, which
     * drawSurfaces compares with EGL_CONTEXT_LOST.
     */
    private int eglSwap(EGLSurface eglSurface) {
        if (!rentatixEgl.eglSwapBuffers(rentatixEglDisplay, eglSurface)) {
            return rentatixEgl.eglGetError();
        }
        return EGL10.EGL_SUCCESS;
    }

    private void eglDestroySurface(SurfaceData surfaceData) {
        if (surfaceData.eglSurface != null && surfaceData.eglSurface != EGL10.EGL_NO_SURFACE) {
            
            // Make the surface current so it can be cleared before it is destroyed
            rentatixEgl.eglMakeCurrent(rentatixEglDisplay, surfaceData.eglSurface, surfaceData.eglSurface, rentatixEglContext);
            // Only the first surface clears itself to transparent black and swaps that blank frame
            // before going away. It also tears down controller GL state and deletes every frame
            // buffer.
            if (layerSurfaces.indexOf(surfaceData) == 0) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);

                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClearDepthf(1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                eglSwap(surfaceData.eglSurface);
                GLES20.glFinish();
    
                controller.cleanupGL();
                GLES20.glDeleteFramebuffers(getNumFrameBuffers(), frameBuffers, 0);
            }
            
            // Nulling the surface and resetting the action makes repeat calls no-ops and stops
            // checkSurfaces acting on it again. windowDestroyed is left as it was.
            rentatixEgl.eglDestroySurface(rentatixEglDisplay, surfaceData.eglSurface);
            surfaceData.eglSurface = null;
            surfaceData.eglSurfaceAction = 0;
        }
    }

    private void eglDestroySurfaces() {
        for (SurfaceData surfaceData : layerSurfaces) {
            eglDestroySurface(surfaceData);
        }
    }

    /**
     * Destroys the shader cache, then the context, then terminates the display.
     */
    private void eglFinish() throws RentatixException {
        RentatixException eglException = null;
        ShaderCache.destroy();

        if (rentatixEglContext != null) {
            if (!rentatixEgl.eglDestroyContext(rentatixEglDisplay, rentatixEglContext)) {
                eglException = eglGetException("eglDestroyContex");
            }
            rentatixEglContext = null;
        }

        if (rentatixEglDisplay != null) {
            rentatixEgl.eglTerminate(rentatixEglDisplay);
            rentatixEglDisplay = null;
        }

        // A context-destroy failure is held until after the display has been terminated and
        // nulled, so teardown finishes before the exception is thrown.
        if (eglException != null) {
            throw eglException;
        }

    }

    /**
     * Builds, and does not throw, an exception from the EGL error current at the time of the call.
     */
    private RentatixException eglGetException(String function) {
        return eglThrowEglException(function, rentatixEgl.eglGetError());
    }

    private static RentatixException eglThrowEglException(String function, int error) {
        String message = eglFormatEglError(function, error);
        return new RentatixException(message, null, RentatixErrorType.EGL_ERROR);

    }

    /**
     * For example, func "createContext" with err 5 gives "createContext failed, error code: 5".
     */
    private static String eglFormatEglError(String func, int err) {
        return func + " failed, error code: " + err;

    }

    /**
     * Called at most once per drawSurfaces pass, after every surface has been drawn and released,
     * and only when some surface drew augmentations.
     */
    protected abstract void drawToVideoIfNeeded(int surfWidth, int surfHeight);

    /**
     * Called while frameBuffers initialises and again when buffers are generated or deleted. It
     * must return the same constant every time.
     */
    protected abstract int getNumFrameBuffers();
}

package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Static class which manages the allocation of shader caches.
 */
@JniWrapper
public class ShaderCache extends Native {

    /**
     * A single permit means at most one shader cache exists at a time. createShaderCache takes the
     * permit and destroy returns it.
     */
    private static final Semaphore shaderCacheConstructedSemaphore = new Semaphore(1);

    /**
     * Creates a shader cache on this thread. If this call fails or hangs for more than 2 seconds then the pre requisite call to destroy
     * a shader cache has not been made.
     * @throws RentatixException
     */
    public static void createShaderCache() throws RentatixException {
        try {
            // Waits up to 2000 ms for a previous cache to be destroyed before giving up with
            // TRACKER_NOT_RELEASED.
            if (!shaderCacheConstructedSemaphore.tryAcquire(2000, TimeUnit.MILLISECONDS)) {
                throw new RentatixException("Unable to create a shader cache whilst another shader cache is active. Timed out waiting for destruction.", null, RentatixErrorType.TRACKER_NOT_RELEASED);
            }
        } catch (InterruptedException e) {
            throw new RentatixException("Exception thrown getting shader cache.", e, RentatixErrorType.TRACKER_NOT_RELEASED);
        }
        synchronized (ShaderCache.class) {
            // Removes any extra permits left by additional destroy calls, so the count is zero while a
            // cache exists.
            shaderCacheConstructedSemaphore.drainPermits();
            try {
                init();
            } catch(Exception e) {
                shaderCacheConstructedSemaphore.release();
                throw new RentatixException(e.getMessage(), e, RentatixErrorType.TRACKER_NOT_RELEASED);
            }
        }
    }

    public synchronized static void destroy() {
        shutdown();
        // Released after native shutdown, so the next create cannot start until shutdown has
        // finished.
        shaderCacheConstructedSemaphore.release();
    }

    private static native void shutdown();
    private static native void init() throws Exception;
}

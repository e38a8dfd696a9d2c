package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

import java.util.HashMap;
import java.util.Map;

/**
 * Service (one per RentatixContext) that tracks whether cloud recognition is running. It is controlled through
 * {@link #start} and {@link #stop}, and notifies its listener when the running state changes.
 */
@KeepFullSDK
public final class CloudService {
    /**
     * Read and written only while holding this object's lock.
     */
    private boolean isRunning = false;
    private CloudListener cloudListener;

    /**
     * One service per context, returned again for the same context by getService.
     */
    private static Map<RentatixContext, CloudService> contextToServiceMap = new HashMap<RentatixContext, CloudService>();

    private CloudService() {

    }

    /**
     * Gets a service. Creates automatically the instance if one does not already exists.
     *
     * @param rentatixContext The context of Rentatix engine, which is associated to the service.
     * @return should not be null.
     * @throws RentatixException if there is missing RentatixContext.
     */
    @KeepFullSDK
    public static CloudService getService(final RentatixContext rentatixContext)
            throws RentatixException {
        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException("rentatixContext is null"),
                    RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        CloudService returnedService = contextToServiceMap.get(rentatixContext);
        if (returnedService == null) {

            returnedService = new CloudService();
            contextToServiceMap.put(rentatixContext, returnedService);
        }

        return returnedService;
    }

    /**
     * Returns whether the CloudSerice is running or not.
     * 
     * @return true if the service is running.
     */
    @KeepFullSDK
    public boolean isRunning() {
        final boolean isRunning;
        synchronized (this) {
            isRunning = this.isRunning;
        }
        return isRunning;
    }

    /**
     * Starts the CloudService.
     */
    @KeepFullSDK
    public void start() {
        // The listener runs while the lock is held and before the flag changes. A listener calling
        // isRunning on the same thread therefore still sees false.
        synchronized (this) {
            // this might be called multiple times, so only trigger onRunningChanged() when needed
            if (!isRunning && (cloudListener != null)) {
                cloudListener.onRunningChanged(true);
            }
            isRunning = true;
        }
    }

    /**
     * Stops the CloudService.
     */
    @KeepFullSDK
    public void stop() {
        synchronized (this) {
            // this might be called multiple times, so only trigger onRunningChanged() when needed
            if (isRunning && (cloudListener != null)) {
                cloudListener.onRunningChanged(false);
            }
            isRunning = false;
        }
    }

    /**
     * Replaces any earlier listener. Passing null stops notifications.
     */
    void setCloudListener(final CloudListener listener) {
        cloudListener = listener;
    }

    /**
     * Receives the new state only on a real transition, never on repeated start or stop calls.
     */
    interface CloudListener {
        public void onRunningChanged(boolean running);
    }
}

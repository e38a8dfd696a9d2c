package com.rentatix.aurasmasdk;

/**
 * <p>Contains readonly properties about a tracking attribute.</p>
 */
public final class TrackerAttributes {

    private boolean willPrefetch;
    private boolean fullyCached;
    private boolean detectable;
    private boolean playable;

    /**
     * Only reachable from this package, since the class is final. All four flags default to false.
     */
    protected TrackerAttributes() {
        // Do nothing
    }

    /**
     * Select whether this will prefetch, ie if there exists pending network connections for this trigger.
     *
     * @return True if this will prefetch
     */
    public boolean willPrefetch() {

        return this.willPrefetch;
    }

    /**
     * Select whether this contains no pending resources (overlays, images, videos).
     *
     * @return True if this trigger has no pending resources
     */
    public boolean fullyCached() {

        return this.fullyCached;
    }

    /**
     * Select whether this contains all of the required data to be successful detected on the device
     *
     * @return True if trigger is present in the detectable cache
     */
    public boolean detectable() {

        return this.detectable;
    }

    /**
     * Select whether this contains all of the required data to be successfully playable on the device
     *
     * @return True if aura is present in the local content cache
     */
    public boolean playable() {

        return this.playable;
    }
}

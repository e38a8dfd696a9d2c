package com.rentatix.rentatix.interfaces;

/**
 * Told when the quality of the device's connection changes (ConnectivityMonitor).
 */
public interface ConnectivityObserver {

    /**
     * How good the connection is, in rising order of getValue.
     */
    enum ConnectivityBucket {
        /** No connection, or none known yet. */
        CONNECTIVITY_BUCKET_UNKNOWN(0),
        /** A mobile or other metered connection. */
        CONNECTIVITY_BUCKET_MARGINAL(1),
        /** Wi-Fi. */
        CONNECTIVITY_BUCKET_GOOD(2);

        private final int value;

        ConnectivityBucket(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Called on the connectivity service's thread.
     */
    void onConnectivityBucketChanged(ConnectivityBucket bucket);
}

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
     * The kind of connection the device has (ConnectivityMonitor.getConnectionType).
     */
    enum ConnectionType {
        CONNECTION_NONE,
        CONNECTION_WIFI,
        /** A mobile or other connection. */
        CONNECTION_CELL
    }

    /**
     * Called on the connectivity service's thread.
     */
    void onConnectivityBucketChanged(ConnectivityBucket bucket);
}

/*
 * Tracks the device's default network through a ConnectivityManager callback and sorts the active
 * connection into a bucket: Wi-Fi is good, any other connection is marginal, and no connection is
 * unknown. Observers hear only when the bucket differs from the last one seen. The constructor
 * starts watching, stop unregisters, and start registers again after refreshing the last bucket.
 */
package com.rentatix.rentatix.application;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.rentatix.aurasmasdk.http.util.ConnectionHelpers;
import com.rentatix.rentatix.interfaces.ConnectivityObserver;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Watches the device's default network, from its making until stop (start watches again), and tells its
 * observers when the connectivity bucket changes.
 */
public final class ConnectivityMonitor extends ConnectivityManager.NetworkCallback {

    private final Context context;
    /**
     * A copy-on-write set lets the callbacks loop over observers while screens add or remove them;
     * adding the same observer twice keeps one entry.
     */
    private final Set<ConnectivityObserver> observers = new CopyOnWriteArraySet<ConnectivityObserver>();
    /**
     * This is the comparison point for changed. Example: going from Wi-Fi to mobile data turns
     * GOOD into MARGINAL and notifies; repeated capability changes on the same Wi-Fi network stay
     * GOOD and notify nobody.
     */
    private ConnectivityObserver.ConnectivityBucket lastBucket;
    private boolean watching;

    ConnectivityMonitor(Context context) {
        this.context = context;
        start();
    }

    public synchronized void start() {
        // The watching flag pairs each register with one unregister, so the same callback is never
        // registered twice.
        if (!watching) {
            watching = true;
            // The bucket is read before registering, so the first callback after a restart reports
            // only a real difference from the current state.
            lastBucket = getConnectivityBucket();
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(this);
        }
    }

    public synchronized void stop() {
        if (watching) {
            watching = false;
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(this);
        }
    }

    /**
     * Wi-Fi, another connection, or none.
     */
    public ConnectivityObserver.ConnectionType getConnectionType() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as none.
        if (info == null || !info.isConnected()) {
            return ConnectivityObserver.ConnectionType.CONNECTION_NONE;
        }
        // Any connected network that is not Wi-Fi is reported as cellular.
        return ConnectionHelpers.isWifi(context) ? ConnectivityObserver.ConnectionType.CONNECTION_WIFI
                : ConnectivityObserver.ConnectionType.CONNECTION_CELL;
    }

    /**
     * Wi-Fi is good, any other connection marginal; with none the bucket is unknown.
     */
    public ConnectivityObserver.ConnectivityBucket getConnectivityBucket() {
        switch (getConnectionType()) {
            case CONNECTION_NONE:
                return ConnectivityObserver.ConnectivityBucket.CONNECTIVITY_BUCKET_UNKNOWN;
            case CONNECTION_WIFI:
                return ConnectivityObserver.ConnectivityBucket.CONNECTIVITY_BUCKET_GOOD;
            default:
                return ConnectivityObserver.ConnectivityBucket.CONNECTIVITY_BUCKET_MARGINAL;
        }
    }

    public void addObserver(ConnectivityObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ConnectivityObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onAvailable(Network network) {
        changed();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        changed();
    }

    @Override
    public void onLost(Network network) {
        changed();
    }

    private void changed() {
        ConnectivityObserver.ConnectivityBucket bucket = getConnectivityBucket();
        if (bucket != lastBucket) {
            lastBucket = bucket;
            for (ConnectivityObserver observer : observers) {
                observer.onConnectivityBucketChanged(bucket);
            }
        }
    }
}

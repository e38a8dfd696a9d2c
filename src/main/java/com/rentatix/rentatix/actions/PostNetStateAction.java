package com.rentatix.rentatix.actions;

import com.rentatix.rentatix.UsageEvent;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.data.SessionManager;

/**
 * Tells the server the kind of connection the device has now, as a usage event of its own.
 */
public final class PostNetStateAction extends LogEventAction {

    /** The usage event that carries the network's state. */
    static final int NETWORK_STATE_EVENT = 1015;

    public PostNetStateAction() {
        super(networkState(DataManager.getInstance()));
    }

    private static UsageEvent networkState(DataManager dataManager) {
        SessionManager session = dataManager.getSessionManager();
        return new UsageEvent(NETWORK_STATE_EVENT, null, session.getUserName(), session.getUserId(),
                dataManager.getConnectivityMonitor().getConnectionType());
    }
}

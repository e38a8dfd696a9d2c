package com.rentatix.rentatix.application;

import com.rentatix.rentatix.RentatixBrowsingState;
import com.rentatix.rentatix.interfaces.DownloadObserverCallback;

/**
 * Stand-in for the parts of the older version's native engine that are not in the repository and that the
 * AR screens drive through the DataManager: its animation manager, augmentation player, content cache,
 * download and upload queues, download manager, browsing-state listener and report view. The engine plays,
 * downloads and reports nothing here; a part only keeps whether it runs.
 */
public final class EnginePart {

    private boolean running;

    EnginePart() {
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public void stop() {
        running = false;
    }

    public boolean isStopped() {
        return !running;
    }

    /**
     * Whether an aura is being viewed (augmentation player).
     */
    public void setViewing(boolean viewing) {
    }

    /**
     * The animation mode (animation manager).
     */
    public void setMode(int mode) {
    }

    /**
     * Told of downloads (download manager); there are none.
     */
    public void setObserverCallback(DownloadObserverCallback callback) {
    }

    /**
     * Told what the AR view does (browsing-state listener); no host app listens here.
     */
    public void onBrowsingStateChanged(RentatixBrowsingState state) {
    }

    /**
     * Shows or hides the reports on the screen (report view); there are none to show.
     */
    public void setVisibility(int visibility) {
    }

    public void showQueuedReports() {
    }
}

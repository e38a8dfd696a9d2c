package com.rentatix.rentatix.interfaces;

/**
 * Watches the engine's downloads of aura content (DataManager.getDownloadManager). The engine is not in
 * the repository and downloads nothing, so nothing is ever reported to it.
 */
public interface DownloadObserverCallback {
}

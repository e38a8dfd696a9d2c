package com.rentatix.rentatix.interfaces;

import com.rentatix.rentatix.Aura;

/**
 * Told, on the main thread, when an aura joins or leaves the user's auras (DataManager.getAuraTracker).
 */
public interface TrackerAuraListener {

    void onAuraAdded(Aura aura);

    void onAuraRemoved(String auraId);
}

package com.rentatix.aurasmaplugin;

import com.rentatix.aurasmaplugin.annotations.KeepBasicPlugin;

/**
 * Told how the setup started by {@link RentatixIntentFactory#startRentatixPreload} or the splash
 * screen ends: loaded, loaded with a warning, or failed with an error code.
 */
@KeepBasicPlugin
public interface RentatixSetupCallback {

    @KeepBasicPlugin
    void onLoaded();

    @KeepBasicPlugin
    void onLoadWarning(int warningCode);

    @KeepBasicPlugin
    void onLoadFail(int errorCode);
}

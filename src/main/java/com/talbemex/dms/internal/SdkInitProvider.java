package com.talbemex.dms.internal;

import com.talbemex.dms.helpers.camerahelper.CameraInitProvider;

/**
 * Started by the system with the application (it is registered in the manifest), before any activity. It keeps the
 * application context so the readers can reach resources and system services without one being handed in, as the
 * camera helper's own provider does for it. It serves no content.
 */
public class SdkInitProvider extends CameraInitProvider {
}

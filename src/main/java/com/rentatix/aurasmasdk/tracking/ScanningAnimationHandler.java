package com.rentatix.aurasmasdk.tracking;

import com.rentatix.aurasmasdk.errors.RentatixException;

/* Provides an interface for handling scanning animation on top of the camera preview.
 * An implementer of this interface responds to the display or hiding of the scanning
 * animation.
 */
public interface ScanningAnimationHandler {

    /**
     * Invoked when the scanning screen has been displayed
     * @throws RentatixException
     */
    void showScanningAnimation() throws RentatixException;

    /**
     * Invoked when the scanning screen needs to be dismissed
     * @throws RentatixException
     */
    void hideScanningAnimation() throws RentatixException;
}

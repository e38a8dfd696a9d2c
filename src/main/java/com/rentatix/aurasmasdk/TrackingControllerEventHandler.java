package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.google.zxing.client.result.ParsedResult;
import com.hp.linkreadersdk.payoff.Payoff;

/**
 * <p>The TrackingControllerEventHandler provides abstract callback implementations
 * that can be amended to allow antoher part of the application to react
 * to aspects of the tracking controller callback.</p>
 */
@KeepFullSDK
public abstract class TrackingControllerEventHandler {

    /**
     * Called when opening an aura triggers a new URL action.
     *
     * @param url String containing url that has been triggered
     * @return True if handled by implementer and URL should not automatically open
     */
    @KeepFullSDK
    public boolean handleURL(String url) {

        // Returning false lets the SDK open the URL itself. Override and return true to take over.
        return false;
    }

    /**
     * Called every time an aura has started, for example once a user has
     * tapped on a thumbnail.
     *
     * @param auraId ID of the aura that has started playing.
     */
    @KeepFullSDK
    public void auraStarted(String auraId) {
    }

    /**
     * Called every time an aura has stopped on the screen.
     *
     * @param auraId ID of the aura that has finished playing.
     */
    @KeepFullSDK
    public void auraFinished(String auraId) {
    }

    /**
     * Called every time the tracking state changes from a tracker.
     *
     * @param state New tracking state.
     */
    @KeepFullSDK
    public void trackingStateChange(TrackingState state) {
    }

    /**
     * Called whenever a code is found from a scanner.
     *
     * @param code ParsedResult of the code scanned.
     */
    @KeepFullSDK
    public void foundCode(ParsedResult code) {
    }

    /**
     * Called whenever a code is dropped or otherwise ceases to become visible.
     *
     * @param code ParsedResult of the code dropped.
     */
    @KeepFullSDK
    public void droppedCode(ParsedResult code) {
    }

    /**
     * Called whenever a watermark is successfully scanned and resolved
     *
     * @param payoff Resolved data
     */
    @KeepFullSDK
    public void foundLinkReaderWatermarkPayoff(Payoff payoff) {
    }

    /**
     * Called whenever a watermark was scanned, but could not be resolved
     *
     * @param ex Exception thrown
     */
    @KeepFullSDK
    public void failedToResolveLinkReaderWatermark(RentatixException ex) {
    }

    /**
     * Called when opening an aura triggers a channel subscription.
     *
     * @param channelId String containing channel name
     * @return True if handled by implementer
     */
    @KeepFullSDK
    public boolean handleSubscribe(String channelId) {

        // Returning false reports that the subscription was not handled by the implementer.
        return false;
    }
}

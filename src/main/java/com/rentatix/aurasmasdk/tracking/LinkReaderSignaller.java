/*
 * Routes link reader callbacks to the rest of the tracking code. AR payoffs go to the AR payoff
 * handler while one is registered, and every other payoff goes to each registered tracking event
 * handler. Failures are turned into a RentatixException of type LINK_READER_ERROR and sent to the
 * same handlers.
 */
package com.rentatix.aurasmasdk.tracking;

import com.rentatix.aurasmasdk.TrackingControllerEventHandler;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;
import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.hpreveal.HPRevealCallback;
import com.hp.linkreadersdk.payload.LRUid;
import com.hp.linkreadersdk.payoff.AR;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.PayoffError;
import com.hp.linkreadersdk.payoff.ResolveError;

import java.util.HashSet;
import java.util.Set;

public class LinkReaderSignaller implements HPRevealCallback {

    /**
     * A HashSet, so registering the same handler twice keeps one entry, and the order in which
     * handlers are notified is not defined.
     */
    private Set<TrackingControllerEventHandler> trackingControllerEventHandlers;
    private ARPayoffHandler arPayoffHandler;
    private static final ALog LOG = new ALog("LinkReaderSignaller");

    public LinkReaderSignaller(ARPayoffHandler arPayoffHandler) {
        this.trackingControllerEventHandlers = new HashSet<>();
        this.arPayoffHandler = arPayoffHandler;
    }

    /**
     * Once this is called, AR payoffs are no longer dropped but fall through to the tracking event
     * handlers as ordinary payoffs.
     */
    public void unregisterARPayoffHandler() {
        arPayoffHandler = null;
    }

    public void addTrackingControllerEventHandler(TrackingControllerEventHandler trackingControllerEventHandler) {
        trackingControllerEventHandlers.add(trackingControllerEventHandler);
    }

    public void removeTrackingControllerEventHandler(TrackingControllerEventHandler trackingControllerEventHandler) {
        trackingControllerEventHandlers.remove(trackingControllerEventHandler);
    }

    @Override
    public boolean handleUID(LRUid lrUid) {
        return false;
    }

    @Override
    public boolean handlePayoff(Payoff payoff) {
        // The AR cast is reached only when the payoff type is AR; an AR payoff with no handler
        // registered takes the else branch.
        if (payoff.getPayoffType() == PayoffType.AR && arPayoffHandler != null) {
            arPayoffHandler.handleARPayoff((AR) payoff);
        }else {
            for (TrackingControllerEventHandler trackingControllerEventHandler : trackingControllerEventHandlers) {
                trackingControllerEventHandler.foundLinkReaderWatermarkPayoff(payoff);

            }
        }
        // Returns true for every payoff, even when no handler was registered to receive it.
        return true;
    }

    @Override
    public void didFailWithError(Exception e) {

        LOG.error("Link reader failed with Error: ", e);
        // Falls back to the exception's localized message unless it is a ResolveError or a
        // PayoffError, which supply a more specific code.
        String message = e.getLocalizedMessage();
        if (e instanceof ResolveError) {
            message = "Error on Payoff Resolving: " + ((ResolveError)e).getErrorFromStatusCode().toString();
        } else if (e instanceof PayoffError) {
            message = "Payoff Error: " + ((PayoffError)e).getErrorCode().toString();
        }

        for (TrackingControllerEventHandler trackingControllerEventHandler : trackingControllerEventHandlers) {
            // Each handler receives its own exception object, all wrapping the same cause.
            trackingControllerEventHandler.failedToResolveLinkReaderWatermark(new RentatixException(message, e, RentatixErrorType.LINK_READER_ERROR));
        }

    }
}

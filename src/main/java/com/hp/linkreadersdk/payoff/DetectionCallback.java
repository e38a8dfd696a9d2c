package com.hp.linkreadersdk.payoff;

import com.hp.linkreadersdk.HeadlessDetector;

/**
 * Receives detector state changes, detection errors and found payoffs.
 */
public interface DetectionCallback {

    /** Called when Detector transition to a new state **/
    void didTransitionToState(HeadlessDetector.DETECTOR_STATES state);

    /** Called if exceptions occurs during the detection **/
    void didFailWithError(Exception exception);

    /**  Called when a Payoff is found **/
    void didFindPayoff(Payoff payoff);

}

/*
 * Reacts to augmentation events but acts only on error events. For each error it logs the message,
 * tells every registered ARControllerEventHandler whether the error is permanent, and posts a
 * usage event. The usage payload is a JSON object with the link id and, when present, the aura id.
 * Handlers come and go through add and remove calls, and each error is delivered to whatever set
 * is registered at that moment.
 */
package com.rentatix.aurasmasdk.tracking;

import com.rentatix.aurasmasdk.ARControllerEventHandler;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationErrorEvent;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationEvent;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationEventType;
import com.rentatix.aurasmasdk.jni.interfaces.AugmentationEventHandler;
import com.rentatix.aurasmasdk.usage.UsageManager;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorEventSignaller implements AugmentationEventHandler {
    private final static ALog LOG = new ALog("ErrorEventSignaller");

    /**
     * A HashSet, so a handler added twice is notified once per error, and the notification order
     * is unspecified.
     */
    private final Set<ARControllerEventHandler> arControllerEventHandlerSet = new HashSet<>();

    private final UsageManager usageManager;



    public ErrorEventSignaller(UsageManager usageManager) {
        this.usageManager = usageManager;
    }



    public void addARControllerEventHandler(ARControllerEventHandler arControllerEventHandler) {
        arControllerEventHandlerSet.add(arControllerEventHandler);
    }



    public void removeARControllerEventHandler(ARControllerEventHandler arControllerEventHandler) {
        arControllerEventHandlerSet.remove(arControllerEventHandler);
    }



    @Override
    public void onAugmentationEvent(AugmentationEvent augmentationEvent) {
        // Every other event type is ignored entirely, including the usage post.
        if (augmentationEvent.getAugmentationEventTypeType() == AugmentationEventType.AUGMENTATION_ERROR_EVENT) {
            JSONObject jsonEventInfo = new JSONObject();
            putAuraInfoIntoJsonEvent(jsonEventInfo, augmentationEvent);
            // Handlers are notified before the usage event is posted.
            dealWithAugmentationError((AugmentationErrorEvent) augmentationEvent);
            usageManager.postUsageEvent(augmentationEvent.getType(),jsonEventInfo.toString(),false);
        }
    }



    private void putAuraInfoIntoJsonEvent(JSONObject jsonEventInfo, AugmentationEvent augmentationEvent) {
        // A JSONException is only logged, so a partial or empty object is still posted as the
        // usage payload.
        try {
            jsonEventInfo.put("linkId", augmentationEvent.getLinkID());
            // When the aura id is null the key is left out rather than written as a null value.
            if (augmentationEvent.getAuraID() != null) {
                jsonEventInfo.put("auraId", augmentationEvent.getAuraID());
            }
        } catch (JSONException e) {
            LOG.error("Error creating JSON object:", e);
        }
    }



    private void dealWithAugmentationError(AugmentationErrorEvent error) {
        LOG.error("AugmentationErrorEvent: " + error.getMessage());
        for (ARControllerEventHandler arControllerEventHandler : arControllerEventHandlerSet) {
            // Handlers receive only the permanence flag; the error message goes to the log alone.
            arControllerEventHandler.auraErrorEvent(error.isPermanent());
        }
    }
}

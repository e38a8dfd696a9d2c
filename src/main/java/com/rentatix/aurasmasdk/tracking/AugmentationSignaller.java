package com.rentatix.aurasmasdk.tracking;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;

import com.rentatix.aurasmasdk.TrackingControllerEventHandler;
import com.rentatix.aurasmasdk.TrackingControllerEventHandlerPrivate;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationAction;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationActionFullscreen;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationEvent;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationEventType;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationStarted;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.jni.interfaces.AugmentationEventHandler;
import com.rentatix.aurasmasdk.usage.UsageManager;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.SocialHelper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signals events from the native SDK and then relays them to our rentatix usage manager and also handles
 * all of the augmentation related interactions such as changing camera and making calls to various URL
 * handlers.
 */
public class AugmentationSignaller implements AugmentationEventHandler {
    /**
     * Interface to handle the augmentation event callbacks Objects which should be notified of augmentation events must
     * implement this interface.
     */
    public interface InternalAugmentationEventCallback {
        void switchCameraWithPosition(int cameraPosition);
    }

    private final static ALog LOG = new ALog("AugmentationSignaller");

    private final Context context;
    private final InternalAugmentationEventCallback internalAugmentationEventCallback;
    private final UsageManager usageManager;
    private final SocialHelper socialHelper;

    public AugmentationSignaller(Context context,
                                 InternalAugmentationEventCallback internalAugmentationEventCallback, UsageManager usageManager, SocialHelper socialHelper) {
        this.context = context;
        this.internalAugmentationEventCallback = internalAugmentationEventCallback;
        this.usageManager = usageManager;
        this.socialHelper = socialHelper;
    }

    /**
     * HashSet keeps each handler at most once. Iteration order is unspecified, so handlers are
     * called in no fixed order.
     */
    private final Set<TrackingControllerEventHandler> trackingControllerEventHandlerSet = new HashSet<TrackingControllerEventHandler>();

    /**
     * Add a TrackingControllerEventHandler to the set of handlers receiving URL events.
     *
     * @param trackingControllerEventHandler
     */
    public void addTrackingControllerEventHandler(TrackingControllerEventHandler trackingControllerEventHandler) {
        trackingControllerEventHandlerSet.add(trackingControllerEventHandler);
    }

    /**
     * Unregisters the supplied {@link TrackingControllerEventHandler} from accepting new events. Must not be called
     * from inside a handler method.
     *
     * @param trackingControllerEventHandler
     */
    public void removeTrackingControllerEventHandler(TrackingControllerEventHandler trackingControllerEventHandler) {
        // dealWithHandleURL iterates this set, and removing from a HashSet during that iteration
        // throws ConcurrentModificationException.
        trackingControllerEventHandlerSet.remove(trackingControllerEventHandler);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.rentatix.aurasmasdk.jni.interfaces.AugmentationEventHandler#
     * onAugmentationEvent
     * (com.rentatix.aurasmasdk.augmentationevents.AugmentationEvent)
     */
    @Override
    public void onAugmentationEvent(AugmentationEvent augmentationEvent) {
        //Create a new JsonObject to put the relevant information about the event into
        JSONObject jsonEventInfo = new JSONObject();
        // Only fullscreen, started and URL events are posted to the usage manager. Fullscreen
        // cancel and all other types return before posting.
        switch (augmentationEvent.getAugmentationEventTypeType()) {
            //This event switches the camera to front or back
            case AUGMENTATION_ACTION_FULLSCREEN:
                AugmentationActionFullscreen augmentationActionFullScreen = (AugmentationActionFullscreen) augmentationEvent;

                //Create a temporary variable to choose which camera position to choose
                int cameraPosition;
                // Position 0 selects the back camera; any other value selects the front camera.
                if (augmentationActionFullScreen.getCameraPosition() == 0) {
                    cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
                } else {
                    cameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
                }
                internalAugmentationEventCallback.switchCameraWithPosition(cameraPosition);
                // Any JSONException is caught and logged inside putAuraInfoIntoJsonEvent, so no
                // try is needed here.
                putAuraInfoIntoJsonEvent(jsonEventInfo, augmentationEvent);
                break;

            //This event switches back to the original camera
            case AUGMENTATION_ACTION_FULLSCREEN_CANCEL:
                // Cancel always returns to the back camera, whichever camera was in use, and posts
                // no usage event.
                internalAugmentationEventCallback.switchCameraWithPosition(Camera.CameraInfo.CAMERA_FACING_BACK);
                return;

            //This event is the inital augmentation event and adds the aura information and the trigger event id
            case AUGMENTATION_STARTED:
                try {
                    putAuraInfoIntoJsonEvent(jsonEventInfo, augmentationEvent);

                    // The cast relies on the AUGMENTATION_STARTED tag always belonging to an
                    // AugmentationStarted.
                    jsonEventInfo.put("triggerEventId", usageManager.getTriggerEventIdForTrigger(((AugmentationStarted) augmentationEvent).getTriggerID()));
                } catch (JSONException e) {
                    LOG.error("Error creating JSON object:", e);
                }
                break;

            //All three of the url cases should handle their urls in the dealWithHandleURL method and then update
            //the internal usage event.
            case AUGMENTATION_ACTION_LOAD_URL:
            case AUGMENTATION_ACTION_LOAD_URL_EXTERNAL:
            case AUGMENTATION_ACTION_INFO_PANE:

                //Try to create a Json object that represents the augmentation: with aura, link and worldID (trigger)
                try {
                    putAuraInfoIntoJsonEvent(jsonEventInfo, augmentationEvent);
                    // worldId holds the trigger ID. dealWithHandleURL reads it back for private
                    // handlers, so it must be put before that call.
                    jsonEventInfo.put("worldId", ((AugmentationAction) augmentationEvent).getTriggerID());
                    jsonEventInfo.put("triggerEventId", usageManager.getTriggerEventIdForTrigger(((AugmentationAction) augmentationEvent).getTriggerID()));
                    jsonEventInfo.put("url", ((AugmentationAction) augmentationEvent).getURL());
                } catch (JSONException e) {
                    LOG.error("Error creating JSON object:", e);
                }

                // Make a call to deal with processing the URL
                dealWithHandleURL(((AugmentationAction) augmentationEvent).getURL(), augmentationEvent.getAugmentationEventTypeType() == AugmentationEventType.AUGMENTATION_ACTION_LOAD_URL_EXTERNAL, jsonEventInfo);
                break;

            //Other events are not posted as usage events
            default:
                return;
        }
        //Post the now updated event to the usage manager
        usageManager.postUsageEvent(augmentationEvent.getType(), jsonEventInfo.toString(), false);
    }

    private void putAuraInfoIntoJsonEvent(JSONObject jsonEventInfo, AugmentationEvent augmentationEvent) {
        try {
            jsonEventInfo.put("linkId", augmentationEvent.getLinkID());
            // auraId is optional. The key is left out instead of being stored as null, and readers
            // check has("auraId").
            if (augmentationEvent.getAuraID() != null) {
                jsonEventInfo.put("auraId", augmentationEvent.getAuraID());
            }
        } catch (JSONException e) {
            LOG.error("Error creating JSON object:", e);
        }
    }

    /**
     * Passes the url back to the handleURL method of the registered handlers, falling back to a view intent
     * if none of them handled it.
     *
     * @param url
     * @param isExternal
     */
    private void dealWithHandleURL(String url, boolean isExternal, JSONObject jsonEventInfo) {
        // Subscribe URLs take priority: if handled, no handler is called and no intent is started.
        // If that check throws, the URL falls through to normal handling.
        final Uri uri = Uri.parse(url);

        // handle subscribe URL first
        try {
            if (socialHelper.handleSubscribeURL(uri, trackingControllerEventHandlerSet)) {
                return;
            }
        } catch (RentatixException e) {
            LOG.error("Error handling subscribe url", e);
        }

        // loop over handlers to check if they handled the payoff
        boolean overwrittenHandler = false;

        // External URLs never reach the handlers, so they always go to the view intent.
        if (!isExternal) {
            for (TrackingControllerEventHandler trackingControllerEventHandler : trackingControllerEventHandlerSet) {
                if (trackingControllerEventHandler instanceof TrackingControllerEventHandlerPrivate) {
                    final JSONObject extraInfo = new JSONObject();
                    try {
                        // getString throws if a key is missing. extraInfo then lacks that key and
                        // any later ones, but the handler is still called.
                        extraInfo.put("linkId", jsonEventInfo.getString("linkId"));
                        extraInfo.put("worldId", jsonEventInfo.getString("worldId"));
                        if (jsonEventInfo.has("auraId")) {
                            extraInfo.put("auraId", jsonEventInfo.getString("auraId"));
                        }
                    } catch (JSONException e) {
                        LOG.warn("Error getting Json:", e);
                    }

                    // Non-short-circuit |= means every handler receives the URL, even after an
                    // earlier one has claimed it.
                    overwrittenHandler |= ((TrackingControllerEventHandlerPrivate) trackingControllerEventHandler).handleURL(url, extraInfo);
                } else {
                    overwrittenHandler |= trackingControllerEventHandler.handleURL(url);
                }
            }
        }


        // Only when no handler claimed the URL, or it is external, is it opened by the system.
        if (false == overwrittenHandler) {
            // start native activity
            try {
                final Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                context.startActivity(i);
            } catch (ActivityNotFoundException anfE) {
                // If no activity can open the URL, it is logged and dropped.
                LOG.error("Tried to load a url, but could not find activity to load: " + url, anfE);
            }
        }
    }


}

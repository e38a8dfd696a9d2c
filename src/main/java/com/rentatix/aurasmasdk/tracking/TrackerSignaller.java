/*
 * Turns native tracker events into two outputs: tracking-state and aura start/finish callbacks for
 * the registered handlers, and JSON usage events posted through the UsageManager. Usage events are
 * grouped by trigger (world) id. An AURA_STARTED event creates the trigger's triggerEventId, and
 * any world-found or attachment events that arrived before it are held in queuedEvents until then.
 * Each start also stores a prepared world-dropped JSON, which is posted when the aura finishes or
 * when finishTrackingSession runs. The maps and sets are plain HashMap/HashSet instances that
 * onTrackerEvent and finishTrackingSession read and write, so calls are expected to come from one
 * thread at a time.
 */
package com.rentatix.aurasmasdk.tracking;

import com.rentatix.aurasmasdk.TrackingControllerEventHandler;
import com.rentatix.aurasmasdk.TrackingState;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.jni.interfaces.TrackerEventHandler;
import com.rentatix.aurasmasdk.trackerevents.AttachmentEvent;
import com.rentatix.aurasmasdk.trackerevents.AuraFinished;
import com.rentatix.aurasmasdk.trackerevents.AuraStarted;
import com.rentatix.aurasmasdk.trackerevents.AuraStateChangeEvent;
import com.rentatix.aurasmasdk.trackerevents.TrackerEvent;
import com.rentatix.aurasmasdk.trackerevents.WorldDropped;
import com.rentatix.aurasmasdk.trackerevents.WorldFound;
import com.rentatix.aurasmasdk.usage.UsageManager;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.RentatixPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerSignaller implements TrackerEventHandler {

    /**
     * Receives every state change before the public handlers do. The constructor stores it without
     * a null check, and fireTrackerStateChange calls it unconditionally, so it must be non-null.
     */
    public interface InternalTrackerEventCallback {
        void trackingStateChanged(TrackingState trackingState);
    }

    private static final ALog LOG = new ALog("Tracker Event Handler");

    // The trackingControllerEventHandlers that this signaller needs to fire events to
    Set<TrackingControllerEventHandler> trackingControllerEventHandlers;
    private InternalTrackerEventCallback internalTrackerEventCallback;
    /**
     * Aura ids that have started and not yet finished. dealWithAuraFinished uses it to decide
     * whether to notify handlers of a finish.
     */
    Set<String> currentlyShownAuraIds;
    private final UsageManager usageManager;
    /**
     * Starts as Detecting. ANYTHING_STARTED reads it so that it moves to Tracking only from
     * Detecting.
     */
    private TrackingState currentTrackingState;
    // Queued events not reported because we don't know the trigger event Id yet
    private final HashMap<String, List<RentatixPair<Integer, JSONObject>>> queuedEvents;
    /**
     * Trigger ids whose AURA_STARTED has been handled and whose AURA_FINISHED has not. Membership
     * decides whether a world-found or attachment event is posted at once or queued.
     */
    private final Set<String> auraStartedTriggerIds;
    /**
     * Prepared world-dropped JSON per trigger id, built at AURA_STARTED. postWorldDroppedEvent
     * removes an entry when it posts it, so each start yields at most one drop report.
     */
    private final HashMap<String, JSONObject> auraFinishedEvents;

    public TrackerSignaller(InternalTrackerEventCallback internalTrackerEventCallback,
                            UsageManager usageManager) {
        this.internalTrackerEventCallback = internalTrackerEventCallback;
        this.trackingControllerEventHandlers = new HashSet<TrackingControllerEventHandler>();
        this.currentlyShownAuraIds = new HashSet<String>();
        this.usageManager = usageManager;
        this.currentTrackingState = TrackingState.Detecting;
        this.queuedEvents = new HashMap<String, List<RentatixPair<Integer, JSONObject>>>();
        this.auraStartedTriggerIds = new HashSet<String>();
        this.auraFinishedEvents = new HashMap<String, JSONObject>();
    }

    public void addTrackingControllerEventHandler(TrackingControllerEventHandler trackingControllerEventHandler) {
        trackingControllerEventHandlers.add(trackingControllerEventHandler);
    }

    public void removeTrackingControllerEventHandler(TrackingControllerEventHandler trackingControllerEventHandler) {
        trackingControllerEventHandlers.remove(trackingControllerEventHandler);
    }
    
    /**
     * Flushes a trigger's queue in arrival order, replacing each event's triggerEventId with the
     * id that exists now. Events queued before the start looked up their id when no id existed
     * yet. The caller must have created the id first.
     */
    private void reportAllQueuedEventFor(String triggerId) {

        // FIXME: Can this associated event Id be null?
        String triggerEventId = this.usageManager.getTriggerEventIdForTrigger(triggerId);
        // Removing the list means the same events are never flushed twice. A null result only logs
        // a warning, which is the normal case when nothing arrived before the start.
        List<RentatixPair<Integer, JSONObject>> eventsForTrigger = queuedEvents.remove(triggerId);
        if (eventsForTrigger == null) {
            LOG.warn("No events for trigger id: " + triggerId);
        } else {
            for (RentatixPair<Integer, JSONObject> eventIdJsonPair : eventsForTrigger) {
                JSONObject jsonObject = eventIdJsonPair.second;
                try {
                    // JSONObject.put replaces an existing key, so this overwrites the
                    // triggerEventId captured when the event was queued.
                    jsonObject.put("triggerEventId", triggerEventId);
                } catch (JSONException e) {
                    LOG.error("Error adding triggereventId to JSON object:", e);
                }
                // The Integer is unboxed back to the usage event type it was queued with.
                this.usageManager.postUsageEvent(eventIdJsonPair.first.intValue(), jsonObject.toString(), false);
            }
        }
    }

    @IncreasedVisibilityForTests
    protected void addQueuedEvent(String triggerId, int eventType, JSONObject eventJson) {
        // Creates the list on a trigger's first queued event. Later events append, so a flush
        // keeps their arrival order.
        if (!queuedEvents.containsKey(triggerId)) {
            queuedEvents.put(triggerId, new ArrayList<RentatixPair<Integer, JSONObject>>());
        }
        queuedEvents.get(triggerId).add(new RentatixPair<Integer, JSONObject>(eventType, eventJson));
    }

    @IncreasedVisibilityForTests
    Set<String> getQueuedTriggerIds() {
        // Returns the live key-set view of the HashMap, so it reflects later queue changes.
        return queuedEvents.keySet();
    }

    @IncreasedVisibilityForTests
    Set<String> getAuraStartedTriggerIds() {
        return auraStartedTriggerIds;
    }

    @IncreasedVisibilityForTests
    protected Set<String> getFinishedEventsTriggerIds() {
        return auraFinishedEvents.keySet();
    }

    @Override
    public void onTrackerEvent(TrackerEvent trackerEvent) {
        switch (trackerEvent.getTrackerEventType()) {
            // Fullscreen, Detached and Tracking are left unchanged here, so starting another aura
            // does not reset fullscreen or detached mode.
            case ANYTHING_STARTED:
                if(TrackingState.Detecting == this.currentTrackingState) {
                    this.fireTrackerStateChange(TrackingState.Tracking);
                }
                break;
            // Fires Detecting even when the state is already Detecting, because
            // fireTrackerStateChange does not compare states.
            case EVERY_AURA_FINISHED:
                this.fireTrackerStateChange(TrackingState.Detecting);
                break;
            case STARTED_FULLSCREEN:
                this.fireTrackerStateChange(TrackingState.Fullscreen);
                break;
            // Attachment events post a usage event and, for the finishing cases, also change
            // state. Only FINISHED_ATTACHING and FINISHED_DETACHING update the tracking state.
            case STARTED_ATTACHING:
                postAttachmentEvent(1012,
                        (AttachmentEvent) trackerEvent);
                break;
            case FINISHED_ATTACHING:
                postAttachmentEvent(1013,
                        (AttachmentEvent) trackerEvent);
                this.fireTrackerStateChange(TrackingState.Tracking);
                break;
            case STARTED_DETACHING:
                postAttachmentEvent(1010,
                        (AttachmentEvent) trackerEvent);
                break;
            case FINISHED_DETACHING:
                postAttachmentEvent(1011,
                        (AttachmentEvent) trackerEvent);
                this.fireTrackerStateChange(TrackingState.Detached);
                break;
            // Posted immediately, not queued, even when the trigger has not started. The
            // triggerEventId is whatever the UsageManager returns for the world at that moment.
            case AURA_STATE_CHANGE:
                // Report the aura's current overlay/link state
                JSONObject stateChangeJson = new JSONObject();
                JSONArray stateArray = new JSONArray();
                try {
                    stateChangeJson.put("auraId",
                            ((AuraStateChangeEvent) trackerEvent).getAuraID());
                    stateChangeJson.put("triggerEventId",
                            this.usageManager.getTriggerEventIdForTrigger(
                                    ((AuraStateChangeEvent) trackerEvent).getWorldId()));
                    // A null state list is allowed and produces an empty "state" array rather than
                    // skipping the event.
                    if (((AuraStateChangeEvent) trackerEvent).getState() != null) {
                        for (AuraStateChangeEvent.AuraStateElement elem :
                                ((AuraStateChangeEvent) trackerEvent).getState()) {
                            JSONObject internalJson = new JSONObject();
                            internalJson.put("overlayId", elem.getOverlayId());
                            internalJson.put("linkId", elem.getLinkId());
                            stateArray.put(internalJson);
                        }
                    }
                    stateChangeJson.put("state", stateArray);
                } catch (JSONException e) {
                    LOG.error("Error creating JSON object:", e);
                }

                // Posted even if JSON building failed part way, so the payload may then lack later
                // keys.
                usageManager.postUsageEvent(1009,
                        stateChangeJson.toString(), false);
                break;
            case WORLD_FOUND:
                String foundTriggerId = ((WorldFound) trackerEvent).getWorldId();
                JSONObject worldFoundJson = new JSONObject();
                try {
                    worldFoundJson.put("worldId", foundTriggerId);
                    worldFoundJson.put("triggerEventId",
                            this.usageManager.getTriggerEventIdForTrigger(foundTriggerId));
                } catch (JSONException e) {
                    LOG.error("Error creating JSON object:", e);
                }
                // Before the aura for this world starts there is no triggerEventId yet. Example:
                // WORLD_FOUND for "w1" is queued under "w1", and the later AURA_STARTED for "w1"
                // posts it with the fresh id.
                if (auraStartedTriggerIds.contains(foundTriggerId)) {
                    usageManager.postUsageEvent(1005,
                            worldFoundJson.toString(), false);
                } else {
                    addQueuedEvent(foundTriggerId, 1005, worldFoundJson);
                }
                break;
            case WORLD_DROPPED:
                // Dropping the queue discards the world-found and attachment events unposted. It
                // does not touch auraFinishedEvents or the started set.
                String worldDroppedTriggerId = ((WorldDropped) trackerEvent).getWorldId();
                // If area found was never played, there'll still be a drop event so get
                // rid of any queued events from this world
                queuedEvents.remove(worldDroppedTriggerId);
                break;
            case AURA_STARTED:
                // Generate triggerEventId
                String startedTriggerId = ((AuraStarted) trackerEvent).getWorldId();
                // Must run before getTriggerEventIdForTrigger below, or the start, drop and
                // flushed events would carry no fresh id.
                usageManager.createTriggerEventId(startedTriggerId);

                String auraIdForStarted = ((AuraStarted) trackerEvent).getAuraId();
                String triggerEventIdForStarted = usageManager.getTriggerEventIdForTrigger(
                        startedTriggerId);

                JSONObject startedJson = new JSONObject();
                try {
                    startedJson.put("worldId", startedTriggerId);
                    startedJson.put("auraId", auraIdForStarted);
                    startedJson.put("triggerEventId", triggerEventIdForStarted);
                } catch (JSONException e) {
                    LOG.error("Error creating JSON object:", e);
                }
                usageManager.postUsageEvent(1007, startedJson.toString(),
                        false);
                // Built now, while the triggerEventId still exists, because AURA_FINISHED removes
                // the id before the stored drop event is posted.
                JSONObject droppedJson = new JSONObject();
                try {
                    droppedJson.put("auraId", auraIdForStarted);
                    droppedJson.put("worldId", startedTriggerId);
                    droppedJson.put("triggerEventId", triggerEventIdForStarted);
                } catch (JSONException e) {
                    LOG.error("Error creating JSON object:", e);
                }
                // A second start for the same world replaces the stored drop JSON, so only the
                // latest one is posted.
                auraFinishedEvents.put(startedTriggerId, droppedJson);

                // Flushing happens before the trigger joins auraStartedTriggerIds, but both steps
                // run in this one call, so no event can arrive between them.
                reportAllQueuedEventFor(startedTriggerId);
                auraStartedTriggerIds.add(startedTriggerId);
                // Handler notification comes last, after all usage events for the start are
                // posted.
                this.dealWithAuraStarted((AuraStarted) trackerEvent);
                break;
            case AURA_FINISHED:
                // Post a worldDropped event corresponding to the world we finished
                String droppedTriggerId = ((AuraFinished) trackerEvent).getWorldId();
                // Posts the JSON stored at AURA_STARTED. If none was stored, as for a finish
                // without a start, only a warning is logged.
                postWorldDroppedEvent(droppedTriggerId);

                // Destroy triggerEventId
                usageManager.removeTriggerEventId(droppedTriggerId);

                // Remove this trigger from the set of trigger started reported
                this.auraStartedTriggerIds.remove(droppedTriggerId);
                // Handler callbacks fire after the trigger's usage bookkeeping is cleared.
                this.dealWithAuraFinished((AuraFinished) trackerEvent);
                break;
            default:
                break;
        }
    }

    private void postWorldDroppedEvent(String droppedTriggerId) {
        JSONObject jsonFromMap = auraFinishedEvents.remove(droppedTriggerId);
        // A null result means no start was recorded for this world or its drop was already posted.
        if (jsonFromMap != null) {
            usageManager.postUsageEvent(1006,
                    jsonFromMap.toString(), false);
        } else {
            LOG.warn("No aura finished event found for world");
        }
    }

    /**
     * Ends a session by posting a drop event and removing the triggerEventId for every world still
     * started. It then forgets the started triggers and shown auras. It leaves queuedEvents and
     * currentTrackingState unchanged, and handlers receive no auraFinished callbacks.
     */
    public void finishTrackingSession() {

        // Iterate over a copy, as postWorldDroppedEvent removes entries from the map
        for(String triggerId : new ArrayList<String>(this.auraFinishedEvents.keySet())) {
            postWorldDroppedEvent(triggerId);
            // Removed only after the drop event is posted; the stored JSON already holds its own
            // copy of the id.
            this.usageManager.removeTriggerEventId(triggerId);
        }

        this.auraStartedTriggerIds.clear();
        this.currentlyShownAuraIds.clear();
    }

    /**
     * Shared by the four attachment cases, which differ only in the usage event type passed in.
     * Events are queued, like world-found, when the trigger has not started.
     */
    private void postAttachmentEvent(int usageEventId, AttachmentEvent attachmentEvent) {
        JSONObject attachmentEventJSON = new JSONObject();
        String triggerId = attachmentEvent.getTriggerId();
        try {
            attachmentEventJSON.put("auraId", attachmentEvent.getAuraId());
            attachmentEventJSON.put("worldId", triggerId);
            attachmentEventJSON.put("triggerEventId",
                    this.usageManager.getTriggerEventIdForTrigger(attachmentEvent.getTriggerId()));
        } catch (JSONException e) {
            LOG.error("Error creating JSON object:", e);
        }
        // If queued, the triggerEventId looked up above is overwritten when
        // reportAllQueuedEventFor flushes the queue.
        if (auraStartedTriggerIds.contains(triggerId)) {
            usageManager.postUsageEvent(usageEventId, attachmentEventJSON.toString(),
                    false);
        } else {
            addQueuedEvent(triggerId, usageEventId, attachmentEventJSON);
        }
    }

    /**
     * Public so code outside this class can also set the state. It records the new state before
     * notifying anyone, so a callback that reads the state sees the new value.
     */
    public void fireTrackerStateChange(final TrackingState trackingState) {
        this.currentTrackingState = trackingState;
        this.internalTrackerEventCallback.trackingStateChanged(trackingState);
        // Fire the update for each TrackingControllerEventHandler
        for (final TrackingControllerEventHandler trackingControllerEventHandler : trackingControllerEventHandlers) {

            // HashSet iteration order is unspecified, so handlers must not rely on being called in
            // registration order.
            trackingControllerEventHandler.trackingStateChange(trackingState);

        }
    }

    private void dealWithAuraStarted(AuraStarted auraStartedEvent) {

        String auraId = auraStartedEvent.getAuraId();

        // Aura already showing??
        if (currentlyShownAuraIds.contains(auraId)) {
            // A duplicate start only logs. The set add below does nothing, but handlers still
            // receive auraStarted a second time.
            LOG.warn("Aura tracking twice");
        }

        // Add the aura id to known set (for de-duping)
        this.currentlyShownAuraIds.add(auraId);

        // Post an event for each handler
        for (final TrackingControllerEventHandler trackingControllerEventHandler : trackingControllerEventHandlers) {

            trackingControllerEventHandler.auraStarted(auraId);
        }
    }

    /**
     * Handlers hear about a finish only for auras recorded as shown. A single finish clears the
     * record even after duplicate starts, so a second finish for the same aura only logs a
     * warning.
     */
    private void dealWithAuraFinished(AuraFinished auraFinishedEvent) {

        // Grab the auraId
        String auraId = auraFinishedEvent.getAuraId();

        // Some validation
        if (!currentlyShownAuraIds.contains(auraId)) {
            // An aura is being marked as lost but we have not record/evidence of it being detected!
            LOG.warn("Aura " + auraId + "finished but no record of aura starting");
        } else {

            // Fire finished event for each handler
            for (final TrackingControllerEventHandler trackingControllerEventHandler : trackingControllerEventHandlers) {

                // Handlers are notified before the id is removed from currentlyShownAuraIds.
                trackingControllerEventHandler.auraFinished(auraId);
            }

            // Remove the Aura from the record
            currentlyShownAuraIds.remove(auraId);
        }

    }

}

/*
 * Holds one sync response read from JSON: new or changed auras, triggers and overlays, plus the
 * ids of deleted and inactive content. The modelData array is not kept as a field; the constructor
 * merges each entry into the trigger with the same id, and UpdateDatabaseTask and UpdateStoresTask
 * then read the public lists.
 */
package com.rentatix.aurasmasdk.sync;

import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.Trigger;
import com.rentatix.aurasmasdk.Trigger.ModelData;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncResults extends JacksonConstructable {

    public final List<Aura> auras;
    public final List<Trigger> triggers;
    public final List<Overlay> overlays;

    public final InactiveContent deleted;
    public final InactiveContent inactive;

    @JsonCreator
    public SyncResults(
            @JsonProperty("auras") List<Aura> auras,
            @JsonProperty("triggers") List<Trigger> triggers,
            @JsonProperty("overlays") List<Overlay> overlays,
            @JsonProperty("deleted") InactiveContent deleted,
            @JsonProperty("inactive") InactiveContent inactive,
            @JsonProperty("modelData") List<Trigger.ModelData> modelData) {
        this.auras = auras;
        this.triggers = triggers;
        this.overlays = overlays;
        this.deleted = deleted;
        this.inactive = inactive;

        // Process the modelData list and apply each element to its matching trigger
        Map<String, ModelData> modelDataMap = new HashMap<>();
        // A null modelData or triggers list is skipped rather than failing. With duplicate ids the
        // later modelData entry wins, because put replaces the earlier one.
        if (modelData != null) {
            for (ModelData modelDataItem : modelData) {
                modelDataMap.put(modelDataItem.getId(), modelDataItem);
            }
        }

        if (triggers != null) {
            for (Trigger trigger : triggers) {
                ModelData modelDataItem = modelDataMap.get(trigger.getId());
                // A trigger with no matching entry keeps whatever model data it was built with,
                // since setModelData is not called for it.
                if (modelDataItem != null) {
                    trigger.setModelData(modelDataItem);
                }
            }
        }
    }
}

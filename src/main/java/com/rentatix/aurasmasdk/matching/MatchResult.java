/*
 * Holds the outcome of a match request as Jackson builds it from a response's "results" and
 * "modelData" fields. Each model data entry is turned into a visual trigger. Callers use
 * hasMatches before reading matchedAuras.
 */
package com.rentatix.aurasmasdk.matching;

import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.Trigger;
import com.rentatix.aurasmasdk.TriggerType;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A container object to deserialize into.
 */
public class MatchResult extends JacksonConstructable {

	private static final ALog LOG = new ALog("Matching");
	
	public final List<Aura> matchedAuras;
	public final List<Trigger> matchedTriggers;

	@JsonCreator
	public MatchResult(@JsonProperty("results") Aura[] auras,
					   @JsonProperty("modelData") List<Trigger.ModelData> triggerModelDataList) {

        if (auras != null) {
            // Fixed-size list backed by the given array, so add or remove on it throws.
            matchedAuras = Arrays.asList(auras);
        } else {
            matchedAuras = null;
        }

        // Each list stays null when its JSON field is absent, so matchedTriggers can be null even
        // when hasMatches is true.
        if (triggerModelDataList != null) {
			matchedTriggers = new ArrayList<>(triggerModelDataList.size());
			for (Trigger.ModelData modelData : triggerModelDataList) {
				// matched triggers are always created as visual triggers
				matchedTriggers.add(Trigger.createFromModeData(modelData, TriggerType.Visual));
			}
		}
		else {
			if (auras != null && auras.length > 0) {
				LOG.warn("Warning: aura matched, but no apparent world data (yet).");
			}
			matchedTriggers = null;
		}
	}

	/**
	 * False for both a missing and an empty results array.
	 */
	public boolean hasMatches() {
		return matchedAuras != null && matchedAuras.size() > 0;
	}
}

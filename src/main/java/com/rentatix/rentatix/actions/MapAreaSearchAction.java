package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.util.LatLong;
import com.rentatix.rentatix.Aura;

import java.util.List;

/**
 * The auras in the area that a map shows, as its user drags it: LocationSearchRequest's search.
 */
public final class MapAreaSearchAction extends LocationSearchRequest {

    public MapAreaSearchAction(LatLong center, double latitudeSpan, double longitudeSpan, ResultListener<List<Aura>> listener) {
        super(center, latitudeSpan, longitudeSpan, listener);
    }
}

package com.rentatix.rentatix.application;

import com.rentatix.aurasmasdk.OverlayType;

import java.util.Set;

/**
 * The kinds of overlay that the library holds, for which its filters are shown.
 */
public final class AvailableFilters {

    private final Set<OverlayType> types;

    public AvailableFilters(Set<OverlayType> types) {
        this.types = types;
    }

    public boolean hasImages() {
        return types.contains(OverlayType.Image);
    }

    public boolean hasAnimations() {
        return types.contains(OverlayType.Animation);
    }

    public boolean hasModels() {
        return types.contains(OverlayType.Model);
    }
}

/*
 * Collects the distinct kinds among the first 100 library overlays that the SDK search returns,
 * with no text and no kind to narrow it, and hands them to the listener as AvailableFilters; the
 * callback's error decides between result and failure.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.OverlayType;
import com.rentatix.aurasmasdk.SearchService;
import com.rentatix.rentatix.application.AvailableFilters;
import com.rentatix.rentatix.application.DataManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Finds which kinds of overlay the library holds (its filters), from the library's overlays through the
 * main SDK's search.
 */
public final class ActionLoadLibraryOverlays extends DataManagerAction<AvailableFilters> {

    public ActionLoadLibraryOverlays(ResultListener<AvailableFilters> listener) {
        super(listener);
    }

    @Override
    protected void run(DataManager dataManager) throws Exception {
        SearchService.getService(dataManager.getRentatixContext()).findAccessories(null, null,
                new ListOptions(false, false, false, 100, 0), (found, error) -> {
                    // An EnumSet keeps each kind once, in the enum's order, so two overlays of one
                    // kind still give a single filter.
                    Set<OverlayType> types = EnumSet.noneOf(OverlayType.class);
                    if (found != null) {
                        for (com.rentatix.aurasmasdk.Overlay overlay : found) {
                            types.add(overlay.getType());
                        }
                    }
                    finish(error == null ? new AvailableFilters(types) : null, error);
                });
    }
}

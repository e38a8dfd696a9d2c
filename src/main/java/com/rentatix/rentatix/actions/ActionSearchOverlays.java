/*
 * Runs one paged text search over the library through the SDK's SearchService and wraps each
 * overlay it returns as an app Overlay; pageSize and offset go straight into the ListOptions, so
 * the caller steps offset by pageSize to get the next page.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.OverlayType;
import com.rentatix.aurasmasdk.SearchService;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.application.DataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the overlay library (the overlays that public auras show) whose names hold the text, of one
 * kind (its filter tag, "" for all), through the main SDK's search.
 */
public final class ActionSearchOverlays extends DataManagerAction<List<Overlay>> {

    private final String text;
    private final String category;
    private final int pageSize;
    private final int offset;

    public ActionSearchOverlays(String text, String category, int pageSize, int offset,
            ResultListener<List<Overlay>> listener) {
        super(listener);
        this.text = text;
        this.category = category;
        this.pageSize = pageSize;
        this.offset = offset;
    }

    @Override
    protected void run(DataManager dataManager) throws Exception {
        // An empty category means no kind filter and is passed as null; any other category is
        // turned into an OverlayType by its tag.
        SearchService.getService(dataManager.getRentatixContext()).findAccessories(text,
                category.isEmpty() ? null : OverlayType.fromString(category),
                new ListOptions(false, false, false, pageSize, offset), (found, error) -> {
                    List<Overlay> overlays = null;
                    // When the search returns no list, the result stays null and only the error
                    // reaches the listener; every overlay found here is marked enabled.
                    if (found != null) {
                        overlays = new ArrayList<Overlay>(found.size());
                        for (com.rentatix.aurasmasdk.Overlay overlay : found) {
                            overlays.add(new Overlay(overlay, true));
                        }
                    }
                    finish(overlays, error);
                });
    }
}

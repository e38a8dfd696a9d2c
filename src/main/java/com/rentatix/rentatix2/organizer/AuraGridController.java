package com.rentatix.rentatix2.organizer;

import android.widget.BaseAdapter;
import android.widget.GridView;

import com.rentatix.aurasmasdk.util.BasicCouchObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * The adapter of a grid that shows one list of items a filter: the current filter's.
 */
public abstract class AuraGridController extends BaseAdapter {

    private final Map<FilterMode, GridItemList> items = new EnumMap<FilterMode, GridItemList>(FilterMode.class);
    private FilterMode filterMode = FilterMode.AURAS;

    AuraGridController(GridView grid) {
        for (FilterMode mode : FilterMode.values()) {
            items.put(mode, new GridItemList(this));
        }
        grid.setAdapter(this);
    }

    public final FilterMode getFilterMode() {
        return filterMode;
    }

    public final void setFilterMode(FilterMode filterMode) {
        this.filterMode = filterMode;
        notifyDataSetChanged();
    }

    public final GridItemList getItems(FilterMode mode) {
        return items.get(mode);
    }

    /**
     * The grid loads nothing itself: its cells load through their screen's actions, which the screen cancels.
     */
    public void stopLoading() {
    }

    @Override
    public int getCount() {
        return items.get(filterMode).size();
    }

    @Override
    public BasicCouchObject getItem(int position) {
        return items.get(filterMode).get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

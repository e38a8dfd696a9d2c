package com.rentatix.rentatix2.organizer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.rentatix.rentatix.R;

/**
 * The Explore grid: the current filter's auras, or its featured channels, each bound by the Explore screen
 * to a reused cell.
 */
public final class ExploreGridController extends AuraGridController {

    private final ExploreActivity explore;

    public ExploreGridController(ExploreActivity explore, GridView grid) {
        super(grid);
        this.explore = explore;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridCell cell = (GridCell) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.rentatix_aura_name_cell, parent, false));
        // The id of the item the cell now shows, so a late load for its previous item is not bound.
        cell.setTag(getItem(position).getId());
        if (getFilterMode() == FilterMode.FEATURED) {
            explore.bindChannelCell(getItem(position), cell);
        } else {
            explore.bindAuraCell(getItem(position), cell);
        }
        return cell;
    }
}

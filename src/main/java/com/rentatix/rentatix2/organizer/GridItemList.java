package com.rentatix.rentatix2.organizer;

import com.rentatix.aurasmasdk.util.BasicCouchObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * What a grid shows for one filter, in order, each item once: an item already held is not added again.
 * refresh shows the changes.
 */
public final class GridItemList extends ArrayList<BasicCouchObject> {

    private final AuraGridController controller;

    GridItemList(AuraGridController controller) {
        this.controller = controller;
    }

    @Override
    public boolean add(BasicCouchObject item) {
        return !contains(item) && super.add(item);
    }

    @Override
    public boolean addAll(Collection<? extends BasicCouchObject> items) {
        boolean added = false;
        for (BasicCouchObject item : items) {
            added |= add(item);
        }
        return added;
    }

    public void removeById(String id) {
        for (Iterator<BasicCouchObject> it = iterator(); it.hasNext();) {
            if (it.next().getId().equals(id)) {
                it.remove();
            }
        }
    }

    public void refresh() {
        controller.notifyDataSetChanged();
    }
}

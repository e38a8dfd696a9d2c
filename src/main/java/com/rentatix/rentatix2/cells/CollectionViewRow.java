/*
 * Keeps its item views in an inner LinearLayout found after inflation, not in the row itself.
 * addItemView appends to that layout, and refreshItems walks its children to refresh each
 * AuraGridItemView.
 */
package com.rentatix.rentatix2.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix2.views.AuraGridItemView;

/**
 * Row whose item views live in the inner layout with id rentatix_itemsLayout, not in the row
 * itself.
 */
public class CollectionViewRow extends LinearLayout {
    private LinearLayout itemsLayout;

    public CollectionViewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final LinearLayout getItemsLayout() {
        return this.itemsLayout;
    }

    @Override // android.view.View
    protected void onFinishInflate() {
        // Set only when inflation finishes, so the row must be inflated from XML containing this
        // id before addItemView, refreshItems or getItemsLayout is used.
        this.itemsLayout = (LinearLayout) findViewById(R.id.rentatix_itemsLayout);
    }

    public final void addItemView(View v) {
        this.itemsLayout.addView(v);
    }

    public final void refreshItems() {
        for (int i = 0; i < this.itemsLayout.getChildCount(); i++) {
            // Children of any other type are skipped.
            if (this.itemsLayout.getChildAt(i) instanceof AuraGridItemView) {
                ((AuraGridItemView) this.itemsLayout.getChildAt(i)).refresh();
            }
        }
    }
}

package com.rentatix.rentatix2.views;

import android.view.View;
import android.view.ViewGroup;

/**
 * The cards of an AKGridView, in order.
 */
public interface AuraGridDataSource {

    int getItemCount();

    int getRowCount();

    int getColumnCount();

    View getView(int position, View convertView, ViewGroup parent);

    void onItemSelected(int position);

    /**
     * The last row came into sight: more cards may be loaded.
     */
    void onEndReached();
}

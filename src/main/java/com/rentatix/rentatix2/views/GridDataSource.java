package com.rentatix.rentatix2.views;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

/**
 * The cells of a GridListView, by row and column.
 */
public interface GridDataSource {

    int getItemCount();

    int getRowCount();

    int getColumnCount();

    /**
     * The cell at (row, column); convertView is the cell that stood there before, to reuse.
     */
    View getView(Pair<Integer, Integer> gridPosition, View convertView, ViewGroup parent);

    void selectItem(int row, int column);

    /**
     * The width and height of a cell.
     */
    Pair<Integer, Integer> getColumnWidth();
}

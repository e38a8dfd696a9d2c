/*
 * Shows a GridDataSource as rows of a ListView. The private RowAdapter builds each row as a
 * horizontal LinearLayout of the source's cells, after an optional header at position 0. The
 * recycler listener tells each GridCellCallback cell when its row goes to the scrap heap. Nothing
 * shows until setDataSource has been called and refresh, or a new header, makes the list ask for
 * rows again.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A list whose rows are the rows of a grid: each row holds the cells that the GridDataSource gives for it,
 * a column width wide and the column spacing apart; a header view, when set, is the first row. A tap on a
 * cell selects it in the data source, and the cells of a row that leaves the screen to be reused are told
 * (GridCellCallback.onRecycled).
 */
public class GridListView extends ListView {

    /**
     * Told of the grid's scrolling.
     */
    public interface OnScrollListener extends AbsListView.OnScrollListener {
    }

    private GridDataSource dataSource;
    private float columnSpacing;
    private View headerView;
    /**
     * Set as the list's adapter in the constructor; callers change the data source and call
     * refresh instead of setting an adapter.
     */
    private final BaseAdapter rows = new RowAdapter();

    public GridListView(Context context) {
        super(context);
        setAdapter(rows);
        setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // The header is skipped, and only direct children of a row that implement the
                // callback are told.
                if (view instanceof ViewGroup && view != headerView) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        View cell = ((ViewGroup) view).getChildAt(i);
                        if (cell instanceof GridCellCallback) {
                            ((GridCellCallback) cell).onRecycled();
                        }
                    }
                }
            }
        });
    }

    public final void setDataSource(GridDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @param padding left, top, right and bottom
     */
    public final void setGridPadding(int[] padding) {
        setPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    public final void setColumnSpacing(float columnSpacing) {
        this.columnSpacing = columnSpacing;
    }

    public final void setHeaderView(View headerView) {
        this.headerView = headerView;
        // A header added or removed changes the row count, so the rows are rebuilt.
        refresh();
    }

    public final View getHeaderView() {
        return headerView;
    }

    /**
     * Shows the data source's cells again.
     */
    public final void refresh() {
        rows.notifyDataSetChanged();
    }

    private final class RowAdapter extends BaseAdapter {

        private int headerRows() {
            return headerView == null ? 0 : 1;
        }

        @Override
        public int getCount() {
            // With no data source only the header row can appear, so getView never reaches the
            // null source.
            return dataSource == null ? headerRows() : headerRows() + dataSource.getRowCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the header from being handed back as the convertView of a grid
            // row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position < headerRows() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerRows()) {
                return headerView;
            }
            final int row = position - headerRows();
            LinearLayout rowView = convertView instanceof LinearLayout ? (LinearLayout) convertView
                    : new LinearLayout(getContext());
            Pair<Integer, Integer> size = dataSource.getColumnWidth();
            // The last row may be short. With 7 items in 3 columns, row 2 gets min(3, 7 - 6) = 1
            // cell.
            int columns = Math.min(dataSource.getColumnCount(),
                    dataSource.getItemCount() - row * dataSource.getColumnCount());
            for (int column = 0; column < columns; column++) {
                // The cell already at this column is offered for reuse; a source that returns it
                // unchanged keeps it in place.
                View old = column < rowView.getChildCount() ? rowView.getChildAt(column) : null;
                View cell = dataSource.getView(new Pair<Integer, Integer>(row, column), old, rowView);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size.first, size.second);
                params.leftMargin = column == 0 ? 0 : (int) columnSpacing;
                // Each cell has a top margin of the column spacing, which spaces the rows; only
                // the first column has no left margin.
                params.topMargin = (int) columnSpacing;
                cell.setLayoutParams(params);
                // Only a new view replaces the old one at this column, so a reused cell is not
                // removed and added again.
                if (cell != old) {
                    if (old != null) {
                        rowView.removeViewAt(column);
                    }
                    rowView.addView(cell, column);
                }
                // A final copy of the column for the click listener; row is final already.
                final int selected = column;
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dataSource.selectItem(row, selected);
                    }
                });
            }
            // A reused row from a longer row keeps its extra cells unless they are removed here.
            while (rowView.getChildCount() > columns) {
                rowView.removeViewAt(columns);
            }
            return rowView;
        }
    }
}

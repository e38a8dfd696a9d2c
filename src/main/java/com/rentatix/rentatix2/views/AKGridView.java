package com.rentatix.rentatix2.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix2.exceptions.NullAdapterException;

/**
 * View for presenting a grid of equally sized cards.
 * <p>
 * The contents of the grid are provided by an {@link AuraGridDataSource}.
 */
public class AKGridView extends RelativeLayout implements GridListView.OnScrollListener,
        GridDataSource {

    private View headerView;

    private int scrollOffset = 0;

    private GridListView listView;
    private GothamTextView patienceMessageView;
    private float columnSpacing;

    /**
     * @param context the parent {@link Context}
     * @param attrs the attribute set of the view
     */
    public AKGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        listView = new GridListView(context);
        listView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(true);
        listView.setFadingEdgeLength((int) UiHelper.dpToPx(getResources(), 30));
        // The grid is the list's data source and forwards every query to adapter. setAdapter must
        // be called before the list asks for items, or NullAdapterException is thrown.
        listView.setDataSource(this);
        // Field initializers run before this constructor body, so padding is already a
        // four-element array here.
        listView.setGridPadding(padding);
        listView.setOnScrollListener(this);
        listView.setSelector(new BitmapDrawable());
        addView(listView);

        patienceMessageView = new GothamTextView(getContext());
        patienceMessageView.setText(R.string.rentatix_browse_patience_message);
        patienceMessageView.setTextColor(getResources().getColor(R.color.rentatix_dark_emphasis_colour));
        patienceMessageView.setVisibility(View.GONE);
        final LayoutParams patienceMessageLayoutParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        patienceMessageLayoutParams.addRule(CENTER_IN_PARENT);
        patienceMessageView.setLayoutParams(patienceMessageLayoutParams);
        addView(patienceMessageView);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false for every key event keeps keys from being dispatched to the list.
        return false;
    }

    private GridScrollCallback scrollCallback;

    /**
     * Sets the callback that receives the scroll offset of this grid.
     */
    public final void setScrollCallback(GridScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    /** The data source for the items within the grid. */
    private AuraGridDataSource adapter;

    private int[] padding = new int[4];

    /** @param adapter set the data source for cards in this grid */
    public final void setAdapter(AuraGridDataSource adapter) {
        this.adapter = adapter;
    }

    /** Turns off fading at the edges of the view. */
    public final void disableVerticalFade() {
        listView.setVerticalFadingEdgeEnabled(false);
    }

    /**
     * Sets the column spacing. The list view is given half this value.
     * @param columnSpacing the spacing between columns
     */
    public final void setColumnSpacing(float columnSpacing) {
        this.columnSpacing = columnSpacing;
        // The list gets half the spacing. computeColumnWidth subtracts the full value once per gap
        // between columns.
        listView.setColumnSpacing(columnSpacing / 2);
    }

    /** Call to notify the GridView that its backing store has updated. */
    public final void refreshList() {
        listView.refresh();
    }

    /**
     * Sets the view that will be shown at the top of the grid, separately from its
     * contents.
     * @param headerView the view to show at the top
     */
    public final void setHeaderView(View headerView) {
        this.headerView = headerView;
        listView.setHeaderView(headerView);
    }

    @Override
    public final int getItemCount() {
        if (adapter == null) {
            throw new NullAdapterException("AKExpandableGridView");
        }
        return adapter.getItemCount();
    }

    @Override
    public final int getRowCount() {
        if (adapter == null) {
            throw new NullAdapterException("AKExpandableGridView");
        }
        return adapter.getRowCount();
    }

    @Override
    public final int getColumnCount() {
        if (adapter == null) {
            throw new NullAdapterException("AKExpandableGridView");
        }
        return adapter.getColumnCount();
    }

    @Override
    public final View getView(Pair<Integer, Integer> gridPosition, View convertView,
        ViewGroup parent) {
        if (adapter == null) {
            throw new NullAdapterException("AKExpandableGridView");
        }
        // Row-major mapping: row 2, column 1 in a 3-column grid gives adapter position 2 * 3 + 1 =
        // 7.
        final int adapterPosition = (gridPosition.first * adapter.getColumnCount()) + gridPosition.second;
        return adapter.getView(adapterPosition, convertView, parent);
    }

    @Override
    public final void selectItem(int row, int column) {
        // Same row-major mapping as getView.
        final int position = (row * adapter.getColumnCount()) + column;
        adapter.onItemSelected(position);
    }

    @Override
    public final Pair<Integer, Integer> getColumnWidth() {
        if (adapter == null) {
            throw new NullAdapterException("AKExpandableGridView");
        }
        return computeColumnWidth();
    }

    /**
     * Screen width minus the horizontal padding of every ancestor View, minus padding[0] and
     * padding[2], minus the column gaps, split evenly. Cells are square. For example, 480 px with
     * 20 px of ancestor padding, 3 columns and spacing 6 gives (480 - 20 - 12) / 3 = 149.
     */
    private Pair<Integer, Integer> computeColumnWidth() {

        int width = getResources().getDisplayMetrics().widthPixels;

        // take padding of activities into account
        ViewParent parent = getParent();
        while (parent instanceof View) {
            width -= ((View) parent).getPaddingLeft() + ((View) parent).getPaddingRight();
            parent = parent.getParent();
        }

        width -= padding[0] + padding[2];
        // The compound assignment converts the float result back to int, dropping any fraction.
        width -= (adapter.getColumnCount() - 1) * columnSpacing;

        // This is integer division, and a column count of 0 throws ArithmeticException.
        width /= adapter.getColumnCount();

        return new Pair<Integer, Integer>(width, width);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
        if (scrollCallback != null) {
            View firstItem = listView.getChildAt(0);
            int firstOffset = firstItem == null ? 0 : firstItem.getTop();
            int firstPosition = listView.getFirstVisiblePosition();
            final int rowHeight = listView.getHeaderView() != null ? listView.getHeaderView().getLayoutParams().height :
                    computeColumnWidth().second;

            // Position 0 counts as one header height (or one row when there is no header), and
            // each later position counts as one row. For example, a header of 200, rows of 150,
            // first position 3 and first child top -40 give -200 - 300 - 40 = -540.
            int offset = rowHeight * - Math.min(firstPosition, 1);
            offset -= computeColumnWidth().second * Math.max(0, firstPosition - 1);
            offset += firstOffset;

            scrollOffset = offset;

            scrollCallback.onScrollOffsetChanged(offset);
        }

        // Fires on every scroll callback while the last item is visible, so onEndReached can be
        // called repeatedly for the same end.
        if (firstVisibleItem + visibleItemCount == totalItemCount && adapter != null) {
            adapter.onEndReached();
        }
    }

    /** @return the scroll offset of the first visible item. */
    public final int getScrollOffset() {
        return scrollOffset;
    }
}

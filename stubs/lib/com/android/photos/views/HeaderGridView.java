/*
 * Stand-in for com.android.photos.views.HeaderGridView (a class of an Android app, served by no
 * registry): a GridView with header views, each taking a full-width row above the adapter's items.
 * Only the members the app calls: the layout constructor, addHeaderView, setAdapter.
 */
package com.android.photos.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HeaderGridView extends GridView {

    private final List<View> headers = new ArrayList<View>();

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a header row; call before setAdapter.
     */
    public void addHeaderView(View view) {
        headers.add(view);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    private int columns() {
        return Math.max(1, getNumColumns());
    }

    /**
     * Puts each header in the first cell of a row of its own, stretched over the whole row; the
     * row's other cells are empty views of the header's height.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter wrapped;
        private final List<FullWidthLayout> headerCells = new ArrayList<FullWidthLayout>();

        HeaderAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
            for (View header : headers) {
                FullWidthLayout cell = new FullWidthLayout(getContext());
                cell.addView(header);
                headerCells.add(cell);
            }
            wrapped.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerCount() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCount() + wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCount() ? null : wrapped.getItem(position - headerCount());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCount() ? -1 : wrapped.getItemId(position - headerCount());
        }

        @Override
        public boolean hasStableIds() {
            return wrapped.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells are never recycled into item cells.
            return position < headerCount() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : wrapped.getItemViewType(position - headerCount());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCount() && wrapped.isEnabled(position - headerCount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCount()) {
                return wrapped.getView(position - headerCount(), convertView, parent);
            }
            FullWidthLayout headerCell = headerCells.get(position / columns());
            if (position % columns() == 0) {
                return headerCell;
            }
            return new Spacer(getContext(), headerCell);
        }
    }

    /**
     * The first cell of a header row: as wide as the grid, so it covers the row.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * The other cells of a header row: empty, as high as the header.
     */
    private static class Spacer extends View {
        private final View header;

        Spacer(Context context, View header) {
            super(context);
            this.header = header;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }
}

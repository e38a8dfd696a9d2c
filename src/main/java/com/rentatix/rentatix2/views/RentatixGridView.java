package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewParent;
import android.widget.GridView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix2.UiHelper;

/**
 * GridView with some nice extra features, 'opaque greyed out' fading being one of them.
 */
public class RentatixGridView extends GridView {
    
    /**
     * Field initializers run after the super constructor and before configureGrid, so spacing is
     * already set when the constructors use it.
     */
    private final int spacing = (int) UiHelper.dpToPx(getResources(), 3);

    public RentatixGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        configureGrid();
    }
    
    public RentatixGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        configureGrid();
    }
    
    private void configureGrid() {
        setVerticalFadingEdgeEnabled(true);
        setFadingEdgeLength((int) UiHelper.dpToPx(getResources(), 30));
        setVerticalSpacing(spacing);
        setHorizontalSpacing(spacing);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }
    
    @Override
    public int getSolidColor() {
        return getResources().getColor(R.color.rentatix_transparent_dark_emphasis_colour);
    }
    
    /**
     * Width = ((Screen width) - (padding of the parents) - 4 * (Separator size))
     * / (4 or 3 columns, depending on the context)
     * 
     * @return the width of the columns/rows in this {@link RentatixGridView}.
     */
    public final Pair<Integer, Integer> computeColumnWidth() {
        final int total = getResources().getDisplayMetrics().widthPixels;
        int width = total;
        
        // take padding of activities into account
        ViewParent parent = getParent();
        while (parent instanceof View) {
            width -= ((View) parent).getPaddingLeft() + ((View) parent).getPaddingRight();
            parent = parent.getParent();
        }
        
        // Four spacings are subtracted in total. For example, a 480 px screen with no padding and
        // spacing 3 gives 468, then 117 with 4 columns or 156 with 3.
        width -= spacing;
        width -= spacing;
        width -= spacing * 2;
        
        // Integer division, so any remainder pixels are dropped.
        width /= UiHelper.isTablet(getContext()) ? 4 : 3;
        
        return new Pair<Integer, Integer>(width, width);
    }
}

/*
 * A ListView whose two constructors share one setup: 30 dp vertical fading edges and no
 * overscroll.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix2.UiHelper;

public class RentatixBasicListView extends ListView {

    public RentatixBasicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureFading();
    }

    public RentatixBasicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureFading();
    }

    private void configureFading() {
        setVerticalFadingEdgeEnabled(true);
        setFadingEdgeLength((int) UiHelper.dpToPx(getResources(), 30));
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public int getSolidColor() {
        // The fading edges are drawn in this colour.
        return getResources().getColor(R.color.rentatix_transparent_dark_emphasis_colour);
    }
}

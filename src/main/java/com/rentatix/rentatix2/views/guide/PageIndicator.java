/*
 * Draws the guide's page dots, the current one white and the rest gray. setPage stores the page
 * and count, and both measuring and drawing use a 4 dp radius with a cell four radii wide per dot.
 * For example, an 8 px radius and 3 pages ask for 96 by 32 px, with dot centers at 16, 48 and 80.
 */
package com.rentatix.rentatix2.views.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.rentatix.rentatix2.UiHelper;

/**
 * A row of dots, one a page, the current one filled.
 */
public class PageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int page;
    private int pageCount;

    public PageIndicator(Context context) {
        super(context);
    }

    public final void setPage(int page, int pageCount) {
        this.page = page;
        this.pageCount = pageCount;
        // The wanted width grows with pageCount, so a new count needs a new measure, not only a
        // redraw.
        requestLayout();
        invalidate();
    }

    private float radius() {
        return UiHelper.dpToPx(getResources(), 4);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (pageCount * 4 * radius()), widthMeasureSpec),
                resolveSize((int) (4 * radius()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = radius();
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == page ? Color.WHITE : Color.GRAY);
            canvas.drawCircle((4 * i + 2) * radius, getHeight() / 2f, radius, paint);
        }
    }
}

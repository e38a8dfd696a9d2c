package com.rentatix.rentatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import com.rentatix.rentatix.interfaces.StackableView;

/**
 * A stack of views, one over another, that the AR screen shows and hides by id (any of its descendants); a
 * StackableView is told as it is shown or hidden. restoreViews gives each view back the visibility that it
 * had before the stack first changed it.
 */
public class ViewStackController extends FrameLayout {

    private final SparseIntArray originalVisibilities = new SparseIntArray();

    public ViewStackController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewStackController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void showView(int id) {
        View view = changing(id);
        if (view instanceof StackableView) {
            ((StackableView) view).show();
            view.setVisibility(VISIBLE);
            ((StackableView) view).onShow();
        } else if (view != null) {
            view.setVisibility(VISIBLE);
        }
    }

    public final void hideView(int id) {
        View view = changing(id);
        if (view instanceof StackableView) {
            ((StackableView) view).hide();
            view.setVisibility(((StackableView) view).getHiddenVisibility());
            ((StackableView) view).onHide();
        } else if (view != null) {
            view.setVisibility(INVISIBLE);
        }
    }

    public final void restoreViews() {
        for (int i = 0; i < originalVisibilities.size(); i++) {
            View view = findViewById(originalVisibilities.keyAt(i));
            if (view != null) {
                view.setVisibility(originalVisibilities.valueAt(i));
            }
        }
        originalVisibilities.clear();
    }

    /**
     * Lays its views out and draws them again.
     */
    public void refreshViews() {
        requestLayout();
        invalidate();
    }

    private View changing(int id) {
        View view = findViewById(id);
        if (view != null && originalVisibilities.indexOfKey(id) < 0) {
            originalVisibilities.put(id, view.getVisibility());
        }
        return view;
    }
}

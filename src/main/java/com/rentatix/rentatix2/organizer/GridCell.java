package com.rentatix.rentatix2.organizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix2.graphics.ReferenceCountedDrawable;
import com.rentatix.rentatix2.views.FixedViewGridCell;
import com.rentatix.rentatix2.views.ImageViewAuraBadge;

/**
 * A cell of the organizer's grids (layout rentatix_aura_name_cell): an aura's or a channel's picture with
 * its badge and its name.
 */
public class GridCell extends FixedViewGridCell {

    public GridCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final View findView(int id) {
        return findViewById(id);
    }

    public final boolean hasImage() {
        return isImageBound();
    }

    public final void setImage(Bitmap image) {
        setImage(new ReferenceCountedDrawable(image), true);
    }

    /**
     * The badge's label, as ImageViewAuraBadge.setActive takes it.
     */
    public final void setBadge(int badge) {
        ((ImageViewAuraBadge) findViewById(R.id.rentatix_gridImage)).setActive(badge, false);
    }
}

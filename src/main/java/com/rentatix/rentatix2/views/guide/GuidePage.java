package com.rentatix.rentatix2.views.guide;

import android.view.View;

/**
 * A page of the first-time guide: the view it shows.
 */
public class GuidePage {

    private final View view;

    public GuidePage(View view) {
        this.view = view;
    }

    public final View getView() {
        return view;
    }
}

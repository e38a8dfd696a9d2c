package com.rentatix.rentatix2.views.guide;

import android.view.View;

/**
 * A guide page with controls of its own at the bottom, where the page indicator stays hidden.
 */
public class FlaggedGuidePage extends GuidePage {

    public FlaggedGuidePage(View view) {
        super(view);
    }
}

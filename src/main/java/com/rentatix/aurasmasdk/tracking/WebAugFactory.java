package com.rentatix.aurasmasdk.tracking;

import com.rentatix.aurasmasdk.view.TrackingWebView;

/**
 * Native code asks here for a web view to show a web augmentation in.
 */
public interface WebAugFactory {
    TrackingWebView createWebView();
}

/*
 * Builds a WebView wrapped in its own layout: a main content frame holding the view itself, a
 * fullscreen frame for a page's custom views, and a top bar with back, forward and done buttons.
 * Callers attach the frame returned by getWrapper, not the WebView. Html5ChromeClient shows a
 * page's custom view, such as a fullscreen video, in the fullscreen frame and refreshes the
 * navigation buttons as pages load. customView and customViewCallback are shared between the view
 * and its client: both are set when a custom view opens and cleared together when it closes.
 * hasCustomView and hideCustomView let the owner see and close that view.
 */
package com.rentatix.rentatix.trackingar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.Logger;

/**
 * The customised WebView for displaying HTML5-rich web content
 */
public class Html5WebView extends WebView {

    static final Logger logTag = new Logger("web");

    Context context;

    // tracking variables for HTML5 functionality
    Html5ChromeClient chromeClient; // the WebChromeClient subclass in use
    /**
     * Non-null exactly while customView is non-null, and told when the custom view is hidden.
     */
    WebChromeClient.CustomViewCallback customViewCallback; // callback of the current custom view
    View customView;

    // fullscreen custom content
    FrameLayout fullscreenContent;

    // constants
    static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    // views
    private FrameLayout wrapper, rootView, mainContent;
    private ImageButton backButton, doneButton, forwardButton;

    /**
     * Initialisation
     *
     * @param paramContext
     */
    private void init(Context paramContext) {
        this.context = paramContext;
        // The context must be an Activity, or this cast throws.
        Activity bait = (Activity) context;
        wrapper = new FrameLayout(context);

        // The layout is inflated without a parent. wrapper then adds it with match-parent
        // parameters.
        rootView = (FrameLayout) LayoutInflater.from(bait).inflate(R.layout.rentatix_html5_view, null);
        mainContent = (FrameLayout) rootView.findViewById(R.id.rentatix_webview_main_content);
        fullscreenContent = (FrameLayout) rootView.findViewById(R.id.rentatix_fullscreen_custom_content);

        wrapper.addView(rootView, fullScreenParams);

        // chrome client handling custom views
        chromeClient = new Html5ChromeClient(this);
        this.setWebChromeClient(chromeClient);

        // Get a handle to the back & forward navigation buttons and give them functionality
        backButton = (ImageButton) rootView.findViewById(R.id.rentatix_web_topbar_back);
        forwardButton = (ImageButton) rootView.findViewById(R.id.rentatix_web_topbar_forward);
        doneButton = (ImageButton) rootView.findViewById(R.id.rentatix_web_topbar_done);

        // Both navigation buttons start disabled until updateNavButtons runs on page progress.
        backButton.setEnabled(false);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // History is checked again at click time, in case it changed since the button was
                // enabled.
                if (Html5WebView.this.canGoBack()) {
                    Html5WebView.this.goBack();
                }
            }
        });
        forwardButton.setEnabled(false);
        forwardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (Html5WebView.this.canGoForward()) {
                    Html5WebView.this.goForward();
                }
            }
        });

        // Configure the webview
        WebSettings s = this.getSettings();
        s.setBuiltInZoomControls(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // Passwords are not saved, but form data is.
        s.setSavePassword(false);
        s.setSaveFormData(true);
        s.setJavaScriptEnabled(true);

        // disable plugins
        s.setPluginState(WebSettings.PluginState.OFF);

        // layout, and Web Storage: localStorage, sessionStorage
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        s.setDomStorageEnabled(true);

        // The WebView becomes a child of the inflated layout, so the view hierarchy reaches it
        // through the wrapper.
        mainContent.addView(this);
    }

    /**
     * Constructors
     */
    public Html5WebView(Context context) {
        super(context);

        // init runs after the superclass constructor, because it configures this WebView's
        // settings and client.
        init(context);
    }

    public Html5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public Html5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Public methods
     */
    public final void updateNavButtons() {
        backButton.setEnabled(canGoBack());
        forwardButton.setEnabled(canGoForward());
    }

    /**
     * The done button has no listener until one is set here.
     */
    public final void setDoneListener(OnClickListener listener) {
        doneButton.setOnClickListener(listener);
    }

    public final FrameLayout getWrapper() {
        return wrapper;
    }

    public final boolean hasCustomView() {
        return (customView != null);
    }

    public final void hideCustomView() {
        chromeClient.onHideCustomView();
    }

    /**
     * Shows a page's own fullscreen view (a video) over the page, and refreshes the back and forward buttons
     * as pages load.
     */
    static final class Html5ChromeClient extends WebChromeClient {

        private final Html5WebView webView;

        Html5ChromeClient(Html5WebView webView) {
            this.webView = webView;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is shown at a time. A second request is refused by telling its
            // callback at once that it is hidden.
            if (webView.customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            webView.fullscreenContent.addView(view, fullScreenParams);
            webView.fullscreenContent.setVisibility(View.VISIBLE);
            webView.customView = view;
            webView.customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            if (webView.customView == null) {
                return;
            }
            // The view is removed and the frame hidden before the callback is told. The fields are
            // cleared last, which makes hasCustomView false again.
            webView.fullscreenContent.removeView(webView.customView);
            webView.fullscreenContent.setVisibility(View.GONE);
            webView.customViewCallback.onCustomViewHidden();
            webView.customView = null;
            webView.customViewCallback = null;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Runs on every progress update, so the buttons follow the history as pages load.
            webView.updateNavButtons();
        }
    }
}

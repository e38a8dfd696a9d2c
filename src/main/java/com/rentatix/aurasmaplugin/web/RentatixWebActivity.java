/*
 * Hosts a WebView with JavaScript, DOM storage and zoom enabled, plus back, forward and done
 * buttons. It loads the URL from the webUrl extra and finishes immediately when that extra is
 * missing. Every URL the view navigates to or starts loading goes through handleUrl, which
 * intercepts the Twitter callback and sms links before the view can load them. The system back key
 * steps through page history before it closes the activity. getSmsIntent is static so that code
 * outside the activity can build the same messaging intent.
 */
package com.rentatix.aurasmaplugin.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmasdk.util.ALog;

/**
 * Shows a web page in the app: links from auras and codes, help pages, the web sharers and the
 * Twitter sign-in. For the Twitter sign-in it returns the callback URL it reaches, with the request
 * token and message it was given, as RESULT_OK.
 */
public class RentatixWebActivity extends Activity {

    private static final ALog LOG = new ALog("RentatixWebActivity");

    /**
     * Where the page to show came from.
     */
    public enum WebLoadSource {
        Tracker,
        QRCode,
        Other
    }

    private WebView webView;
    /**
     * Null when the caller started no Twitter sign-in; handleUrl then skips the callback check.
     */
    private String twitterCallbackUrl;

    /**
     * Builds the intent that opens the messaging app for an sms: or smsto: URL, such as
     * "sms:+4412345?body=Hello".
     */
    public static Intent getSmsIntent(String smsUrl) {
        // Keeps everything after the first colon; for the documented example this gives
        // "+4412345?body=Hello", which the query split below cuts down to "+4412345".
        String recipient = smsUrl.substring(smsUrl.indexOf(':') + 1);
        String body = null;
        int query = recipient.indexOf('?');
        if (query != -1) {
            body = Uri.parse("sms:?" + recipient.substring(query + 1)).getQueryParameter("body");
            recipient = recipient.substring(0, query);
        }
        // The recipient goes into an smsto: URI, and the sms_body extra is added only when a body
        // was found.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + recipient));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; otherwise Android throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rentatix_web_activity);

        // Read before loadUrl, so handleUrl can already compare against it for the first page.
        twitterCallbackUrl = getIntent().getStringExtra("twitterCallbackUrl");

        webView = (WebView) findViewById(R.id.rentatix_web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        // Wide viewport together with overview mode makes pages that lack a mobile viewport open
        // zoomed out to the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the view's own navigation; false lets the view load the
                // URL.
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // loadUrl does not pass through shouldOverrideUrlLoading, so this check also
                // catches an initial webUrl that is itself the Twitter callback or an sms link.
                // The spinner only shows for URLs the view keeps.
                if (!handleUrl(url)) {
                    findViewById(R.id.rentatix_web_progress).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.rentatix_web_progress).setVisibility(View.GONE);
                // The buttons are refreshed only when a page finishes, so during a load they show
                // the previous page's history.
                findViewById(R.id.rentatix_web_back).setEnabled(webView.canGoBack());
                findViewById(R.id.rentatix_web_forward).setEnabled(webView.canGoForward());
            }
        });

        findViewById(R.id.rentatix_web_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        findViewById(R.id.rentatix_web_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        findViewById(R.id.rentatix_web_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra("webUrl");
        if (url == null) {
            LOG.error("No web URL given");
            // The web view and buttons are already set up by this point; finish only schedules the
            // close, so the return is what stops loadUrl.
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * Answers the Twitter callback and hands sms: links to the messaging app.
     *
     * @return true when the URL was handled here and the web view should not load it
     */
    private boolean handleUrl(String url) {
        // A prefix match, so the callback URL still matches when the service appends a query
        // string.
        if (twitterCallbackUrl != null && url.startsWith(twitterCallbackUrl)) {
            Intent result = new Intent();
            result.putExtra("twitterReturnUrl", url);
            // The token is passed back as the same Serializable extra it arrived as, without
            // interpretation.
            result.putExtra("twitterResponseToken", getIntent().getSerializableExtra("twitterResponseToken"));
            result.putExtra("twitterMessage", getIntent().getStringExtra("twitterMessage"));
            setResult(RESULT_OK, result);
            finish();
            return true;
        }
        // The web view stays on its current page, and the messaging app opens on top of it.
        if (url.startsWith("sms:") || url.startsWith("smsto:")) {
            startActivity(getSmsIntent(url));
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

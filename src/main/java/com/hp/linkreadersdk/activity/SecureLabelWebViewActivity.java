/*
 * Shows either an HTML string or a URL, passed as intent extras, inside a WebView with JavaScript
 * and DOM storage turned on. Back presses walk back through the WebView history first; only when
 * there is nothing left does the activity set its result code and close.
 */
package com.hp.linkreadersdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.hp.linkreadersdk.R;

public class SecureLabelWebViewActivity extends Activity {

    WebView webView;

    public static final int SECURE_LABEL_WEBVIEW_RESULT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_label_webview);

        webView = (WebView) findViewById(R.id.secure_label_web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        // Force links and redirects to open in the WebView instead of in a browser
        webView.setWebViewClient(new WebViewClient());

        String baseUrl = null;
        String resultHTML = null;

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            resultHTML = extras.getString("resultHTML");
            baseUrl = extras.getString("baseUrl");
        }

        if(resultHTML != null) {
            // The HTML string takes priority over a URL; baseUrl (possibly null) serves only to
            // resolve relative links inside it.
            webView.loadDataWithBaseURL(baseUrl, resultHTML, "text/html", "UTF-8", null);
        }
        else if (baseUrl != null) {
            webView.loadUrl(baseUrl);
        } else {
            // With neither extra present there is nothing to render, so the user is told and the
            // activity closes.
            Toast.makeText(this, "No data to display", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // The result code is set before super.onBackPressed, which finishes the activity and
            // delivers it.
            setResult(SECURE_LABEL_WEBVIEW_RESULT);
            super.onBackPressed();
        }
    }


}

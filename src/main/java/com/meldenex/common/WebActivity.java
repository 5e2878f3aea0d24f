/*
 * Shows web content in a WebView under a toolbar with an up button, taking either an HTML string
 * or a URL, plus an optional title, from intent extras. onCreate sets the layout first and then
 * finds the toolbar and WebView through overridable hooks. Subclasses can therefore supply their
 * own layout and view ids, as long as both views exist in it.
 */
package com.meldenex.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.logging.Logger;

public class WebActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "com.meldenex.common.WebActivity.EXTRA_URL";
    public static final String EXTRA_HTML = "com.meldenex.common.WebActivity.EXTRA_HTML";
    public static final String EXTRA_TITLE = "com.meldenex.common.WebActivity.EXTRA_TITLE";

    private static final Logger LOG = Logger.getLogger(WebActivity.class.getName());
    protected WebView webView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        setSupportActionBar(findToolBar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing title extra sets a null title.
        String title = getIntent().hasExtra(EXTRA_TITLE) ? getIntent().getStringExtra(EXTRA_TITLE) : null;
        setTitle(title);

        webView = findWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // A plain WebViewClient keeps links opened inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        loadWebViewHtml();
    }

    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    protected WebView findWebView() {
        return findViewById(R.id.webView_content);
    }

    protected Toolbar findToolBar() {
        return findViewById(R.id.toolBar);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void loadWebViewHtml() {
        // HTML takes precedence over a URL; with neither extra, or with an empty URL, the WebView
        // stays blank.
        if (getIntent().hasExtra(EXTRA_HTML)) {
            LOG.info("Loading Extra html: " + getIntent().getStringExtra(EXTRA_HTML));
            // Empty base URL and history URL; the HTML is rendered as UTF-8 text/html.
            webView.loadDataWithBaseURL("", getIntent().getStringExtra(EXTRA_HTML), "text/html", "UTF-8", "");
        } else {
            String url = getIntent().getStringExtra(EXTRA_URL);
            if (!TextUtils.isEmpty(url)) {
                LOG.info("Loading URL: " + url);
                webView.loadUrl(url);
            }
        }
    }
}

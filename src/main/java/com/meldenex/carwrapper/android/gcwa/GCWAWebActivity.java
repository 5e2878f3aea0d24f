/*
 * Web screen for the award pages. It watches navigation for a token URL on the admin host, stores
 * the token from it and, on first sign-in, links the token to the stored account and moves on to
 * the category list. It also answers file inputs in the page by opening a system content chooser
 * and passing the picked URIs back through the saved callback. The page to load comes from the
 * EXTRA_URL intent extra.
 */
package com.meldenex.carwrapper.android.gcwa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.common.WebActivity;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.v2.model.UserSetRequest;
import com.meldenex.common.model.AccountData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GCWAWebActivity extends WebActivity {
    private static final int REQUEST_FILE_CHOOSER = 0;

    /**
     * Group 1 is the alphanumeric token that ends the path. Because matches() must cover the whole
     * URL, a trailing slash or query string makes the match fail.
     */
    private static final Pattern REGEX_TOKEN = Pattern.compile("(?:.+)/app/company/token/([a-zA-Z0-9]+)");
    private static final String TOKEN_HOST = "app-admin.vendor.example";

    private boolean wasUserLoggedIn;
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.toolBar).setBackgroundColor(getResources().getColor(R.color.black));

        // Read once, at creation. It decides whether a captured token closes this screen or only
        // updates the stored token.
        wasUserLoggedIn = App.get(this).getPrefs().getGCWAUserAccessToken() != null;

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);

        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlChange(url);
            }

            // Newer WebViews call this overload and older ones call the deprecated overload above;
            // both go through handleUrlChange.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return handleUrlChange(request.getUrl().toString());
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            private boolean handleUrlChange(String url) {
                Uri uri = Uri.parse(url);
                // Only https links to the token host are examined; returning false lets the
                // WebView load every other URL normally.
                if (!"https".equalsIgnoreCase(uri.getScheme()) || !TOKEN_HOST.equalsIgnoreCase(uri.getHost())) return false;

                Matcher matcherToken = REGEX_TOKEN.matcher(url);
                if (!matcherToken.matches()) return false;

                final String accessToken = matcherToken.group(1);
                // The token is stored on every match, even when the user was already signed in.
                App.get(GCWAWebActivity.this).getPrefs().setGCWAUserAccessToken(accessToken);

                // On a first sign-in, the token is sent with the account login when account data
                // exists, with no listener for the reply, and this screen is replaced by the
                // category list. Returning true stops the WebView from loading the token URL.
                if (!wasUserLoggedIn) {
                    AccountData accountData = App.get(GCWAWebActivity.this).getPrefs().getAccountData();
                    if (accountData != null) {
                        new Api().sendAsync(new UserSetRequest(accountData.login, accessToken, App.get(GCWAWebActivity.this).getAppSettings()), null);
                    }

                    startActivity(new Intent(GCWAWebActivity.this, AwardsCategoryListActivity.class));
                    finish();
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is answered and cleared in onActivityResult.
                GCWAWebActivity.this.filePathCallback = filePathCallback;
                // Only the first accepted MIME type is used, with any type when none is given: a
                // file input without an accept attribute gives one empty type.
                String mimeType = fileChooserParams.getAcceptTypes().length > 0 && !fileChooserParams.getAcceptTypes()[0].isEmpty() ? fileChooserParams.getAcceptTypes()[0] : "*/*";
                openImageChooserActivity(mimeType);
                return true;
            }
        });

        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void loadWebViewHtml() {
    }

    @Override
    protected Toolbar findToolBar() {
        return findViewById(R.id.toolBar);
    }

    @Override
    protected WebView findWebView() {
        return findViewById(R.id.webView_content);
    }

    /**
     * @param mimeType example: "video/mp4"
     */
    private void openImageChooserActivity(String mimeType) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mimeType);
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), REQUEST_FILE_CHOOSER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On success, URIs from a multi-pick ClipData are collected, but a single data URI
        // replaces them when present. If neither is present, null is passed.
        if (requestCode == REQUEST_FILE_CHOOSER && resultCode == Activity.RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            Uri[] results = null;
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else if (requestCode == REQUEST_FILE_CHOOSER) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_gcwa_web;
    }
}

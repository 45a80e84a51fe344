/*
 * Hosts a WebView inside the title-bar frame. A launch passes the title and URL as extras.
 * onCreate builds the WebView and places it in the content area, sets the title if one was given,
 * calls initView to set up settings and clients, and only then loads the URL. The page's own title
 * replaces the bar title only when the title extra is empty. Back walks the page history before
 * closing, and the WebView is destroyed before the activity finishes.
 */
package com.dorvania.yicamera.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvania.yicamera.R;

/**
 * Shows a web page under the title bar. Started with extras "title" and "path" (the URL); without
 * a title the page's own title is shown. Back goes back in the page history first.
 */
public class WebViewActivity extends SimpleBarRootActivity {
    protected WebView webView;
    /** When the last page started loading (ms). */
    protected long loadStartTime;

    public static void launch(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("path", url);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void start(Context context, String title, String url) {
        // start, open and a only forward to launch.
        launch(context, title, url);
    }

    public static void open(Context context, String title, String url) {
        launch(context, title, url);
    }

    public static void a(Context context, String title, String url) {
        launch(context, title, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // setContentView(View) places the WebView under the title bar.
        setContentView(webView);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // initView runs before loadUrl, so settings and clients apply to the first page.
        initView();
        String url = getIntent().getStringExtra("path");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /** Sets the page up before the URL is loaded; subclasses add their script interfaces here. */
    @SuppressLint("SetJavaScriptEnabled")
    protected void initView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Set again for every page that starts loading, including in-page navigations.
                loadStartTime = System.currentTimeMillis();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The extra is checked on every title, so a caller-given title is never replaced.
                if (TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
                    setTitle(title);
                }
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        // Per WebView behaviour, an object added here is visible to pages loaded after the call.
        webView.addJavascriptInterface(object, name);
    }

    public void showPaymentResult(boolean success) {
        getHelper().showToast(success ? R.string.cloud_order_pay_success : R.string.cloud_order_pay_failure);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed first, then the base teardown runs.
        webView.destroy();
        super.onDestroy();
    }
}

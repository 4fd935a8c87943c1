package com.dornezo.yunyutong.user.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView for the app's own pages and HTML snippets. JavaScript is on, because pages report their
 * height back through an added JavaScript interface.
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Shows an HTML string (UTF-8, so Chinese text is not garbled).
     */
    public void loadHtmlData(String html) {
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}

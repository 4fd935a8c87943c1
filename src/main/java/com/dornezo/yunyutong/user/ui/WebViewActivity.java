/*
 * Shows either a piece of HTML or a web page, with an optional title bar and confirm button, all
 * chosen by intent extras. The launch overloads write those extras, defaulting to HTML, and the
 * ones taking a request code start the screen for a result; initView reads the extras back and
 * decides what to show. Tapping the confirm button returns RESULT_OK to that caller.
 */
package com.dornezo.yunyutong.user.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.widget.CustomWebView;
import com.dornezo.yunyutong.user.widget.TitleBar;

public class WebViewActivity extends BaseActivity {

    /**
     * Public extra keys, so other code can build the intent itself.
     */
    public static final String INTENT_WEB_TITLE = "intent_web_title";
    public static final String INTENT_WEB_BUTTON = "intent_web_button";
    public static final String INTENT_WEB_DATA = "intent_web_data";
    public static final String INTENT_WEB_URL = "intent_web_url";

    private TitleBar titleBar;
    private CustomWebView webView;
    private TextView tvConfirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_webview);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String title = getIntent().getStringExtra(INTENT_WEB_TITLE);
        // Only a null title hides the bar; an empty string shows an empty title.
        if (title == null) {
            titleBar.setVisibility(View.GONE);
        } else {
            titleBar.setTitleText(title);
        }
        webView = findViewById(R.id.webView);
        String data = getIntent().getStringExtra(INTENT_WEB_DATA);
        // 85 shrinks text below the default of 100.
        webView.getSettings().setTextZoom(85);
        // Non-empty HTML takes priority; the URL extra is read only when data is null or empty.
        if (!TextUtils.isEmpty(data)) {
            webView.loadHtmlData(data);
        } else {
            webView.loadUrl(getIntent().getStringExtra(INTENT_WEB_URL));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
            });
        }
        tvConfirm = findViewById(R.id.tvConfirm);
        String button = getIntent().getStringExtra(INTENT_WEB_BUTTON);
        // A null or empty label hides the button.
        if (!TextUtils.isEmpty(button)) {
            tvConfirm.setText(button);
            tvConfirm.setVisibility(View.VISIBLE);
        } else {
            tvConfirm.setVisibility(View.GONE);
        }
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_OK reaches the caller only when it was started with a request code.
                setResult(Activity.RESULT_OK);
                WebViewActivity.this.finish();
            }
        });
    }

    public static void launch(Context context, String title, String data) {
        // Treats data as HTML.
        launch(context, title, data, false);
    }

    public static void launch(Context context, String title, String data, boolean isUrl) {
        Intent mIntent = new Intent();
        mIntent.putExtra(INTENT_WEB_TITLE, title);
        // Only one of the URL and data extras is set, and initView's check on data relies on that.
        if (isUrl) mIntent.putExtra(INTENT_WEB_URL, data);
        else mIntent.putExtra(INTENT_WEB_DATA, data);
        launch(context, mIntent, WebViewActivity.class);
    }

    public static void launch(Activity activity, String title, String data, String button, int requestCode) {
        // Treats data as HTML and starts the screen for a result.
        launch(activity, title, data, button, false, requestCode);
    }

    public static void launch(Activity activity, String title, String data, String button, boolean isUrl, int requestCode) {
        Intent mIntent = new Intent();
        mIntent.putExtra(INTENT_WEB_TITLE, title);
        if (isUrl)
            mIntent.putExtra(INTENT_WEB_URL, data);
        else
            mIntent.putExtra(INTENT_WEB_DATA, data);
        mIntent.putExtra(INTENT_WEB_BUTTON, button);
        launch(activity, mIntent, WebViewActivity.class, requestCode);
    }
}

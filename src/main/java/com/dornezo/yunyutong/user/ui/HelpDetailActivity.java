/*
 * Shows one help article: onCreate builds the screen from the intent's title and asks the server
 * for the article's HTML by id. The network callback hands the HTML to mHandler as a message, and
 * the handler loads it into the web view; onDestroy drops any such message still queued. Callers
 * start the screen through launch, which packs the id and title that the other methods read back.
 */
package com.dornezo.yunyutong.user.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.widget.CustomWebView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.MainLooperHandler;

public class HelpDetailActivity extends BaseActivity {

    private static final String INTENT_ARTICLE_ID = "intent_article_id";
    private static final String INTENT_ARTICLE_NAME = "intent_article_name";

    private TitleBar titleBar;
    private CustomWebView webView;

    private int MESSAGE_LOAD_SUCCESS = 0XFB;
    /**
     * Receives the article HTML from requestArticle and renders it; only messages tagged
     * MESSAGE_LOAD_SUCCESS are acted on.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_LOAD_SUCCESS) {
                webView.loadHtmlData((String) msg.obj);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // A missing id extra falls back to 0, and that id is still requested.
        requestArticle(getIntent().getIntExtra(INTENT_ARTICLE_ID, 0));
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
        webView = findViewById(R.id.webView);
        String text = getIntent().getStringExtra(INTENT_ARTICLE_NAME);
        titleBar.setTitleText(text);
        findViewById(R.id.tvConfirm).setVisibility(View.GONE);
        // Height 0 with weight 1 makes the web view take whatever height its LinearLayout parent
        // leaves over.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        params.weight = 1.0f;
        webView.setLayoutParams(params);
        // 100 keeps the page text at its normal size.
        webView.getSettings().setTextZoom(100);
    }

    @Override
    public void onDestroy() {
        // A response that arrives late would otherwise queue a message that loads into the web
        // view after the screen is gone.
        mHandler.removeMessages(MESSAGE_LOAD_SUCCESS);
        super.onDestroy();
    }

    public static void launch(Context context, int articleId, String articleName) {
        Intent mIntent = new Intent();
        mIntent.putExtra(INTENT_ARTICLE_ID, articleId);
        mIntent.putExtra(INTENT_ARTICLE_NAME, articleName);
        launch(context, mIntent, HelpDetailActivity.class);
    }

    private void requestArticle(int articleId) {
        // The article id fills the format placeholder in the shared URL template.
        String url = String.format(ApiUrls.articleDetailHtmlUrl, articleId);
        ApiClient.get(url, new MainLooperHandler() {
            @Override
            public void onSuccess(String data) {
                Message msg = new Message();
                msg.what = MESSAGE_LOAD_SUCCESS;
                msg.obj = data;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(Throwable e, String errorMessage) {
                // Failures fall through to MainLooperHandler's own handling, and the web view
                // stays empty.
                super.onFailure(e, errorMessage);
            }
        });
    }
}

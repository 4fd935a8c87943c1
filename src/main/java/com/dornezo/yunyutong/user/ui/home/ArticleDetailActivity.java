/*
 * Shows one article. onCreate reads the ArticleModel passed in the intent, fills the header views
 * from it, and fetches the article's detail URL over HTTP. A successful fetch posts
 * MESSAGE_LOAD_SUCCESS to mHandler, which loads the same URL into the web view and then reports
 * the article as read. mDestroyed, set in onDestroy, makes the handler drop any message that
 * arrives after teardown. A scroll listener fades the title background in as the cover image
 * scrolls away.
 */
package com.dornezo.yunyutong.user.ui.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.TextView;

import c.n.a.a.c.HttpUtils;
import c.n.a.a.c.RequestParams;
import c.n.a.a.c.ResponseCallback;
import c.n.a.a.e.ArticleModel;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.CustomWebView;
import com.dornezo.yunyutong.user.widget.ExScrollView;

public class ArticleDetailActivity extends BaseActivity {

    public SimpleDraweeView ivCover;
    public ExScrollView svArticle;
    public TextView tvTitle;
    public TextView tvDesc;
    public TextView tvDisplayDesc;
    public CustomWebView webView;
    public View viewTitleBg;

    /**
     * Must be present in the intent: initView reads its fields directly, while
     * requestArticleDetail checks it for null.
     */
    public ArticleModel articleModel;

    /**
     * Key under which launch stores the article and onCreate reads it back as a Parcelable.
     */
    public static final String INTENT_ARTICLE_MODEL = "intent_article_model";

    /**
     * Distinct message codes for mHandler: one signals that the detail response arrived, the other
     * carries an integer height in msg.obj.
     */
    public int MESSAGE_LOAD_SUCCESS = 201;
    public int MESSAGE_REFRESH_HEIGHT = 202;

    /**
     * Set at the start of onDestroy so that a message handled afterwards does not touch the
     * destroyed web view.
     */
    private boolean mDestroyed = false;

    /**
     * Puts the article into a fresh Intent under INTENT_ARTICLE_MODEL and passes it to the
     * inherited launch with this class as the target.
     */
    public static void launch(Context context, ArticleModel articleModel) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_ARTICLE_MODEL, articleModel);
        launch(context, intent, ArticleDetailActivity.class);
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that builds
     * the activity; web view calls made here run on that thread, whatever thread posted the
     * message.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mDestroyed) {
                return;
            }
            if (msg.what == MESSAGE_LOAD_SUCCESS) {
                String data = (String) msg.obj;
                String base64Str = Base64.encodeToString(data.getBytes(), Base64.NO_PADDING);
                // The web view loads the detail URL itself, formatted with the same article id
                // that requestArticleDetail fetched, rather than rendering the downloaded
                // response.
                webView.loadUrl(String.format("https://portal.example/app-web/user/app/fhm/article/%s/detail.html", articleModel.id));
                // The read report goes out only after the detail request succeeded, once for each
                // success message.
                requestRead();
            }
            else if (msg.what == MESSAGE_REFRESH_HEIGHT) {
                // msg.obj is an Integer. This first pass scales it by screen density at full
                // screen width: 500 at density 3.0 gives 1500 px.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int) ((int)msg.obj * getResources().getDisplayMetrics().density));
                webView.setLayoutParams(layoutParams);
                // The params are then read back and their height is overwritten with the unscaled
                // value, so the height that remains is msg.obj itself, 500 px in the example.
                layoutParams =  webView.getLayoutParams();
                layoutParams.height = (int)msg.obj;
                webView.setLayoutParams(layoutParams);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTrans();
        setStatusBarColor(true);
        // Null when the screen was started without the extra.
        articleModel = getIntent().getParcelableExtra(INTENT_ARTICLE_MODEL);
        initView();
        // initView has to follow the read of articleModel because it fills views from it; the
        // request goes out last, once webView has been assigned.
        requestArticleDetail();
    }

    @Override
    public void onDestroy() {
        // The flag is set and queued load messages are removed before the web view is destroyed.
        // The flag also stops height messages and any load message the HTTP callback sends later.
        mDestroyed = true;
        mHandler.removeMessages(MESSAGE_LOAD_SUCCESS);
        webView.destroy();
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        setContentView(R.layout.activity_article_detail);
        svArticle = findViewById(R.id.svArticle);
        viewTitleBg = findViewById(R.id.viewTitleBg);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.getPaint().setFakeBoldText(true);
        tvDisplayDesc = findViewById(R.id.tvDisplayDesc);
        tvDesc = findViewById(R.id.tvDesc);
        webView = findViewById(R.id.webView);
        ivCover = (SimpleDraweeView)findViewById(R.id.ivCover);
        // JavaScript lets the page call the "jo" bridge. Wide viewport, single-column layout and
        // overview mode fit the page to the screen width, and text zoom 85 renders text at 85
        // percent.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setTextZoom(85);
        // Page scripts reach this object as "jo"; only methods annotated @JavascriptInterface are
        // callable from them.
        webView.addJavascriptInterface(new HeightGetter(), "jo");
        ivCover.setImageURI(articleModel.imageUrl);
        tvTitle.setText(articleModel.title);
        tvDesc.setText(articleModel.description);
        tvDisplayDesc.setText(articleModel.getSummary());
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ivShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showShareDialog(ArticleDetailActivity.this);
            }
        });
        svArticle.setScrollViewListener(new ExScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ExScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Alpha is the scroll offset divided by the distance the cover can travel before
                // it meets the title bar. With a 600 px cover and a 150 px title background, y =
                // 225 gives 0.5 and y = 450 gives 1.
                viewTitleBg.setAlpha((float)y / (float)(ivCover.getHeight() - viewTitleBg.getHeight()));
            }
        });
    }

    private void requestArticleDetail() {
        // Without an article nothing is requested, and the web view stays empty.
        if (articleModel != null) {
            HttpUtils.get(String.format("https://portal.example/app-web/user/app/fhm/article/%s/detail.html", articleModel.id),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // The response is passed to mHandler instead of touching views inside
                            // this callback.
                            Message message = new Message();
                            message.what = MESSAGE_LOAD_SUCCESS;
                            message.obj = response;
                            mHandler.sendMessage(message);
                        }

                        @Override
                        public void onFailure(Throwable e, String errorMsg) {
                            // Failures go only to the base callback; nothing is retried and the
                            // page stays blank.
                            super.onFailure(e, errorMsg);
                        }
                    });
        }
    }

    private void requestRead() {
        // Fire-and-forget: both callbacks ignore the result. The body is the string form of
        // RequestParams built from the article id and true.
        HttpUtils.post("https://portal.example/app-web/user/app/fhm/article/readArticle.do",
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onFailure(Throwable e, String errorMsg) {
                    }
                }, new RequestParams(articleModel.id, true).toString());
    }

    /**
     * Bridge object registered under "jo"; its private constructor leaves the enclosing activity
     * as the only place that creates it.
     */
    public class HeightGetter {
        private HeightGetter() {
        }

        // Called from page JavaScript; the reported height is ignored.
        @JavascriptInterface
        public void run(float height) {
        }
    }
}

/*
 * Displays one article: onCreate reads the Listing from the intent, initView binds the header
 * views and listeners, and requestArticleDetail fetches the article page through ApiClient. A
 * successful reply posts MESSAGE_LOAD_SUCCESS to mHandler. mHandler then loads the same URL into
 * the web view and reports the read through requestRead. mDestroyed is set in onDestroy and
 * checked by mHandler, so messages that arrive afterwards are ignored. launch is how
 * ArticleListActivity opens this screen with a chosen Listing.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.CustomWebView;
import com.dornezo.yunyutong.user.widget.ExScrollView;

import api.ApiUrls;
import app.model.Listing;
import app.net.ApiClient;
import app.net.MainLooperHandler;
import app.net.RequestParams;

/**
 * Shows one article. The header comes from the passed Listing, and the body is a web page whose
 * URL is articleDetailHtmlUrl formatted with articleModel.id. In
 * ArticleListActivity.parseArticle, id carries the record's "id".
 */
public class ArticleDetailActivity extends BaseActivity {
	private static final String INTENT_ARTICLE_MODEL = "intent_article_model";
	private Listing articleModel;
	private View viewTitleBg;
	private TextView tvTitle;
	private TextView tvDesc;
	private TextView tvDisplayDesc;
	private CustomWebView webView;
	private SimpleDraweeView ivCover;
	/**
	 * Message codes for mHandler. requestArticleDetail sends MESSAGE_LOAD_SUCCESS on a successful
	 * reply, and a MESSAGE_REFRESH_HEIGHT message must carry its height in msg.obj as an Integer.
	 */
	private int MESSAGE_LOAD_SUCCESS = 201;
	private int MESSAGE_REFRESH_HEIGHT = 202;
	private ExScrollView svArticle;
	private boolean mDestroyed = false;

	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity. Every
	 * message is dropped once mDestroyed is set.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mDestroyed) {
				return;
			}
			if (msg.what == MESSAGE_LOAD_SUCCESS) {

				Log.e("yyt-patient", String.format(ApiUrls.articleDetailHtmlUrl, articleModel.id));

				// The web view loads the page by URL rather than from msg.obj, and the read is
				// reported next, so a read is only recorded after the detail request succeeded.
				webView.loadUrl(String.format(ApiUrls.articleDetailHtmlUrl, articleModel.id));
				requestRead();
			} else if (msg.what == MESSAGE_REFRESH_HEIGHT) {
				// Width is the screen width and height is msg.obj scaled by density, e.g. 500 at
				// density 3 gives 1500 px.
				webView.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDisplayMetrics().widthPixels,(int) ((Integer) msg.obj * getResources().getDisplayMetrics().density)));
				ViewGroup.LayoutParams params = webView.getLayoutParams();
				params.height = (int) msg.obj ;
				webView.setLayoutParams(params);
			}
		}
	};

	/**
	 * 网页高度的获取器
	 */
	public class HeightGetter {
		private HeightGetter() {
		}

		@JavascriptInterface
		public void run(float height) {
		}
	}

	/**
	 * 初始化页面
	 */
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
		ivCover = findViewById(R.id.ivCover);
		// Text zoom 85 renders page text at 85 percent of its default size.
		webView.getSettings().setTextZoom(85);
		webView.addJavascriptInterface(new HeightGetter(), "jo");

		webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

		// INVISIBLE rather than GONE keeps the cover's space in the layout, and the listener below
		// keeps its height equal to the title background. A non-empty list shows only its first
		// URL.
		if (articleModel.imageUrls == null || articleModel.imageUrls.size() == 0) {
			ivCover.setVisibility(View.INVISIBLE);
			viewTitleBg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ivCover.getLayoutParams();
					// setLayoutParams lays out again, so only a changed height is set (no endless relayout)
					if (params.height != viewTitleBg.getHeight()) {
						params.height = viewTitleBg.getHeight();
						ivCover.setLayoutParams(params);
					}
				}
			});
		} else {
			ivCover.setImageURI(articleModel.imageUrls.get(0));
		}

		tvTitle.setText(articleModel.title);
		tvDesc.setText(articleModel.description);
		tvDisplayDesc.setText(articleModel.buildViewLabel());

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
				// With no visible cover, the title background stays fully opaque.
				if (ivCover.getVisibility() != View.VISIBLE) {
					viewTitleBg.setAlpha(1);
				} else {
					// Fades the title background in as the cover scrolls away, e.g. with cover 600
					// px and title background 200 px, y 200 gives alpha 0.5 and y 400 gives 1.
					float alpha = (float) y / (ivCover.getHeight() - viewTitleBg.getHeight());
					viewTitleBg.setAlpha(alpha);
				}
			}
		});
	}

	/**
	 * The Listing travels as a Parcelable extra under INTENT_ARTICLE_MODEL, which onCreate reads
	 * back with getParcelableExtra.
	 */
	public static void launch(Context context, Listing articleModel) {
		Intent intent = new Intent();
		intent.putExtra(INTENT_ARTICLE_MODEL, articleModel);
		launch(context, intent, ArticleDetailActivity.class);
	}

	// 请求文章详情
	private void requestArticleDetail() {
		// Nothing is requested when articleModel is null. On failure only the base
		// MainLooperHandler behaviour runs, and the web view is not loaded.
		if (articleModel != null) {
			ApiClient.get(String.format(ApiUrls.articleDetailHtmlUrl, articleModel.id), new MainLooperHandler() {
				@Override
				public void onSuccess(String content) {
					Message msg = new Message();
					msg.what = MESSAGE_LOAD_SUCCESS;
					msg.obj = content;
					mHandler.sendMessage(msg);
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
				}
			});
		}
	}

	// 请求阅读文章
	private void requestRead() {
		String url = ApiUrls.articleReadUrl;
		// Posts the article id to articleReadUrl. Both callbacks ignore the outcome.
		RequestParams params = new RequestParams(articleModel.id, true);
		ApiClient.send(url, new MainLooperHandler() {
			@Override
			public void onSuccess(String response) {

			}

			@Override
			public void onFailure(Throwable e, String strMsg) {
			}
		}, params.toString(), true);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setStatusBarTrans();
		setStatusBarColor(true);
		// Must come before initView and requestArticleDetail, since both read articleModel.
		articleModel = getIntent().getParcelableExtra(INTENT_ARTICLE_MODEL);
		initView();
		requestArticleDetail();
	}

	@Override
	public void onDestroy() {
		// Drops a pending load, and a reply that comes later, so that loadUrl is not called on the
		// destroyed web view.
		mDestroyed = true;
		mHandler.removeMessages(MESSAGE_LOAD_SUCCESS);
		webView.destroy();
		super.onDestroy();
	}
}

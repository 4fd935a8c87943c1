/*
 * Shows a paged article list for one category, HEALTH or EDUCATION, with pull-to-refresh and
 * load-more. onCreate resolves the category, sets the title, sends the first request and wires the
 * refresh layout and adapter. requestArticle sends page and pageSize to the category's list URL.
 * On success, parseArticle turns the records into Listing objects and either replaces or appends
 * them in ArticleAdapter. curPage is shared by both: a refresh resets it to 1, and each parsed
 * page advances it by one. Tapping a row opens ArticleDetailActivity with that row's Listing.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import app.model.Listing;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListActivity extends BaseActivity {
	private RefreshLayout refreshLayout;
	private RecyclerView rvArticle;
	private ArticleAdapter articleAdapter;
	private Listing.Category articleCategory;
	public static final String EXTRA_ARTICLE_CATEGORY = "extra_article_category";

	// 解析文章数据
	private void parseArticle(JSONObject data, Listing.Category category, boolean append) {
		try {
			if (data != null) {
				// Each record becomes one Listing. Missing fields fall back to the optString,
				// optInt and optLong defaults, and every item takes the category passed in, not a
				// value from the record.
				JSONArray array = data.optJSONArray("records");
				if (array != null) {
					ArrayList<Listing> articleList = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						Listing model = new Listing();
						model.title = object.optString("title");
						model.description = object.optString("description");
						model.readCount = object.optInt("read_count", 0);
						model.updatedAt = object.optLong("update_time");
						model.category = category;
						model.hotArticle = object.optBoolean("hot_article");
						model.id = object.optString("id");
						model.timeText = object.optString("time_text");

						JSONArray images = object.optJSONArray("images");
						// imageUrls stays null when a record has no images array. The adapter and
						// ArticleDetailActivity both handle null and empty lists.
						if (images != null) {
							ArrayList<String> urls = new ArrayList<>();
							for (int j = 0; j < images.length(); j++) {
								JSONObject imageObject = images.getJSONObject(j);
								urls.add(imageObject.optString("image_url"));
							}
							model.imageUrls = urls;
						}
						articleList.add(model);
					}
					// append adds the page after the rows already shown; otherwise reset replaces
					// them, as a refresh needs.
					if (append) {
						articleAdapter.addAll(articleList);
					} else {
						articleAdapter.reset(articleList);
					}
					// pages is the total page count. With pages 3, loading page 3 leaves curPage
					// at 3, which marks that no more data is left. A reply without pages gives 0
					// from optInt, so it is marked on the first page.
					if (curPage >= data.optInt("pages")) { // 所有数据已加载
						refreshLayout.finishLoadMore(0, true, Boolean.TRUE);
					}
					// Moves to the page the next load-more will request. This step runs even after
					// the last page.
					curPage++;
				}
			}
			// Runs even when data or records is missing, so an empty list turns load-more off.
			if (articleAdapter.getItemCount() == 0) {
				refreshLayout.setEnableLoadMore(false);
			} else {
				refreshLayout.setEnableLoadMore(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 请求文章列表
	 * @param show_load_dialog 是否显示加载框
	 * @param append 是添加数据还是刷新数据
	 */
	private void requestArticle(boolean show_load_dialog, final boolean append) {
		if (show_load_dialog) {
			DialogUtils.showLoadingDialog(this, R.string.waiting);
		}

		// A refresh restarts from page 1, while a load-more keeps curPage as the last parseArticle
		// advanced it. The page parameter below is read after this reset.
		if(!append)
		{
			curPage = 1;
		}

		String type;
		// HEALTH uses articleListJrjkUrl, and every other category uses articleListXjwzUrl.
		if (articleCategory.equals(Listing.Category.HEALTH)) {
			type = ApiUrls.articleListJrjkUrl;
		} else {
			type = ApiUrls.articleListXjwzUrl;
		}

		// When refreshLayout is set, each outcome ends both the refresh and load-more animations,
		// passing false for server errors, parse errors and network failures. Both callbacks
		// cancel the loading dialog.
		ApiClient.send(type, new MainLooperHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					// A reply that cannot be parsed lands in the catch below and is handled like a
					// failed request.
					JSONObject jsonObject = new LenientJsonObject(response);
					boolean success = jsonObject.optBoolean("success");
					if (success) {
						JSONObject data = jsonObject.optJSONObject("data");
						// 解析文章数据
						parseArticle(data, articleCategory, append);

						if(refreshLayout != null)
						{
							refreshLayout.finishRefresh();
							refreshLayout.finishLoadMore();
						}
					} else {
						String msg = jsonObject.optString("msg");
						// A server error without a msg shows no toast.
						if (!TextUtils.isEmpty(msg)) {
							DialogUtils.showToast(ArticleListActivity.this, "", msg, Toast.LENGTH_SHORT);
						}
						if(refreshLayout != null)
						{
							refreshLayout.finishRefresh(false);
							refreshLayout.finishLoadMore(false);
						}
					}
				} catch (JSONException e) {
					if(refreshLayout != null)
					{
						refreshLayout.finishRefresh(false);
						refreshLayout.finishLoadMore(false);
					}
				} finally {
					DialogUtils.cancelLoadingDialog();
				}
			}

			@Override
			public void onFailure(Throwable e, String strMsg) {
				DialogUtils.cancelLoadingDialog();
				if(refreshLayout != null)
				{
					refreshLayout.finishRefresh(false);
					refreshLayout.finishLoadMore(false);
				}

			}
		}, new RequestParams(new HttpParam[] {
				new HttpParam("page", curPage),
				new HttpParam("pageSize", Integer.valueOf(pageSize)) }).toString(), true);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.activity_article_list);

		// The intent extra wins. Saved state is read only when the extra is missing, and any saved
		// name other than EDUCATION restores HEALTH.
		articleCategory = (Listing.Category) getIntent().getSerializableExtra(EXTRA_ARTICLE_CATEGORY);
		if (articleCategory == null && savedState != null) {
			String cat = savedState.getString("category");
			if (cat.equals(Listing.Category.EDUCATION.name())) {
				articleCategory = Listing.Category.EDUCATION;
			} else {
				articleCategory = Listing.Category.HEALTH;
			}
		}

		// Reached when neither the intent nor saved state gave a category.
		if (articleCategory == null) {
			articleCategory = Listing.Category.EDUCATION;
		}

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

		if (articleCategory.equals(Listing.Category.HEALTH)) {
			titleBar.setTitleText("今日健康");
		} else {
			titleBar.setTitleText("宣教文章");
		}

		// The first load shows the loading dialog and replaces the list instead of appending to
		// it.
		requestArticle(true, false);

		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				//refresh
				requestArticle(false, false);

			}
		});


		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshLayout) {
				//load more
				requestArticle(false, true);
			}
		});


		// The adapter gets the same category so onCreateViewHolder can pick the row layout.
		articleAdapter = new ArticleAdapter(articleCategory);
		rvArticle = (RecyclerView) findViewById(R.id.article_list);
		rvArticle.setLayoutManager(new LinearLayoutManager(this));
		rvArticle.setAdapter(articleAdapter);
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// Stored by enum name and read back in onCreate when the intent carries no category.
		outstate.putString("category", articleCategory.name());
	}

	/**
	 * Binds the Listing items held by BaseAdapter to rows. The row layout depends on the category,
	 * not on viewType.
	 */
	public class ArticleAdapter extends BaseAdapter {
		private Listing.Category category;

		public ArticleAdapter(Listing.Category category) {
			this.category = category;
		}


		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
			ArticleHolder holder = (ArticleHolder) h;
			final Listing model = (Listing) getItem(position);

			holder.tvTitle.setText(model.title);
			holder.tvContent.setText(model.description);
			holder.tvDescribe.setText(model.buildViewLabel());
			// The hot badge is hidden for every row, whatever hotArticle holds.
			holder.tvHot.setVisibility(View.GONE);


			// 文章可能没有图片
			if (model.imageUrls != null && !model.imageUrls.isEmpty()) {
				holder.image.setImageURI(model.imageUrls.get(0));
			} else {
				// Holders are recycled, so clearing the image stops a row with no images from
				// showing an earlier row's picture.
				holder.image.setImageURI((String) null);
			}

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// model is final, so the listener opens the Listing bound at this position.
					ArticleDetailActivity.launch(ArticleListActivity.this, model);
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (category.equals(Listing.Category.EDUCATION)) { // 宣教文章
				return new ArticleHolder(LayoutInflater.from(ArticleListActivity.this).inflate(R.layout.item_article_education, parent, false));
			} else if (category.equals(Listing.Category.HEALTH)) { // 今日健康
				return new ArticleHolder(LayoutInflater.from(ArticleListActivity.this).inflate(R.layout.item_article_health, parent, false));
			} else {
				// Reached only for a category other than EDUCATION or HEALTH.
				return new FooterHolder(LayoutInflater.from(ArticleListActivity.this).inflate(R.layout.item_list_footer, parent, false));
			}
		}

		/**
		 * Looks up the row views once per holder, so binding only sets values.
		 */
		public class ArticleHolder extends RecyclerView.ViewHolder {
			private TextView tvTitle;
			private TextView tvContent;//简要描述
			private TextView tvDescribe;
			private TextView tvHot;
			private SimpleDraweeView image;
			public ArticleHolder(View itemView) {
				super(itemView);
				tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
				tvContent = (TextView) itemView.findViewById(R.id.tv_content);
				tvDescribe = (TextView) itemView.findViewById(R.id.tv_describe);
				tvHot = (TextView) itemView.findViewById(R.id.hot);
				image = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
			}
		}

		public class FooterHolder extends RecyclerView.ViewHolder {
			public FooterHolder(View itemView) {
				super(itemView);
			}
		}
	}
}

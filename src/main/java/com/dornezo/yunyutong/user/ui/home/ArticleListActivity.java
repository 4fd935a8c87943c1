/*
 * Shows a paged list of health or education articles and opens ArticleDetailActivity when a row is
 * tapped. The category comes from the intent, then from saved state, and otherwise defaults to
 * education; it chooses the title, the endpoint and the row layout. requestArticle posts page and
 * pageSize. On success parseArticle turns the "records" array into ArticleModel objects, replacing
 * the adapter's items on a fresh load and appending them on load-more. curPage is reset to 1 for a
 * fresh load and advanced after each parsed page, so load-more asks for the next page.
 */
package com.dornezo.yunyutong.user.ui.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.k.a.b.d.a.f_2;
import c.k.a.b.d.d.e_2;
import c.k.a.b.d.d.g;
import c.n.a.a.c.HttpUtils;
import c.n.a.a.c.Param;
import c.n.a.a.c.RequestParams;
import c.n.a.a.c.ResponseCallback;
import c.n.a.a.c.ResponseJson;
import c.n.a.a.e.ArticleModel;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListActivity extends BaseActivity {

    public ArticleAdapter articleAdapter;
    public RecyclerView rvArticle;
    public f_2 refreshLayout;

    /**
     * Chooses the endpoint, the title and the row layout; every branch in onCreate assigns it
     * before it is used.
     */
    public ArticleModel.ArticleCategory articleCategory;

    public static final String EXTRA_ARTICLE_CATEGORY = "extra_article_category";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_list);
        // The intent extra takes precedence; saved state is consulted only when the extra is
        // missing.
        articleCategory = (ArticleModel.ArticleCategory)getIntent().getSerializableExtra(EXTRA_ARTICLE_CATEGORY);
        if (articleCategory == null) {
            if (savedInstanceState != null) {
                // "category" holds the name() written in onSaveInstanceState; any name other than
                // EDUCATION maps to HEALTH.
                if (savedInstanceState.getString("category").equals("EDUCATION"))
                    articleCategory = ArticleModel.ArticleCategory.EDUCATION;
                else articleCategory = ArticleModel.ArticleCategory.HEALTH;
            }
            else {
                articleCategory = ArticleModel.ArticleCategory.EDUCATION;
            }

        }
        TitleBar titleBar = findViewById(R.id.title_bar);

        // HEALTH gets the health title; every other category gets the education title.
        if (articleCategory.equals(ArticleModel.ArticleCategory.HEALTH))
            titleBar.setTitleText("今日健康");
        else titleBar.setTitleText("宣教文章");
        // Only this first load shows the loading dialog. It starts before refreshLayout is
        // assigned, which is why the callbacks test refreshLayout for null.
        requestArticle(true, false);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshLayout = (f_2)findViewById(R.id.refreshLayout);
        // Pull-to-refresh reloads page 1 without the dialog and replaces the list; load-more
        // requests curPage and appends the results.
        refreshLayout.f(new g() {
            @Override
            public void onRefresh(f_2 refreshLayout) {
                requestArticle(false, false);
            }
        });
        refreshLayout.o(new e_2() {
            @Override
            public void onLoadMore(f_2 refreshLayout) {
                requestArticle(false, true);
            }
        });
        // The adapter's category is fixed at construction, and onCreateViewHolder chooses the row
        // layout from it.
        articleAdapter = new ArticleAdapter(articleCategory);
        rvArticle = findViewById(R.id.article_list);
        rvArticle.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvArticle.setAdapter(articleAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as the enum name so onCreate can rebuild the category when the intent lacks it.
        outState.putString("category", articleCategory.name());
    }

    /**
     * isDialog shows the blocking loading dialog. isAdd chooses between appending and replacing
     * and keeps curPage instead of resetting it. The dialog is cancelled in onFailure and, through
     * finally, after every response.
     */
    private void requestArticle(boolean isDialog, final boolean isAdd) {
        if (isDialog)
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        // After two loaded pages curPage is 3. A refresh resets it to 1 so the list starts over; a
        // load-more sends 3.
        if (!isAdd) curPage = 1;
        // The endpoint depends on the category. The page number is read when the request body is
        // built below, after any reset.
        HttpUtils.post(articleCategory.equals(ArticleModel.ArticleCategory.HEALTH) ?
                        "https://portal.example/app-web/user/app/fhm/article/queryArticleListjrjk.do" :
                        "https://portal.example/app-web/user/app/fhm/article/queryArticleListxjwz.do",
                new ResponseCallback() {
                    @Override
                    public void onFailure(Throwable e, String errorMsg) {
                        DialogUtils.cancelLoadingDialog();
                        if (refreshLayout != null) {
                            refreshLayout.e(false);
                            refreshLayout.c(false);
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            ResponseJson responseJson = new ResponseJson(response);
                            // On a false "success" the server's msg is shown if it is non-empty,
                            // followed by the same refreshLayout calls as on failure.
                            if (responseJson.optBoolean("success")) {
                                parseArticle(responseJson.optJSONObject("data"),
                                        articleCategory, isAdd);
                                if (refreshLayout != null) {
                                    refreshLayout.d();
                                    refreshLayout.b();
                                }
                            }
                            else {
                                if (!TextUtils.isEmpty(responseJson.optString("msg")))
                                    DialogUtils.showToast(ArticleListActivity.this,
                                            "", responseJson.optString("msg"), Toast.LENGTH_SHORT);
                                {
                                    if (refreshLayout != null) {
                                        refreshLayout.e(false);
                                        refreshLayout.c(false);
                                    }
                                }
                            }
                        }
                        catch (JSONException e) {
                            if (refreshLayout != null) {
                                refreshLayout.e(false);
                                refreshLayout.c(false);
                            }
                        }
                        finally {
                            // Cancels the dialog on every response outcome, including a JSON parse
                            // error.
                            DialogUtils.cancelLoadingDialog();
                        }

                    }
                }, new RequestParams(new Param[]{
                new Param("page", curPage),
                        new Param("pageSize", pageSize)}).toString());
    }

    /**
     * Items are held by BaseAdapter and read through getItem; the category decides how each row is
     * inflated.
     */
    public class ArticleAdapter extends BaseAdapter {

        public ArticleModel.ArticleCategory category;

        public ArticleAdapter(ArticleModel.ArticleCategory category) {
            this.category = category;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // EDUCATION and HEALTH each get their own article row layout; any other category value
            // gets the footer layout.
            if (category.equals(ArticleModel.ArticleCategory.EDUCATION))
                return new ArticleHolder(LayoutInflater.from(ArticleListActivity.this).inflate(R.layout.item_article_education, parent, false));
            else if (category.equals(ArticleModel.ArticleCategory.HEALTH))
                return new ArticleHolder(LayoutInflater.from(ArticleListActivity.this).inflate(R.layout.item_article_health, parent, false));
            else return new FooterHolder(LayoutInflater.from(ArticleListActivity.this).inflate(R.layout.item_list_footer, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every row is bound as an ArticleHolder. The hot marker is always hidden, whatever
            // articleModel.hot holds.
            ArticleHolder articleHolder = (ArticleHolder)holder;
            // Declared final so the click listener captures this row's model and opens the detail
            // screen with it.
            final ArticleModel articleModel = (ArticleModel)getItem(position);
            articleHolder.tvTitle.setText(articleModel.title);
            articleHolder.tvContent.setText(articleModel.description);
            articleHolder.tvDescribe.setText(articleModel.getSummary());
            articleHolder.tvHot.setVisibility(View.GONE);
            articleHolder.image.setImageURI(articleModel.imageUrl);
            articleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArticleDetailActivity.launch(ArticleListActivity.this, articleModel);
                }
            });
        }

        public class ArticleHolder extends RecyclerView.ViewHolder {

            public TextView tvTitle;
            public TextView tvContent;
            public TextView tvDescribe;
            public TextView tvHot;
            public SimpleDraweeView image;

            public ArticleHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvContent = itemView.findViewById(R.id.tv_content);
                tvDescribe = itemView.findViewById(R.id.tv_describe);
                tvHot = itemView.findViewById(R.id.hot);
                image = itemView.findViewById(R.id.iv_image);
            }
        }

        public class FooterHolder extends RecyclerView.ViewHolder {

            public FooterHolder(View itemView) {
                super(itemView);
            }
        }

    }

    /**
     * Builds one ArticleModel per record. Missing fields fall back to opt* defaults (empty string,
     * 0, false), and each model is tagged with the requested category. The adapter is updated only
     * after the whole array has been parsed. curPage is then compared with the server's "pages"
     * before it is incremented. If data or records is missing, both the adapter and curPage are
     * left unchanged.
     */
    private void parseArticle(JSONObject dataObject, ArticleModel.ArticleCategory category, boolean isAdd) {
        try {
            if (dataObject != null) {
                JSONArray jsonArray = dataObject.optJSONArray("records");
                if (jsonArray != null) {
                    List<ArticleModel> articleModels = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i ++) {
                        JSONObject articleObject = jsonArray.getJSONObject(i);
                        ArticleModel articleModel = new ArticleModel();
                        articleModel.title = articleObject.optString("title");
                        articleModel.description = articleObject.optString("description");
                        articleModel.readCount = articleObject.optInt("read_count", 0);
                        articleModel.updateTime = articleObject.optLong("update_time");
                        articleModel.category = category;
                        articleModel.hot = articleObject.optBoolean("hot_article");
                        articleModel.id = articleObject.optString("id");
                        articleModel.timeText = articleObject.optString("time_text");
                        JSONArray imageArray = articleObject.optJSONArray("images");
                        if (imageArray != null) {
                            for (int l = 0; l < imageArray.length(); l ++) {
                                JSONObject imageObject = imageArray.getJSONObject(l);
                                // Only the first image sets imageUrl; later entries are still read
                                // as objects, so a non-object entry anywhere throws.
                                if (l == 0) {
                                    articleModel.imageUrl = imageObject.optString("image_url");
                                }
                            }
                        }
                        articleModels.add(articleModel);
                    }
                    // Load-more appends; otherwise reset replaces the whole list.
                    if (isAdd) articleAdapter.addAll(articleModels);
                    else {
                        articleAdapter.reset(articleModels);
                    }
                    // With pages = 3, loading page 3 at curPage 3 takes this branch, and curPage
                    // then becomes 4. A missing "pages" reads as 0, so every page takes it.
                    if (curPage >= dataObject.optInt("pages")) {
                        refreshLayout.g(0, true, Boolean.TRUE);
                    }
                    curPage ++;
                }
            }
            // Runs even when data or records is missing, and judges by whatever the adapter
            // already holds.
            if (articleAdapter.getItemCount() == 0) refreshLayout.l(false);
            else refreshLayout.l(true);
        }
        catch (JSONException e) {
            // A parse error is only logged. Models built before the failure are dropped, because
            // the adapter is updated after the loop.
            e.printStackTrace();
        }
    }
}

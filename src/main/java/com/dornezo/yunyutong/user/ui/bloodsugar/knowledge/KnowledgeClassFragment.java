/*
 * Loads and shows a paged list of knowledge articles, with banner images above them, inside a
 * pull-to-refresh layout. firstInit calls requestConfig, which stores article_cln_id in clnId and
 * then starts the first list load; pull-to-refresh and load-more also go through
 * requestArticleList. A load that is not load-more resets curPage, clears the adapter and fires
 * requestBanner next to the article request, and both responses write into the same adapter.
 * curPage advances after each page that returns records, and load-more is ended or disabled from
 * the server's page total and the adapter's item count. Tapping an article row opens
 * ArticleDetailActivity with that Listing.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.knowledge;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guard.ArticleDetailActivity;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import api.ApiUrls;
import app.model.Listing;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * rootView, rvArticle, refreshLayout and articleAdapter are set together in the first onCreateView
 * and kept afterwards; the network callbacks check rootView before using the others.
 */
public class KnowledgeClassFragment extends BaseFragment {
    /**
     * Non-null once the view is built; the callbacks test it before touching the other view
     * fields.
     */
    private View rootView;

    /**
     * Holds only the last banner URL written in requestBanner; each URL also goes into the
     * adapter.
     */
    private String bannerImage;
    /**
     * Read from the config response and sent as parent_cln_id with every article page request, so
     * the config call has to finish before the first list load.
     */
    private String clnId;
    private RecyclerView rvArticle;
    private RefreshLayout refreshLayout;
    private KnowledgeArticleAdapter articleAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached view keeps the adapter, its items and the listeners; without this a
        // second call would replace them with a new, empty adapter.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_knowledge_class, container, false);
        rvArticle = rootView.findViewById(R.id.rvArticle);

        // The one adapter holds both banner URLs and articles for every later load.
        articleAdapter = new KnowledgeArticleAdapter(getContext());
        rvArticle.setAdapter(articleAdapter);
        rvArticle.setLayoutManager(new LinearLayoutManager(getContext()));

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A pull-down reloads from page 1 without the blocking dialog; the refresh header
                // is closed by the finishRefresh calls in the callbacks.
                requestArticleList(false, false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load-more keeps the current items and curPage and appends the next page.
                requestArticleList(false, true);
            }
        });

        articleAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // Banner rows hold Strings, so only Listing items open the detail screen.
                if (articleAdapter.getItem(position) instanceof Listing) {
                    ArticleDetailActivity.launch(getContext(), (Listing)articleAdapter.getItem(position));
                }
            }
        });
        return rootView;
    }

    @Override
    public void firstInit() {
        // Only the config is requested here; the article list follows from its success callback
        // because the list request needs clnId.
        requestConfig();
    }

    private void requestConfig() {
        // On success this dialog stays open through the chained list request, whose finally block
        // closes it.
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.send(ApiUrls.sugarConfigUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Skips the response when the view fields have not been created yet.
                    if (rootView == null) {
                        return;
                    }
                    LenientJsonObject json = new LenientJsonObject(response);
                    if (json.optBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            clnId = data.optString("article_cln_id");
                            requestArticleList(true, false);
                        } else {
                            // Without data no list request follows, so the dialog is closed here
                            // instead of by requestArticleList.
                            DialogUtils.cancelLoadingDialog();
                        }
                    } else {
                        // Shows the server's msg when present, otherwise the generic time_out
                        // text.
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        DialogUtils.cancelLoadingDialog();
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();

                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams().toString(), true);
    }

    private void requestArticleList(boolean isLoading, boolean isLoadMore) {
        // Only the first load from requestConfig passes true; refresh and load-more pass false.
        if (isLoading) {
            DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        }
        // A fresh load resets paging, empties the list and fetches the banners again. Banners
        // arrive asynchronously and are inserted at the front, so they stay above the articles
        // whatever order the responses return in.
        if (!isLoadMore) {
            // curPage must be reset before the send below, because the request parameters read it
            // when they are built.
            curPage = 1;
            articleAdapter.clear();
            requestBanner();
        }

        ApiClient.send(ApiUrls.articleListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Skips the response when the view was never built; the finally block still
                    // closes the dialog.
                    if (rootView == null) {
                        return;
                    }
                    LenientJsonObject json = new LenientJsonObject(response);
                    if (json.optBoolean("success")) {
                        // Both finish calls run on any success, so whichever gesture started this
                        // request stops its indicator.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            JSONArray array = data.optJSONArray("records");
                            if (array != null) {
                                ArrayList<Listing> itemList = new ArrayList<>();
                                for (int i = 0; i < array.length(); ++ i) {
                                    Listing bean = new Listing();
                                    JSONObject item = array.optJSONObject(i);
                                    // Each key fills its namesake field: id, title, description,
                                    // readCount and timeText.
                                    bean.id = item.optString("id");
                                    bean.title = item.optString("title");
                                    bean.description = item.optString("description");
                                    bean.readCount = item.optInt("read_count");
                                    bean.timeText = item.optString("time_text");
                                    bean.hotArticle = item.optBoolean("hot_article");

                                    JSONArray images = item.optJSONArray("images");
                                    if (images != null) {
                                        ArrayList<String> imageList = new ArrayList<>();
                                        for (int j = 0; j < images.length(); ++ j) {
                                            // getJSONObject throws JSONException for a non-object
                                            // entry, which abandons the whole page before addAll
                                            // and reaches the catch below as a failed load.
                                            JSONObject imageItem = images.getJSONObject(j);
                                            imageList.add(imageItem.optString("image_url"));
                                        }
                                        bean.imageUrls = imageList;
                                    }
                                    itemList.add(bean);
                                }
                                // Appends after the banners and any earlier pages.
                                articleAdapter.addAll(itemList);

                                // pages is the server's page total, and finishLoadMore(0, true,
                                // TRUE) ends load-more at once as a success with no more data. For
                                // example, with pages 3 the load of page 3 ends paging and curPage
                                // moves to 4; a missing pages reads as 0, so the first page
                                // already ends it.
                                if (curPage >= data.optInt("pages")) {
                                    refreshLayout.finishLoadMore(0,true, Boolean.TRUE);
                                }
                                // Advances only when records is present, so a response without
                                // records leaves the same page to be asked for again.
                                curPage ++;
                            }
                            // The count includes any banner URLs already inserted, so a list
                            // holding only banners still allows load-more.
                            if (articleAdapter.getItemCount() == 0) {
                                refreshLayout.setEnableLoadMore(false);
                            } else {
                                refreshLayout.setEnableLoadMore(true);
                            }
                        }
                    } else {
                        // Passing false marks the refresh or load-more as failed; items already
                        // shown stay in the list.
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }

                } catch (JSONException e) {
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                // A network failure leaves curPage unchanged, so the next load-more asks for the
                // same page again.
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(new HttpParam("page", curPage), new HttpParam("pageSize", pageSize), new HttpParam("parent_cln_id", clnId)).toString(), true);
    }

    //请求轮播图
    private void requestBanner() {
        // Network errors, a false success flag and parse errors are all dropped without a message,
        // so the list just shows no banners.
        ApiClient.send(ApiUrls.bannerByLabelUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (rootView == null) {
                        return;
                    }
                    LenientJsonObject json = new LenientJsonObject(response);
                    if (json.optBoolean("success")) {
                        // Here data is an array of banner objects, unlike the data object read in
                        // the other two responses.
                        JSONArray array = json.optJSONArray("data");
                        if (array != null) {
                            for (int i = 0; i < array.length(); ++ i) {
                                JSONObject item = array.optJSONObject(i);
                                bannerImage = item.optString("img_url");
                                // Each banner is inserted at its own index from the front, so the
                                // list keeps the response order. For example, data [A, B] shows A
                                // above B. bannerImage keeps only the last URL.
                                articleAdapter.add(i, bannerImage);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, new RequestParams("blood_sugar_lesson_banner", true).toString(), true);
    }

}

/*
 * Shows article categories as a row of radio buttons above a ViewPager that holds one
 * pull-to-refresh article list per category. onCreate builds the views and calls requestCategory,
 * which adds one ExtRadioButton per category (its id stored as the tag) and then calls
 * initFragment to inflate one page per button and check the first. Checking a button points
 * mAdapter, refreshLayout and curClnId at that page and reloads its first page of articles.
 * Swiping the pager toggles the button at the same index, so tabs and pages stay in step.
 * requestArticleList reads this shared selection state when it sends and checks it again when the
 * reply arrives.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.knowledge;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.ApiUrls;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.ExtRadioButton;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.model.Listing;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;


import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

/**
 * 孕期知识
 */
public class PregnantKnowledgeActivity extends BaseActivity {
    private RadioGroup rgTopMenu;//顶部菜单
    private ViewPager vpContent;//连接fragment

    /**
     * Category id of the checked button, read from its tag. It is sent as cln_id with every
     * article request.
     */
    private int curClnId;//文章目录id,적용: cln_id

    /**
     * Adapter of the currently selected page. A reply compares this field with the adapter it
     * captured at send time to detect a tab switch.
     */
    private PregnantKnowledgeAdapter mAdapter;//适配器
    /**
     * listAdapter and listView are parallel lists. Index i is the i-th radio button, the i-th
     * pager page and that page's list adapter.
     */
    private List<PregnantKnowledgeAdapter> listAdapter = new ArrayList<>();//适配器

    /**
     * Refresh control of the selected page, swapped on every tab change.
     */
    private RefreshLayout refreshLayout;//刷新控件
    private List<View> listView = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent as the pageSize parameter, so each request asks for up to 15 articles.
        pageSize = 15;//每页显示15个
        initView();
        // The loading dialog shown here is closed by the error paths or, after a successful load,
        // by the article request or initFragment.
        requestCategory();//请求导航栏
    }

    private void initView() {
        setContentView(R.layout.activity_pregnant_knowledge);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rgTopMenu = (RadioGroup) findViewById(R.id.rgTopMenu);
        vpContent = (ViewPager) findViewById(R.id.vpContent);

        // Finds the checked child by scanning. Its index is used in listAdapter and listView, so
        // initFragment must have filled both lists in button order before any button is checked.
        rgTopMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < rgTopMenu.getChildCount(); i++) {
                    ExtRadioButton rb = (ExtRadioButton) rgTopMenu.getChildAt(i);

                    if (rb.isChecked()) {
                        // mAdapter and refreshLayout must be set before requestArticleList,
                        // because the request captures them as the target of its reply.
                        mAdapter = listAdapter.get(i);
                        refreshLayout = (RefreshLayout) listView.get(i).findViewById(R.id.refreshLayout);
                        // The tag holds the id boxed from optInt in requestCategory, so the cast
                        // to Integer matches it.
                        curClnId = (Integer) rb.getTag();

                        DialogUtils.showLoadingDialog(PregnantKnowledgeActivity.this, R.string.waiting);
                        requestArticleList(false);
                        // Keeps the pager on the page that matches the checked tab when the tab
                        // was tapped directly.
                        vpContent.setCurrentItem(i);
                    }
                }
            }
        });

        vpContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {//滑动页面
                // A swipe checks the button at the same index. That fires onCheckedChanged, which
                // loads that category, so button order must match page order.
                ExtRadioButton rb = (ExtRadioButton) rgTopMenu.getChildAt(position);
                rb.toggle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    //初始化Fragment
    private void initFragment() {
        // Builds one page per button already added, so this must run after requestCategory has
        // filled rgTopMenu.
        for (int i = 0; i < rgTopMenu.getChildCount(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.fragment_message, null, false);

            RefreshLayout refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
            // These listeners call requestArticleList, which acts on the selected page's mAdapter
            // and refreshLayout rather than on this page's objects. The two coincide because only
            // the visible page can be pulled.
            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore(RefreshLayout refreshLayout) {
                    requestArticleList(true);
                }
            });
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    requestArticleList(false);
                }
            });

            RecyclerView rv = (RecyclerView) view.findViewById(R.id.rvMessage);
            rv.setBackgroundColor(getResources().getColor(R.color.white));

            PregnantKnowledgeAdapter adapter = new PregnantKnowledgeAdapter(this);
            rv.setAdapter(adapter);
            ViewUtils.setupLinearLayoutManager(RecyclerView.VERTICAL, false, rv);

            listAdapter.add(adapter);
            listView.add(view);
        }
        // The pager adapter is set only after listView is filled, since its count is
        // listView.size().
        vpContent.setAdapter(new ArticlePager());

        // With no categories there is no child, so the dialog is closed here. Otherwise, toggling
        // the first button fires onCheckedChanged, which loads its list.
        View view = rgTopMenu.getChildAt(0);//默认显示第一个
        if (null == view) {
            DialogUtils.cancelLoadingDialog();
            return;
        }
        ((ExtRadioButton) view).toggle();
    }

    //导航栏
    private void requestCategory() {
        DialogUtils.showLoadingDialog(this, R.string.waiting);

        ApiClient.send(ApiUrls.articleClnDetailListUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // Drops the reply once the activity is finishing, so no dialog or toast is shown
                // on a closing screen.
                if (PregnantKnowledgeActivity.this.isFinishing()) return;

                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(PregnantKnowledgeActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String response) {
                if (PregnantKnowledgeActivity.this.isFinishing()) return;

                try {
                    JSONObject json = new LenientJsonObject(response);

                    if (json.optBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");
                        if (null != data) {
                            JSONArray children = data.optJSONArray("children");
                            if (null != children) {
                                for (int i = 0; i < children.length(); i++) {
                                    JSONObject obj = children.optJSONObject(i);
                                    ExtRadioButton rb = (ExtRadioButton) LayoutInflater.from(PregnantKnowledgeActivity.this).inflate(R.layout.rb_pregnant_knowledge, null, false);
                                    rb.setText(obj.optString("name"));
                                    rb.setTag(obj.optInt("id"));
                                    // Width 0 with weight 1 makes all category buttons share the
                                    // row equally.
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                                    lp.weight = 1;
                                    rb.setLayoutParams(lp);
                                    rgTopMenu.addView(rb);
                                }
                            }

                        }

                        // Runs even when data or children is missing. In that case no buttons
                        // exist and initFragment just closes the dialog.
                        initFragment();

                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(PregnantKnowledgeActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PregnantKnowledgeActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }

                        DialogUtils.cancelLoadingDialog();
                    }
                } catch (Exception e) {
                    DialogUtils.showToast(PregnantKnowledgeActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(1, true).toString(), true);
    }

    /**
     * With isAdd false it reloads from page 1 and replaces the list. With isAdd true it appends
     * the page at curPage. After each successful page, curPage moves on by one. The request sends
     * cln_id, page, pageSize and a fixed parent_cln_id of 1.
     */
    private void requestArticleList(final boolean isAdd) {
        if (!isAdd) {//下刷
            curPage = 1;
        }

        // Captured at send time. If the user switches tabs before the reply arrives, the old
        // page's indicators are stopped as failed and the reply is dropped, so one category's
        // articles never land in another's list.
        final PregnantKnowledgeAdapter requestAdapter = mAdapter;
        final RefreshLayout requestLayout = refreshLayout;
        ApiClient.send(ApiUrls.articleListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                if (requestAdapter != mAdapter) {//栏目已切换
                    requestLayout.finishRefresh(false);
                    requestLayout.finishLoadMore(false);
                    return;
                }
                try {
                    if (PregnantKnowledgeActivity.this.isFinishing()) return;

                    JSONObject json = new LenientJsonObject(response);
                    if (json.optBoolean("success")) {
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();

                        JSONObject data = json.optJSONObject("data");
                        if (null != data) {
                            JSONArray array = data.optJSONArray("records");
                            if (null != array) {
                                List<Listing> listings = new ArrayList<>();

                                for (int i = 0; i < array.length(); i++) {
                                    Listing listing = new Listing();
                                    // Each key fills its namesake field: id, title, description,
                                    // readCount and timeText. The adapter reads title and
                                    // description, so these pairings must stay in step.
                                    JSONObject item = array.optJSONObject(i);
                                    // Each key fills its namesake field: id, title, description,
                                    // readCount and timeText. The adapter reads title and
                                    // description, so these pairings must stay in step.
                                    listing.id = item.optString("id");
                                    listing.title = item.optString("title");
                                    listing.description = item.optString("description");
                                    listing.readCount = item.optInt("read_count");
                                    listing.timeText = item.optString("time_text");
                                    //热门标签,决定是否显示"热门"
                                    listing.hotArticle = item.optBoolean("hot_article");
                                    //是否置顶
                                    listing.onTop = item.optInt("top_status") == 1;

                                    JSONArray images = item.optJSONArray("images");
                                    if (null != images) {
                                        List<String> tags = new ArrayList<>();
                                        for (int j = 0; j < images.length(); j++) {
                                            // getJSONObject throws JSONException for a non-object
                                            // entry. The catch below ends the refresh as failed
                                            // and shows the time-out toast.
                                            JSONObject img = images.getJSONObject(j);
                                            tags.add(img.optString("image_url"));
                                        }
                                        listing.imageUrls = tags;
                                    }

                                    listings.add(listing);
                                }

                                // A load-more reply appends to the list, and a refresh reply
                                // replaces it.
                                if (isAdd) {
                                    mAdapter.addAll(listings);
                                } else {
                                    mAdapter.reset(listings);
                                }

                                // Example: with pages = 3, loading page 3 gives 3 >= 3, so no more
                                // data is offered, and curPage becomes 4. If pages is missing,
                                // optInt gives 0, and no more data is offered after any page.
                                if (curPage >= data.optInt("pages")) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }

                                curPage++;
                            }

                            // An empty list hides the recycler, shows the tvMessageNull
                            // placeholder and disables load-more. The page is found through the
                            // pager's current item, which matches the selected tab.
                            if (mAdapter.getItemCount() == 0) {
                                refreshLayout.setEnableLoadMore(false);
                                listView.get(vpContent.getCurrentItem()).findViewById(R.id.rvMessage).setVisibility(View.GONE);
                                listView.get(vpContent.getCurrentItem()).findViewById(R.id.tvMessageNull).setVisibility(View.VISIBLE);
                            } else {
                                refreshLayout.setEnableLoadMore(true);
                                listView.get(vpContent.getCurrentItem()).findViewById(R.id.rvMessage).setVisibility(View.VISIBLE);
                                listView.get(vpContent.getCurrentItem()).findViewById(R.id.tvMessageNull).setVisibility(View.GONE);
                            }
                        }

                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    } else {
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(PregnantKnowledgeActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PregnantKnowledgeActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                    DialogUtils.showToast(PregnantKnowledgeActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Closes the loading dialog on every outcome inside the try, including the
                    // finishing return.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // Unlike onSuccess, this path uses the current refreshLayout field rather than the
                // one captured at send time.
                DialogUtils.showToast(PregnantKnowledgeActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();

                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        }, new RequestParams(new HttpParam("cln_id", curClnId),
                new HttpParam("page", curPage),
                new HttpParam("pageSize", pageSize),
                new HttpParam("parent_cln_id", 1))
                        .toString(), true);

    }


    //适配器
    public class ArticlePager extends PagerAdapter {
        private ArticlePager() {
        }

        @Override
        public int getCount() {
            // One page per category, taken from listView.
            return listView.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. It stays in listView with its adapter and data, so returning
            // to the page shows the same content.
            container.removeView(listView.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listView.get(position));

            return listView.get(position);
        }
    }
}

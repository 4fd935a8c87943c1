/*
 * Lists the user's inquiries on two pages chosen by a radio-button tab bar, with the pager and
 * tabs kept in step both ways. requestInquiry loads one server page at a time for the shown pager
 * page. It either replaces or appends to that page's adapter, then switches between the list and
 * the empty view. Tapping an item opens the chat screen, and the item menu can finish an inquiry
 * or open the comment screen. onActivityResult reloads the list or closes this screen depending on
 * what those screens return.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;


import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

/**
 * Shows the user's inquiries on two ViewPager pages, each with its own list, empty view, refresh
 * layout and adapter. The fields rvData, tvEmpty, tvGoInquiry, refreshLayout and mAdapter are
 * meant to point at the page currently shown. requestInquiry writes its results through them as
 * they stand when the response arrives, if the requested page is still the one shown.
 */
public class MyInquiryActivity extends BaseActivity  {
    /**
     * Returned by the chat screen and passed on to this screen's caller in onActivityResult before
     * this screen closes.
     */
    public static int RESULT_GO_INQUIRY_HOME = 20;
    private InquiryAdapter mAdapter;
    private RecyclerView rvData;

    private List<View> listView;
    private List<InquiryAdapter> listAdapter;

    private RefreshLayout refreshLayout;
    private ViewPager vpData;
    private RadioGroup rgTopMenu;
    private TextView tvEmpty, tvGoInquiry;

    /**
     * These two codes let onActivityResult tell comment results apart from chat results.
     */
    private int REQUEST_CODE_COMMENT = 0x1069;
    private int REQUEST_CODE_CHAT = 0x106a;

    /**
     * Must run before any requestInquiry, because it creates vpData, mAdapter and the view fields
     * that the response handler writes through.
     */
    private void initView() {
        setContentView(R.layout.activity_my_inquiry);
        ((TitleBar) findViewById(R.id.title_bar)).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        vpData = (ViewPager) findViewById(R.id.vpData);
        listView = new ArrayList<>();
        listAdapter = new ArrayList<>();
        // Builds two pages. The loop index becomes the page position, which requestInquiry later
        // sends as question_status.
        for (int i = 0; i < 2; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.fragment_my_inquiry, null, false);
            final InquiryAdapter inquiryAdapter = new InquiryAdapter(this);
            inquiryAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {

                @Override
                public void OnClick(int pos) {
                    // pos is relative to this page's own adapter, captured as the final
                    // inquiryAdapter, so each page opens its own item.
                    InquiryModel model = (InquiryModel) inquiryAdapter.getItem(pos);
                    InquiryChatActivity.launch(MyInquiryActivity.this, model, REQUEST_CODE_CHAT);
                }
            });
            inquiryAdapter.setOnMoreItemClickListener(new InquiryAdapter.OnMoreItemClickListener() {
                @Override
                public void onFinishInquiry(final String inquiryId) {
                    // Only the confirm button sends the finish request; cancel just closes the
                    // dialog.
                    DialogUtils.showAlertDialog(MyInquiryActivity.this, getString(R.string.finish_inquiry_tips), "", getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestFinishInquiry(inquiryId);
                        }
                    }, getString(R.string.cancel));

                }

                @Override
                public void onComment(String inquiryId) {
                    CommentActivity.launch(MyInquiryActivity.this, inquiryId, REQUEST_CODE_COMMENT);
                }
            });
            listAdapter.add(inquiryAdapter);
            // These assignments point the shared fields at the page being built. After the loop
            // they hold the second page's views, which is why they are reset to page 0 after the
            // pager is set up.
            rvData = (RecyclerView) view.findViewById(R.id.rvData);
            tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
            tvGoInquiry = (TextView) view.findViewById(R.id.tvGoInquiry);
            tvGoInquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    // Uses the pager's current item, not the loop index, so the request targets
                    // whichever page is shown. Refresh restarts from server page 1, while load
                    // more below asks for the next page.
                    requestInquiry(vpData.getCurrentItem(), false, false);
                }
            });
            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore(RefreshLayout refreshLayout) {
                    requestInquiry(vpData.getCurrentItem(), false, true);
                }
            });
            rvData.setAdapter(inquiryAdapter);
            ViewUtils.setupLinearLayoutManager(LinearLayout.VERTICAL, false, rvData);
            rvData.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Adds a 10dp gap below every row.
                    outRect.bottom = AppUtils.dpToPx(MyInquiryActivity.this, 10.0F);
                }
            });
            listView.add(view);
        }

        vpData.setAdapter(new InquiryPager());
        vpData.setCurrentItem(0);
        // Matches the fields to page 0 by hand. The page change listener is added after
        // setCurrentItem(0), so no onPageSelected runs for the first page, and onCreate issues the
        // first load itself.
        mAdapter = listAdapter.get(0);
        rvData = (RecyclerView) listView.get(0).findViewById(R.id.rvData);
        tvEmpty = (TextView) listView.get(0).findViewById(R.id.tvEmpty);
        tvGoInquiry = (TextView) listView.get(0).findViewById(R.id.tvGoInquiry);
        refreshLayout = (RefreshLayout) listView.get(0).findViewById(R.id.refreshLayout);
        vpData.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The fields and mAdapter are re-pointed before requestInquiry, so the response is
                // written into the newly shown page.
                View view = listView.get(position);
                rvData = (RecyclerView) view.findViewById(R.id.rvData);
                tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
                tvGoInquiry = (TextView) view.findViewById(R.id.tvGoInquiry);
                refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
                mAdapter = listAdapter.get(position);
                ((RadioButton) rgTopMenu.getChildAt(position)).toggle();
                // Every page switch reloads from server page 1, dropping any pages appended
                // earlier. The toggle above syncs the tab after a swipe, and RadioButton.toggle
                // never unchecks a checked button, so a switch started from the tab bar changes
                // nothing there.
                requestInquiry(position, false, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Assigned after the page listener is registered, which works because onPageSelected only
        // runs on later page changes. check is called before the change listener is set, so it
        // does not move the pager.
        rgTopMenu = (RadioGroup) findViewById(R.id.rgTopMenu);
        rgTopMenu.check(R.id.rbProcessing);
        rgTopMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked child's index to the page index. The order of the buttons in
                // the group must therefore match the order of the pages.
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (((RadioButton) group.getChildAt(i)).isChecked()) {
                        vpData.setCurrentItem(i);
                    }
                }
            }
        });
    }

    /**
     * Sends only the inquiry id. On success this whole screen closes with finish() rather than
     * reloading the list.
     */
    private void requestFinishInquiry(String inquiryId) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.inquiryMarkDoneUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    // The toast text comes from the server's msg if it is present, otherwise from
                    // the generic time_out string. The finally block closes the loading dialog on
                    // every parse outcome.
                    if (jsonObject.optBoolean("success")) {
                        DialogUtils.showToast(MyInquiryActivity.this, R.string.finish_inquiry_success, Toast.LENGTH_SHORT);
                        finish();
                    } else if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                        DialogUtils.showToast(MyInquiryActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        DialogUtils.showToast(MyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(MyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(MyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(inquiryId, true).toString(), true);
    }

    /**
     * type is the pager page index and is sent as question_status. showDialog is true only for the
     * first load from onCreate.
     */
    private void requestInquiry(final int type, boolean showDialog, final boolean isLoadMore) {
        if (showDialog) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }

        // curPage is shared by both pages. It is reset to 1 for a refresh or page switch and left
        // as is for load more.
        if(!isLoadMore){
            curPage=1;
        }
        ArrayList<HttpParam> params=new ArrayList<>();
        params.add(new HttpParam("page",curPage));
        params.add(new HttpParam("pageSize",pageSize));
        params.add(new HttpParam("question_status",type));
        ApiClient.send(ApiUrls.inquiryMyUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        // Drops a response whose page is no longer shown, so a slow reply cannot
                        // fill the other page's list.
                        if (mAdapter != null && type == vpData.getCurrentItem()) {
                            JSONObject object = jsonObject.optJSONObject("data");
                            if (object != null) {
                                JSONArray data = object.optJSONArray("records");
                                if (data != null) {
                                    ArrayList<InquiryModel> list = new ArrayList<>();
                                    for (int i = 0; i < data.length(); i++) {
                                        // Missing keys give "" from optString and 0 from optInt
                                        // and optLong.
                                        JSONObject jsonObjectInquiry = data.optJSONObject(i);
                                        InquiryModel mInquiryModel = new InquiryModel();
                                        mInquiryModel.setUserAvatar(jsonObjectInquiry.optString("doctor_icon"));
                                        mInquiryModel.setContent(jsonObjectInquiry.optString("content"));
                                        mInquiryModel.setDoctorId(jsonObjectInquiry.optInt("doctor_id"));
                                        mInquiryModel.setId(jsonObjectInquiry.optString("id"));
                                        mInquiryModel.setLastReplyTime(jsonObjectInquiry.optInt("doctor_last_reply_time"));
                                        mInquiryModel.setStatus(jsonObjectInquiry.optInt("answer_status"));
                                        mInquiryModel.setTimeText(jsonObjectInquiry.optString("time_text"));
                                        mInquiryModel.setType(jsonObjectInquiry.optInt("inquiry_type"));
                                        mInquiryModel.setUpdateTime(jsonObjectInquiry.optLong("update_time"));
                                        mInquiryModel.setUserName(jsonObjectInquiry.optString("doctor_name"));
                                        mInquiryModel.setPhoneNum(jsonObjectInquiry.optString("user_mobile"));
                                        mInquiryModel.setExpireTime(jsonObjectInquiry.optLong("expire_time"));
                                        list.add(mInquiryModel);
                                    }
                                    // Load more appends the records to the list, while a refresh
                                    // replaces the whole list.
                                    if (isLoadMore) {
                                        mAdapter.addAll(list);
                                    } else {
                                        mAdapter.reset(list);
                                    }
                                }
                                // With pages 3, loading server page 3 leaves curPage at 3, so 3 >=
                                // 3 marks no more data, and then curPage becomes 4. A missing
                                // pages key gives 0, which marks no more data after any page.
                                if (curPage >= object.optInt("pages")) {
                                    //已没有更多数据
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                // Advanced only when the data object is present, so the next load
                                // more asks for the following page.
                                curPage++;
                            }
                            // An empty adapter shows the empty text and its button instead of the
                            // list, and turns off load more until a refresh brings items.
                            if (mAdapter.getItemCount() == 0) {
                                rvData.setVisibility(View.GONE);
                                tvEmpty.setVisibility(View.VISIBLE);
                                tvGoInquiry.setVisibility(View.VISIBLE);
                                refreshLayout.setEnableLoadMore(false);
                            } else {
                                rvData.setVisibility(View.VISIBLE);
                                tvEmpty.setVisibility(View.GONE);
                                tvGoInquiry.setVisibility(View.GONE);
                                refreshLayout.setEnableLoadMore(true);
                            }
                            // Either gesture may have started this request, so both the refresh
                            // and the load more are ended.
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(MyInquiryActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(MyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        // Passing false ends the refresh or load more as failed.
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(MyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A network failure ends both gestures as failed, in the same way as a server
                // error.
                DialogUtils.showToast(MyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        }, new RequestParams(params).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful comment reloads the shown page from server page 1.
        if (requestCode == REQUEST_CODE_COMMENT) {
            if (resultCode == Activity.RESULT_OK) {
                requestInquiry(vpData.getCurrentItem(), false, false);
            }
        } else if (requestCode == REQUEST_CODE_CHAT) {
            if (resultCode == Activity.RESULT_OK) {
                // A chat that returns OK also reloads the shown page.
                requestInquiry(vpData.getCurrentItem(), false, false);
            } else if (resultCode == RESULT_GO_INQUIRY_HOME) {
                // Passes the go-home code to this screen's caller, then closes this screen.
                setResult(RESULT_GO_INQUIRY_HOME);
                onBackPressed();
            } else{
                // Any other chat result, including leaving with back, also reloads the list.
                requestInquiry(vpData.getCurrentItem(), false, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        initView();
        // The first load of page 0 shows the loading dialog. Later loads come from gestures and do
        // not show it.
        requestInquiry(0, true, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Serves the prebuilt page views from listView instead of creating pages on demand.
     */
    public class InquiryPager extends PagerAdapter {

        private InquiryPager() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is returned as the page key, which isViewFromObject then matches by
            // identity.
            container.addView(listView.get(position));
            return listView.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is removed only from the container and kept in listView. Its adapter and
            // list data therefore remain when the page is added back.
            container.removeView(listView.get(position));
        }

        @Override
        public int getCount() {
            return listView.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}

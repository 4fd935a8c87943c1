/*
 * Shows a paged list of the user's meter binding records. onCreate reads the meter title from the
 * launch intent, sets up the list and refresh layout, and loads the first page behind a loading
 * dialog. Pull-to-refresh resets curPage to 1 and replaces the list; load-more requests the
 * current curPage and appends. parseReport turns each reply into Tally rows stamped with the
 * launch title and then advances curPage. After every reply, refreshLayout() hides the list and
 * disables load-more when nothing has been loaded.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.bind;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;


import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import app.model.Tally;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import api.ApiUrls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

public class BindRecordActivity extends BaseActivity {

    /**
     * Extra key shared by launch and onCreate for carrying the meter title.
     */
    private static final String INTENT_METER_TITLE = "intent_meter_title";
    private RecyclerView rvRecord;
    private BindRecordAdapter recordAdapter;
    private RefreshLayout refreshLayout;
    private String meterTitle;

    private void initView(){
        setContentView(R.layout.activity_bind_record);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rvRecord = (RecyclerView) findViewById(R.id.rvRecord);
        recordAdapter = new BindRecordAdapter(this);
        recordAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {

            }
        });
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // Refresh and load-more both skip the loading dialog; only the first load from onCreate
        // shows it.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                requestReport(false, false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                requestReport(false, true);
            }
        });
        rvRecord.setAdapter(recordAdapter);
        ViewUtils.setupLinearLayoutManager(1, false, rvRecord);
        // Adds 15dp above the first row only, 10dp below every row and 16dp on both sides,
        // converted to pixels with dpToPx.
        rvRecord.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = AppUtils.dpToPx(BindRecordActivity.this, 15);
                }
                outRect.bottom = AppUtils.dpToPx(BindRecordActivity.this, 10);
                outRect.left = AppUtils.dpToPx(BindRecordActivity.this, 16);
                outRect.right = AppUtils.dpToPx(BindRecordActivity.this, 16);
            }
        });
    }

    /**
     * Starts this screen with the title that parseReport copies into every row, because the record
     * entries are not read for a title.
     */
    public static void launch(Context context, String meterTitle) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_METER_TITLE, meterTitle);
        launch(context, intent, BindRecordActivity.class);
    }

    /**
     * Turns one page of records into Tally rows and advances paging. Rows are appended on
     * load-more and replace the list otherwise. A reply without data or records leaves both the
     * list and curPage untouched.
     */
    private void parseReport(LenientJsonObject json, boolean loadMore) {
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            JSONArray records = data.optJSONArray("records");
            if (records != null) {
                ArrayList<Tally> list = new ArrayList<>();
                for (int i = 0; i < records.length(); i++){
                    JSONObject bind = records.optJSONObject(i);
                    if (bind != null) {
                        Tally tally = new Tally();
                        tally.meterTitle = meterTitle;
                        tally.bindingStatus = bind.optInt("binding_status");
                        tally.bindingTime = bind.optLong("binding_time");
                        //编号
                        bind.optString("");
                        list.add(tally);
                    }
                }
                if (loadMore) {
                    recordAdapter.addAll(list);
                }else{
                    recordAdapter.reset(list);
                }
                // curPage is the page just loaded. With pages 3, loading page 3 gives 3 >= 3,
                // which disables further loading, and curPage then becomes 4. A missing pages
                // value reads as 0, so any page is treated as the last.
                if (curPage >= data.optInt("pages")) {
                    refreshLayout.setNoMoreData(true);
                }else{
                    refreshLayout.setNoMoreData(false);
                }
                curPage++;
            }
        }
    }

    /**
     * Hides the list and turns load-more off when the adapter is empty, so an empty history cannot
     * trigger paging.
     */
    private void refreshLayout() {
        if (recordAdapter.getItemCount() == 0) {
            rvRecord.setVisibility(View.GONE);
            refreshLayout.setEnableLoadMore(false);
        } else {
            rvRecord.setVisibility(View.VISIBLE);
            refreshLayout.setEnableLoadMore(true);
        }
    }

    /**
     * Fetches one page of records filtered on binding_status 0. Any call that is not load-more
     * first resets curPage to 1, so refresh always restarts from the top.
     */
    private void requestReport(boolean showLoadingDialog, final boolean loadMore) {
        if (showLoadingDialog) {
            DialogUtils.showLoadingDialog(BindRecordActivity.this, R.string.waiting, true, null);
        }
        if (!loadMore) {
            curPage = 1;
        }
        String url = ApiUrls.sugarMeterBindingRecordUrl;
        MainLooperHandler resultHandler = new MainLooperHandler() {

            @Override
            public void onSuccess(String result) {
                // finally also runs after the early return on success, so every reply cancels the
                // loading dialog and updates visibility through refreshLayout().
                try {
                    if (refreshLayout != null) {
                        LenientJsonObject json = new LenientJsonObject(result);
                        if (json.optBoolean("success")) {
                            parseReport(json, loadMore);
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                            return;
                        }
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(BindRecordActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        }else{
                            DialogUtils.showToast(BindRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        // Passing false reports the refresh or load attempt as unsuccessful to the
                        // refresh layout.
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BindRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                    refreshLayout();
                }
            }

            @Override
            public void onFailure(Throwable e, String result) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BindRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                if (refreshLayout == null) {
                    return;
                }
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
                refreshLayout();
            }
        };
        // The body carries the status filter plus curPage and pageSize for paging.
        ApiClient.send(url, resultHandler, new RequestParams(new HttpParam("binding_status", 0)
                , new HttpParam("page", curPage)
                , new HttpParam("pageSize", pageSize)).toString(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title must be read before the first request, since parseReport copies it into each
        // row.
        meterTitle = getIntent().getStringExtra(INTENT_METER_TITLE);
        initView();
        requestReport(true, false);
    }
}

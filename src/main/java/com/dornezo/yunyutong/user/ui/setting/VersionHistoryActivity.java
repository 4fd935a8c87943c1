/*
 * Shows a paged list of app version records from the server and opens a detail screen for a tapped
 * record. onCreate builds the views and then asks for the first page with a loading dialog.
 * Pull-to-refresh and load-more both go through requestVersion: refresh restarts at page 1 and
 * replaces the list, while load-more appends. The shared curPage field tracks position: it is
 * reset for a fresh load and advanced only after a successful response, and pageSize sets each
 * request's size.
 */
package com.dornezo.yunyutong.user.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.model.ReminderInfo;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.api.RefreshLayout;


import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

public class VersionHistoryActivity extends BaseActivity implements View.OnClickListener {
    public static final String INTENT_VERSION_MODEL = "intent_version_model";

    private RecyclerView             rvVersionHistory;
    private RefreshLayout            refreshLayout;
    private VersionAdapter           versionAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must run first, because the request callbacks use refreshLayout and
        // versionAdapter, which it assigns.
        initView();
        requestVersion(true, false);
    }

    private void initView() {
        setContentView(R.layout.activity_version_history);
        ((TitleBar) findViewById(R.id.title_bar)).setLeftClickListener((View v) -> { finish(); });

        rvVersionHistory = findViewById(R.id.rvVersionHistory);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Neither gesture shows the loading dialog; they differ only in the isAdd flag.
        refreshLayout.setOnRefreshListener((RefreshLayout layout) -> requestVersion(false, false));
        refreshLayout.setOnLoadMoreListener((RefreshLayout layout) -> requestVersion(false, true));

        versionAdapter = new VersionAdapter(this);
        versionAdapter.setOnItemClickListener((int index) -> {
            Intent intent = new Intent();
            // The cast relies on the adapter holding only ReminderInfo items, which is all
            // onSuccess supplies.
            intent.putExtra(INTENT_VERSION_MODEL, (ReminderInfo) versionAdapter.getItem(index));
            BaseActivity.launch(this, intent, VersionDetailActivity.class);
        });
        rvVersionHistory.setAdapter(versionAdapter);
        ViewUtils.setupLinearLayoutManager(1, false, rvVersionHistory);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void requestVersion(boolean loading, boolean isAdd) {
        if (loading) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }
        if (!isAdd) {
            // The reset must come before send because the page parameter is read from curPage when
            // the request is built. For example, a refresh after three loaded pages asks for page
            // 1, not page 4.
            curPage  = 1;
        }
        // The parameters below are evaluated once, at this call, so a later change to curPage does
        // not alter a request already sent.
        ApiClient.send(ApiUrls.appVersionRecordUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String message) {
                DialogUtils.showToast(VersionHistoryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();

                // The dialog is dismissed before this check so it is closed even without a layout.
                // curPage is left unchanged, so a retry asks for the same page.
                if (refreshLayout == null) {
                    return;
                }
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    if (refreshLayout == null) {
                        return;
                    }
                    JSONObject jsonObject = new LenientJsonObject(response);
                    if (jsonObject.optBoolean("success")) {
                        // Both indicators are closed because the response does not record whether
                        // a refresh or a load-more started it.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        JSONObject data = jsonObject.optJSONObject("data");

                        List<ReminderInfo> records = new ArrayList<>();
                        if (data != null) {
                            JSONArray recordsList = data.optJSONArray("records");
                            if (recordsList != null) {
                                for (int i = 0; i < recordsList.length(); i++) {
                                    JSONObject item = recordsList.optJSONObject(i);
                                    // Non-object entries are skipped, and a missing field gives an
                                    // empty string or 0 rather than an error.
                                    if (item != null) {
                                        ReminderInfo versionInfo = new ReminderInfo();
                                        versionInfo.appVersion = item.optString("app_version");
                                        versionInfo.updateTime = item.optLong("update_time");
                                        versionInfo.updateDesc = item.optString("update_desc");
                                        records.add(versionInfo);
                                    }
                                }
                            }
                        }
                        // Load-more is offered only while the latest page returned at least one
                        // record.
                        if (records.size() == 0) {
                            refreshLayout.setEnableLoadMore(false);
                        } else {
                            refreshLayout.setEnableLoadMore(true);
                        }

                        // without a "data" object there are no further pages
                        if (data == null || curPage >= data.optInt("pages")) {
                            // A missing pages value reads as 0, which also ends paging. For
                            // example, pages 3 with curPage 3 sets no more data, while curPage 2
                            // leaves load-more open.
                            refreshLayout.setNoMoreData(true);
                        } else {
                            refreshLayout.setNoMoreData(false);
                        }
                        // It is advanced only on success and after the page check, so it names the
                        // next page to request.
                        curPage++;

                        if (isAdd) {
                            versionAdapter.addAll(records);
                        } else {
                            versionAdapter.reset(records);
                        }

                    } else {
                        // A server-supplied msg is shown when present; otherwise the generic
                        // timeout text is shown.
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(VersionHistoryActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(VersionHistoryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    // Handles a body that cannot be parsed as JSON, reporting it like a timeout.
                    DialogUtils.showToast(VersionHistoryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    // This runs on every success path, including the early return when
                    // refreshLayout is null, so the dialog from the first load is dismissed.
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam("page", curPage), new HttpParam("pageSize", pageSize), new HttpParam("plat", 1), new HttpParam("product_type", 0)).toString(), true);
    }
}

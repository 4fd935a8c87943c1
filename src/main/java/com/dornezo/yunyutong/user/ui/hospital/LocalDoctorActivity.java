/*
 * Shows a three-column grid of doctors for the recording hospital whose id launch passes in.
 * onCreate sets the page size, builds the views and makes a first blocking request.
 * Pull-to-refresh then reloads from page 1, and load-more fetches the next page. curPage and
 * pageSize are not declared here, so they come from the base class. requestDoctor is the only
 * method that changes curPage: it resets it before the request and advances it only after a
 * successful reply that has a data object.
 */
package com.dornezo.yunyutong.user.ui.hospital;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiUrls;
import app.model.DoctorModel;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDoctorActivity extends BaseActivity {
    /**
     * Intent extra key for the hospital id, which is sent as recording_hp_id on every request.
     */
    private static String RECORDING_HP_ID = "recording_hp_id";

    private LocalDoctorAdapter doctorAdapter;
    private RecyclerView rvMessage;
    private TextView tvMessageNull;
    private RefreshLayout refreshLayout;

    private void initView() {
        setContentView(R.layout.activity_local_doctor);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rvMessage = (RecyclerView) findViewById(R.id.rvMessage);
        tvMessageNull = (TextView) findViewById(R.id.tvMessageNull);
        // 初始化列表
        doctorAdapter = new LocalDoctorAdapter(this);
        rvMessage.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        rvMessage.setAdapter(doctorAdapter);
        // 设置item间距
        rvMessage.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only positions 0–2 (integer division by 3 gives 0) get the 14.5dp top gap. Every
                // cell gets a 10dp bottom gap.
                if (rvMessage.getChildAdapterPosition(view) / 3 == 0)
                    outRect.top = AppUtils.dpToPx(LocalDoctorActivity.this, 14.5f);
                outRect.bottom = AppUtils.dpToPx(LocalDoctorActivity.this, 10.0f);
            }
        });

        // 设置下拉刷新和上拉加载的监听器
        refreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                // Refresh shows no dialog and starts again from page 1.
                requestDoctor(false, false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                // Load-more leaves curPage as it is, so the next page is requested.
                requestDoctor(false, true);
            }
        });
    }

    public static void launch(Context context, int recordingHpId) {
        Intent it = new Intent();
        it.putExtra(RECORDING_HP_ID, recordingHpId);
        launch(context, it,LocalDoctorActivity.class);
    }

    /**
     * isBlock shows a modal loading dialog. When isLoadMore is false, curPage is set to 1 before
     * the request parameters are built, so the request asks for the first page and the result
     * replaces the list.
     */
    private void requestDoctor(boolean isBlock, final boolean isLoadMore) {
        if (isBlock)
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        if (!isLoadMore)
            curPage = 1;

        // Parameters are built when this call is made, so they hold the curPage value from before
        // the reply arrives.
        ApiClient.send(ApiUrls.recordingHospitalDoctorPageUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String msg) {
                // Ends both the refresh and the load-more indicator, whichever one is running.
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
                DialogUtils.showToast(LocalDoctorActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String content) {
                // Skips all UI work when the reply arrives after the activity has started
                // finishing.
                if (isFinishing())
                    return;
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }

                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            JSONArray array = data.optJSONArray("records");
                            if (array != null) {
                                List<DoctorModel> pageList = new ArrayList<>();
                                // Missing keys come back as defaults: optInt gives 0 and optString
                                // gives an empty string.
                                for (int i = 0; i < array.length(); ++i) {
                                    JSONObject record = array.optJSONObject(i);
                                    DoctorModel model = new DoctorModel();
                                    model.id = record.optInt("doctor_id");
                                    model.userName = record.optString("doctor_name");
                                    model.labelNames = record.optString("label_names");
                                    model.userIcon = record.optString("user_icon");
                                    pageList.add(model);
                                }
                                // A later page is appended; page 1 replaces the current list.
                                if (isLoadMore)
                                    doctorAdapter.addAll(pageList);
                                else
                                    doctorAdapter.reset(pageList);
                            }

                            // 是否后台还有数据
                            if (curPage >= data.optInt("pages"))
                                refreshLayout.setNoMoreData(true);
                            else
                                refreshLayout.setNoMoreData(false);
                            // Advances only after a reply that has a data object, so a failed page
                            // is asked for again next time.
                            ++curPage;
                        }
                        // Shows the empty-state text instead of the grid when no doctors are held,
                        // including after a page 1 reply with no records.
                        if (doctorAdapter.getItemCount() > 0) {
                            rvMessage.setVisibility(View.VISIBLE);
                            tvMessageNull.setVisibility(View.GONE);
                        } else {
                            rvMessage.setVisibility(View.GONE);
                            tvMessageNull.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The server reported failure: its msg is shown if present, otherwise the
                        // generic timeout string.
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                        if (!TextUtils.isEmpty(json.optString("msg")))
                            DialogUtils.showToast(LocalDoctorActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        else
                            DialogUtils.showToast(LocalDoctorActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException ex) {
                    // Reached when the reply is not valid JSON; it is handled like a network
                    // failure.
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                    DialogUtils.showToast(LocalDoctorActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Runs after every outcome of the try block, so a blocking dialog is always
                    // dismissed.
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam("page", curPage),
                new HttpParam("pageSize", pageSize),
                new HttpParam("recording_hp_id", getIntent().getIntExtra(RECORDING_HP_ID, 0))
        ).toString(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the first request, because requestDoctor sends it as pageSize.
        pageSize = 20;
        initView();
        // The first load is blocking and starts at page 1.
        requestDoctor(true, false);
    }

}

/*
 * Lists doctors in two sections. A bought section of up to 100 purchased doctors sits at the top,
 * and a paged section of not-yet-bought doctors follows it. onCreate builds the views and starts a
 * full load. Pull-to-refresh repeats that full load, while load-more fetches only the next page of
 * unbought doctors. A full load clears the adapter, sends the bought-list request and resets
 * curPage to 1 before requesting page one, with each response adding its own header and rows.
 * Tapping a doctor opens BloodManageActivity for a result, and a RESULT_OK from it is passed back
 * to this screen's caller and closes the list.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.disease;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;


import api.ApiUrls;
import app.model.DoctorModel;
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

public class DoctorListActivity extends BaseActivity {

    private RecyclerView rvDoctor;
    private RefreshLayout refreshLayout;
    private DoctorAdapter doctorAdapter;

    /**
     * Identifies the BloodManageActivity result in onActivityResult.
     */
    private final int REQUEST_CODE_DETAIL = 1601;

    private void initView() {
        // initView has to run before requestDoctorList, which uses doctorAdapter and
        // refreshLayout.
        setContentView(R.layout.activity_doctor_list);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rvDoctor = (RecyclerView) findViewById(R.id.rvDoctor);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        doctorAdapter = new DoctorAdapter(this);
        rvDoctor.setAdapter(doctorAdapter);

        rvDoctor.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the first adapter row gets extra spacing: 17dp above and 10.5dp below,
                // converted to pixels.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = AppUtils.dpToPx(DoctorListActivity.this, 17f);
                    outRect.bottom = AppUtils.dpToPx(DoctorListActivity.this, 10.5f);
                }
            }
        });
        ViewUtils.setupLinearLayoutManager(LinearLayoutManager.VERTICAL, false, rvDoctor);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // A refresh reloads both sections starting from page 1 and does not show the
                // loading dialog.
                requestDoctorList(false, false);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Load-more only appends the next page of unbought doctors, since curPage already
                // points at it.
                requestDoctorList(false, true);
            }
        });

        doctorAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // The cast holds because the adapter reports clicks only from DoctorModel rows.
                DoctorModel model = (DoctorModel) doctorAdapter.getItem(position);
                BloodManageActivity.launch(DoctorListActivity.this, model, REQUEST_CODE_DETAIL);
            }
        });
    }

    /**
     * Fetches up to 100 bought doctors in a single request (page 1, pageSize 100), with no paging.
     * Failures and parse errors are ignored, which leaves the bought section absent.
     */
    private void requestBoughtList() {
        ApiClient.send(ApiUrls.specialDiseaseOrderBuyDoctorListUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String errorMsg) {
            }

            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject jb = new LenientJsonObject(content);
                    if (jb.optBoolean("success")) {
                        JSONArray data = jb.optJSONArray("data");
                        if (data != null) {
                            List<DoctorModel> doctorList = new ArrayList<DoctorModel>();
                            for (int m = 0; m < data.length(); m++) {
                                DoctorModel model = new DoctorModel();
                                JSONObject obj = data.optJSONObject(m);
                                // orderId is set only when the field is non-empty; otherwise it
                                // keeps DoctorModel's default.
                                if (!AppUtils.isEmptyOrNull(obj.optString("order_id"))) {
                                    model.orderId = obj.optString("order_id");
                                }
                                model.id = obj.optInt("doctor_id");
                                model.userIcon = obj.optString("doctor_icon");
                                model.userName = obj.optString("doctor_name");
                                model.deptName = obj.optString("dept_name");
                                model.labelNames = obj.optString("label_names");
                                model.skills = obj.optString("skills");
                                model.hospitalName = obj.optString("hospital_name");
                                // The bought flag makes the adapter use the bought layout, which
                                // has the report button.
                                model.bought = true;
                                doctorList.add(model);
                            }
                            // The header and rows go to positions 0 and 1, so they sit above the
                            // unbought section whichever response arrives first. When there are no
                            // bought doctors, no header is added.
                            if (doctorList.size() > 0) {
                                doctorAdapter.add(0, getString(R.string.bought_doctor_list));
                                doctorAdapter.addAll(1, doctorList);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }, new RequestParams(new HttpParam[]{new HttpParam("page", 1), new HttpParam("pageSize", 100)}).toString(), true);
    }

    /**
     * showLoading controls the blocking dialog. isLoadMore set to false means a full reload.
     */
    private void requestDoctorList(boolean showLoading, final boolean isLoadMore) {
        if (showLoading) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }

        // A full reload empties the list, requests the bought doctors separately and restarts
        // paging. curPage is reset here, before the unbought request below reads it.
        if (!isLoadMore) {
            doctorAdapter.clear();
            requestBoughtList();//已购买的医生列表
            curPage = 1;
        }
        ApiClient.send(ApiUrls.specialDiseaseOrderNotBuyDoctorPageUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject jb = new LenientJsonObject(content);
                    if (jb.optBoolean("success")) {
                        JSONObject data = jb.optJSONObject("data");
                        if (data != null) {
                            JSONArray records = data.optJSONArray("records");
                            if (records != null) {
                                List<DoctorModel> doctorList = new ArrayList<DoctorModel>();
                                for (int m = 0; m < records.length(); m++) {
                                    DoctorModel model = new DoctorModel();
                                    JSONObject obj = records.optJSONObject(m);
                                    if (!AppUtils.isEmptyOrNull(obj.optString("order_id"))) {
                                        model.orderId = obj.optString("order_id");
                                    }
                                    model.id = obj.optInt("doctor_id");
                                    model.userIcon = obj.optString("doctor_icon");
                                    model.userName = obj.optString("doctor_name");
                                    model.deptName = obj.optString("dept_name");
                                    model.labelNames = obj.optString("label_names");
                                    model.skills = obj.optString("skills");
                                    model.hospitalName = obj.optString("hospital_name");
                                    doctorList.add(model);
                                }
                                // The 'select doctor' header is added only with the first page,
                                // and it is added even if that page has no records. Later pages
                                // append their rows directly beneath it.
                                if (curPage == 1) {
                                    doctorAdapter.add(getString(R.string.select_doctor));
                                }
                                doctorAdapter.addAll(doctorList);
                            }
                            // pages is the total page count. For example, with pages=3, loading
                            // page 3 sets no-more-data and curPage becomes 4. A missing pages
                            // value reads as 0, which also marks no more data.
                            int totalPages = data.optInt("pages");
                            if (curPage >= totalPages) {
                                refreshLayout.setNoMoreData(true);
                            } else {
                                refreshLayout.setNoMoreData(false);
                            }
                            // curPage advances only after a successful response that contains
                            // data, so a failed load-more retries the same page.
                            curPage++;
                        }
                        // Both indicators are finished because this one callback serves both
                        // refresh and load-more.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    } else {
                        // The server's msg is shown when it is present; otherwise the generic
                        // timeout string is shown.
                        if (!TextUtils.isEmpty(jb.optString("msg"))) {
                            DialogUtils.showToast(DoctorListActivity.this, jb.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(DoctorListActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(DoctorListActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    // This closes the loading dialog on every path of the success callback,
                    // including the error branches.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable e, String errorMsg) {
                // A network failure gets the same toast and indicator reset as a parse error, and
                // curPage stays unchanged.
                DialogUtils.showToast(DoctorListActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        }, new RequestParams(new HttpParam[]{new HttpParam("page", curPage), new HttpParam("pageSize", pageSize)}).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the detail screen is forwarded with its Intent to this activity's
        // caller, and this screen then closes.
        if (requestCode == REQUEST_CODE_DETAIL) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // Only this first load shows the loading dialog; refreshes and load-more do not.
        requestDoctorList(true, false);
    }
}

/*
 * Shows the user's monitoring reports, fetched page by page from the server and filtered by a
 * status picked in a drop-down RadioGroup that the title bar's right button opens and closes.
 * requestReport posts the page, the page size and an optional status. On success parseReport turns
 * the records into ScheduleItem rows, and on a fresh load it puts the reports stored offline by
 * ReportDao in front before resetting the adapter. The shared curPage counter goes back to 1 on a
 * fresh load and moves up after each parsed page, which lets load-more ask for the next page. Rows
 * open PlayReportActivity, an interpret request is checked with the server first, and a RESULT_OK
 * from those screens reloads the list.
 */
package com.dornezo.yunyutong.user.ui.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dashboard.DashboardFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.RenewActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.db.ReportDao;
import app.model.DetailRecord;
import app.model.ScheduleItem;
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

public class GuardRecordActivity extends BaseActivity {
    /**
     * A RESULT_OK that comes back under this code or under REQUEST_CODE_RECORD_DETAIL makes
     * onActivityResult reload the list from page 1.
     */
    public static final int REQUEST_CODE_REQUEST_INTERPRET = 1102;
    private final int REQUEST_CODE_RECORD_DETAIL = 1101;
    private ConstraintLayout layoutReportNull;
    private RadioGroup rgCategory;
    private TextView tvStartService;
    private TextView tvNullReportTips;
    private View viewBg;
    private RecyclerView rvReport;
    private RefreshLayout refreshLayout;
    /**
     * -1 means no filter, and query_status is then left out of the request. onCheckedChanged sets
     * 0, 1 or 2. The value also picks the network-failure fallback: only -1 shows the offline
     * reports.
     */
    private int status = -1;
    private ReportAdapter reportAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView has to run first, because the request callbacks use refreshLayout and
        // reportAdapter, which it sets up.
        initView();
        requestReport(true, false);
    }

    private void initView() {
        setContentView(R.layout.activity_guard_record);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rgCategory.getVisibility() == View.VISIBLE)
                    rgCategory.setVisibility(View.GONE);
                else
                    rgCategory.setVisibility(View.VISIBLE);
            }
        });
        rgCategory = findViewById(R.id.rgCategory);
        rvReport = findViewById(R.id.rvReport);
        tvStartService = findViewById(R.id.tvStartService);
        tvNullReportTips = findViewById(R.id.tvNullReportTips);
        layoutReportNull = findViewById(R.id.layoutReportNull);
        viewBg = findViewById(R.id.viewBg);

        // Clears the icon from every RadioButton first, so that only the button just checked gets
        // the right-arrow icon further down.
        rgCategory.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                for (int j = 0; j < radioGroup.getChildCount(); j++) {
                    if (radioGroup.getChildAt(j) instanceof RadioButton)
                        ((RadioButton) radioGroup.getChildAt(j)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // Maps the checked id to a status, for example rbWaitInterpret gives 1. Any id not
                // listed here, including every other button, gives 2.
                if (i == R.id.rbAll)
                    status = -1;
                else if (i == R.id.rbInterpreted)
                    status = 0;
                else if (i == R.id.rbWaitInterpret)
                    status = 1;
                else
                    status = 2;
                // Reloads from page 1 with the loading dialog, under the new filter.
                requestReport(true, false);
                RadioButton rb = findViewById(i);
                rb.toggle();
                rb.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_right, 0);
                rgCategory.setVisibility(View.GONE);
            }
        });
        // Tapping viewBg closes the filter list without changing the filter.
        viewBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rgCategory.setVisibility(View.GONE);
            }
        });
        tvStartService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends RESULT_OK back to the activity that started this one for a result, then
                // closes.
                setResult(RESULT_OK);
                finish();
            }
        });
        reportAdapter = new ReportAdapter(this);
        reportAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // parseLocal marks every offline row as checked, and those rows open through
                // launchLocal. Other rows are launched with REQUEST_CODE_RECORD_DETAIL, so a
                // RESULT_OK from that screen reloads the list.
                ScheduleItem model = (ScheduleItem) reportAdapter.getItem(position);
                if (model.checked)
                    PlayReportActivity.launchLocal(GuardRecordActivity.this, model);
                else
                    PlayReportActivity.launch(GuardRecordActivity.this, model, true, REQUEST_CODE_RECORD_DETAIL);
            }
        });
        // The interpret action doesn't open anything directly. requestValidate asks the server
        // first.
        reportAdapter.setOnMoreItemClickListener(new ReportAdapter.OnMoreItemClickListener() {
            @Override
            public void onInterpret(ScheduleItem model) {
                requestValidate(model);
            }
        });
        refreshLayout = findViewById(R.id.refreshLayout);
        // Pull-to-refresh reloads page 1 without the dialog. Load-more asks for the current
        // curPage and appends the rows.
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
        rvReport.setAdapter(reportAdapter);
        // vertical, non-reversed list layout
        ViewUtils.setupLinearLayoutManager(1, false, rvReport);
        // Puts 10dp above the first row and 10dp below every row, so rows sit 10dp apart and the
        // list has the same margin at both ends.
        rvReport.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0)
                    outRect.top = AppUtils.dpToPx(GuardRecordActivity.this, 10.0F);

                outRect.bottom = AppUtils.dpToPx(GuardRecordActivity.this, 10.0F);
            }
        });
    }

    /**
     * Builds items from offline report JSON strings. An entry that fails to parse is skipped and
     * does not stop the rest. ScheduleItem fields hold report data under other names: start_time
     * goes to updateTime, duration to startTime, report_id to reportId, uuid to key.
     */
    private List<ScheduleItem> parseLocal() {
        List<String> list = ReportDao.getInstance().getOfflineReports();
        List<ScheduleItem> items = new ArrayList<>();
        JSONObject jsonObject;
        for (String json : list) {
            try {
                jsonObject = new JSONObject(json);
                ScheduleItem model = new ScheduleItem();
                model.updateTime = jsonObject.optLong("start_time");
                model.startTime = jsonObject.optLong("duration");
                // pregnantDay is stored through setPriority, the same way parseReport stores it.
                model.setPriority(jsonObject.optInt("pregnantDay"));
                // Uses the same -1 that parseReport falls back to when interpret_status is absent.
                model.interpretStatus = -1;
                model.reportId = jsonObject.optString("report_id");
                model.key = jsonObject.optString("uuid");
                model.checked = true;
                // Here enabled is read as a JSON boolean, while server rows set it from
                // is_monitor_in_hospital being exactly 1.
                model.enabled = jsonObject.optBoolean("is_hospital");
                items.add(model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Reads data.records from a successful page response. If the data object or the records array
     * is missing, the method returns early and changes nothing: not the rows, not curPage, not the
     * no-more-data flag. Entries that are not objects are skipped.
     */
    private void parseReport(LenientJsonObject jsonObject, boolean isAdd) {
        JSONObject object = jsonObject.optJSONObject("data");
        if (object == null) return;
        JSONArray jsonArray = object.optJSONArray("records");
        if (jsonArray == null) return;

        List<ScheduleItem> models = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) continue;
            ScheduleItem model = new ScheduleItem();
            // As in parseLocal, values go into ScheduleItem fields with other names: interpret_id
            // goes to subtitle, report_code to title, effective_status to rank, apply_time to
            // endTime, score_type to total and hospital_interpret_charge_type to sortOrder.
            model.reportId = json.optString("report_id");
            model.subtitle = json.optString("interpret_id");
            model.title = json.optString("report_code");
            model.dueTime = json.optLong("last_menstrual_date");
            model.updateTime = json.optLong("start_time");
            model.startTime = json.optLong("duration");
            // When a key is absent, interpret_status, effective_status and score default to -1,
            // while the other numbers default to 0.
            model.interpretStatus = json.optInt("interpret_status", -1);
            model.rank = json.optInt("effective_status", -1);
            model.deadline = json.optLong("expire_time");
            model.endTime = json.optLong("apply_time");
            model.interpretTime = json.optLong("interpret_time");
            model.level = json.optInt("interpret_result_type");
            model.remark = json.optString("interpret_result_content");
            model.score = json.optInt("score", -1);
            model.total = json.optInt("score_type");
            model.setPriority(json.optInt("pregnantDay"));
            model.enabled = json.optInt("is_monitor_in_hospital") == 1;
            model.sortOrder = json.optInt("hospital_interpret_charge_type");
            models.add(model);
        }
        // A load-more appends. A fresh load puts the offline rows in front and replaces the whole
        // list. For example, 2 offline and 10 server rows give 12 rows, with the offline ones at
        // positions 0 and 1.
        if (isAdd)
            reportAdapter.addAll(models);
        else {
            models.addAll(0, parseLocal());
            reportAdapter.reset(models);
        }
        // curPage still holds the page just parsed. With pages 3, page 1 gives 1 >= 3, which is
        // false, so more can load. Page 3 gives 3 >= 3 and stops load-more. A missing pages reads
        // as 0 and also stops it.
        if (curPage >= object.optInt("pages"))
            refreshLayout.setNoMoreData(true);
        else
            refreshLayout.setNoMoreData(false);
        // Moves to the page that the next load-more will ask for.
        curPage++;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_CODE_RECORD_DETAIL || requestCode == REQUEST_CODE_REQUEST_INTERPRET) && resultCode == RESULT_OK)
            requestReport(true, false);
    }

    /**
     * Shares its name with the refreshLayout field. It shows the empty layout and turns off
     * load-more when the adapter has no rows, and does the reverse otherwise.
     */
    private void refreshLayout() {
        if (reportAdapter.getItemCount() == 0) {
            layoutReportNull.setVisibility(View.VISIBLE);
            rvReport.setVisibility(View.GONE);
            refreshLayout.setEnableLoadMore(false);
        } else {
            layoutReportNull.setVisibility(View.GONE);
            rvReport.setVisibility(View.VISIBLE);
            refreshLayout.setEnableLoadMore(true);
        }
    }

    /**
     * isShowLoading only controls the dialog. With isAdd false, curPage goes back to 1 and the
     * response replaces the list. With isAdd true, the request uses the curPage that parseReport
     * moved past the last loaded page.
     */
    private void requestReport(boolean isShowLoading, final boolean isAdd) {
        if (isShowLoading)
            DialogUtils.showLoadingDialog(this, R.string.waiting, true, null);
        if (!isAdd) curPage = 1;
        ArrayList<HttpParam> params = new ArrayList<>();
        params.add(new HttpParam("page", curPage));
        params.add(new HttpParam("pageSize", pageSize));
        if (status != -1)
            params.add(new HttpParam("query_status", status));
        ApiClient.send(ApiUrls.reportUserPageUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    if (refreshLayout == null) return;
                    LenientJsonObject jsonObject = new LenientJsonObject(content);
                    // On success both the refresh and load-more indicators finish as successful.
                    // Otherwise the server's msg is shown, or time_out if msg is empty.
                    if (jsonObject.optBoolean("success")) {
                        parseReport(jsonObject, isAdd);
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    } else if (!TextUtils.isEmpty(jsonObject.optString("msg")))
                        DialogUtils.showToast(GuardRecordActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                    else
                        DialogUtils.showToast(GuardRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    // A response without success marks both indicators as failed, so neither keeps
                    // spinning.
                    if (!jsonObject.optBoolean("success")) {
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(GuardRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    // Runs on every outcome: it closes the dialog and updates the empty view from
                    // the adapter's current row count.
                    DialogUtils.cancelLoadingDialog();
                    refreshLayout();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (refreshLayout == null) return;
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(GuardRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                // With no filter, the list falls back to the offline reports alone. With a filter
                // set, the list is emptied instead.
                if (status == -1)
                    showLocalReport();
                else
                    reportAdapter.clear();
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
                refreshLayout();
            }
        }, new RequestParams(params).toString(), true);
    }

    /**
     * Posts model.reportId to the interpret-validate URL, and data.code decides what happens. 0
     * opens the report through launchLocal. 1 means the interpretation count is used up. 2 shows
     * the server's hospital_rest_tips. Any other code, or a missing data object, only closes the
     * loading dialog.
     */
    private void requestValidate(final ScheduleItem model) {
        DialogUtils.showLoadingDialog(GuardRecordActivity.this, R.string.waiting);
        ApiClient.send(ApiUrls.interpretUserValidateUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject object = jsonObject.optJSONObject("data");
                        if (object == null) {
                            DialogUtils.cancelLoadingDialog();
                            return;
                        }
                        int code = object.optInt("code");
                        if (code == 0)
                            PlayReportActivity.launchLocal(GuardRecordActivity.this, model);
                        else if (code == 1) {
                            DialogUtils.cancelLoadingDialog();
                            // When DashboardFragment.payMethod is 0, the confirm button opens
                            // RenewActivity with a new DetailRecord. Any other value shows the
                            // offline message with only a cancel button.
                            if (DashboardFragment.payMethod == 0)
                                DialogUtils.showBaseDialog(GuardRecordActivity.this, getString(R.string.tips), getString(R.string.interpret_times_use_up),
                                        getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                RenewActivity.launch(GuardRecordActivity.this, new DetailRecord(), true, 0);
                                                dialog.cancel();
                                            }
                                        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                            else
                                DialogUtils.showBaseDialog(GuardRecordActivity.this, getString(R.string.tips), getString(R.string.interpret_times_use_up_offline),
                                        getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                        } else if (code == 2) {
                            DialogUtils.cancelLoadingDialog();
                            // Both buttons on this dialog only dismiss it.
                            DialogUtils.showBaseDialog(GuardRecordActivity.this, getString(R.string.tips), object.optString("hospital_rest_tips"),
                                    getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                        } else
                            DialogUtils.cancelLoadingDialog();
                    } else {
                        DialogUtils.cancelLoadingDialog();
                        if (!TextUtils.isEmpty(jsonObject.optString("msg")))
                            DialogUtils.showToast(GuardRecordActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        else
                            DialogUtils.showToast(GuardRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(GuardRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(GuardRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(model.reportId, true).toString(), true);
    }

    /**
     * Called only after a failed request under the no-filter status. With no offline reports, the
     * adapter is cleared, so rows from earlier filters are not left on screen.
     */
    private void showLocalReport() {
        List<ScheduleItem> models = parseLocal();
        if (models.size() > 0)
            reportAdapter.reset(models);
        else
            reportAdapter.clear();
    }

    @Override
    public void onBackPressed() {
        // While the filter list is open, back closes the list instead of leaving the screen.
        if (rgCategory.getVisibility() == View.VISIBLE)
            rgCategory.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }
}

/*
 * Shows one day of fetal movement records at a time in a paged list, with a calendar dialog for
 * choosing the day. curDate holds the chosen day. The previous- and next-day buttons, the
 * calendar, pull-to-refresh and onResume all change or reread curDate and then call requestPage.
 * requestPage asks the server for that local day's records and either replaces or appends the
 * adapter's rows. Tapping the date label calls queryScheduleInfo for curDate's month, and its
 * response feeds showCalendar; the dialog's month arrows repeat that query for the neighbouring
 * month and redraw the open dialog in place.
 */
package com.dornezo.yunyutong.user.ui.countfetal;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.BottomCustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.CalendarView;
import com.dornezo.yunyutong.user.widget.TitleBar;


import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import app.model.CalendarDate;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import util.DateUtils;

import api.ApiUrls;
import util.ViewUtils;

public class FetalRecordActivity extends BaseActivity {
    private TextView tvDatePicker;
    private TextView tvLastDay;
    private TextView tvNextDay;
    /**
     * Epoch milliseconds of the day being shown. Any moment within the day works, because
     * requestPage truncates it to the local day. It starts as the current moment.
     */
    private long curDate;// 最近更新的View的时间
    private TextView tvMessageNull;

    private RecyclerView rvList;
    private RefreshLayout refreshLayout;
    private FetalRecordAdapter mAdapter;

    /**
     * Kept across calls so that showCalendar can reuse the dialog while it is still showing.
     */
    private BottomCustomDialog pickDateDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initView, which formats curDate into the date label and requests its
        // first page.
        curDate = System.currentTimeMillis();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads page one of curDate every time the screen comes to the front, without the
        // loading dialog, so the list is refetched on each return to this screen.
        requestPage(curDate, false, false);

    }

    private void initView() {
        setContentView(R.layout.activity_fetal_record);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvLastDay = findViewById(R.id.tvLastDay);
        tvNextDay = findViewById(R.id.tvNextDay);
        tvLastDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and the request both read curDate after it has moved, so the shown
                // date and the list stay on the same day.
                curDate = DateUtils.addDays(curDate, -1);
                tvDatePicker.setText(DateUtils.formatDateTime(curDate, "yyyy-MM-dd"));
                requestPage(curDate, true, false);
            }
        });
        tvNextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curDate = DateUtils.addDays(curDate, 1);
                tvDatePicker.setText(DateUtils.formatDateTime(curDate, "yyyy-MM-dd"));
                requestPage(curDate, true, false);
            }
        });
        // The arrow listeners above only touch tvDatePicker when clicked, which happens after
        // initView has assigned it here.
        tvDatePicker = findViewById(R.id.tvDatePicker);
        tvDatePicker.setText(DateUtils.formatDateTime(curDate, "yyyy-MM-dd"));
        tvDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the calendar on curDate's month; isTemp false marks this as a fresh open
                // rather than a month switch inside the dialog.
                queryScheduleInfo(curDate, false);
            }
        });

        mAdapter = new FetalRecordAdapter(this);
        rvList = findViewById(R.id.rvList);
        tvMessageNull = findViewById(R.id.tvMessageNull);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout rl) {
                // Pull-to-refresh reloads page one of the current day and replaces the rows.
                requestPage(curDate, false, false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout rl) {
                // Load-more requests the page held in curPage, which the last successful response
                // advanced, and appends the rows.
                requestPage(curDate, false, true);
            }
        });
        rvList.setAdapter(mAdapter);
        ViewUtils.setupLinearLayoutManager(1, false, rvList);
        rvList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the first row gets 15dp above it, which gives the list a top gap; every row
                // gets 10dp below it as spacing.
                int position = rvList.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.top = AppUtils.dpToPx(FetalRecordActivity.this, 15.0F);
                }
                outRect.bottom = AppUtils.dpToPx(FetalRecordActivity.this, 10.0F);
            }
        });
        // The first load shows the loading dialog, while the later onResume reload does not.
        requestPage(curDate, true, false);

    }

    /**
     * 查询后台当月有记录的日期
     */
    private void queryScheduleInfo(final long time, final boolean isTemp) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        // The month is sent as yearMonth in yyyyMM form, so the server is asked about the whole
        // month containing time, not a single day.
        ApiClient.send(ApiUrls.fetalMoveRecordDateQueryUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                // Both callbacks return early when the activity is finishing, before any dialog or
                // view is touched.
                if (isFinishing()) {
                    return;
                }
                try {
                    LenientJsonObject res = new LenientJsonObject(content);

                    if (res.optBoolean("success")) {
                        JSONArray dataArray = res.optJSONArray("data");
                        if (dataArray != null) {
                            List<CalendarDate> scheduleDays = new ArrayList<>();
                            Calendar tempCalendar = Calendar.getInstance();
                            tempCalendar.setTimeInMillis(time);
                            // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 for
                            // comparison with each entry's month. Only the month is compared; the
                            // year shown comes from time.
                            int curMonth = tempCalendar.get(Calendar.MONTH) + 1;
                            // monthDay counts only entries that fall in the shown month, so the
                            // n-th matching entry becomes day n. For example, three matching
                            // entries become days 1, 2 and 3, whatever their timestamps' day
                            // fields are.
                            int monthDay = 1;
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject jsonObject = dataArray.optJSONObject(i);
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(jsonObject.optLong("timestamp"));
                                int month = calendar.get(Calendar.MONTH) + 1;
                                if (month == curMonth) {
                                    CalendarDate calendarDate = new CalendarDate(tempCalendar.get(Calendar.YEAR), curMonth, monthDay++);
                                    if (jsonObject.optInt("data_count") == 0) {
                                        calendarDate.pointType = 4;
                                    } else {
                                        calendarDate.pointType = 1;
                                    }
                                    scheduleDays.add(calendarDate);
                                }
                            }

                            // Reached only when data is an array. Without one, no calendar opens
                            // and only the loading dialog closes in finally.
                            showCalendar(scheduleDays, time, isTemp);
                        }

                    } else {
                        // A server-supplied msg is shown when present; otherwise, and on a parse
                        // error or network failure, the generic time_out string is shown.
                        if (!TextUtils.isEmpty(res.optString("msg"))) {
                            DialogUtils.showToast(FetalRecordActivity.this, res.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(FetalRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(FetalRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (isFinishing()) {
                    return;
                }
                DialogUtils.showToast(FetalRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(
                new HttpParam("yearMonth", DateUtils.formatDateTime(time, "yyyyMM"))).toString(), true);
    }

    /**
     * 获取胎动记录
     */
    private void requestPage(long time, boolean showProgress, final boolean more) {
        // showProgress only decides whether the dialog opens; finally and onFailure cancel it
        // either way.
        if (showProgress) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }
        // Any request that does not append starts again from page 1; an append keeps the curPage
        // left by the previous success.
        if (!more) {
            curPage = 1;
        }
        // Captured so that the response judges and advances paging from the page it actually asked
        // for, even if curPage is reset by another request meanwhile.
        final int page = curPage;
        ArrayList<HttpParam> params = new ArrayList<>();
        params.add(new HttpParam("page", page));
        params.add(new HttpParam("pageSize", pageSize));
        // start of the local day, shifted into local time before truncating
        long startTime = (time + TimeZone.getDefault().getRawOffset()) / 86400000L * 86400000L;
        // Worked for a UTC+8 offset of 28,800,000: time 90,000,000 gives (90,000,000 + 28,800,000)
        // / 86,400,000 = 1, so startTime is 86,400,000, and the value sent is 57,600,000, local
        // midnight as a UTC epoch value.
        params.add(new HttpParam("start_time_start", startTime - TimeZone.getDefault().getRawOffset()));
        // Last millisecond of the same local day. Continuing the example, 172,799,999 becomes
        // 143,999,999 after the offset is removed.
        long endTime = startTime + 24 * 60 * 60 * 1000 - 1;
        params.add(new HttpParam("start_time_end", endTime - TimeZone.getDefault().getRawOffset()));
        ApiClient.send(ApiUrls.fetalMoveRecordQueryUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject res = new LenientJsonObject(content);
                    if (res.optBoolean("success")) {

                        if (mAdapter != null) {
                            JSONObject data = res.optJSONObject("data");
                            if (data != null) {
                                JSONArray recordsArray = data.optJSONArray("records");
                                if (recordsArray != null) {
                                    List<FetalModel> recordModels = new ArrayList<>();
                                    for (int i = 0; i < recordsArray.length(); i++) {
                                        JSONObject jsonObject = recordsArray.optJSONObject(i);
                                        FetalModel model = new FetalModel();
                                        model.setDuration(jsonObject.optLong("duration"));
                                        model.setStartTime(jsonObject.optLong("start_time"));
                                        model.setEndTime(jsonObject.optLong("end_time"));
                                        model.setActualCount(jsonObject.optInt("click_count"));
                                        model.setValidCount(jsonObject.optInt("valid_count"));
                                        recordModels.add(model);
                                    }
                                    // Load-more appends the page to the existing rows; any other
                                    // request replaces them.
                                    if (more) {
                                        mAdapter.addAll(recordModels);
                                    } else {
                                        mAdapter.reset(recordModels);
                                    }
                                }

                                // pages is the total page count. For example, page 2 of 3 leaves
                                // load-more open and page 3 closes it. A missing pages reads as 0,
                                // so any page counts as the last.
                                if (page >= data.optInt("pages")) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                // Paging advances only when the response carries a data object.
                                curPage = page + 1;
                            }

                            // The check uses the adapter's total after the merge, so an empty
                            // appended page keeps a non-empty list visible. An empty list shows
                            // tvMessageNull and disables load-more.
                            if (mAdapter.getItemCount() == 0) {
                                rvList.setVisibility(View.GONE);
                                tvMessageNull.setVisibility(View.VISIBLE);
                                refreshLayout.setEnableLoadMore(false);
                            } else {
                                rvList.setVisibility(View.VISIBLE);
                                tvMessageNull.setVisibility(View.GONE);
                                refreshLayout.setEnableLoadMore(true);
                            }
                            // Both finish calls run whichever gesture started the request, so
                            // neither indicator is left spinning.
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                    } else {
                        if (!TextUtils.isEmpty(res.optString("msg"))) {
                            DialogUtils.showToast(FetalRecordActivity.this, res.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(FetalRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        // Passing false marks the refresh or load-more as failed; rows and curPage
                        // stay as they were.
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(FetalRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A network failure leaves the adapter and curPage unchanged.
                DialogUtils.showToast(FetalRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        }, new RequestParams(params).toString(), true);
    }


    /**
     * @param days       需要展示的日期数据
     * @param time       当前展示的时间
     * @param changeDate 是否为切换月份后的查询
     */
    private void showCalendar(List<CalendarDate> days, long time, final boolean changeDate) {
        View dialogContent;
        // While the dialog is open, its existing views are found through the window's decor view,
        // which contains the content layout. A month switch therefore redraws the open calendar
        // instead of stacking a new dialog.
        if (pickDateDialog == null || !pickDateDialog.isShowing()) {
            dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_accompany_date_picker, null, false);
            pickDateDialog = new BottomCustomDialog(this, dialogContent);
        } else {
            dialogContent = pickDateDialog.getWindow().getDecorView();
        }

        final TextView tvCurMonth = dialogContent.findViewById(R.id.tvCurMonth);
        tvCurMonth.setText(DateUtils.formatDateTime(time, "yyyy-MM"));
        final CalendarView calendarView = dialogContent.findViewById(R.id.calenderView);
        calendarView.setShowCheckablePoint(true);
        // changeDate is true when the call came from the dialog's month arrows and false when it
        // came from the date label.
        calendarView.updateDisplay(days, time, changeDate);

        // The listener is replaced on every call. It takes the day from calendarView.getTime()
        // rather than from the callback argument, then reloads page one for that day.
        calendarView.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {
            @Override
            public void onSelected(CalendarDate days) {
                curDate = calendarView.getTime();
                tvDatePicker.setText(DateUtils.formatDateTime(curDate, "yyyy-MM-dd"));
                requestPage(curDate, true, false);
            }
        });

        TextView tvComplete = dialogContent.findViewById(R.id.tvComplete);
        tvComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once cancelled, isShowing is false, so the next tap on the date label builds a
                // fresh dialog and layout.
                pickDateDialog.cancel();
            }
        });
        dialogContent.findViewById(R.id.ivLastMonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(calendarView.getTempTime());
                // Calendar.add carries into the year, so going back from January gives December of the previous
                // year. Going forward from December likewise rolls into January of the next year.
                calendar.add(Calendar.MONTH, -1);
                // isTemp true sends the response back through showCalendar's reuse branch with
                // changeDate set.
                queryScheduleInfo(calendar.getTimeInMillis(), true);
            }
        });

        dialogContent.findViewById(R.id.ivNextMonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(calendarView.getTempTime());
                // The step is taken from calendarView.getTempTime(), the same base the
                // previous-month arrow uses, not from curDate.
                calendar.add(Calendar.MONTH, 1);
                queryScheduleInfo(calendar.getTimeInMillis(), true);
            }
        });
        pickDateDialog.show();
    }

    @Override
    public void onBackPressed() {
        // The title bar's left button routes here, so both back paths behave the same.
        super.onBackPressed();
    }


}

/*
 * Shows per-day readings for eight meal slots over the last 7 or 14 days, both as a record list
 * and as a line chart with one colored line per slot. Data starts as the list passed through
 * launch. It is then refreshed by asking the server for its current time and, from that date, for
 * the records in a window of days dates ending on it. The parsed list replaces the shared
 * listBloodDateModel, and initData redraws both views from it. The days field, set by the radio
 * group, drives both the fetch window and how many entries initData shows.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;


import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.AutoLineLayoutManager;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.model.BloodDateModel;
import app.model.LegendItem;
import app.model.TimedItem;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;

import util.ViewUtils;

public class BloodStatisticsActivity extends BaseActivity {
    /**
     * Extra key shared by launch and onCreate; both sides must use it for the list to arrive.
     */
    private static final String INTENT_BLOOD_DATE_LIST = "intent_blood_date_list";
    /**
     * Entries are used in list order: initData shows the first min(days, size) of them. Each
     * successful fetch replaces the contents, and a null or empty list means nothing is drawn.
     */
    private ArrayList<BloodDateModel> listBloodDateModel;

    private TextView tvSwitch;
    private LineChart chartBlood;
    private RecyclerView rvMark;
    private LinearLayout layoutChart;
    private ConstraintLayout layoutStatistics;
    private RadioGroup rgDays;
    /**
     * Either 7 or 14 once a radio button is picked. initData reads it for how many entries to show
     * and requestCurTime reads it for the fetch window, so it must be set before either one uses
     * it.
     */
    private int days;

    private RecyclerView rvBloodRecord;
    private BloodRecordAdapter bloodRecordAdapter;

    private LineMarkAdapter markAdapter;
    /**
     * X-axis labels, one two-digit day of month per chart entry, indexed by the entry's x. Rebuilt
     * on every initData and read later by the axis formatter.
     */
    private List<String> listDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null if the launcher sent no list; initData and the 14-day branch both check for
        // that.
        listBloodDateModel = getIntent().getParcelableArrayListExtra(INTENT_BLOOD_DATE_LIST);
        initView();
        // Fetches fresh records even when a list was passed in. The reply replaces that list and
        // redraws, using days as it stands when the reply arrives.
        requestCurTime();
    }

    private void initView() {
        setContentView(R.layout.activity_blood_statistics);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the record entry screen for a result; onActivityResult refetches when it
                // returns RESULT_OK.
                BaseActivity.launch(BloodStatisticsActivity.this, BloodRecordActivity.class,
                        BloodDataFragment.REQUEST_CODE_RECORD_BLOOD);
            }
        });
        tvSwitch = findViewById(R.id.tvSwitch);
        chartBlood = findViewById(R.id.chartBlood);
        rvMark = findViewById(R.id.rvMark);
        layoutChart = findViewById(R.id.layoutChart);
        layoutStatistics = findViewById(R.id.layoutStatistics);
        rvBloodRecord = findViewById(R.id.rvBloodRecord);
        rgDays = findViewById(R.id.rgDays);
        rgDays.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Switching to 7 days only redraws from the current list, taking its first 7
                // entries; it never refetches.
                if (id == R.id.rbLast7) {
                    days = 7;
                    initData();
                } else if (id == R.id.rbLast14) {
                    days = 14;
                    // Fourteen days needs at least 14 entries. A shorter or missing list, such as
                    // one fetched for 7 days, triggers a new fetch whose window is computed with
                    // days = 14; otherwise the first 14 entries are redrawn locally.
                    if (listBloodDateModel == null || listBloodDateModel.size() < 14) {
                        requestCurTime();
                    } else {
                        initData();
                    }
                }
            }
        });

        tvSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the chart and statistics panels, and the button text names the
                // hidden panel: it reads R.string.chart while statistics show.
                if (layoutChart.getVisibility() == View.VISIBLE) {
                    layoutChart.setVisibility(View.GONE);
                    layoutStatistics.setVisibility(View.VISIBLE);
                    tvSwitch.setText(R.string.chart);
                } else {
                    layoutChart.setVisibility(View.VISIBLE);
                    layoutStatistics.setVisibility(View.GONE);
                    tvSwitch.setText(R.string.statistics);
                }
            }
        });

        markAdapter = new LineMarkAdapter(this);
        rvMark.setAdapter(markAdapter);
        AutoLineLayoutManager manager = new AutoLineLayoutManager();
        manager.setAutoMeasureEnabled(true);
        rvMark.setLayoutManager(manager);

        // Legend chips for rvMark. The label indices run 0,1,4,2,5,3,6,7 so that each label sits
        // next to the color resource initData gives the matching meal line. The chart's own legend
        // is disabled below, so this list is what explains the line colors.
        List<LegendItem> list = new ArrayList<>();
        Resources res = getResources();
        String[] arr = TimedItem.mealLabels;
        list.add(new LegendItem(arr[0], res.getColor(R.color.line_fasting)));
        list.add(new LegendItem(arr[1], res.getColor(R.color.line_after_breakfast)));
        list.add(new LegendItem(arr[4], res.getColor(R.color.line_before_lunch)));
        list.add(new LegendItem(arr[2], res.getColor(R.color.line_after_lunch)));
        list.add(new LegendItem(arr[5], res.getColor(R.color.line_before_dinner)));
        list.add(new LegendItem(arr[3], res.getColor(R.color.line_after_dinner)));
        list.add(new LegendItem(arr[6], res.getColor(R.color.line_before_sleep)));
        list.add(new LegendItem(arr[7], res.getColor(R.color.line_before_dawn)));
        markAdapter.addAll(list);

        rvMark.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds 15dp to the right of and 7dp below every chip, the last one included.
                outRect.right = AppUtils.dpToPx(BloodStatisticsActivity.this, 15);
                outRect.bottom = AppUtils.dpToPx(BloodStatisticsActivity.this, 7);
            }
        });

        // 是否显示图表背景
        chartBlood.setDrawGridBackground(false);
        // 是否显示描述内容
        chartBlood.getDescription().setEnabled(false);
        // 是否绘制图表边框的线
        chartBlood.setDrawBorders(false);

        // y轴左边边线
        chartBlood.getAxisLeft().setEnabled(true);
        // y轴右边边线
        chartBlood.getAxisRight().setEnabled(false);

        // X轴样式
        chartBlood.getXAxis().setDrawAxisLine(false);
        chartBlood.getXAxis().setDrawGridLines(true);
        chartBlood.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chartBlood.getXAxis().enableGridDashedLine(10f, 10f, 0f);
        chartBlood.getXAxis().setTextColor(getResources().getColor(R.color.chart_label_color));
        chartBlood.getXAxis().setGridColor(getResources().getColor(R.color.monitor_hori_thin_line));

        // 左Y轴样式
        chartBlood.getAxisLeft().setDrawGridLines(false);
        chartBlood.getAxisLeft().setDrawZeroLine(true);
        // The range is fixed at 0 to 9, and the 10 forced labels below fall on each whole unit 0,
        // 1, … 9 whatever the data. The placeholder points at -1 sit below this range.
        chartBlood.getAxisLeft().setAxisMinimum(0f);
        chartBlood.getAxisLeft().setAxisMaximum(9f);
        // Y自定义标签个数
        chartBlood.getAxisLeft().setLabelCount(10, true);
        chartBlood.getAxisLeft().setXOffset(16f);
        chartBlood.getAxisLeft().enableGridDashedLine(10f, 10f, 0f);
        chartBlood.getAxisLeft().setTextColor(getResources().getColor(R.color.chart_label_color));
        chartBlood.getAxisLeft().setZeroLineColor(getResources().getColor(R.color.monitor_hori_thin_line));

        // 是否可以触摸
        chartBlood.setTouchEnabled(false);
        // 是否可以拖拽
        chartBlood.setDragEnabled(false);
        // 是否可以缩放
        chartBlood.setScaleEnabled(false);
        // 是否可以捏合缩放 false：X轴和Y轴可以单独缩放。 true：x轴和y轴会同时执行缩放
        chartBlood.setPinchZoom(false);
        chartBlood.getLegend().setEnabled(false);
        // 图例样式
        Legend legend = chartBlood.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(true);

        bloodRecordAdapter = new BloodRecordAdapter(this);
        rvBloodRecord.setAdapter(bloodRecordAdapter);
        ViewUtils.setupLinearLayoutManager(0, false, rvBloodRecord);

        // Goes through the rgDays listener, which sets days to 7 and draws the passed-in list.
        // RadioGroup only fires it when this call changes the checked button.
        rgDays.check(R.id.rbLast7);
    }


    // 根据所选天数填充记录列表和图表
    private void initData() {
        // With nothing to show, the chart and record list keep what they showed before. The same
        // happens when a fetch returns an empty records array, because that clears the list first.
        if (listBloodDateModel == null ||listBloodDateModel.size() == 0){
           return;
        }
        // Forces exactly days x-axis labels, spread evenly across the x range even when fewer
        // entries exist.
        chartBlood.getXAxis().setLabelCount(days, true);
        bloodRecordAdapter.clear();
        // The record list shows the first days entries in list order; for example, 14 entries with
        // days = 7 shows entries 0 to 6.
        bloodRecordAdapter.addAll(listBloodDateModel.subList(0, Math.min(days, listBloodDateModel.size())));

        List<BloodDateModel> listInput = new ArrayList<>();
        // Walks the shown entries backwards so the chart's x = 0 is the last shown entry: with A,
        // B, C shown, listInput is C, B, A. The count comes from the adapter just filled, so it
        // must equal the number of entries added to it.
        for (int i = bloodRecordAdapter.getItemCount() - 1; i >= 0; i--) {
            listInput.add(listBloodDateModel.get(i));
        }

        listDate = new ArrayList<>();
        List<ILineDataSet> listData = new ArrayList<>();
        List<Entry> emptyData = new ArrayList<>(); // 空腹
        List<Entry> breakfastData = new ArrayList<>(); // 早餐后
        List<Entry> beforeLunchData = new ArrayList<>(); // 午餐前
        List<Entry> lunchData = new ArrayList<>(); // 午餐后
        List<Entry> beforeDinnerData = new ArrayList<>(); // 晚餐前
        List<Entry> dinnerData = new ArrayList<>(); // 晚餐后
        List<Entry> beforeSleepData = new ArrayList<>(); // 睡前
        List<Entry> beforeDawnData = new ArrayList<>(); // 凌晨

        List<Entry> placeholderData = new ArrayList<>(); // 占位数据，每天一个点

        for (int i = 0; i < listInput.size(); i++) {
            BloodDateModel model = listInput.get(i);
            listDate.add(DateUtils.formatDateTime(model.recordTime, "dd"));
            // A point at y = -1 for every day makes the chart's x range span all days, even when a
            // meal line has gaps or is empty. This keeps each x aligned with its index in
            // listDate.
            placeholderData.add(new Entry(i, -1));

            // -1 is the value requestBloodRecord stores when a reading is absent. A missing
            // reading leaves no point, and the line joins the neighbouring days.
            if (model.emptyValue != -1) {
                emptyData.add(new Entry(i, model.emptyValue));
            }
            if (model.breakfastValue != -1) {
                breakfastData.add(new Entry(i, model.breakfastValue));
            }
            if (model.beforeLunchValue != -1) {
                beforeLunchData.add(new Entry(i, model.beforeLunchValue));
            }
            if (model.lunchValue != -1) {
                lunchData.add(new Entry(i, model.lunchValue));
            }
            if (model.beforeDinnerValue != -1) {
                beforeDinnerData.add(new Entry(i, model.beforeDinnerValue));
            }
            if (model.dinnerValue != -1) {
                dinnerData.add(new Entry(i, model.dinnerValue));
            }
            if (model.beforeSleepValue != -1) {
                beforeSleepData.add(new Entry(i, model.beforeSleepValue));
            }
            if (model.beforeDawnValue != -1) {
                beforeDawnData.add(new Entry(i, model.beforeDawnValue));
            }
        }

        // 将数据添加到数据集中
        LineDataSet fastingDataSet = new LineDataSet(emptyData, "");
        // Styling comes first, then the color for both line and circles. Each color matches the
        // legend chip built in initView for the same slot.
        initDataSet(fastingDataSet);
        fastingDataSet.setColor(getResources().getColor(R.color.line_fasting));
        fastingDataSet.setCircleColor(getResources().getColor(R.color.line_fasting));
        listData.add(fastingDataSet);

        LineDataSet breakfastDataSet = new LineDataSet(breakfastData, "");
        initDataSet(breakfastDataSet);
        breakfastDataSet.setColor(getResources().getColor(R.color.line_after_breakfast));
        breakfastDataSet.setCircleColor(getResources().getColor(R.color.line_after_breakfast));
        listData.add(breakfastDataSet);

        LineDataSet beforeLunchDataSet = new LineDataSet(beforeLunchData, "");
        initDataSet(beforeLunchDataSet);
        beforeLunchDataSet.setColor(getResources().getColor(R.color.line_before_lunch));
        beforeLunchDataSet.setCircleColor(getResources().getColor(R.color.line_before_lunch));
        listData.add(beforeLunchDataSet);

        LineDataSet lunchDataSet = new LineDataSet(lunchData, "");
        initDataSet(lunchDataSet);
        lunchDataSet.setColor(getResources().getColor(R.color.line_after_lunch));
        lunchDataSet.setCircleColor(getResources().getColor(R.color.line_after_lunch));
        listData.add(lunchDataSet);

        LineDataSet beforeDinnerDataSet = new LineDataSet(beforeDinnerData, "");
        initDataSet(beforeDinnerDataSet);
        beforeDinnerDataSet.setColor(getResources().getColor(R.color.line_before_dinner));
        beforeDinnerDataSet.setCircleColor(getResources().getColor(R.color.line_before_dinner));
        listData.add(beforeDinnerDataSet);

        LineDataSet dinnerDataSet = new LineDataSet(dinnerData, "");
        initDataSet(dinnerDataSet);
        dinnerDataSet.setColor(getResources().getColor(R.color.line_after_dinner));
        dinnerDataSet.setCircleColor(getResources().getColor(R.color.line_after_dinner));
        listData.add(dinnerDataSet);

        LineDataSet beforeSleepDataSet = new LineDataSet(beforeSleepData, "");
        initDataSet(beforeSleepDataSet);
        beforeSleepDataSet.setColor(getResources().getColor(R.color.line_before_sleep));
        beforeSleepDataSet.setCircleColor(getResources().getColor(R.color.line_before_sleep));
        listData.add(beforeSleepDataSet);

        LineDataSet beforeDawnDataSet = new LineDataSet(beforeDawnData, "");
        initDataSet(beforeDawnDataSet);
        beforeDawnDataSet.setColor(getResources().getColor(R.color.line_before_dawn));
        beforeDawnDataSet.setCircleColor(getResources().getColor(R.color.line_before_dawn));
        listData.add(beforeDawnDataSet);

        // Added without initDataSet or a color, so it keeps the library defaults.
        LineDataSet placeholderDataSet = new LineDataSet(placeholderData, "");
        listData.add(placeholderDataSet);

        // 绘制
        LineData lineData = new LineData(listData);
        // Clears the chart's touch tracking state before the new data replaces the old.
        chartBlood.resetTracking();
        chartBlood.setData(lineData);
        // 控制X轴上对应的值(标签)
        chartBlood.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // 每格提示一个时间
                if (value < 0 || value >= listDate.size()) {
                    // Positions outside 0..size-1 get no text. Inside that range the cast
                    // truncates, so 2.6 shows the label of entry 2.
                    return "";
                } else {
                    return listDate.get((int) value);
                }
            }
        });
        chartBlood.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Y labels are rounded to one decimal by AppUtils.roundFloat before being turned
                // into text.
                return String.valueOf(AppUtils.roundFloat(value, 1));
            }
        });
        // Redraws now that the data and both formatters are in place.
        chartBlood.invalidate();
    }

    // 统一设置折线数据集的样式
    private void initDataSet(LineDataSet set) {
        // Shared look for the eight meal lines: smoothed horizontal curves, no fill, solid dots of
        // radius 3 and value text of size 11. The caller sets the colors.
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setDrawFilled(false);
        set.setCircleRadius(3f);
        set.setDrawCircleHole(false);
        set.setValueTextSize(11f);
    }

    /**
     * Starts the screen for a result with the given request code, passing the list under the key
     * onCreate reads.
     */
    public static void launch(Activity activity, ArrayList<BloodDateModel> listBloodDateModel, int reuqestCode) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(INTENT_BLOOD_DATE_LIST, listBloodDateModel);
        BaseActivity.launch(activity, intent, BloodStatisticsActivity.class, reuqestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the record screen opened by the title bar triggers a
        // refetch, so the new reading appears. Other results go only to the base class.
        if (requestCode == BloodDataFragment.REQUEST_CODE_RECORD_BLOOD && resultCode == RESULT_OK) {
            requestCurTime();
        }
    }

    /**
     * Posts the window built by requestCurTime as end_time and start_time.
     */
    private void requestBloodRecord(String startTime, String endTime) {
        ApiClient.send(ApiUrls.bloodRecordQueryUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String result) {
                try {
                    LenientJsonObject json = new LenientJsonObject(result);
                    // Only a reply with success true, a data object and a records array changes
                    // anything. Any other shape leaves the current list and chart untouched.
                    if (json.optBoolean("success")) {
                        JSONObject dataJson = json.optJSONObject("data");
                        if (dataJson != null) {
                            JSONArray arr = dataJson.optJSONArray("records");
                            if (arr != null) {
                                // The list is created if none was passed in and cleared otherwise,
                                // so fetched records replace the old ones rather than adding to
                                // them.
                                if (listBloodDateModel == null){
                                    listBloodDateModel = new ArrayList<>();
                                }
                                listBloodDateModel.clear();
                                for (int i = 0; i < arr.length(); i++) {
                                    BloodDateModel model = new BloodDateModel();
                                    JSONObject obj = arr.optJSONObject(i);
                                    model.recordTime = obj.optLong("record_time");
                                    // Each meal value defaults to -1 when its key is missing,
                                    // which is the value initData skips. Levels and ids default to
                                    // 0.
                                    model.emptyValue = (float) obj.optDouble("empty_value",-1);
                                    model.emptyLevel = obj.optInt("empty_level");
                                    model.emptyId = obj.optInt("empty_id");
                                    model.breakfastValue = (float) obj.optDouble("breakfast_value", -1);
                                    model.breakfastLevel = obj.optInt("breakfast_level");
                                    model.breakfastId = obj.optInt("breakfast_id");
                                    model.beforeLunchValue = (float) obj.optDouble("before_lunch_value", -1);
                                    model.beforeLunchLevel = obj.optInt("before_lunch_level");
                                    model.beforeLunchId = obj.optInt("before_lunch_id");
                                    model.lunchValue = (float) obj.optDouble("lunch_value", -1);
                                    model.lunchLevel = obj.optInt("lunch_level");
                                    model.lunchId = obj.optInt("lunch_id");
                                    model.beforeDinnerValue = (float) obj.optDouble("before_dinner_value", -1);
                                    model.beforeDinnerLevel = obj.optInt("before_dinner_level");
                                    model.beforeDinnerId = obj.optInt("before_dinner_id");
                                    model.dinnerValue = (float) obj.optDouble("dinner_value", -1);
                                    model.dinnerLevel = obj.optInt("dinner_level");
                                    model.dinnerId = obj.optInt("dinner_id");
                                    model.beforeSleepValue = (float) obj.optDouble("before_sleep_value", -1);
                                    model.beforeSleepLevel = obj.optInt("before_sleep_level");
                                    model.beforeSleepId = obj.optInt("before_sleep_id");
                                    model.beforeDawnValue = (float) obj.optDouble("before_dawn_value", -1);
                                    model.beforeDawnLevel = obj.optInt("before_dawn_level");
                                    model.beforeDawnId = obj.optInt("before_dawn_id");
                                    listBloodDateModel.add(model);
                                }
                                // Redraws for the current days, even if days changed while the
                                // request was in flight.
                                initData();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored: the list and chart keep their last state.
            @Override
            public void onFailure(Throwable error, String result) {

            }
        }, new RequestParams(new HttpParam[]{
                new HttpParam("end_time", endTime),
                new HttpParam("start_time", startTime)
        }).toString(), true);
    }

    /**
     * First step of every refresh: asks the server for its current time, so the window does not
     * depend on the device clock.
     */
    private void requestCurTime() {
        ApiClient.get(ApiUrls.serverTimeUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String result) {
                try {
                    LenientJsonObject json = new LenientJsonObject(result);
                    if (json.optBoolean("success")) {
                        // The server time is read as a long, and is 0 if missing.
                        long time = json.optLong("data");
                        // The window ends on the server's date and starts days-1 earlier. For
                        // example, days = 7 gives an offset of -6, which covers seven dates
                        // including today.
                        String startTime = DateUtils.getDateAfterDays(time, -days + 1);
                        String endTime = DateUtils.formatDateTime(time, "yyyy-MM-dd");
                        // Chains into the record request; days is read at the moment this reply
                        // arrives.
                        requestBloodRecord(startTime, endTime);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Throwable error, String result) {
            }
        });
    }
}

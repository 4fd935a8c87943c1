/*
 * Draws the user's weight for each pregnancy week as a line between a lower and an upper reference
 * line, and shows a weight increase range as text. onCreateView builds the view once and
 * configures the chart. firstInit and later refresh calls run requestUserWeight, which parses the
 * reply into three Offset lists and calls initData to turn them into chart data. setIncreaseValue
 * may come before or after the view exists: its strings are kept in fields and written to the
 * label either at once or when onCreateView calls refreshView.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.weight;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;


import api.ApiUrls;
import app.model.Offset;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.TextBuilder;

public class WeightCurveFragment extends BaseFragment {

    /**
     * Cached so onCreateView builds and configures the chart only once. Later calls return it
     * unchanged.
     */
    private View rootView;
    private TextView tvWeightRange;
    private TextView tvHowManageWeight;
    private LineChart chartWeight;
    /**
     * Range strings from setIncreaseValue, held until the label exists. refreshView shows them
     * only when both are non-empty.
     */
    private String minIncrease;
    private String maxIncrease;
    /**
     * The user's weights by week, rebuilt from dataList on each reply that has that array.
     */
    private List<Offset> listCurveModel = new ArrayList<>();
    /**
     * Lower and upper reference points, filled together from standardList. Both lists therefore
     * have the same length and matching weeks at each index, and initData reads them in pairs by
     * index.
     */
    private List<Offset> listMinModel = new ArrayList<>();
    private List<Offset> listMaxModel = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_weight_curve, container, false);
        tvWeightRange = rootView.findViewById(R.id.tvWeightRange);
        tvHowManageWeight = rootView.findViewById(R.id.tvHowManageWeight);
        chartWeight = rootView.findViewById(R.id.chartWeight);

        tvHowManageWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.launch(getContext(), WeightHelpActivity.class);
            }
        });

        // Chart styling: no background grid, description, border, right axis or legend, and dashed
        // grid lines on the bottom x axis and the left axis.
        chartWeight.setDrawGridBackground(false);
        chartWeight.getDescription().setEnabled(false);
        chartWeight.setDrawBorders(false);

        chartWeight.getAxisLeft().setEnabled(true);
        chartWeight.getAxisRight().setEnabled(false);

        chartWeight.getXAxis().setDrawAxisLine(true);
        chartWeight.getXAxis().setDrawGridLines(true);
        chartWeight.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chartWeight.getXAxis().enableGridDashedLine(10f, 10f, 0f);
        chartWeight.getXAxis().setTextColor(getResources().getColor(R.color.chart_label_color));
        chartWeight.getXAxis().setGridColor(getResources().getColor(R.color.monitor_hori_thin_line));

        chartWeight.getAxisLeft().setDrawGridLines(true);
        chartWeight.getAxisLeft().setDrawZeroLine(true);
        // The left axis is fixed at 35 to 80 whatever the data holds. Forcing 10 labels spaces
        // them (80 - 35) / 9 = 5 apart, giving 35, 40 and so on up to 80.
        chartWeight.getAxisLeft().setAxisMinimum(35.0F);
        chartWeight.getAxisLeft().setAxisMaximum(80.0F);
        chartWeight.getAxisLeft().setLabelCount(10, true);
        // Moves the left labels 16 units away from the axis line.
        chartWeight.getAxisLeft().setXOffset(16.0F);
        chartWeight.getAxisLeft().enableGridDashedLine(10f, 10f, 0f);
        chartWeight.getAxisLeft().setTextColor(getResources().getColor(R.color.chart_label_color));
        chartWeight.getAxisLeft().setZeroLineColor(getResources().getColor(R.color.monitor_hori_thin_line));

        chartWeight.setTouchEnabled(true);
        chartWeight.setDragEnabled(true);
        // Scaling gestures are off, but the chart starts zoomed 2x along x only. About half of the
        // 13 to 40 week span is visible, and dragging pans across the rest.
        chartWeight.setScaleEnabled(false);

        chartWeight.zoom(2.0F, 1.0F, 0.0F, 0.0F);
        chartWeight.setPinchZoom(true);

        chartWeight.getLegend().setEnabled(false);

        // Applies increase values that setIncreaseValue stored before this view existed.
        refreshView();

        return rootView;
    }

    @Override
    public void firstInit() {
        requestUserWeight();
    }


    /**
     * Does nothing while isFirst is true, leaving the first load to firstInit. After that, each
     * call requests and redraws again.
     */
    public void refresh() {
        if (isFirst == true) {
            return;
        }
        requestUserWeight();
    }

    /**
     * Stores the strings and shows them at once if the label already exists. Otherwise
     * onCreateView's refreshView shows them later.
     */
    public void setIncreaseValue(String minIncrease, String maxIncrease) {
        this.minIncrease = minIncrease;
        this.maxIncrease = maxIncrease;
        if (tvWeightRange != null) {
            refreshView();
        }
    }

    /**
     * Rebuilds the chart from the three lists. The lower and upper lines are drawn in the
     * exception colour with no circles, the user's line is green with circles, and no values are
     * drawn as text.
     */
    private void initData() {
        chartWeight.getXAxis().setLabelCount(6, false);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        ArrayList<Entry> entryMinList = new ArrayList<>();
        ArrayList<Entry> entryMaxList = new ArrayList<>();
        ArrayList<Entry> entryDataList = new ArrayList<>();
        // Loops over the lower list's size and reads the upper list at the same index, relying on
        // both lists being filled in the same loop.
        for (int i = 0; i < listMinModel.size(); i++) {
            Offset modelMin = listMinModel.get(i);
            Offset modelMax = listMaxModel.get(i);

            Entry entryMin = new Entry(modelMin.pregnantWeek, modelMin.weight);
            Entry entryMax = new Entry(modelMax.pregnantWeek, modelMax.weight);
            entryMinList.add(entryMin);
            entryMaxList.add(entryMax);
        }

        // User points use pregnantWeek as x and weight as y, in reply order.
        for (int i = 0; i < listCurveModel.size(); i++) {
            Offset model = listCurveModel.get(i);
            Entry entryData = new Entry(model.pregnantWeek, model.weight);
            entryDataList.add(entryData);
        }

        //折线初始化
        LineDataSet minDataSet = new LineDataSet(entryMinList, "");
        minDataSet.setMode(LineDataSet.Mode.LINEAR);
        minDataSet.setDrawFilled(false);

        minDataSet.setDrawCircles(false);
        minDataSet.setDrawCircleHole(false);
        // Zero text size, together with setDrawValues(false) below, keeps point values from being
        // printed.
        minDataSet.setValueTextSize(0.0F);
        minDataSet.setColor(getResources().getColor(R.color.color_exception));
        minDataSet.setCircleColor(getResources().getColor(R.color.color_exception));
        dataSets.add(minDataSet);

        //折线初始化
        LineDataSet maxDataSet = new LineDataSet(entryMaxList, "");
        maxDataSet.setMode(LineDataSet.Mode.LINEAR);
        maxDataSet.setDrawFilled(false);

        maxDataSet.setDrawCircles(false);
        maxDataSet.setDrawCircleHole(false);
        maxDataSet.setValueTextSize(0.0F);
        maxDataSet.setColor(getResources().getColor(R.color.color_exception));
        maxDataSet.setCircleColor(getResources().getColor(R.color.color_exception));
        dataSets.add(maxDataSet);

        //折线初始化
        LineDataSet dataSet = new LineDataSet(entryDataList, "");
        dataSet.setMode(LineDataSet.Mode.LINEAR);
        dataSet.setDrawFilled(false);

        // Only the user's line draws circles, 4.5 in radius and without holes, so each recorded
        // week is marked.
        dataSet.setCircleRadius(4.5F);
        dataSet.setDrawCircles(true);
        dataSet.setDrawCircleHole(false);
        dataSet.setValueTextSize(0.0F);
        dataSet.setColor(getResources().getColor(R.color.color_green_ring));
        dataSet.setCircleColor(getResources().getColor(R.color.color_green_ring));
        dataSets.add(dataSet);

        // create a data object with the data sets
        LineData data = new LineData(dataSets);

        data.setDrawValues(false);

        chartWeight.resetTracking();
        // set data
        chartWeight.setData(data);

        // The x axis is fixed to weeks 13 to 40 whatever the data contains.
        chartWeight.getXAxis().setAxisMinimum(13.0F);
        chartWeight.getXAxis().setAxisMaximum(40.0F);

        chartWeight.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                StringBuilder builder = new StringBuilder();
                // The int cast drops the fraction from each label, so 27.8 shows as 27.
                return TextBuilder.appendAndBuild(builder, (int) value, "");
            }
        });

        chartWeight.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Left axis labels go through AppUtils.roundToInt, so they show as whole numbers.
                return String.valueOf(AppUtils.roundToInt(value));
            }
        });

        // Redraws with the new data and axis settings.
        chartWeight.invalidate();
    }

    private void refreshView() {
        // Leaves the label unchanged unless both values are non-empty.
        if (AppUtils.isEmptyOrNull(minIncrease) || AppUtils.isEmptyOrNull(maxIncrease)) {
            return;
        }
        // For example, 11.5 and 16 show as 11.5~16kg.
        tvWeightRange.setText(minIncrease + "~" + maxIncrease + "kg");
    }

    private void requestUserWeight() {

        // The loading dialog is closed on every path. The finally block covers each success
        // branch, including the early return, and onFailure closes it itself.
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.send(ApiUrls.weightStatisticsUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    // A reply that comes after the user left draws nothing.
                    if (!isAdded()) {
                        return;
                    }
                    JSONObject jsonObject = new LenientJsonObject(response);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject obj = jsonObject.optJSONObject("data");
                        if (obj != null) {
                            JSONArray dataList = obj.optJSONArray("dataList");
                            if (dataList != null) {
                                // Each list is cleared only when its array is present, so a reply
                                // without dataList keeps the previous user points.
                                listCurveModel.clear();
                                for (int i = 0; i < dataList.length(); i++) {
                                    Offset model = new Offset();
                                    JSONObject objModel = dataList.optJSONObject(i);
                                    model.pregnantWeek = (float)objModel.optDouble("pregnant_week");
                                    model.weight = (float)objModel.optDouble("weight");
                                    listCurveModel.add(model);
                                }
                            }

                            // Each standard entry yields two Offsets with the same week: one holds
                            // min_weight for the lower line and one holds max_weight for the upper
                            // line.
                            JSONArray standardList = obj.optJSONArray("standardList");
                            if (standardList != null) {
                                listMinModel.clear();
                                listMaxModel.clear();
                                for (int i = 0; i < standardList.length(); i++) {
                                    Offset model = new Offset();

                                    JSONObject objModel = standardList.optJSONObject(i);
                                    model.pregnantWeek = (float)objModel.optDouble("pregnant_week");
                                    model.weight = (float)objModel.optDouble("min_weight");
                                    listMinModel.add(model);
                                    Offset model1 = new Offset();

                                    model1.pregnantWeek = (float)objModel.optDouble("pregnant_week");
                                    model1.weight = (float)objModel.optDouble("max_weight");
                                    listMaxModel.add(model1);
                                }
                            }
                        }
                        // Runs for any successful reply, even one without data, and redraws
                        // whatever the lists hold.
                        initData();
                    } else if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                        DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    // A parse error shows the same time_out message as a failed request.
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }

            }

            @Override
            public void onFailure(Throwable e, String response) {
                // Closes the dialog before the toast, because no finally block covers this path.
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams().toString(), true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Shows one user's daily diet guide: a profile header, meal plan, calorie pie charts, nutrient
 * shares, static exercise and monitoring advice, and buttons for a clinic service. firstInit calls
 * requestRecipe, whose callback fills views that onCreateView bound once and kept in fields.
 * initFoodRatio and initMaterial turn parts of that response into charts. A separate order check,
 * through setOrderValue and requestValidOrder, sets isOrderValue and doctorModel. Those two fields
 * decide the label, width and target of the consult button and whether the purchase button shows.
 * showTable opens an index dialog whose entries scroll svGuideToday to a section.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.bloodsugar.disease.BloodManageActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.disease.DoctorListActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.BuyTestPaperActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;

import api.ApiUrls;
import app.model.DoctorModel;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.SpanUtils;

/**
 * The fragment keeps one view hierarchy for its whole life, so network callbacks and setOrderValue
 * can write to the bound view fields at any time after onCreateView has run.
 */
public class GuideTodayFragment extends BaseFragment {
    /**
     * Labels for the food-ratio chart, matched to the statistics array by position: item i of the
     * array gets foodType[i] as its label prefix.
     */
    private final String[] foodType = {
            "谷物类", "肉蛋类", "大豆类", "奶类", "蔬菜类", "水果类", "油脂类"
    };
    /**
     * Slice colours for the food-ratio chart, given to the data set in the same order as foodType,
     * so slice i takes colour i and the label and colour stay paired.
     */
    private final int[] foodRatioColor = {
            Color.rgb(0xff, 0x84, 0x5e),
            Color.rgb(0xf0, 0x6f, 0xa0),
            Color.rgb(0x99, 0x88, 0xc3),
            Color.rgb(0xae, 0x9b, 0xdc),
            Color.rgb(0xbc, 0xdb, 0x63),
            Color.rgb(0xff, 0xdb, 0x58),
            Color.rgb(0xff, 0xae, 0x61)
    };

    /**
     * Root of the inflated layout, cached so onCreateView can hand back the same tree on later
     * calls; callbacks test it for null before touching any bound view.
     */
    private View rootView;
    private SimpleDraweeView ivAvatar;
    private ScrollView svGuideToday;
    private ConstraintLayout layoutNutritionTitle;
    private TextView tvUserName, tvPregnantWeek, tvHeightValue, tvWeightValue, tvBMIValue, tvRecipeDesc;
    private TextView tvBreakfast, tvBreakfastValue, tvBreakfastAdd, tvBreakfastAddValue, tvLunch, tvLunchValue, tvLunchAdd, tvLunchAddValue, tvDinner, tvDinnerValue,
            tvDinnerAdd, tvDinnerAddValue, tvFullDayOil, tvFullDayOilValue, tvFullDaySalt, tvFullDaySaltValue;
    private PieChart chartFoodRatio, chartMaterial;
    private TextView tvCarbohydratePercent, tvProteinPercent, tvFatPercent, tvCarbohydrateValue, tvProteinValue, tvFatValue, tvTotalHeat;
    private TextView tvTable, tvOutpatient, tvBuyTestPaper;
    private TextView tvSportPrecautionContent, tvSportAvoidContentOne, tvSportAvoidContentTwo;
    private TextView tvGuideMonitorContentOne, tvGuideMonitorContentTwo;
    private TextView tvGuideAttentionContentOne, tvGuideAttentionContentTwo;

    /**
     * True when the user holds a valid order; it chooses the consult button's text, width and
     * click target, and whether the purchase button is shown.
     */
    private boolean isOrderValue;
    /**
     * Order details from setOrderValue or requestValidOrder; its pkgShowType picks between the
     * test-paper and blood-package purchase paths.
     */
    private DoctorModel doctorModel;
    /**
     * When set and the order is valid, tapping the consult button closes the host activity instead
     * of opening ConsultActivity.
     */
    private boolean isFromConsult = false;
    public void setFromConsult(boolean isFromConsult) {
        this.isFromConsult = isFromConsult;
    }
    /**
     * Passed unchanged to ConsultActivity.launch when the consult button opens a consultation.
     */
    private boolean isFromBlood = false;
    public void setFromBlood(boolean isFromBlood) {
        this.isFromBlood = isFromBlood;
    }

    /**
     * Builds the calorie-per-food-group pie from the server's statistics list; each item gives its
     * heat_quantity as slice size and as text in the slice label.
     */
    private void initFoodRatio(JSONArray array) {
        // With percent values on, the numbers drawn outside each slice are shares of the total
        // heat, not the raw kcal, which appear only in the entry label.
        chartFoodRatio.setUsePercentValues(true);

        Description description = chartFoodRatio.getDescription();
        description.setEnabled(false);

        chartFoodRatio.setDragDecelerationFrictionCoef(0.95f);

        // Side padding leaves room for the long labels and value lines drawn outside the slices;
        // top and bottom get none.
        chartFoodRatio.setExtraLeftOffset(20.f);
        chartFoodRatio.setExtraTopOffset(0.f);
        chartFoodRatio.setExtraRightOffset(20.f);
        chartFoodRatio.setExtraBottomOffset(0.f);
        chartFoodRatio.setTransparentCircleColor(Color.BLUE);
        chartFoodRatio.setTransparentCircleAlpha(110);

        // Hole and transparent-circle radii are set here, but setDrawHoleEnabled(false) below
        // switches the hole off, so the chart draws as a full pie.
        chartFoodRatio.setHoleRadius(58f);
        chartFoodRatio.setTransparentCircleRadius(61f);

        chartFoodRatio.setEntryLabelColor(getResources().getColor(R.color.colorSecondTitle));
        chartFoodRatio.setEntryLabelTextSize(11f);

        // Starting at -90 degrees puts the first slice, foodType[0], at the top of the circle
        // instead of the right edge.
        chartFoodRatio.setRotationAngle(-90);
        chartFoodRatio.setRotationEnabled(true);
        chartFoodRatio.setHighlightPerTapEnabled(true);
        chartFoodRatio.setDrawHoleEnabled(false);

        chartFoodRatio.getLegend().setEnabled(false);

        ArrayList<PieEntry> entries = new ArrayList<>();

        // One entry per array item, in server order; the index also picks the foodType label, so
        // the server must send the groups in the same order as foodType.
        for (int i = 0; i < array.length(); i++) {
            // optDouble with no fallback gives NaN when heat_quantity is missing, and the float
            // cast keeps it NaN.
            float heat = (float) array.optJSONObject(i).optDouble("heat_quantity");
            // "0.##" keeps at most two decimals and drops trailing zeros: heat 312.456 prints as
            // "312.46", 150.0 as "150".
            NumberFormat formatter = new DecimalFormat("0.##");
            String heatStr = formatter.format(heat);
            // The entry value sets slice size; the label joins the group name, a space, the
            // formatted heat and "Kcal", for example foodType[0] + " 312.46Kcal".
            entries.add(new PieEntry(heat, foodType[i] + " " + heatStr + "Kcal"));
        }

        // An empty data-set label is fine here because the legend is disabled above.
        PieDataSet dataSet = new PieDataSet(entries, "");
        // The shared colour array is given to the data set as is; colours repeat in order if there
        // are more entries than colours.
        int[] colors = foodRatioColor;
        dataSet.setColors(colors);
        // slice and value line styling
        dataSet.setSliceSpace(0.f);
        // The value line starts at the slice edge, runs out for Part1Length, then bends for
        // Part2Length to reach the outside value text.
        dataSet.setValueLinePart1OffsetPercentage(100.f);
        dataSet.setValueLinePart1Length(1.f);
        dataSet.setValueLinePart2Length(1.5f);
        dataSet.setValueLineColor(getResources().getColor(R.color.colorSecondTitle));
        // OUTSIDE_SLICE draws the percent values beyond the pie on the value lines styled above,
        // instead of inside the slices.
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        // setData replaces any earlier data, so calling this again with a new response redraws the
        // chart rather than adding to it.
        PieData data = new PieData(dataSet);
        chartFoodRatio.setData(data);
        // clear highlighted values
        chartFoodRatio.highlightValues(null);
        chartFoodRatio.invalidate();
        chartFoodRatio.invalidate();
    }

    /**
     * Draws the three-slice macronutrient pie; values holds, in order, the carbohydrate, protein
     * and fat shares and must line up with the three colours set below.
     */
    private void initMaterial(float[] values) {
        // Percent mode shows each value's share of the sum, so fractions such as 0.55, 0.20 and
        // 0.25 show as 55%, 20% and 25%.
        chartMaterial.setUsePercentValues(true);

        Description description = chartMaterial.getDescription();
        description.setEnabled(false);

        chartMaterial.setDragDecelerationFrictionCoef(0.95f);

        // Entry labels are turned off, and the entries carry no label anyway; the matching text
        // views beside the chart name the nutrients.
        chartMaterial.setDrawEntryLabels(false);

        chartMaterial.setRotationAngle(-90);
        chartMaterial.setRotationEnabled(true);
        chartMaterial.setHighlightPerTapEnabled(true);
        chartMaterial.setDrawHoleEnabled(false);

        chartMaterial.getLegend().setEnabled(false);
        ArrayList<PieEntry> entries = new ArrayList<>();
        // One unlabeled entry per value; an empty array gives a chart with no slices.
        for (int i = 0; i < values.length; i++) {
            entries.add(new PieEntry(values[i]));
        }

        PieDataSet dataSet = new PieDataSet(entries, "");
        // Colour order carbohydrate, protein, fat must match the value order built in
        // requestRecipe.
        int[] colors = new int[]{getResources().getColor(R.color.color_carbohydrate)
        , getResources().getColor(R.color.color_protein)
        , getResources().getColor(R.color.color_fat)};
        dataSet.setColors(colors);
        // slice and value line styling
        dataSet.setSliceSpace(0.f);
        dataSet.setValueLinePart1OffsetPercentage(100.f);
        dataSet.setValueLinePart1Length(1.f);
        dataSet.setValueLinePart2Length(1.5f);
        dataSet.setValueLineColor(getResources().getColor(R.color.colorSecondTitle));
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        PieData data = new PieData(dataSet);
        chartMaterial.setData(data);
        // clear highlighted values
        chartMaterial.highlightValues(null);
        chartMaterial.invalidate();
        chartMaterial.invalidate();
    }

    /**
     * Fetches the user's recipe and statistics and fills the profile header, meal plan, both
     * charts and the nutrient figures on the main thread.
     */
    private void requestRecipe() {
        // The loading dialog stays until the success handler's finally block or the failure
        // handler cancels it.
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        // The handler is a MainLooperHandler and its callbacks write straight to views, so they
        // are meant to run on the main thread.
        ApiClient.send(ApiUrls.sugarRecipeUserUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                // If the view tree was never built, every bound field is null, so the response is
                // dropped before any setText call.
                if (rootView == null) return;
                try {
                    LenientJsonObject jsonResponse = new LenientJsonObject(response);
                    // success false sends control to the else branch further down, which shows the
                    // server's msg or a generic time-out text.
                    boolean isSuccess = jsonResponse.optBoolean("success");
                    if (isSuccess) {
                        JSONObject data = jsonResponse.optJSONObject("data");
                        if (data != null) {
                            // Each block of data is optional: a missing personalInfo, recipe or
                            // sd_config object skips only its own views and leaves the rest to
                            // fill.
                            JSONObject personalInfo = data.optJSONObject("personalInfo");
                            if (personalInfo != null) {
                                ivAvatar.setImageURI(personalInfo.optString("user_icon"));
                                tvUserName.setText(personalInfo.optString("name"));
                                // The week field is shown with a day unit appended; height and
                                // weight get cm and kg, and BMI is shown as sent.
                                tvPregnantWeek.setText(personalInfo.optString("week") + "天");
                                tvHeightValue.setText(personalInfo.optString("height") + "cm");
                                tvWeightValue.setText(personalInfo.optString("weight") + "kg");
                                tvBMIValue.setText(personalInfo.optString("bmi"));
                            }

                            // Meal headings are set with setText here, and the sd_config block
                            // later appends a time line to the same views; that order matters,
                            // since a setText after the append would erase the times.
                            JSONObject recipe = data.optJSONObject("recipe");
                            Resources res = getResources();
                            if (recipe != null) {
                                tvRecipeDesc.setText(recipe.optString("description"));
                                // Each heading is a string resource styled through SpanUtils with
                                // the first-title colour and size 13, bold flag true; the value
                                // view next to it gets the plain recipe text.
                                SpannableString breakfast = new SpannableString(getString(R.string.breakfast));
                                SpanUtils.setTextStyle(breakfast, res.getColor(R.color.colorFirstTitle), getContext(), 13, true, null);
                                tvBreakfast.setText(breakfast);
                                tvBreakfastValue.setText(recipe.optString("breakfast"));
                                SpannableString breakfastAdd = new SpannableString(getString(R.string.breakfast_add));
                                SpanUtils.setTextStyle(breakfastAdd, res.getColor(R.color.colorFirstTitle), getContext(), 13, true, null);
                                tvBreakfastAdd.setText(breakfastAdd);
                                tvBreakfastAddValue.setText(recipe.optString("breakfast_add"));
                                SpannableString lunch = new SpannableString(getString(R.string.lunch));
                                SpanUtils.setTextStyle(lunch, res.getColor(R.color.colorFirstTitle), getContext(), 13, true, null);
                                tvLunch.setText(lunch);
                                tvLunchValue.setText(recipe.optString("lunch"));
                                SpannableString lunchAdd = new SpannableString(getString(R.string.lunch_add));
                                SpanUtils.setTextStyle(lunchAdd, res.getColor(R.color.colorFirstTitle), getContext(), 13, true, null);
                                tvLunchAdd.setText(lunchAdd);
                                tvLunchAddValue.setText(recipe.optString("lunch_add"));
                                SpannableString dinner = new SpannableString(getString(R.string.dinner));
                                SpanUtils.setTextStyle(dinner, res.getColor(R.color.colorFirstTitle), getContext(), 13, true, null);
                                tvDinner.setText(dinner);
                                tvDinnerValue.setText(recipe.optString("dinner"));
                                SpannableString dinnerAdd = new SpannableString(getString(R.string.dinner_add));
                                SpanUtils.setTextStyle(dinnerAdd, res.getColor(R.color.colorFirstTitle), getContext(), 13, true, null);
                                tvDinnerAdd.setText(dinnerAdd);
                                tvDinnerAddValue.setText(recipe.optString("dinner_add"));
                                SpannableString fullDayOil = new SpannableString(getString(R.string.full_day_oil));
                                SpanUtils.setTextStyle(fullDayOil, res.getColor(R.color.colorFirstTitle), getContext(), 13, true, null);
                                tvFullDayOil.setText(fullDayOil);
                                tvFullDayOilValue.setText(recipe.optString("full_day_oil"));
                                SpannableString fullDaySalt = new SpannableString(getString(R.string.full_day_salt));
                                // The salt heading uses size 12 where every other heading here
                                // uses 13.
                                SpanUtils.setTextStyle(fullDaySalt, res.getColor(R.color.colorFirstTitle), getContext(), 12, true, null);
                                tvFullDaySalt.setText(fullDaySalt);
                                tvFullDaySaltValue.setText(recipe.optString("full_day_salt"));
                            }

                            // The food-ratio chart is drawn only when statisticsList is present;
                            // otherwise the chart keeps its earlier state.
                            JSONArray statisticsList = data.optJSONArray("statisticsList");
                            if (statisticsList != null) initFoodRatio(statisticsList);

                            // Same "0.##" rule as the charts: a carbohydrate share of 0.5567 gives
                            // 55.67, printed as "55.67%".
                            DecimalFormat formatter = new DecimalFormat("0.##");
                            // The three shares come as fractions of 1 and are multiplied by 100
                            // only for display; a missing key reads as NaN since no fallback is
                            // given here.
                            float CBRatio = (float) data.optDouble("carbohydrate_heat_percent");
                            float PRatio = (float) data.optDouble("protein_percent");
                            float FRatio = (float) data.optDouble("fat_percent");
                            // Percent text and the gram text beside it come from separate keys;
                            // the grams go through AppUtils.roundToInt with 0 as fallback for a
                            // missing key.
                            tvCarbohydratePercent.setText(formatter.format(CBRatio * 100) + "%");
                            tvCarbohydrateValue.setText(AppUtils.roundToInt((float) data.optDouble("carbohydrate_weight", 0)) + "克");
                            tvProteinPercent.setText(formatter.format(PRatio * 100) + "%");
                            tvProteinValue.setText(AppUtils.roundToInt((float) data.optDouble("protein_heat_weight", 0)) + "克");
                            tvFatPercent.setText(formatter.format(FRatio * 100) + "%");
                            tvFatValue.setText(AppUtils.roundToInt((float) data.optDouble("fat_weight", 0)) + "克");
                            // Total heat is shown as a bare rounded number; the empty-string
                            // concatenation turns whatever roundToInt returns into text.
                            tvTotalHeat.setText(AppUtils.roundToInt((float) data.optDouble("total_heat_quantity", 0)) + "");
                            // The same three share keys are read again, in the carbohydrate,
                            // protein, fat order that initMaterial's colours expect.
                            initMaterial(new float[]{(float) data.optDouble("carbohydrate_heat_percent")
                                    , (float) data.optDouble("protein_percent"), (float) data.optDouble("fat_percent")});

                            // sd_config holds the time of each meal; each one is added to its
                            // heading view as a smaller, non-bold second line.
                            JSONObject sdConfig = data.optJSONObject("sd_config");
                            if (sdConfig != null) {
                                // The leading newline puts the time on its own line under the
                                // heading text set in the recipe block.
                                SpannableString breakfastTime = new SpannableString("\n" + sdConfig.optString("breakfast_time"));
                                SpanUtils.setTextStyle(breakfastTime, res.getColor(R.color.colorFirstTitle), getContext(), 11, false, null);
                                // append keeps the heading spans already set and adds the new span
                                // after them; only the six meal headings get times, not the oil
                                // and salt ones.
                                tvBreakfast.append(breakfastTime);
                                SpannableString breakfastAddTime = new SpannableString("\n" + sdConfig.optString("breakfast_add_time"));
                                SpanUtils.setTextStyle(breakfastAddTime, res.getColor(R.color.colorFirstTitle), getContext(), 11, false, null);
                                tvBreakfastAdd.append(breakfastAddTime);
                                SpannableString lunchTime = new SpannableString("\n" + sdConfig.optString("lunch_time"));
                                SpanUtils.setTextStyle(lunchTime, res.getColor(R.color.colorFirstTitle), getContext(), 11, false, null);
                                tvLunch.append(lunchTime);
                                SpannableString lunchAddTime = new SpannableString("\n" + sdConfig.optString("lunch_add_time"));
                                SpanUtils.setTextStyle(lunchAddTime, res.getColor(R.color.colorFirstTitle), getContext(), 11, false, null);
                                tvLunchAdd.append(lunchAddTime);
                                SpannableString dinnerTime = new SpannableString("\n" + sdConfig.optString("dinner_time"));
                                SpanUtils.setTextStyle(dinnerTime, res.getColor(R.color.colorFirstTitle), getContext(), 11, false, null);
                                tvDinner.append(dinnerTime);
                                SpannableString dinnerAddTime = new SpannableString("\n" + sdConfig.optString("dinner_add_time"));
                                SpanUtils.setTextStyle(dinnerAddTime, res.getColor(R.color.colorFirstTitle), getContext(), 11, false, null);
                                tvDinnerAdd.append(dinnerAddTime);
                            }
                        }
                    } else {
                        // An empty or missing msg falls back to the generic time-out string so the
                        // user always gets some toast.
                        String errorMsg = jsonResponse.optString("msg");
                        if (!TextUtils.isEmpty(errorMsg))
                            DialogUtils.showToast(getContext(), errorMsg, Toast.LENGTH_SHORT);
                        else
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    // Malformed JSON gets the same time-out toast as a failed request; the finally
                    // below still closes the loading dialog.
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // finally runs on success, on the error branch and after a JSONException, so
                    // the loading dialog is closed on every path past the null check.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                // Failure handling mirrors the success path: skip when no views exist, otherwise
                // toast and close the loading dialog.
                if (rootView == null) return;
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();

            }
        }, new RequestParams(System.currentTimeMillis(), true).toString(), true);
    }

    /**
     * Asks the server whether the user holds a valid order and, if so, builds a DoctorModel and
     * hands it to setOrderValue, which updates the buttons.
     */
    private void requestValidOrder() {
        ApiClient.send(ApiUrls.sugarRecipeValidOrderUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    LenientJsonObject jsonResponse = new LenientJsonObject(response);
                    boolean isSuccess = jsonResponse.optBoolean("success");
                    // When success is false, isOrderValue and doctorModel keep their previous
                    // values.
                    if (isSuccess) {
                        JSONObject data = jsonResponse.optJSONObject("data");
                        // A new model is assigned even when data is null, so after a successful
                        // reply doctorModel is non-null whichever branch runs.
                        doctorModel = new DoctorModel();
                        if (data != null) {
                            doctorModel.dietitianId = data.optString("dietitian_id");
                            doctorModel.pkgShowType = data.optInt("pkg_show_type");
                            doctorModel.id = data.optInt("doctor_id");
                            doctorModel.userName = data.optString("doctor_name");
                            doctorModel.orderId = data.optString("id");
                            // setOrderValue sets the same field again; passing a non-null model
                            // means it updates the views instead of calling back into
                            // requestValidOrder.
                            isOrderValue = true;
                            setOrderValue(true, doctorModel);
                        } else {
                            // Without data the flag is cleared, but the buttons are not
                            // re-rendered here; they keep whatever state was last applied.
                            isOrderValue = false;
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Opens the index dialog; tapping an entry scrolls the main scroll view to that section, then
     * closes the dialog.
     */
    private void showTable() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_guide_table, null, false);
        CustomDialog dialog = new CustomDialog(getContext(), view);
        // -1 is MATCH_PARENT for both width and height, so the index dialog fills the window; it
        // is set after show().
        dialog.getWindow().setLayout(-1, -1);
        dialog.show();

        TextView tvNutritionGuide = view.findViewById(R.id.tvNutritionGuide);
        TextView tvSportPrecaution = view.findViewById(R.id.tvPregnantSportTherapy);
        TextView tvSportPrecautionThree = view.findViewById(R.id.tvPregnantSportTime);
        TextView tvSportPrecautionFour = view.findViewById(R.id.tvPregnantSportPrecaution);
        TextView tvSportAvoid = view.findViewById(R.id.tvPregnantSportAvoid);
        TextView tvSportStopSignal = view.findViewById(R.id.tvStopSportSignal);
        TextView tvSportNotSuitable = view.findViewById(R.id.tvUnsuitableSport);
        TextView tvGuideMonitor = view.findViewById(R.id.tvGuideMonitor);
        TextView tvGuideAttention = view.findViewById(R.id.tvAttention);

        // Synthetic bold on the paint makes these nine section titles look bold without swapping
        // the typeface.
        tvNutritionGuide.getPaint().setFakeBoldText(true);
        tvSportPrecaution.getPaint().setFakeBoldText(true);
        tvSportPrecautionThree.getPaint().setFakeBoldText(true);
        tvSportPrecautionFour.getPaint().setFakeBoldText(true);
        tvSportAvoid.getPaint().setFakeBoldText(true);
        tvSportStopSignal.getPaint().setFakeBoldText(true);
        tvSportNotSuitable.getPaint().setFakeBoldText(true);
        tvGuideMonitor.getPaint().setFakeBoldText(true);
        tvGuideAttention.getPaint().setFakeBoldText(true);

        // One listener for every entry: the switch picks a scroll target, and every click, matched
        // or not, ends with dialog.cancel().
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids come from views in the dialog, while the scroll targets are looked up in
                // rootView, so each case maps a dialog entry to a view in the main layout.
                switch (v.getId()) {
                    case R.id.tvNutritionGuide:
                        // For these first four cases the target's own top is used as the scroll
                        // offset.
                        svGuideToday.scrollTo(0, layoutNutritionTitle.getTop());
                        break;
                    case R.id.tvRecipeToday:
                        svGuideToday.scrollTo(0, rootView.findViewById(R.id.tvRecipeToday).getTop());
                        break;
                    case R.id.tvFoodRatio:
                        svGuideToday.scrollTo(0, rootView.findViewById(R.id.tvFoodRatioToday).getTop());
                        break;
                    case R.id.tvMaterialRatio:
                        svGuideToday.scrollTo(0, rootView.findViewById(R.id.layoutMaterialRatio).getTop());
                        break;
                    case R.id.tvPregnantSportTherapy:
                        // getTop is measured from the view's parent, so for views inside a nested
                        // LinearLayout the parent's top is added: parent at 800 px and child at 40
                        // px gives a scroll to 840 px.
                        int sportPrecautionTop = rootView.findViewById(R.id.tvPregnantSport).getTop();
                        int linearTop = ((LinearLayout) rootView.findViewById(R.id.tvPregnantSport).getParent()).getTop();
                        // scrollTo jumps at once, with no animation; the ScrollView limits the
                        // offset to its scrollable range.
                        svGuideToday.scrollTo(0, linearTop + sportPrecautionTop);
                        break;
                    case R.id.tvPregnantSportTime:
                        int sportPrecautionThreeTop = rootView.findViewById(R.id.tvPregnantSportTime).getTop();
                        int linearTopThree = ((LinearLayout) rootView.findViewById(R.id.tvPregnantSportTime).getParent()).getTop();
                        svGuideToday.scrollTo(0, linearTopThree + sportPrecautionThreeTop);
                        break;
                    case R.id.tvPregnantSportPrecaution:
                        // This entry scrolls to tvSportPrecaution in the main layout, a different
                        // id from the dialog entry that was tapped.
                        int sportPrecautionFourTop = rootView.findViewById(R.id.tvSportPrecaution).getTop();
                        int linearTopFour = ((LinearLayout) rootView.findViewById(R.id.tvSportPrecaution).getParent()).getTop();
                        svGuideToday.scrollTo(0, linearTopFour + sportPrecautionFourTop);
                        break;
                    case R.id.tvPregnantSportAvoid:
                        int sportAvoidTop = rootView.findViewById(R.id.tvSportAvoid).getTop();
                        int linearTopAvoid = ((LinearLayout) rootView.findViewById(R.id.tvSportAvoid).getParent()).getTop();
                        svGuideToday.scrollTo(0, linearTopAvoid + sportAvoidTop);
                        break;
                    case R.id.tvStopSportSignal:
                        int sportStopSignalTop = rootView.findViewById(R.id.tvStopSportSignal).getTop();
                        int linearTopStopSignal = ((LinearLayout) rootView.findViewById(R.id.tvStopSportSignal).getParent()).getTop();
                        svGuideToday.scrollTo(0, linearTopStopSignal + sportStopSignalTop);
                        break;
                    case R.id.tvUnsuitableSport:
                        int sportNotSuitableTop = rootView.findViewById(R.id.tvUnsuitableSport).getTop();
                        int linearTopNotSuitable = ((LinearLayout) rootView.findViewById(R.id.tvUnsuitableSport).getParent()).getTop();
                        svGuideToday.scrollTo(0, linearTopNotSuitable + sportNotSuitableTop);
                        break;
                    case R.id.tvGuideMonitor:
                        // The monitoring and attention sections are located by their icon views,
                        // with the icon's parent top added as in the cases above.
                        int guideMonitorTop = rootView.findViewById(R.id.ivGuideMonitor).getTop();
                        int linearTopGuideMonitor = ((LinearLayout) rootView.findViewById(R.id.ivGuideMonitor).getParent()).getTop();
                        svGuideToday.scrollTo(0, linearTopGuideMonitor + guideMonitorTop);
                        break;
                    case R.id.tvAttention:
                        int guideAttentionTop = rootView.findViewById(R.id.ivGuideAttention).getTop();
                        int linearTopGuideAttention = ((LinearLayout) rootView.findViewById(R.id.ivGuideAttention).getParent()).getTop();
                        svGuideToday.scrollTo(0, linearTopGuideAttention + guideAttentionTop);
                        break;
                }
                // Runs after the switch for every id, including layoutClose, which has no case and
                // so only closes the dialog.
                dialog.cancel();
            }
        };

        // The dialog's own tvRecipeToday, tvFoodRatio and tvMaterialRatio views get the listener
        // below but are not bolded above.
        view.findViewById(R.id.tvNutritionGuide).setOnClickListener(listener);
        view.findViewById(R.id.tvPregnantSportTherapy).setOnClickListener(listener);
        view.findViewById(R.id.tvPregnantSportTime).setOnClickListener(listener);
        view.findViewById(R.id.tvPregnantSportPrecaution).setOnClickListener(listener);
        view.findViewById(R.id.tvPregnantSportAvoid).setOnClickListener(listener);
        view.findViewById(R.id.tvStopSportSignal).setOnClickListener(listener);
        view.findViewById(R.id.tvUnsuitableSport).setOnClickListener(listener);
        view.findViewById(R.id.tvGuideMonitor).setOnClickListener(listener);
        view.findViewById(R.id.tvAttention).setOnClickListener(listener);
        view.findViewById(R.id.tvRecipeToday).setOnClickListener(listener);
        view.findViewById(R.id.tvFoodRatio).setOnClickListener(listener);
        view.findViewById(R.id.tvMaterialRatio).setOnClickListener(listener);
        // The close area uses the same listener; it falls through the switch without scrolling and
        // then cancels the dialog.
        view.findViewById(R.id.layoutClose).setOnClickListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached tree keeps the bound fields, chart data and text spans when the
        // fragment's view is requested again; the setup below runs only on first inflation.
        if (rootView != null) return rootView;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_guide_today, container, false);
        svGuideToday = rootView.findViewById(R.id.svGuideToday);
        layoutNutritionTitle = rootView.findViewById(R.id.layoutNutritionTitle);
        ivAvatar = rootView.findViewById(R.id.ivAvatar);
        tvUserName = rootView.findViewById(R.id.tvUserName);
        tvPregnantWeek = rootView.findViewById(R.id.tvPregnantWeek);
        tvHeightValue = rootView.findViewById(R.id.tvHeightValue);
        tvWeightValue = rootView.findViewById(R.id.tvWeightValue);
        tvBMIValue = rootView.findViewById(R.id.tvBMIValue);
        tvRecipeDesc = rootView.findViewById(R.id.tvRecipeDesc);
        tvBreakfast = rootView.findViewById(R.id.tvBreakfast);
        tvBreakfastValue = rootView.findViewById(R.id.tvBreakfastValue);
        tvBreakfastAdd = rootView.findViewById(R.id.tvBreakfastAdd);
        tvBreakfastAddValue = rootView.findViewById(R.id.tvBreakfastAddValue);
        tvLunch = rootView.findViewById(R.id.tvLunch);
        tvLunchValue = rootView.findViewById(R.id.tvLunchValue);
        tvLunchAdd = rootView.findViewById(R.id.tvLunchAdd);
        tvLunchAddValue = rootView.findViewById(R.id.tvLunchAddValue);
        tvDinner = rootView.findViewById(R.id.tvDinner);
        tvDinnerValue = rootView.findViewById(R.id.tvDinnerValue);
        tvDinnerAdd = rootView.findViewById(R.id.tvDinnerAdd);
        tvDinnerAddValue = rootView.findViewById(R.id.tvDinnerAddValue);
        tvFullDayOil = rootView.findViewById(R.id.tvFullDayOil);
        tvFullDayOilValue = rootView.findViewById(R.id.tvFullDayOilValue);
        tvFullDaySalt = rootView.findViewById(R.id.tvFullDaySalt);
        tvFullDaySaltValue = rootView.findViewById(R.id.tvFullDaySaltValue);
        chartFoodRatio = rootView.findViewById(R.id.chartFoodRatio);
        chartMaterial = rootView.findViewById(R.id.chartMaterial);
        tvCarbohydratePercent = rootView.findViewById(R.id.tvCarbohydratePercent);
        tvProteinPercent = rootView.findViewById(R.id.tvProteinPercent);
        tvFatPercent = rootView.findViewById(R.id.tvFatPercent);
        tvCarbohydrateValue = rootView.findViewById(R.id.tvCarbohydrateValue);
        tvProteinValue = rootView.findViewById(R.id.tvProteinValue);
        tvFatValue = rootView.findViewById(R.id.tvFatValue);
        tvTotalHeat = rootView.findViewById(R.id.tvTotalHeat);
        tvTable = rootView.findViewById(R.id.tvTable);
        tvBuyTestPaper = rootView.findViewById(R.id.tvBuyTestPaper);
        // The table link is bolded as soon as it is bound, before the other bindings finish.
        tvTable.getPaint().setFakeBoldText(true);
        tvOutpatient = rootView.findViewById(R.id.tvOutpatient);
        tvSportPrecautionContent = rootView.findViewById(R.id.tvSportPrecautionContent);
        tvSportAvoidContentOne = rootView.findViewById(R.id.tvSportAvoidContentOne);
        tvSportAvoidContentTwo = rootView.findViewById(R.id.tvSportAvoidContentTwo);
        tvGuideMonitorContentOne = rootView.findViewById(R.id.tvGuideMonitorContentOne);
        tvGuideMonitorContentTwo = rootView.findViewById(R.id.tvGuideMonitorContentTwo);
        tvGuideAttentionContentOne = rootView.findViewById(R.id.tvGuideAttentionContentOne);
        tvGuideAttentionContentTwo = rootView.findViewById(R.id.tvGuideAttentionContentTwo);

        // Profile values and the main layout's section headings are drawn with synthetic bold, as
        // in the index dialog.
        tvUserName.getPaint().setFakeBoldText(true);
        tvHeightValue.getPaint().setFakeBoldText(true);
        tvWeightValue.getPaint().setFakeBoldText(true);
        tvBMIValue.getPaint().setFakeBoldText(true);
        ((TextView) rootView.findViewById(R.id.tvRecipeToday)).getPaint().setFakeBoldText(true);
        ((TextView) rootView.findViewById(R.id.tvFoodRatioToday)).getPaint().setFakeBoldText(true);
        ((TextView) rootView.findViewById(R.id.tvPregnantSport)).getPaint().setFakeBoldText(true);
        ((TextView) rootView.findViewById(R.id.tvSportPrecaution)).getPaint().setFakeBoldText(true);
        ((TextView) rootView.findViewById(R.id.precautions)).getPaint().setFakeBoldText(true);
        ((TextView) rootView.findViewById(R.id.tvPregnantSportTime)).getPaint().setFakeBoldText(true);
        ((TextView) rootView.findViewById(R.id.tvSportAvoid)).getPaint().setFakeBoldText(true);
        ((TextView) rootView.findViewById(R.id.tvUnsuitableSport)).getPaint().setFakeBoldText(true);
        ((TextView) rootView.findViewById(R.id.tvStopSportSignal)).getPaint().setFakeBoldText(true);
        ((TextView) rootView.findViewById(R.id.tvMaterialRatio)).getPaint().setFakeBoldText(true);

        // Each section is appended to its text view before the next span is built
        Resources res = getResources();
        // Static sport advice: each numbered heading span is pink and each explanation span uses
        // the first-title colour, and they alternate in one text view.
        SpannableString runFrontOne = new SpannableString("1、运动前中后三个阶段都要补充水分");
        SpanUtils.setForegroundColor(runFrontOne, res.getColor(R.color.pink));
        tvSportPrecautionContent.setText(runFrontOne);
        SpannableString runFrontOne1 = new SpannableString("\n补充水分除了能避免脱水外，还可以控制体温上升的速度");
        SpanUtils.setForegroundColor(runFrontOne1, res.getColor(R.color.colorFirstTitle));
        tvSportPrecautionContent.append(runFrontOne1);
        SpannableString runFrontTwo = new SpannableString("\n2、避免跳跃或震动性的运动");
        SpanUtils.setForegroundColor(runFrontTwo, res.getColor(R.color.pink));
        tvSportPrecautionContent.append(runFrontTwo);
        SpannableString runFrontTwo1 = new SpannableString("\n震荡或跳跃性的运动都容易使孕妇重心不稳，如滑倒或碰撞到物体，易造成宫缩或破水，甚至发生早产");
        SpanUtils.setForegroundColor(runFrontTwo1, res.getColor(R.color.colorFirstTitle));
        tvSportPrecautionContent.append(runFrontTwo1);
        SpannableString runFrontThree = new SpannableString("\n3、避免在天气炎热和闷热时做运动");
        SpanUtils.setForegroundColor(runFrontThree, res.getColor(R.color.pink));
        tvSportPrecautionContent.append(runFrontThree);
        SpannableString runFrontThree1 = new SpannableString("\n在过分炎热的天气下做运动，可能使孕妇中暑，有文献指出，最适宜运动的温度为26~27°C");
        SpanUtils.setForegroundColor(runFrontThree1, res.getColor(R.color.colorFirstTitle));
        tvSportPrecautionContent.append(runFrontThree1);
        SpannableString runFrontFour = new SpannableString("\n4、怀孕4个月后，禁止做仰卧运动");
        SpanUtils.setForegroundColor(runFrontFour, res.getColor(R.color.pink));
        tvSportPrecautionContent.append(runFrontFour);
        SpannableString runFrontFour1 = new SpannableString("\n4个月后腹部隆起明显，为避免压迫到胎儿，应禁止做仰卧运动。");
        SpanUtils.setForegroundColor(runFrontFour1, res.getColor(R.color.colorFirstTitle));

        tvSportPrecautionContent.append(runFrontFour1);
        // The contraindication views start with append, so their heading spans follow any text
        // given to them in the layout.
        SpannableString challengeStageOne = new SpannableString("绝对运动禁忌：");
        SpanUtils.setForegroundColor(challengeStageOne, res.getColor(R.color.pink));
        tvSportAvoidContentOne.append(challengeStageOne);
        SpannableString challengeStageOne1 = new SpannableString("血流动力学改变明显的心脏病、限制性肺病、宫颈功能不全或环扎术、有早孕风险的多胎妊娠、持续性孕中期或孕末期出血、孕26周后的前置胎盘、早产、胎膜早破、子痫前期或妊娠期高血压、严重贫血");
        SpanUtils.setForegroundColor(challengeStageOne1, res.getColor(R.color.colorFirstTitle));
        tvSportAvoidContentOne.append(challengeStageOne1);
        SpannableString challengeStageTwo = new SpannableString("相对运动禁忌：");
        SpanUtils.setForegroundColor(challengeStageTwo, res.getColor(R.color.pink));
        tvSportAvoidContentTwo.append(challengeStageTwo);
        SpannableString challengeStageTwo1 = new SpannableString("贫血、未评估的母体心律失衡、慢性支气管炎、控制不佳的I型糖尿病、极度低体重患者（BMI≤12）、有极静态生活方式史、胎儿宫内生长受限、控制不佳的高血压、骨盆活动受限、控制不佳的癫痫发作、控制不佳的甲亢、严重吸烟者");
        SpanUtils.setForegroundColor(challengeStageTwo1, res.getColor(R.color.colorFirstTitle));

        tvSportAvoidContentTwo.append(challengeStageTwo1);
        // The monitoring and attention sections use the same pattern: pink heading, body in
        // first-title colour, both appended to one view.
        SpannableString challengeStageSix = new SpannableString("血糖大轮廓检查方法：");
        SpanUtils.setForegroundColor(challengeStageSix, res.getColor(R.color.pink));
        tvGuideMonitorContentOne.append(challengeStageSix);
        SpannableString challengeStageSix1 = new SpannableString("在进3餐前半小时、餐后2小时和零点进行血糖测量，一共需要查7次血糖，通过检测全天血糖的情况，了解是否有效控制好血糖。");
        SpanUtils.setForegroundColor(challengeStageSix1, res.getColor(R.color.colorFirstTitle));

        tvGuideMonitorContentOne.append(challengeStageSix1);
        SpannableString challengeStageSeven = new SpannableString("血糖大轮廓检查频次：");
        SpanUtils.setForegroundColor(challengeStageSeven, res.getColor(R.color.pink));
        tvGuideMonitorContentTwo.append(challengeStageSeven);
        SpannableString challengeStageSeven1 = new SpannableString("诊断为妊娠期糖尿病的孕妇按照糖尿病食谱进行饮食控制后都需要做血糖大轮廓检\u67fb，孕期需要做几次血糖大轮廓检查并没有一个固定的数据，而是需要根据血糖控制情况决定。如果饮食控制得好血糖稳定在正常范围内的孕妇每2〜3周监测1次血糖大轮廓，有些饮食控制的不好血糖持续偏\u9ad9的孕妇需要每天都检查血糖大轮\u5eca，具体情况请根据医师指导。");
        SpanUtils.setForegroundColor(challengeStageSeven1, res.getColor(R.color.colorFirstTitle));

        tvGuideMonitorContentTwo.append(challengeStageSeven1);
        SpannableString challengeStageNine = new SpannableString("外出就餐应注意：");
        SpanUtils.setForegroundColor(challengeStageNine, res.getColor(R.color.pink));
        tvGuideAttentionContentOne.append(challengeStageNine);
        SpannableString challengeStageNine1 = new SpannableString("外出就餐前应当事先做好准备，随身携些方便食品：糖尿病奶粉、高纤维饼干等，以便随时加餐。如果正在使用降糖药，外出时应当带药品，按要求服用。就餐时注意尽量避免选用含糖高或油煎炸等烹调方法制作的菜肴。主食尽量选择米饭；应选择矿泉水、苏打水，忌含糖饮料、浓汤和烈性酒。");
        SpanUtils.setForegroundColor(challengeStageNine1, res.getColor(R.color.colorFirstTitle));

        tvGuideAttentionContentOne.append(challengeStageNine1);
        SpannableString challengeStageTen = new SpannableString("运动注意：");
        SpanUtils.setForegroundColor(challengeStageTen, res.getColor(R.color.pink));
        tvGuideAttentionContentTwo.append(challengeStageTen);
        SpannableString challengeStageTen2 = new SpannableString("坚持每日运动，相当于中速步行每日6000到10000 步。(每餐后2000-3000 步)防止低血糖：建议：随身携带糖果、饼干，以预防出现低血糖时能及时补充能量。如果降糖药物过量，膳食过少或活动突然增多，糖尿病患者易出现低血糖。饮酒后也易出现低血糖，故糖尿病患者应戒酒。发生低血糖时，应及时抢救，症状较轻者，立即服用白糖或葡萄糖20～50g（用温开水冲服),几分钟后症状消失，如症状稍重，除饮糖水外，应进食糖果馒头、饼干或水果等，十几分钟后症状可消失；严重者或不能吞咽者，可静脉推注50%葡萄糖溶液20～40ml，并严密观察病情");
        SpanUtils.setForegroundColor(challengeStageTen2, res.getColor(R.color.colorFirstTitle));
        tvGuideAttentionContentTwo.append(challengeStageTen2);

        // The first build draws the buttons from the current order state; setOrderValue redraws
        // them if the state arrives later.
        if (isOrderValue) {
            tvOutpatient.setText(R.string.nutrition_clinic_consult);
            tvBuyTestPaper.setVisibility(View.VISIBLE);
            if (doctorModel.pkgShowType == 0) tvBuyTestPaper.setText(getString(R.string.buy_test_paper));
            else tvBuyTestPaper.setText(getString(R.string.buy_blood_pkg));
            // The consult button is 210 dp wide when the purchase button shares its row, and 300
            // dp when it is shown alone.
            tvOutpatient.getLayoutParams().width = AppUtils.dpToPx(getContext(), 210);
        } else {
            tvOutpatient.setText(R.string.buy_nutrition_clinic);
            tvBuyTestPaper.setVisibility(View.GONE);
            tvOutpatient.getLayoutParams().width = AppUtils.dpToPx(getContext(), 300);
        }
        // The click reads isOrderValue when tapped, not when bound, so later calls to
        // setOrderValue change where it leads.
        tvOutpatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOrderValue) {
                    // From the consult screen, finishing the activity goes back to it instead of
                    // opening a second one; otherwise ConsultActivity opens with the current
                    // doctorModel.
                    if (isFromConsult) getActivity().finish();
                    else ConsultActivity.launch(getActivity(), doctorModel, false, true, isFromBlood, 2702);
                } else BaseActivity.launch(getActivity(), DoctorListActivity.class, 2701);
            }
        });

        // This button is shown only when isOrderValue is true, and the listener reads doctorModel
        // at tap time.
        tvBuyTestPaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pkgShowType 0 opens the test-paper purchase screen; any other value opens
                // BloodManageActivity with the doctor model and 0.
                if (doctorModel.pkgShowType == 0) BaseActivity.launch(getContext(), BuyTestPaperActivity.class);
                else BloodManageActivity.launch(getActivity(), doctorModel, 0);
            }
        });

        // The table link opens the section index dialog built by showTable.
        tvTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTable();
            }
        });

        // The overview link inflates dialog_nutrition_guide_help and fills its two impact texts
        // with a pink label span followed by plain body text.
        rootView.findViewById(R.id.tvOverview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap inflates a new dialog; its close icon cancels only that instance.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_nutrition_guide_help, null, false);
                CustomDialog dialog = new CustomDialog(getContext(), view);
                dialog.show();
                view.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                TextView tvRecentImpactOne = (TextView) view.findViewById(R.id.tvRecentImpactOne);
                TextView tvRecentImpactTwo = (TextView) view.findViewById(R.id.tvRecentImpactTwo);
                SpannableString recentOne = new SpannableString("近期影响：");
                SpanUtils.setForegroundColor(recentOne, getResources().getColor(R.color.pink));
                tvRecentImpactOne.setText(recentOne);
                // append after setText adds the body without a span, so it keeps the view's
                // default colour while the label stays pink.
                tvRecentImpactOne.append("孕妇：可出现妊娠高血压、酮症酸中毒、羊水过多、感染等严重并发症，因巨大胎儿发发生率增加，使难产、剖宫产率、产后出血增加，再次妊娠时，复发率高达33-69 ％；胎儿：可出现巨大儿、胎儿生长受限、高血糖可使胚胎发育异常甚至死亡；新生儿：新生儿呼吸窘迫综合症、新生儿低血糖等。");
                SpannableString recentTwo = new SpannableString("远期影响：");
                SpanUtils.setForegroundColor(recentTwo, getResources().getColor(R.color.pink));
                tvRecentImpactTwo.setText(recentTwo);
                tvRecentImpactTwo.append("母亲糖尿病和代谢综合征风险增加；子代肥胖和代谢综合征：儿童期肥胖、糖耐量受损或糖尿病、代谢综合征、成人期肥胖、2 型糖尿病。建议每次产检都监测微量血糖，监测血糖越频繁，并发症越少！多数妊娠期糖尿病患者经合理饮食控制和适当运动治疗，均能控制血糖在满意范围。");
                TextView tvTitle = (TextView) view.findViewById(R.id.tvNutritionGuideHelpTitle);
                tvTitle.getPaint().setFakeBoldText(true);
                // Window width is the screen width minus 50 dp, so a margin shows on both sides;
                // -2 is WRAP_CONTENT, so the height fits the content. Both are set after show().
                dialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(getContext(), 50), -2);
            }
        });

        // The diet help link inflates dialog_nutrition_overview and bolds its title; it uses the
        // same close and sizing pattern as the overview dialog.
        rootView.findViewById(R.id.tvDietGuideHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_nutrition_overview, null, false);
                CustomDialog dialog = new CustomDialog(getContext(), view);
                dialog.show();
                view.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                TextView tvNutritionCtrlTitle = (TextView) view.findViewById(R.id.tvNutritionCtrlTitle);
                tvNutritionCtrlTitle.getPaint().setFakeBoldText(true);
                dialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(getContext(), 50), -2);
            }
        });

        // The material help dialog bolds its protein, fat and carbohydrate headings, closes from
        // its icon, and uses the same width rule.
        rootView.findViewById(R.id.tvMaterialHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_material_help, null, false);
                CustomDialog dialog = new CustomDialog(getContext(), view);
                dialog.show();
                view.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                ((TextView) view.findViewById(R.id.tvMaterialProtein)).getPaint().setFakeBoldText(true);
                ((TextView) view.findViewById(R.id.tvMaterialFat)).getPaint().setFakeBoldText(true);
                ((TextView) view.findViewById(R.id.tvMaterialCarbohydrate)).getPaint().setFakeBoldText(true);

                // Width is the screen width minus 50 dp, computed each time the dialog opens, so
                // it follows the current display metrics.
                dialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(getContext(), 50), -2);
            }
        });

        return rootView;
    }

    /**
     * Entry point for order state: a null model starts a server lookup, and a non-null one is
     * stored and applied to the buttons at once if the views already exist.
     */
    public void setOrderValue(boolean isOrderValue, DoctorModel doctorModel) {
        this.isOrderValue = isOrderValue;
        this.doctorModel = doctorModel;
        // The null branch stores isOrderValue and the null model first, then requestValidOrder
        // calls back here with a built model when the reply holds data.
        if (doctorModel == null) requestValidOrder();
        else if (tvOutpatient != null){
            // Same rendering as in onCreateView: consult label, visible purchase button labelled
            // by pkgShowType, and a 210 dp consult button.
            if (isOrderValue) {
                tvOutpatient.setText(R.string.nutrition_clinic_consult);
                tvBuyTestPaper.setVisibility(View.VISIBLE);
                if (doctorModel.pkgShowType == 0) tvBuyTestPaper.setText(getString(R.string.buy_test_paper));
                else tvBuyTestPaper.setText(getString(R.string.buy_blood_pkg));
                tvOutpatient.getLayoutParams().width = AppUtils.dpToPx(getContext(), 210);
            }else {
                // Without a valid order the consult button widens to 300 dp, shows the buy-clinic
                // label, and the purchase button is hidden with GONE, so it takes no space.
                tvOutpatient.getLayoutParams().width = AppUtils.dpToPx(getContext(), 300);
                tvOutpatient.setText(R.string.buy_nutrition_clinic);
                tvBuyTestPaper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by BaseFragment for the first load; it starts only the recipe request, and the order
     * state comes through setOrderValue.
     */
    @Override
    public void firstInit() {
        requestRecipe();
    }
}

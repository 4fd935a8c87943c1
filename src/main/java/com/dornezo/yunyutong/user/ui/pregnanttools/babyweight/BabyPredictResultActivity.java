/*
 * Shows the result of a baby weight check for a given pregnancy week. launch packs a JSON config
 * string, the weight and the week into the intent. onCreate reads them and builds a table of
 * normal weight ranges for weeks 13 to 40. initView then looks up the row for the week, sets up a
 * DoubleSeekbar on a widened scale with the normal band inside it, and fills the advice, result
 * and tip texts from the config according to whether the weight is below, within or above the
 * band. initData must run before initView because initView indexes the table it fills.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.babyweight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.widget.DoubleSeekbar;
import com.dornezo.yunyutong.user.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.SpanUtils;

public class BabyPredictResultActivity  extends BaseActivity{

    /**
     * These keys are shared by launch, which writes the extras, and initData, which reads them
     * back.
     */
    private static String INTENT_CONFIG = "intent_config";
    private static String INTENT_WEIGHT = "intent_weight";
    private static String INTENT_WEEK = "intent_week";
    private int curWeek;
    private String config;
    private List<WeightStandardModel> listStandard = new ArrayList<>();
    private DoubleSeekbar dsbResult;
    private TextView tvResultDesc;
    private TextView tvTips;
    private TextView tvExpertSuggest;
    private int weight;


    /**
     * week must be between 13 and 40, because initView uses week - 13 as an index into the 28-row
     * table and any other value throws IndexOutOfBoundsException.
     */
    public static void launch(Context mContext, String config, int weight, int week) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_CONFIG, config);
        intent.putExtra(INTENT_WEIGHT, weight);
        intent.putExtra(INTENT_WEEK,week);
        BaseActivity.launch(mContext, intent, BabyPredictResultActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // Order matters: initView reads curWeek, weight and listStandard, which only exist
            // after initData has run.
            initData();
            initView();
    }

    private void initData(){
        // Missing extras fall back to a weight of 0 and week 13, the first row of the table.
        this.weight = getIntent().getIntExtra(INTENT_WEIGHT,0);
        this.config = getIntent().getStringExtra(INTENT_CONFIG);
        this.curWeek = getIntent().getIntExtra(INTENT_WEEK, 13);

        // Each row is (week, min, max) in the same unit as weight. Rows are added for consecutive
        // weeks starting at 13, so the row for week w sits at index w - 13; inserting, removing or
        // reordering rows breaks that lookup.
        listStandard.add(
                new WeightStandardModel(13, 19, 55));
        listStandard.add(
                new WeightStandardModel(14, 21, 93));
        listStandard.add(
                new WeightStandardModel(15, 41, 135));
        listStandard.add(
                new WeightStandardModel(16, 63, 196));
        listStandard.add(
                new WeightStandardModel(17, 107, 244));
        listStandard.add(
                new WeightStandardModel(18, 129, 311));
        listStandard.add(
                new WeightStandardModel(19, 164, 405));
        listStandard.add(
                new WeightStandardModel(20, 229, 493));
        listStandard.add(
                new WeightStandardModel(21, 302, 561));
        listStandard.add(
                new WeightStandardModel(22, 334, 694));
        listStandard.add(
                new WeightStandardModel(23, 458, 800));
        listStandard.add(
                new WeightStandardModel(24, 497, 943));
        listStandard.add(
                new WeightStandardModel(25, 583, 1106));
        listStandard.add(
                new WeightStandardModel(26, 738, 1320));
        listStandard.add(
                new WeightStandardModel(27, 827, 1407));
        listStandard.add(
                new WeightStandardModel(28, 908, 1655));
        listStandard.add(
                new WeightStandardModel(29, 1109, 1732));
        listStandard.add(
                new WeightStandardModel(30, 1231, 2001));
        listStandard.add(
                new WeightStandardModel(31, 1377, 2213));
        listStandard.add(
                new WeightStandardModel(32, 1470, 2323));
        listStandard.add(
                new WeightStandardModel(33, 1734, 2666));
        listStandard.add(
                new WeightStandardModel(34, 1745, 2816));
        listStandard.add(
                new WeightStandardModel(35, 1835, 2994));
        listStandard.add(
                new WeightStandardModel(36, 1975, 3201));
        listStandard.add(
                new WeightStandardModel(37, 2171, 3342));
        listStandard.add(
                new WeightStandardModel(38, 2224, 3530));
        listStandard.add(
                new WeightStandardModel(39, 2312, 3810));
        listStandard.add(
                new WeightStandardModel(40, 2421, 3796));
    }

    private void initView(){
        setContentView(R.layout.activity_baby_predict_result);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tvExpertSuggest = findViewById(R.id.tvExpertSuggest);
        tvResultDesc = findViewById(R.id.tvResultDesc);
        dsbResult = findViewById(R.id.dsbResult);
        tvTips = findViewById(R.id.tvTips);
        // Worked example: for week 20 the index is 7, which gives the row (20, 229, 493).
        WeightStandardModel weightStandardModel = listStandard.get(this.curWeek - 13);
        // The scale extends 20% past the normal band on each side. For week 20 that is 229 - 45.8
        // = 183.2 up to 493 + 98.6 = 591.6, with the normal band 229 to 493 marked inside it.
        dsbResult.setMin(weightStandardModel.min - weightStandardModel.min * 0.2f);
        dsbResult.setNormalMin(weightStandardModel.min);
        dsbResult.setNormalMax(weightStandardModel.max);
        dsbResult.setMax(weightStandardModel.max + weightStandardModel.max * 0.2f);
        dsbResult.setCurValue(weight);
        try {
            // Missing keys give an empty string from optString. A config that cannot be parsed
            // throws JSONException, which is caught below. In that case the seekbar is already
            // set, but none of the text views below are set.
            JSONObject jsonObject = new JSONObject(config);
            // Both bounds count as normal. For week 20, a weight of 229 or 493 takes the last
            // branch, 228 counts as low and 494 as high.
            if (weight < weightStandardModel.min){
                tvExpertSuggest.setText(jsonObject.optString("low_expert_advice"));
                tvResultDesc.setText("宝宝的体重 "+weight+"克，属于");
                // Only the appended verdict word is colored pink. The sentence before it keeps the
                // view's own color.
                SpannableString ss = new SpannableString("偏轻");
                SpanUtils.setForegroundColor(ss, getResources().getColor(R.color.pink));
                tvResultDesc.append(ss);
            }else if (weight > weightStandardModel.max){
                tvExpertSuggest.setText(jsonObject.optString("high_expert_advice"));
                tvResultDesc.setText("宝宝的体重 "+weight+"克，属于");
                SpannableString ss = new SpannableString("偏重");
                SpanUtils.setForegroundColor(ss, getResources().getColor(R.color.pink));
                tvResultDesc.append(ss);
            }else{
                // The normal case uses a different opening sentence and a longer verdict phrase,
                // both with the same pink span treatment.
                tvExpertSuggest.setText(jsonObject.optString("normal_expert_advice"));
                tvResultDesc.setText("恭喜你，宝宝的体重 "+weight+"克，属于");
                SpannableString ss = new SpannableString("正常体重范围");
                SpanUtils.setForegroundColor(ss, getResources().getColor(R.color.pink));
                tvResultDesc.append(ss);
            }
            // The warm_prompt tip is shown in all three cases.
            tvTips.setText(jsonObject.optString("warm_prompt"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * One week's normal weight band. initView reads min and max directly, since an inner class's
     * private fields are visible to the enclosing class. The bounds are floats so the 20% scale
     * margins are computed without integer truncation.
     */
    public class WeightStandardModel{
        private int week;
        private float min;
        private float max;

        public WeightStandardModel(int week, float min, float max) {
            this.week = week;
            this.min = min;
            this.max = max;
        }

        public float getMax() {
            return max;
        }

        public float getMin() {
            return min;
        }

        public int getWeek() {
            return week;
        }

        public void setMax(float max) {
            this.max = max;
        }

        public void setMin(float min) {
            this.min = min;
        }

        public void setWeek(int week) {
            this.week = week;
        }
    }
}

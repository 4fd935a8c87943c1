/*
 * Lets the user record or edit one blood sugar reading: a ruler picks the value, and dialogs pick
 * the date, exercise time, time-of-day type and foods, which are then posted to the record-create
 * endpoint. onCreate takes a TimedItem from the intent, or a fresh one, builds the views in
 * initView, then fires independent requests whose callbacks fill shared fields: listStandard with
 * normal ranges, listFoodIntake and listFoodSort for the food dialog, and an existing record's
 * food and sport text. The time-of-day type is held as curTimeType, an index into listTimeType and
 * listStandard whose order differs from the server's time_type numbering, so it is converted when
 * read from the model, when the standards arrive and on submit. After a successful submit the
 * value is checked against its range, a warning may be shown, and the activity finishes with
 * RESULT_OK.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.BottomCustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.BottomListDialog;
import com.dornezo.yunyutong.user.ui.dialog.DatePickerDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.ExtRadioButton;
import com.dornezo.yunyutong.user.widget.RulerView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import util.TextBuilder;

import api.ApiUrls;
import app.model.FloatPair;
import app.model.FoodIntake;
import app.model.FoodItem;
import app.model.FoodSort;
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

/**
 * 记录血糖
 */
public class BloodRecordActivity extends BaseActivity {

    private ImageView ivBloodSub;
    private ImageView ivBloodAdd;
    private RulerView rulerBloodSugar;  // 刻度尺
    private TextView tvBloodValue, tvSubmit, tvDate, tvSportTime, tvTimeType, tvFoodSelect, tvNormalValue;
    private EditText etFoodIntake;   // 饮食
    private ConstraintLayout layoutFood;

    /**
     * Index into listTimeType and listStandard in local order, 0 for fasting through 7 for early
     * morning; initView sets it from the model or from the clock.
     */
    private int curTimeType = -1;   // 选择的类型
    /**
     * Index into listSport, kept in step with tvSportTime so the sport dialog opens on the current
     * choice.
     */
    private int curSportIndex = 0;  // 选择的运动

    /**
     * Eight labels in local order; position i matches listStandard[i] and curTimeType i.
     */
    private String[] listTimeType = new String[]{"空腹", "早餐后2h", "午餐前半小时", "午餐后2h", "晚餐前半小时", "晚餐后2h", "睡前", "凌晨"};  // 血糖类型
    /**
     * Built in initView: index 0 is no exercise, index i is i*5 minutes.
     */
    private String[] listSport;  // 运动列表
    /**
     * Null until requestFoodList succeeds; each category becomes one tab and one page in the food
     * dialog.
     */
    private FoodSort[] listFoodSort;  // 菜单分类
    /**
     * Intake levels from the server; the food dialog reads the titles of the first three entries.
     */
    private List<FoodIntake> listFoodIntake;  // 饮食摄入
    /**
     * Normal ranges indexed like listTimeType; a slot stays null until the standards response
     * fills it, and a null slot skips both the range text and the range warnings.
     */
    private FloatPair[] listStandard = new FloatPair[8];  // 血糖标准范围

    /**
     * Record passed in by launch, or a new TimedItem when none is given; its timestamp, index,
     * ratio and id seed the form.
     */
    private TimedItem mModel;  // 传递过来的参数

    /**
     * Set by either food request on failure; the food button retries both requests only while it
     * is true, and clears it first so a second tap during the retry does not start more.
     */
    private boolean isLoadFoodFailed = false;


    /**
     * Wraps the record in an intent under the key onCreate reads and hands it to
     * BaseActivity.launch with the caller's request code.
     */
    public static void launch(Activity activity, TimedItem record, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("intent_blood_record", record);
        BaseActivity.launch(activity, intent, BloodRecordActivity.class, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 判断是修改记录还是新建记录
        mModel = getIntent().getParcelableExtra("intent_blood_record");
        // A non-null record with a non-zero id is an existing entry, so its food and sport text
        // are fetched separately; the other fields come from the parcel itself.
        if (mModel != null) {
            if (mModel.id != 0) {
                // 精确查询
                requestRecordDetail(mModel.id);
            }
        } else {
            mModel = new TimedItem();
        }

        // The four requests run independently and may finish in any order, so each callback writes
        // only its own fields.
        initView();
        requestBloodSugarStandard();
        requestFoodIntakeList();
        requestFoodList();
    }

    private void initView() {
        setContentView(R.layout.activity_blood_record);
        ((TitleBar)findViewById(R.id.title_bar)).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        layoutFood = findViewById(R.id.layoutFood);
        ivBloodSub = findViewById(R.id.ivBloodSub);
        ivBloodAdd = findViewById(R.id.ivBloodAdd);
        rulerBloodSugar = findViewById(R.id.rulerBloodSugar);
        tvBloodValue = findViewById(R.id.tvBloodValue);
        tvSubmit = findViewById(R.id.tvSubmit);
        tvDate = findViewById(R.id.tvDate);
        tvSportTime = findViewById(R.id.tvSportTime);
        tvTimeType = findViewById(R.id.tvTimeType);
        tvFoodSelect = findViewById(R.id.tvFoodSelect);
        tvNormalValue = findViewById(R.id.tvNormalValue);
        etFoodIntake = findViewById(R.id.etFoodIntake);

        // 25 exercise choices, so index 24 is 120 minutes.
        listSport = new String[25];
        for (int i = 0; i <= 24; i++) {
            if (i == 0) {
                listSport[i] = "未运动";
            } else {
                listSport[i] = (i * 5) + "分钟";
            }
        }

        // 解决宽度变化问题：通过算出最大宽度，固定宽度
        tvBloodValue.getLayoutParams().width = (int)tvBloodValue.getPaint().measureText("00.0");

        // 滑动选择血糖
        rulerBloodSugar.setScale(0.1f);
        rulerBloodSugar.setValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                // Rounds to one decimal before display; requestSubmit parses this label, so the
                // text shown is the value that gets sent.
                tvBloodValue.setText("" + AppUtils.roundFloat(value, 1));
            }
        });
        // The stored value is multiplied by ten before being given to the ruler, so a ratio of 6.3
        // becomes 63; a ratio of -1 gives the default of 50.
        float val = mModel.ratio;
        int bloodValue = 0;
        if (val == -1) {
            bloodValue = 50;
        } else {
            bloodValue = (int) (val * 10);
        }
        // The fields are assigned directly, then the scroll offset and last touch position are
        // cleared before settleValue is called.
        rulerBloodSugar.step = 10;
        rulerBloodSugar.value = bloodValue;
        rulerBloodSugar.maxValue = 300;
        rulerBloodSugar.invalidate();
        rulerBloodSugar.scrollOffset = 0;
        rulerBloodSugar.lastTouchX = 0;
        rulerBloodSugar.settleValue();

        ivBloodSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button moves the ruler by one unit through setValueToChange, down here and
                // up in the next listener.
                rulerBloodSugar.setValueToChange(-1);
            }
        });

        ivBloodAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rulerBloodSugar.setValueToChange(1);
            }
        });

        // 选择日期
        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts from mModel.timestamp; a selection changes only tvDate's text,
                // and that text is what requestSubmit sends as record_time.
                new DatePickerDialog(BloodRecordActivity.this, new DatePickerDialog.OnSelectListener() {
                    @Override
                    public void onSelect(long time) {
                        tvDate.setText(DateUtils.formatDateTime(time, "yyyy-MM-dd"));
                    }
                }, getString(R.string.select_date), mModel.timestamp).show();
            }
        });

        // 选择运动
        tvSportTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BottomListDialog(BloodRecordActivity.this, "", new BottomListDialog.OnSelectListener() {
                    @Override
                    public void onSelect(int index) {
                        curSportIndex = index;
                        tvSportTime.setText(listSport[index]);
                    }
                }, listSport, curSportIndex).show();
            }
        });

        // 选择类型
        tvTimeType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BottomListDialog(BloodRecordActivity.this, "", new BottomListDialog.OnSelectListener() {
                    @Override
                    public void onSelect(int index) {
                        // Changing the type also changes which normal range applies and whether
                        // the food section is shown.
                        curTimeType = index;
                        tvTimeType.setText(listTimeType[index]);

                        refreshNormalRange();
                        refreshFoodLayout();
                    }
                }, listTimeType, curTimeType).show();
            }
        });

        // 选择饮食
        tvFoodSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoadFoodSuccess()) {
                    // 进入编辑
                    initFoodDialog();
                } else {
                    // Food data not ready: a cancellable loading dialog is shown, and once it is
                    // cancelled the food dialog opens only if both lists are loaded by then. Both
                    // food requests call cancelLoadingDialog when they end.
                    DialogUtils.showLoadingDialog(BloodRecordActivity.this, R.string.waiting, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // 列表数据已加载，进入编辑
                            if (isLoadFoodSuccess()) {
                                initFoodDialog();
                            }
                        }
                    });
                    // Retries only after a reported failure; requests still in flight are left to
                    // finish on their own.
                    if (isLoadFoodFailed) {
                        isLoadFoodFailed = false;

                        // 重新加载分类数据
                        requestFoodList();
                        requestFoodIntakeList();
                    }
                }
            }
        });

        // 提交
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSubmit();
            }
        });

        // 设置时间、时间段
        long ts = mModel.timestamp;
        long curTimestamp = System.currentTimeMillis();
        // A zero timestamp marks a new record: today's date is shown and stored back into the
        // model so the date picker starts from now.
        if (ts == 0) {
            tvDate.setText(DateUtils.formatDateTime(curTimestamp, "yyyy-MM-dd"));

            mModel.timestamp = curTimestamp;
        } else {
            tvDate.setText(DateUtils.formatDateTime(ts, "yyyy-MM-dd"));
        }

        // A stored index uses the server's numbering; -1 means none was stored.
        curTimeType = mModel.index;
        if (curTimeType == -1) {
            // With no stored type the current clock picks one. The time is formatted as HH.mm and
            // parsed as a float, so 12:30 becomes 12.3 and minutes compare as decimals: 16:20
            // gives 16.2 and falls in type 3, while 16:45 gives 16.45 and falls in type 4.
            String hour = DateUtils.formatDateTime(curTimestamp, "HH.mm");
            float hourF = Float.valueOf(hour);
            if (hourF >= 5 && hourF < 8) {
                curTimeType = 0;  // 空腹
            } else if (hourF >= 8 && hourF < 10) {
                curTimeType = 1;  // 早餐后2h
            } else if (hourF >= 10 && hourF < 12.3) {
                curTimeType = 2;  // 午餐前半小时
            } else if (hourF >= 12.3 && hourF < 16.3f) {
                curTimeType = 3;  // 午餐后2小时
            } else if (hourF >= 16.3f && hourF < 19) {
                curTimeType = 4;  // 晚餐前半小时
            } else if (hourF >= 19 && hourF < 22) {
                curTimeType = 5;  // 晚餐后2h
            } else if (hourF >= 22 && hourF < 24) {
                curTimeType = 6;  // 睡前
            } else if (hourF >= 0 && hourF < 5) {
                curTimeType = 7;  // 凌晨
            }
        } else {
            // 早中晚饭前后的转换
            if (curTimeType == 4) {
                // Server numbering has 2 and 3 as after lunch and after dinner and 4 and 5 as
                // before lunch and before dinner; these four are remapped to local order, so
                // server 4 becomes local 2. Types 0, 1, 6 and 7 are the same in both.
                curTimeType = 2;  // 午饭前
            } else if (curTimeType == 2) {
                curTimeType = 3;  // 午饭后
            } else if (curTimeType == 5) {
                curTimeType = 4;  // 晚饭前
            } else if (curTimeType == 3) {
                curTimeType = 5;  // 晚饭后
            }
        }
        // The range text is not set here because listStandard is filled later by its own request,
        // whose callback calls refreshNormalRange.
        tvTimeType.setText(listTimeType[curTimeType]);

        refreshFoodLayout();
    }

    /**
     * Callers check isLoadFoodSuccess first. Each category adds one radio button to rgFoodSort and
     * one RecyclerView page at the same position, so button i and page i stay paired in both
     * directions.
     */
    private void initFoodDialog() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_food_intake, null, false);
        BottomCustomDialog dialog = new BottomCustomDialog(BloodRecordActivity.this, layout);
        RadioGroup rgFoodSort = layout.findViewById(R.id.rgFoodSort);

        final List<View> listFoodView = new ArrayList<View>();
        int viewPagerHeight = 0;
        for (FoodSort sort : listFoodSort) {
            // 动态添加分类
            ExtRadioButton rbFoodSort = (ExtRadioButton) LayoutInflater.from(this).inflate(R.layout.rb_food_sort, rgFoodSort, false);
            rbFoodSort.setText(sort.name);
            rgFoodSort.addView(rbFoodSort);

            // 动态添加食物
            RecyclerView recyclerView = new RecyclerView(BloodRecordActivity.this);
            FoodAdapter adapter = new FoodAdapter(BloodRecordActivity.this, listFoodIntake);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(BloodRecordActivity.this, LinearLayoutManager.VERTICAL, false));

            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);

                    // 15dp below every row and 15dp above the first row only.
                    outRect.bottom = AppUtils.dpToPx(BloodRecordActivity.this, 15);
                    if (parent.getChildLayoutPosition(view) == 0) {
                        // 第一个
                        outRect.top = AppUtils.dpToPx(BloodRecordActivity.this, 15);
                    }
                }
            });

            adapter.addAll(sort.items);
            listFoodView.add(recyclerView);

            // Measured unconstrained; the tallest page sets the pager height so every page fits
            // the same height.
            recyclerView.measure(0, 0);
            viewPagerHeight = Math.max(recyclerView.getMeasuredHeight(), viewPagerHeight);
        }

        // 默认选中第一个
        RadioButton radioButton = (RadioButton)rgFoodSort.getChildAt(0);
        radioButton.toggle();

        final ViewPager vpFood = layout.findViewById(R.id.vpFood);

        // Tab to page: finds the checked button's position and shows that page.
        rgFoodSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for(int i=0;i<group.getChildCount();i++){
                    RadioButton rb = (RadioButton)group.getChildAt(i);
                    if (rb.isChecked()) {
                        vpFood.setCurrentItem(i);
                    }
                }
            }
        });
        FoodPagerAdapter pagerAdapter = new FoodPagerAdapter(listFoodView);
        vpFood.setAdapter(pagerAdapter);

        // 设置ViewPager的高度
        ViewGroup.LayoutParams layoutParams = vpFood.getLayoutParams();
        // Set before the dialog is shown so the pager takes the tallest page's height.
        layoutParams.height = viewPagerHeight;

        vpFood.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page to tab: swiping checks the matching button, which fires the checked-change
                // listener with the page that is already showing.
                RadioButton radioButton = (RadioButton)rgFoodSort.getChildAt(position);
                radioButton.toggle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        vpFood.setCurrentItem(0);

        dialog.show();

        // Walks each page's rows by adapter position up to the number of attached children,
        // reading only rows that have a view holder. For each checked food the name is followed by
        // the title of the checked intake level from the first three entries of listFoodIntake,
        // and the pieces are joined through TextBuilder with ';'. The result is appended to the
        // existing text in etFoodIntake.
        layout.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String combineFood = "";
                for (int i = 0; i < listFoodView.size(); i++) {
                    RecyclerView recyclerView = (RecyclerView) listFoodView.get(i);
                    for (int j = 0; j < recyclerView.getChildCount(); j++) {
                        FoodAdapter.FoodHolder holder = (FoodAdapter.FoodHolder)recyclerView.findViewHolderForAdapterPosition(j);
                        if (holder != null && holder.cbFoodName.isChecked()) {
                            String food = TextBuilder.newStringBuilder(combineFood).append(holder.cbFoodName.getText()).toString();
                            if (holder.rbFoodIntake1.isChecked()) {
                                food = TextBuilder.newStringBuilder(food).append(listFoodIntake.get(0).title).toString();
                            } else if (holder.rbFoodIntake2.isChecked()) {
                                food = TextBuilder.newStringBuilder(food).append(listFoodIntake.get(1).title).toString();
                            } else if (holder.rbFoodIntake3.isChecked()) {
                                food = TextBuilder.newStringBuilder(food).append(listFoodIntake.get(2).title).toString();
                            }
                            combineFood = TextBuilder.newStringBuilder(food, ";").toString();
                        }
                    }
                }
                etFoodIntake.append(combineFood);

                dialog.cancel();
            }
        });
    }

    /**
     * Pages are the prebuilt RecyclerViews, and each view is its own key object, so
     * isViewFromObject is an identity check and views are added and removed rather than recreated.
     */
    public class FoodPagerAdapter extends PagerAdapter {
        private List<View> listFoodView;

        public FoodPagerAdapter(List<View> obj) {
            listFoodView = obj;
        }

        @Override
        public int getCount() {
            return listFoodView.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
            return view == obj;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(listFoodView.get(position));
            return listFoodView.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(listFoodView.get(position));
        }
    }

    /**
     * True only when both the categories and the intake levels have at least one entry, since the
     * food dialog needs both.
     */
    private boolean isLoadFoodSuccess() {
        return listFoodSort != null && listFoodSort.length != 0 && listFoodIntake != null && !listFoodIntake.isEmpty();
    }

    // 刷新饮食的显示与隐藏
    private void refreshFoodLayout() {
        // 如果是空腹则饮食不显示
        if (curTimeType == 0) {
            // INVISIBLE keeps the section's space in the layout, so the screen does not shift when
            // the type changes.
            layoutFood.setVisibility(View.INVISIBLE);
        } else {
            layoutFood.setVisibility(View.VISIBLE);
        }
    }

    // 刷新血糖的正常范围
    private void refreshNormalRange() {
        // Leaves the previous text in place when the selected type has no range yet; the standards
        // callback calls this again.
        if (listStandard[curTimeType] == null) {
            return;
        }
        // With min 4.4 and max 6.1 the format argument becomes "4.4-6.1".
        tvNormalValue.setText(getString(R.string.blood_normal_range, listStandard[curTimeType].min + "-" + listStandard[curTimeType].max));
    }

    // 血糖的标准
    private void requestBloodSugarStandard() {
        RequestParams params = new RequestParams();
        ApiClient.send(ApiUrls.constantStandardUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    if (tvNormalValue == null) {
                        // 退出Activity
                        return;
                    }

                    JSONObject obj = new LenientJsonObject(content);
                    if (obj.optBoolean("success")) {
                        JSONArray listData = obj.optJSONArray("data");
                        if (listData != null) {
                            for (int i = 0; i < listData.length(); i++) {
                                JSONObject tmp = listData.optJSONObject(i);
                                // A missing time_type reads as 0.
                                int index = tmp.optInt("time_type");
                                FloatPair pair = new FloatPair();
                                pair.min = (float)tmp.optDouble("min");
                                pair.max = (float)tmp.optDouble("max");
                                // Server types 2 to 5 go to local slots 3, 5, 2 and 4, matching
                                // the remapping in initView; types 0, 1, 6 and 7 keep the same
                                // slot.
                                if (index == 2) {  // 午饭后
                                    listStandard[3] = pair;
                                } else if (index == 3) {  // 晚饭后
                                    listStandard[5] = pair;
                                } else if (index == 4) {  // 午饭前
                                    listStandard[2] = pair;
                                } else if (index == 5) {  // 晚饭前
                                    listStandard[4] = pair;
                                } else {
                                    listStandard[index] = pair;
                                }
                            }
                        }

                        // Redraws for the type already chosen, since the user may have picked it
                        // before this response arrived.
                        refreshNormalRange();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, params.toString(), true);
    }

    // 饮食摄入
    private void requestFoodIntakeList() {
        RequestParams params = new RequestParams();
        ApiClient.send(ApiUrls.constantFoodIntakeListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject obj = new LenientJsonObject(content);
                    if (obj.optBoolean("success")) {
                        // A fresh list replaces the old one on each success, so a retry does not
                        // duplicate entries; only each entry's title is kept.
                        listFoodIntake = new ArrayList<FoodIntake>();

                        JSONArray listData = obj.optJSONArray("data");
                        for (int i = 0; i < listData.length(); i++) {
                            JSONObject tmp = listData.optJSONObject(i);
                            FoodIntake item = new FoodIntake();
                            tmp.optInt("id");
                            item.title = tmp.optString("title");
                            tmp.optDouble("min");
                            tmp.optDouble("max");

                            listFoodIntake.add(item);
                        }
                    } else {
                        isLoadFoodFailed = true;
                    }
                } catch (JSONException e) {
                    isLoadFoodFailed = true;

                    e.printStackTrace();
                } finally {
                    // Closes any loading dialog opened by the food button, on success and on a
                    // parse error alike.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                isLoadFoodFailed = true;
            }
        }, params.toString(), true);
    }

    // 饮食分类
    private void requestFoodList() {
        RequestParams params = new RequestParams();
        ApiClient.send(ApiUrls.constantFoodListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject obj = new LenientJsonObject(content);
                    if (obj.optBoolean("success")) {
                        JSONArray listData = obj.optJSONArray("data");
                        if (listData != null) {
                            // Sized to the response; a category whose child_list is empty gets an
                            // empty food list.
                            listFoodSort = new FoodSort[listData.length()];
                            for (int i = 0; i < listData.length(); i++) {
                                JSONObject tmp = listData.optJSONObject(i);
                                FoodSort item = new FoodSort();
                                item.id = tmp.optInt("id");
                                item.name = tmp.optString("name");

                                JSONArray listFood = tmp.optJSONArray("child_list");
                                List<FoodItem> listItem = new ArrayList<FoodItem>();
                                for (int j = 0; j < listFood.length(); j++) {
                                    JSONObject tmpFood = listFood.optJSONObject(j);
                                    FoodItem food = new FoodItem();
                                    food.id = tmpFood.optInt("id");
                                    food.name = tmpFood.optString("name");
                                    // Each food records its category's id.
                                    food.sortId = item.id;

                                    listItem.add(food);
                                }
                                item.items = listItem;

                                listFoodSort[i] = item;
                            }
                        }
                    } else {
                        isLoadFoodFailed = true;
                    }
                } catch (JSONException e) {
                    isLoadFoodFailed = true;

                    e.printStackTrace();
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                isLoadFoodFailed = true;
            }
        }, params.toString(), true);
    }

    private void requestRecordDetail(int id) {
        RequestParams params = new RequestParams(id, true);
        ApiClient.send(ApiUrls.bloodRecordDetailUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                if (etFoodIntake == null) {
                    // 已退出
                    return;
                }

                try {
                    JSONObject obj = new LenientJsonObject(content);
                    if (obj.optBoolean("success")) {
                        JSONObject data = obj.optJSONObject("data");
                        if (data != null) {
                            // food and sport_time are kept in the model's body and title fields
                            // and shown only when non-empty; optString yields an empty string for
                            // a missing key.
                            mModel.body = data.optString("food");
                            mModel.title = data.optString("sport_time");

                            if (!AppUtils.isEmptyOrNull(mModel.body)) {
                                etFoodIntake.setText(mModel.body);
                            }

                            if (!AppUtils.isEmptyOrNull(mModel.title)) {
                                tvSportTime.setText(mModel.title);
                            }

                            // Matches the sport text against the generated labels so the sport
                            // dialog preselects it; with no match curSportIndex keeps its value.
                            for (int i = 0; i < listSport.length; i++) {
                                if (listSport[i].equals(mModel.title)) {
                                    curSportIndex = i;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, params.toString(), true);
    }

    private void requestSubmit() {
        // The value sent is the ruler's label text; zero or below is refused with a toast and
        // nothing is sent.
        String bloodValueStr = tvBloodValue.getText().toString();
        float bloodValue = Float.parseFloat(bloodValueStr);
        if (bloodValue <= 0) {
            DialogUtils.showToast(this, R.string.blood_value_must_more_than_0, Toast.LENGTH_SHORT);
            return;
        }

        ArrayList<HttpParam> listParams = new ArrayList<HttpParam>();
        // food and sport_time are sent only when their text is non-empty.
        if (!TextUtils.isEmpty(etFoodIntake.getText().toString())) {
            listParams.add(new HttpParam("food", etFoodIntake.getText().toString()));
        }

        if (!TextUtils.isEmpty(tvSportTime.getText())) {
            listParams.add(new HttpParam("sport_time", tvSportTime.getText()));
        }

        // record_time is the yyyy-MM-dd text from tvDate, so only the day is sent.
        listParams.add(new HttpParam("record_time", tvDate.getText()));
        listParams.add(new HttpParam("record_value", bloodValue));

        int timeType = curTimeType;
        // 饭前饭后转换
        if (timeType == 2) {
            timeType = 4;  // 午饭前
        } else if (timeType == 3) {
            timeType = 2;  // 午饭后
        } else if (timeType == 4) {
            timeType = 5;  // 晚饭前
        } else if (timeType == 5) {
            timeType = 3;  // 晚饭后
        }
        listParams.add(new HttpParam("time_type", timeType));

        RequestParams params = new RequestParams(listParams);
        ApiClient.send(ApiUrls.bloodRecordCreateUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject obj = new LenientJsonObject(content);
                    if (obj.optBoolean("success")) {
                        // 判断是否在正常范围内
                        float bloodValue = Float.parseFloat(tvBloodValue.getText().toString());
                        FloatPair standard = listStandard[curTimeType];
                        if (standard != null && bloodValue < standard.min) {
                            DialogUtils.showAlertDialog(BloodRecordActivity.this, getString(R.string.blood_low_tips), "", "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();

                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        } else if (standard != null && bloodValue > standard.max) {
                            DialogUtils.showAlertDialog(BloodRecordActivity.this, getString(R.string.blood_high_tips), "", "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();

                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed request, or a response without success, leaves the form open with no
            // message.
            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, params.toString(), true);
    }
}

/*
 * Takes three measurements (BPD, AC, FL) for a chosen pregnancy week, combines them with a fixed
 * formula into one estimate, and opens BabyPredictResultActivity with that estimate, the week and
 * a server config. On creation it fills a 28-row reference table for weeks 13 to 40 and binds the
 * views. It then asks the server for the current week and a config object, and the returned week
 * picks the table row shown in the input hints. curWeek and the table are linked by index = week -
 * 13, and this link is used when the server answers, when the user picks a week, and when the
 * dialog opens. The user can change the week from a bottom list dialog and can view the whole
 * table in a sized dialog.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.babyweight;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.BottomListDialog;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyWeightActivity extends BaseActivity {

    private TextView tvPregnantWeek;
    private LinearLayout layoutEnter;
    private ConstraintLayout layoutResult;
    private EditText etBPD;
    private EditText etAC;
    private EditText etFL;
    private TextView tvResult;
    private TextView tvStartEstimation;

    /**
     * Selected week. It stays 0 until the server answers or the user picks a week; every value
     * assigned after that lies in 13..40, so curWeek - 13 is a valid listValue index.
     */
    private int curWeek = 0;
    /**
     * JSON text of the server's "config" object, passed unchanged to the result screen; it stays
     * an empty string until a successful response sets it.
     */
    private String config = "";
    private List<ValueModel> listValue = new ArrayList<>();
    /**
     * Row for the selected week; the estimate button refuses to run while this is null.
     */
    private ValueModel curValue;
    private ValueAdapter valueAdapter;
    private boolean isEstimated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the table must be filled and the views bound before requestConfig,
        // because its success callback reads listValue and writes to the views through
        // refreshView.
        initData();
        initView();
        requestConfig();
    }

    private void initData() {
        // Arguments are the week label, then base and range for BPD, AC and FL, matching the
        // ValueModel constructor. Rows run in ascending week order from 13, so list index i is
        // week 13 + i.
        listValue.add(new ValueModel("13周", 2.52f, 0.25f, 6.9f, 1.65f, 1.17f, 0.31f));
        listValue.add(new ValueModel("14周", 2.83f, 0.57f, 7.77f, 1.82f, 1.38f, 0.48f));
        listValue.add(new ValueModel("15周", 3.23f, 0.51f, 9.13f, 1.56f, 1.74f, 0.58f));
        listValue.add(new ValueModel("16周", 3.62f, 0.58f, 10.32f, 1.92f, 2.10f, 0.51f));
        listValue.add(new ValueModel("17周", 3.97f, 0.44f, 11.49f, 1.62f, 2.52f, 0.44f));
        listValue.add(new ValueModel("18周", 4.25f, 0.53f, 12.41f, 1.89f, 2.71f, 0.46f));
        listValue.add(new ValueModel("19周", 4.52f, 0.53f, 13.59f, 2.30f, 3.03f, 0.50f));
        listValue.add(new ValueModel("20周", 4.88f, 0.58f, 14.80f, 1.89f, 3.35f, 0.47f));
        listValue.add(new ValueModel("21周", 5.22f, 0.42f, 15.62f, 1.84f, 3.64f, 0.40f));
        listValue.add(new ValueModel("22周", 5.45f, 0.57f, 16.70f, 2.23f, 3.82f, 0.47f));
        listValue.add(new ValueModel("23周", 5.80f, 0.44f, 17.90f, 1.85f, 4.21f, 0.44f));
        listValue.add(new ValueModel("24周", 6.05f, 0.50f, 18.74f, 2.23f, 4.36f, 0.51f));
        listValue.add(new ValueModel("25周", 6.39f, 0.70f, 19.64f, 2.20f, 4.65f, 0.42f));
        listValue.add(new ValueModel("26周", 6.68f, 0.61f, 21.62f, 2.30f, 4.87f, 0.41f));
        listValue.add(new ValueModel("27周", 6.98f, 0.57f, 21.81f, 2.12f, 5.10f, 0.41f));
        listValue.add(new ValueModel("28周", 7.24f, 0.65f, 22.86f, 2.41f, 5.35f, 0.55f));
        listValue.add(new ValueModel("29周", 7.50f, 0.65f, 23.71f, 1.50f, 5.61f, 0.44f));
        listValue.add(new ValueModel("30周", 7.83f, 0.62f, 24.88f, 2.03f, 5.77f, 0.47f));
        listValue.add(new ValueModel("31周", 8.06f, 0.60f, 25.78f, 2.32f, 6.03f, 0.38f));
        listValue.add(new ValueModel("32周", 8.17f, 0.65f, 26.20f, 2.33f, 6.43f, 0.49f));
        listValue.add(new ValueModel("33周", 8.50f, 0.47f, 27.78f, 2.30f, 6.52f, 0.46f));
        listValue.add(new ValueModel("34周", 8.61f, 0.63f, 27.99f, 2.55f, 6.62f, 0.43f));
        listValue.add(new ValueModel("35周", 8.70f, 0.55f, 28.74f, 2.88f, 6.71f, 0.45f));
        listValue.add(new ValueModel("36周", 8.81f, 0.57f, 29.44f, 2.83f, 6.95f, 0.47f));
        listValue.add(new ValueModel("37周", 9.00f, 0.63f, 30.14f, 2.17f, 7.10f, 0.52f));
        listValue.add(new ValueModel("38周", 9.08f, 0.59f, 30.63f, 2.83f, 7.20f, 0.43f));
        listValue.add(new ValueModel("39周", 9.21f, 0.59f, 31.34f, 3.12f, 7.34f, 0.53f));
        listValue.add(new ValueModel("40周", 9.28f, 0.50f, 31.49f, 2.79f, 7.40f, 0.53f));
    }

    private void initView() {
        setContentView(R.layout.activity_baby_weight);
        ((TitleBar) findViewById(R.id.title_bar)).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tvPregnantWeek = findViewById(R.id.tvPregnantWeek);
        layoutEnter = findViewById(R.id.layoutEnter);
        layoutResult = findViewById(R.id.layoutResult);
        etBPD = findViewById(R.id.etBPD);
        etAC = findViewById(R.id.etAC);
        etFL = findViewById(R.id.etFL);
        tvResult = findViewById(R.id.tvResult);
        tvStartEstimation = findViewById(R.id.tvStartEstimation);
        tvPregnantWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectWeekDialog();
            }
        });
        initTextChangeListener(etBPD);
        initTextChangeListener(etAC);
        initTextChangeListener(etFL);
        tvStartEstimation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a week there is no row, so the click stops with a toast before any input
                // is read.
                if (curValue == null) {
                    DialogUtils.showToast(BabyWeightActivity.this, getString(R.string.select_pregnant_week), Toast.LENGTH_SHORT);
                    return;
                }
                AppUtils.roundFloat(curValue.BPDBase - curValue.BPDRange, 2);
                AppUtils.roundFloat(curValue.BPDBase + curValue.BPDRange, 2);
                AppUtils.roundFloat(curValue.ACBase - curValue.ACRange, 2);
                AppUtils.roundFloat(curValue.ACBase + curValue.ACRange, 2);
                AppUtils.roundFloat(curValue.FLBase - curValue.FLRange, 2);
                AppUtils.roundFloat(curValue.FLBase + curValue.FLRange, 2);
                // Inputs are checked in the order BPD, AC, FL; the first one that fails to parse
                // produces a toast naming that field and ends the click, so at most one message
                // appears.
                if (!isNumber(etBPD)) {
                    DialogUtils.showToast(BabyWeightActivity.this, getString(R.string.please_enter) + getString(R.string.BPD), Toast.LENGTH_SHORT);
                    return;
                }
                float BPD =Float.parseFloat(etBPD.getText().toString());

                if (!isNumber(etAC)) {
                    DialogUtils.showToast(BabyWeightActivity.this, getString(R.string.please_enter) + getString(R.string.AC), Toast.LENGTH_SHORT);
                    return;
                }
                float AC =Float.parseFloat(etAC.getText().toString());

                if (!isNumber(etFL)) {
                    DialogUtils.showToast(BabyWeightActivity.this, getString(R.string.please_enter) + getString(R.string.FL), Toast.LENGTH_SHORT);
                    return;
                }
                float FL =Float.parseFloat(etFL.getText().toString());
                isEstimated = true;
                // Example: AC 30, FL 7, BPD 9 gives 0.3*900*7 = 1890 plus 1.07*729 = 780.03, total
                // 2670.03, which the int cast below truncates to 2670.
                double result = 0.3 * AC * AC * FL + 1.07 * BPD * BPD * BPD;
                // The result screen receives the config text, the truncated estimate and the
                // current week; if the request has not succeeded yet, config is still empty.
                BabyPredictResultActivity.launch(BabyWeightActivity.this, config, (int) result, curWeek);
            }
        });
        findViewById(R.id.tvBabyValue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBabyNormalDialog();
            }
        });
    }

    private void refreshView(ValueModel item) {
        // Storing the row here is what unlocks the estimate button. Each hint shows base±range,
        // e.g. week 13 gives "2.52±0.25" for BPD.
        curValue = item;
        tvPregnantWeek.setText(item.week);
        etBPD.setHint(item.BPDBase + "±" + item.BPDRange);
        etAC.setHint(item.ACBase + "±" + item.ACRange);
        etFL.setHint(item.FLBase + "±" + item.FLRange);
    }

    private void requestConfig() {
        // The loading dialog is closed either in the finally block of onSuccess or in onFailure.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.wechatFetalWeightPredictQueryConfigUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                // Responses that arrive after the activity has begun finishing are dropped without
                // touching any view.
                if (isFinishing())
                    return;
                try {
                    JSONObject object = new LenientJsonObject(content);
                    if (object.optBoolean("success")) {
                        JSONObject objData = object.optJSONObject("data");
                        if (objData != null) {
                            // getInt throws JSONException when "week" is missing or not numeric;
                            // the catch below turns that into the time-out toast.
                            curWeek = objData.getInt("week");
                            // Clamping keeps the index into the 28-row table in range: 41 becomes
                            // 40 (index 27), and 5 becomes 13 (index 0).
                            if (curWeek < 13) {
                                curWeek = 13;
                            } else if (curWeek > 40) {
                                curWeek = 40;
                            }
                            config = objData.optJSONObject("config").toString();
                            refreshView(listValue.get(curWeek - 13));
                        }
                    } else {
                        // The server's own message is shown when it has one; otherwise the generic
                        // time-out text is shown.
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(BabyWeightActivity.this, object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BabyWeightActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BabyWeightActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // This runs on every path through onSuccess past the finishing check: success,
                    // the no-success reply, and JSONException.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (isFinishing())
                    return;
                DialogUtils.showToast(BabyWeightActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams().toString(), true);
    }

    private void showBabyNormalDialog() {
        // The adapter is built once and then reused, so later dialogs show the same rows; each
        // call still inflates a new dialog view.
        if (valueAdapter == null) {
            valueAdapter = new ValueAdapter();
            valueAdapter.addAll(listValue);
        }
        View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_baby_normal_value, null, false);
        final CustomDialog customDialog = new CustomDialog(this, rootView);
        ViewUtils.boldAndFindView(rootView.<TextView>findViewById(R.id.tvTitle),
                true, rootView, R.id.ivClose).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.cancel();
                    }
                });
        RecyclerView rvData = rootView.findViewById(R.id.rvData);
        rvData.setAdapter(valueAdapter);
        rvData.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The decoration is added to the RecyclerView that was just inflated, so offsets do not
        // stack across repeated openings. It puts a 1dp gap above each row.
        rvData.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = AppUtils.dpToPx(BabyWeightActivity.this, 1);
            }
        });
        customDialog.show();
        // The size is set after show(): the width is the screen width minus 50dp and the height is
        // fixed at 445dp.
        customDialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels
                - AppUtils.dpToPx(this, 50), AppUtils.dpToPx(this, 445));
    }

    private void showSelectWeekDialog() {
        // Options follow table order, so the chosen position is also the listValue index and the
        // week is position + 13.
        String[] options = new String[listValue.size()];
        for (int i = 0; i < listValue.size(); i++) {
            options[i] = listValue.get(i).week;
        }
        new BottomListDialog(this, getString(R.string.select_pregnant_week),
                new BottomListDialog.OnSelectListener() {
                    @Override
                    public void onSelect(int position) {
                        curWeek = position + 13;
                        refreshView(listValue.get(position));
                    }
                }, options, curWeek - 13).show();
    }

    /**
     * One reference row: a week label plus a base and a range for each of the three measurements,
     * displayed as base±range both in the hints and in the table dialog.
     */
    public class ValueModel {
        public String week;
        public float BPDBase;
        public float BPDRange;
        public float ACBase;
        public float ACRange;
        public float FLBase;
        public float FLRange;

        public ValueModel(String week, float BPDBase, float BPDRange, float ACBase, float ACRange, float FLBase, float FLRange) {
            this.week = week;
            this.BPDBase = BPDBase;
            this.BPDRange = BPDRange;
            this.ACBase = ACBase;
            this.ACRange = ACRange;
            this.FLBase = FLBase;
            this.FLRange = FLRange;
        }
    }

    /**
     * Lists the reference rows in the table dialog, one ValueHolder per week.
     */
    public class ValueAdapter extends BaseAdapter<ValueHolder> {

        private ValueAdapter() {
        }

        @Override
        public ValueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ValueHolder(LayoutInflater.from(BabyWeightActivity.this).inflate(R.layout.item_baby_weight_value, parent, false));
        }

        @Override
        public void onBindViewHolder(ValueHolder holder, int position) {
            // The cast works because the only items ever added are ValueModel rows, through
            // addAll(listValue) in showBabyNormalDialog.
            ValueModel item = (ValueModel) getItem(position);
            holder.tvWeek.setText(item.week);
            // Same base±range text as the input hints, so the table and the hints always agree.
            holder.tvBPD.setText(item.BPDBase + "±" + item.BPDRange);
            holder.tvAC.setText(item.ACBase + "±" + item.ACRange);
            holder.tvFL.setText(item.FLBase + "±" + item.FLRange);
        }
    }

    /**
     * Keeps references to the four text views of a row layout so that binding does not have to
     * look them up again.
     */
    public class ValueHolder extends RecyclerView.ViewHolder {

        public TextView tvWeek;
        public TextView tvBPD;
        public TextView tvAC;
        public TextView tvFL;

        public ValueHolder(View itemView) {
            super(itemView);

            tvWeek = itemView.findViewById(R.id.tvWeek);
            tvBPD = itemView.findViewById(R.id.tvBPD);
            tvAC = itemView.findViewById(R.id.tvAC);
            tvFL = itemView.findViewById(R.id.tvFL);
        }
    }

    private void initTextChangeListener(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text, and text that does not parse yet (such as "." while the user is
                // still typing), is left as it is.
                if (!TextUtils.isEmpty(s)) {
                    float value;
                    try {
                        value = Float.parseFloat(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Cap the entered measurement at 100
                    if (value > 100) {
                        // setText calls this watcher again with "100", which is not above 100, so
                        // the second call changes nothing and the recursion stops.
                        editText.setText("100");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** Empty text, or text such as "." that is no number, counts as not entered. */
    private static boolean isNumber(EditText editText) {
        // The estimate button relies on this check so that its own parseFloat calls cannot throw.
        // Float.parseFloat also accepts forms such as "1e2" and trims surrounding whitespace, so
        // those inputs count as numbers.
        try {
            Float.parseFloat(editText.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

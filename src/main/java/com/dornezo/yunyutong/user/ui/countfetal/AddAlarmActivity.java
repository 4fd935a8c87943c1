/*
 * Lets the user pick an alarm time and its weekdays, then hands the edited alarm back to the
 * screen that opened it. The activity reads an AlarmInfo from its intent, or starts from a new
 * one, and keeps it in one field that every control writes into. The hour and minute wheels write
 * the parsed value of the selected label into it. The repeat dialog copies its checkbox states
 * into it on confirm and rebuilds the summary text. Tapping the title bar's right button stamps a
 * fixed label on the alarm and returns it with RESULT_OK.
 */
package com.dornezo.yunyutong.user.ui.countfetal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.aigestudio.wheelpicker.WheelPicker;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.BottomCustomDialog;
import com.dornezo.yunyutong.user.widget.TitleBar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import util.TextBuilder;

public class AddAlarmActivity extends BaseActivity {

    private WheelPicker pickerHour;
    private WheelPicker pickerMin;
    private TextView tvRepeat;
    private ConstraintLayout layoutRepeat;
    /**
     * The one AlarmInfo that the wheels, the repeat dialog and the result intent all share;
     * onCreate guarantees it is non-null before initView wires any listener to it.
     */
    private AlarmInfo alarmInfo;

    /**
     * Puts the alarm into the intent under AlarmInfo.INTENT_ALARM_INFO, the same key onCreate
     * reads, so an existing alarm's time and days can seed the screen; the request code comes back
     * to the caller's onActivityResult.
     */
    public static void launch(Activity context, AlarmInfo alarmInfo, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(AlarmInfo.INTENT_ALARM_INFO, alarmInfo);
        BaseActivity.launch(context, intent, AddAlarmActivity.class, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FetalAlarmActivity opens this screen without this extra, so the fallback below is the
        // normal path from there and the wheels start from a new AlarmInfo's hour and minute.
        alarmInfo = getIntent().getParcelableExtra(AlarmInfo.INTENT_ALARM_INFO);
        if (alarmInfo == null) {
            alarmInfo = new AlarmInfo();
        }
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_add_alarm);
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
                // A fixed label is written on every save; FetalAlarmActivity sends this same
                // message with both the set and the dismiss clock intents.
                alarmInfo.setMessage("数胎动提醒");
                Intent intent = new Intent();
                intent.putExtra(AlarmInfo.INTENT_ALARM_INFO, alarmInfo);
                // The result is set before leaving the screen; without setResult the caller would
                // get a cancelled result and would never add the alarm.
                setResult(Activity.RESULT_OK, intent);
                onBackPressed();
            }
        });
        tvRepeat = findViewById(R.id.tvRepeat);
        layoutRepeat = findViewById(R.id.layoutRepeat);
        pickerHour = findViewById(R.id.pickerHour);
        pickerMin = findViewById(R.id.pickerMin);
        List<String> hours = new ArrayList<>();
        // Labels are zero-padded, so 7 becomes "07", and list index i always holds the label for
        // value i, which lets hours and positions be used in place of each other.
        for (int i = 0; i < 24; i++) {
            NumberFormat format = new DecimalFormat("00");
            hours.add(format.format(i));
        }
        pickerHour.setData(hours);
        List<String> mins = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            NumberFormat format = new DecimalFormat("00");
            mins.add(format.format(i));
        }
        pickerMin.setData(mins);
        // Selecting by position works only because index equals value; an hour outside 0 to 23 or
        // a minute outside 0 to 59 would have no matching item.
        pickerHour.setSelectedItemPosition(alarmInfo.getHour());
        pickerMin.setSelectedItemPosition(alarmInfo.getMin());
        pickerMin.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object obj, int position) {
                // Parsing the padded label recovers the number, so "05" gives 5. If the wheel is
                // never moved, the field keeps the value it was seeded with, which matches what is
                // shown.
                alarmInfo.setMin(Integer.parseInt((String) obj));
            }
        });
        pickerHour.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object obj, int position) {
                alarmInfo.setHour(Integer.parseInt((String) obj));
            }
        });
        layoutRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new view and dialog are built on every tap, so the checkboxes never carry
                // state from an earlier opening; closing the dialog without confirming leaves
                // alarmInfo unchanged.
                View contentView = LayoutInflater.from(AddAlarmActivity.this).inflate(R.layout.dialog_alarm_repeat, null, false);
                BottomCustomDialog dialog = new BottomCustomDialog(AddAlarmActivity.this, contentView);
                CheckBox cbSunday = contentView.findViewById(R.id.cbSunday);
                CheckBox cbMonday = contentView.findViewById(R.id.cbMonday);
                CheckBox cbTuesday = contentView.findViewById(R.id.cbTuesday);
                CheckBox cbWednesday = contentView.findViewById(R.id.cbWednesday);
                CheckBox cbThursday = contentView.findViewById(R.id.cbThursday);
                CheckBox cbFriday = contentView.findViewById(R.id.cbFriday);
                CheckBox cbSaturday = contentView.findViewById(R.id.cbSaturday);
                ImageView ivConfirm = contentView.findViewById(R.id.ivConfirm);
                // Each box starts from the alarm's current flag, so reopening the dialog shows the
                // days already confirmed.
                cbSunday.setChecked(alarmInfo.isSunday());
                cbMonday.setChecked(alarmInfo.isMonday());
                cbTuesday.setChecked(alarmInfo.isTuesday());
                cbWednesday.setChecked(alarmInfo.isWednesday());
                cbThursday.setChecked(alarmInfo.isThursday());
                cbFriday.setChecked(alarmInfo.isFriday());
                cbSaturday.setChecked(alarmInfo.isSaturday());
                ivConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All seven flags are overwritten together, so a box the user cleared is
                        // stored as false and not just left as it was.
                        alarmInfo.setSunday(cbSunday.isChecked());
                        alarmInfo.setMonday(cbMonday.isChecked());
                        alarmInfo.setTuesday(cbTuesday.isChecked());
                        alarmInfo.setWednesday(cbWednesday.isChecked());
                        alarmInfo.setThursday(cbThursday.isChecked());
                        alarmInfo.setFriday(cbFriday.isChecked());
                        alarmInfo.setSaturday(cbSaturday.isChecked());
                        // The summary is built from the flags just written, always in
                        // Sunday-to-Saturday order. With Monday and Friday ticked, it is the
                        // Monday string followed by the Friday string.
                        String repeatTime = "";
                        if (alarmInfo.isSunday()) {
                            repeatTime = TextBuilder.newStringBuilder(repeatTime).append(getString(R.string.sunday)).toString();
                        }
                        if (alarmInfo.isMonday()) {
                            repeatTime = TextBuilder.newStringBuilder(repeatTime).append(getString(R.string.monday)).toString();
                        }
                        if (alarmInfo.isTuesday()) {
                            repeatTime = TextBuilder.newStringBuilder(repeatTime).append(getString(R.string.tuesday)).toString();
                        }
                        if (alarmInfo.isWednesday()) {
                            repeatTime = TextBuilder.newStringBuilder(repeatTime).append(getString(R.string.wednesday)).toString();
                        }
                        if (alarmInfo.isThursday()) {
                            repeatTime = TextBuilder.newStringBuilder(repeatTime).append(getString(R.string.thursday)).toString();
                        }
                        if (alarmInfo.isFriday()) {
                            repeatTime = TextBuilder.newStringBuilder(repeatTime).append(getString(R.string.friday)).toString();
                        }
                        if (alarmInfo.isSaturday()) {
                            repeatTime = TextBuilder.newStringBuilder(repeatTime).append(getString(R.string.saturday)).toString();
                        }
                        // No day ticked leaves the text empty, so the no-repeat string is shown in
                        // its place.
                        if (TextUtils.isEmpty(repeatTime)) {
                            repeatTime = getString(R.string.no_repeat);
                        }
                        // a text this long means every day of the week is selected
                        if (repeatTime.length() >= 14) {
                            repeatTime = getString(R.string.everyday);
                        }
                        // The summary is updated only here, on confirm, and then the dialog is
                        // closed.
                        tvRepeat.setText(repeatTime);
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
    }
}

/*
 * Lists the stored fetal-movement reminders and keeps the device clock app and the local "alarm"
 * table in step with that list. The add button opens AddAlarmActivity for a result.
 * onActivityResult passes the returned alarm to addAlarm, which asks the clock app to set it
 * without showing its own screen, writes a row, and reloads the list from AlarmDao. Tapping a
 * row's switch calls removeAlarm, which asks the clock app to dismiss the matching alarm, deletes
 * the row and reloads the list. Both paths replace the adapter contents with a fresh AlarmDao
 * query, so the list always mirrors the table.
 */
package com.dornezo.yunyutong.user.ui.countfetal;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.db.AlarmDao;

public class FetalAlarmActivity extends BaseActivity {

    private ImageView ivAddAlarm;
    private NoScrollRecyclerView rvAlarmList;
    /**
     * Created in initView before any callback can reach it; addAlarm and removeAlarm both reset it
     * from the database.
     */
    private AlarmAdapter alarmAdapter;

    /**
     * Pairs the add-button launch with the check in onActivityResult; results with any other code
     * are ignored.
     */
    private final int REQUEST_CODE_ADD_ALARM = 10001;

    public class AlarmHolder extends RecyclerView.ViewHolder {
        public TextView tvAlarmTime;
        public ImageView cbSwitch;
        public AlarmHolder(@NonNull View itemView) {
            super(itemView);
            tvAlarmTime = itemView.findViewById(R.id.tvAlarmTime);
            cbSwitch = itemView.findViewById(R.id.cbSwitch);
        }
    }

    public class AlarmAdapter extends BaseAdapter<AlarmHolder> {
        private AlarmAdapter() {
        }

        @Override
        public void onBindViewHolder(final AlarmHolder holder, int position) {
            // Shows the time zero-padded, so hour 7 and minute 5 read "07:05".
            final AlarmInfo alarmInfo = (AlarmInfo) getItem(position);
            NumberFormat format = new DecimalFormat("00");
            holder.tvAlarmTime.setText(format.format(alarmInfo.getHour()) + ":" + format.format(alarmInfo.getMin()));
            // Every listed alarm is drawn as switched on, because a row exists only while the
            // alarm is stored; switching off deletes it, not a flag.
            holder.cbSwitch.setImageResource(R.mipmap.icon_switch_checked);
            holder.cbSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon flips at once for feedback; the reset in removeAlarm then rebinds
                    // the list without this row.
                    holder.cbSwitch.setImageResource(R.mipmap.icon_switch_normal);
                    removeAlarm(alarmInfo);
                }
            });
        }

        @NonNull
        @Override
        public AlarmHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AlarmHolder(LayoutInflater.from(FetalAlarmActivity.this).inflate(R.layout.item_alarm, parent, false));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed save from AddAlarmActivity gets here; a back press without saving
        // returns no RESULT_OK.
        if (requestCode == REQUEST_CODE_ADD_ALARM && resultCode == RESULT_OK) {
            AlarmInfo alarmInfo = data.getParcelableExtra(AlarmInfo.INTENT_ALARM_INFO);
            if (alarmInfo != null) {
                addAlarm(alarmInfo);
            }
        }
    }

    /**
     * Sets the alarm in the clock app first, then stores the same fields locally and reloads the
     * list.
     */
    private void addAlarm(AlarmInfo alarmInfo) {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, alarmInfo.getMessage());
        intent.putExtra(AlarmClock.EXTRA_HOUR, alarmInfo.getHour());
        intent.putExtra(AlarmClock.EXTRA_MINUTES, alarmInfo.getMin());
        // Days are sent as Calendar constants in Sunday-first order. Monday and Friday alone give
        // [Calendar.MONDAY, Calendar.FRIDAY], which is [2, 6].
        ArrayList<Integer> daysOfWeek = new ArrayList<>();
        if (alarmInfo.isSunday()) {
            daysOfWeek.add(Calendar.SUNDAY);
        }
        if (alarmInfo.isMonday()) {
            daysOfWeek.add(Calendar.MONDAY);
        }
        if (alarmInfo.isTuesday()) {
            daysOfWeek.add(Calendar.TUESDAY);
        }
        if (alarmInfo.isWednesday()) {
            daysOfWeek.add(Calendar.WEDNESDAY);
        }
        if (alarmInfo.isThursday()) {
            daysOfWeek.add(Calendar.THURSDAY);
        }
        if (alarmInfo.isFriday()) {
            daysOfWeek.add(Calendar.FRIDAY);
        }
        if (alarmInfo.isSaturday()) {
            daysOfWeek.add(Calendar.SATURDAY);
        }
        intent.putExtra(AlarmClock.EXTRA_DAYS, daysOfWeek);
        // Asks the clock app to create the alarm without opening its own editing screen.
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        startActivity(intent);
        SQLiteDatabase database = AlarmDao.getInstance().dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // SQLite has no boolean type, so each weekday flag is stored as 1 or 0.
        values.put("alarm_monday", alarmInfo.isMonday() ? 1 : 0);
        values.put("alarm_tuesday", alarmInfo.isTuesday() ? 1 : 0);
        values.put("alarm_wednesday", alarmInfo.isWednesday() ? 1 : 0);
        values.put("alarm_thursday", alarmInfo.isThursday() ? 1 : 0);
        values.put("alarm_friday", alarmInfo.isFriday() ? 1 : 0);
        values.put("alarm_saturday", alarmInfo.isSaturday() ? 1 : 0);
        values.put("alarm_sunday", alarmInfo.isSunday() ? 1 : 0);
        values.put("alarm_hour", alarmInfo.getHour());
        values.put("alarm_min", alarmInfo.getMin());
        values.put("alarm_message", alarmInfo.getMessage());
        database.replace("alarm", "alarm_id = " + alarmInfo.getId(), values);
        // The list is re-read from the table and not patched in memory, so it shows exactly what
        // was stored.
        alarmAdapter.reset(AlarmDao.getInstance().getAlarms());
    }

    private void initView() {
        setContentView(R.layout.activity_fetal_alarm);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivAddAlarm = findViewById(R.id.ivAddAlarm);
        rvAlarmList = findViewById(R.id.rvAlarmList);
        alarmAdapter = new AlarmAdapter();
        // The initial contents come straight from AlarmDao, the same source the add and remove
        // paths reload from.
        List<AlarmInfo> alarms = AlarmDao.getInstance().getAlarms();
        alarmAdapter.addAll(alarms);
        rvAlarmList.setAdapter(alarmAdapter);
        rvAlarmList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvAlarmList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // The first row gets a 25dp top gap to clear the header area and later rows get
                // 10dp between items, converted to pixels for the screen density.
                if (rvAlarmList.getChildAdapterPosition(view) == 0) {
                    outRect.top = AppUtils.dpToPx(FetalAlarmActivity.this, 25.0F);
                }else{
                    outRect.top = AppUtils.dpToPx(FetalAlarmActivity.this, 10.0F);
                }
            }
        });
        ivAddAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No AlarmInfo is passed, so AddAlarmActivity always starts a new alarm from
                // defaults.
                BaseActivity.launch(FetalAlarmActivity.this, AddAlarmActivity.class, REQUEST_CODE_ADD_ALARM);
            }
        });
    }

    /**
     * Shows the tip, asks the clock app to dismiss the alarm with its time and label, then deletes the row by
     * alarm_id and reloads the list.
     */
    private void removeAlarm(AlarmInfo alarmInfo) {
        DialogUtils.showToast(this, R.string.close_alarm_tips, Toast.LENGTH_SHORT);
        Intent intent = new Intent(AlarmClock.ACTION_DISMISS_ALARM);
        // Tells the clock app to find the alarm by its hour and minute, the two extras set below.
        intent.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_TIME);
        // The label is passed under this raw key and also as EXTRA_MESSAGE, so the clock app gets
        // the same text under both keys.
        intent.putExtra("android.label", alarmInfo.getMessage());
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, alarmInfo.getMessage());
        intent.putExtra(AlarmClock.EXTRA_HOUR, alarmInfo.getHour());
        intent.putExtra(AlarmClock.EXTRA_MINUTES, alarmInfo.getMin());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No clock app handles the dismiss action; the stored row is still removed below.
        }
        AlarmDao alarmDao = AlarmDao.getInstance();
        int alarmId = alarmInfo.getId();
        SQLiteDatabase database = alarmDao.dbHelper.getWritableDatabase();
        // The id is a bound argument, so id 3 becomes "3". An id with no row deletes nothing, and
        // the list reload below still runs.
        database.delete("alarm", "alarm_id = ?", new String[]{alarmId + ""});
        alarmAdapter.reset(AlarmDao.getInstance().getAlarms());
    }
}

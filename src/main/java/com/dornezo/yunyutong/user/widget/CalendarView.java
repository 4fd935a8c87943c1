/*
 * Month calendar widget: a title row sits above a seven-column grid RecyclerView whose DateAdapter
 * draws CalendarDate cells. fillCalendar builds the cell list in three parts: leading blank cells,
 * then the month's days or a caller-supplied list, then trailing next-month cells. It hands that
 * list to the adapter. setTime and updateDisplay first derive the current and displayed year and
 * month from a millisecond timestamp. While binding, the adapter compares each cell with
 * currentYear, currentMonth and currentDay to highlight that date and record it in curDateModel,
 * and attaches click listeners depending on showCheckablePoint.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.model.CalendarDate;
import decoration.GridSpaceDecoration;

/**
 * 日期选择控件
 */
public class CalendarView extends LinearLayout {
    public NoScrollRecyclerView recyclerView;// 日期控件
    public LinearLayout titleView;// 标题日期栏
    public DateAdapter adapter;// 日期适配器
    /**
     * Months in these fields are 1-based and are converted to Calendar's 0-based months at each
     * Calendar call.
     */
    public int displayYear;// 显示年
    public int displayMonth;// 显示月
    public int currentYear;// 当前年
    public int currentMonth;// 当前月
    public int currentDay;// 当前日
    /**
     * Assigned only while the highlighted cell is being bound, so it stays null until that cell
     * has been bound at least once.
     */
    public CalendarDate curDateModel;// 当前日期
    public OnDateSelectedListener listener;// 点击监听
    public boolean showCheckablePoint;// 是否显示可选的点

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 标题栏
        titleView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_calendar_title, this, false);
        addView(titleView);
        // 日期控件
        adapter = new DateAdapter();
        recyclerView = new NoScrollRecyclerView(getContext());
        recyclerView.setBackgroundColor(getResources().getColor(R.color.colorDivider));
        LayoutParams recyclerViewParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recyclerView.setLayoutParams(recyclerViewParams);
        // Seven columns give one weekday per column, with Sunday first; fillCalendar pads the list
        // up to six rows of seven.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 7, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpaceDecoration(CalendarView.this));
        addView(recyclerView);
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        // Adding 1 turns Calendar's 0-based month into the 1-based month kept in the fields.
        currentMonth = (calendar.get(Calendar.MONTH) + 1);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        displayYear = currentYear;
        displayMonth = currentMonth;
        // The first fill shows the current month with generated days and no point list.
        fillCalendar(currentYear, currentMonth, null);
    }

    /**
     * 填充日历控件
     *
     * @param displayYear  显示年
     * @param displayMonth 显示月
     */
    public void fillCalendar(int displayYear, int displayMonth, List<CalendarDate> pointDateList) {
        List<CalendarDate> temp = new ArrayList<>();
        // 设置日历在本月第一位时左边的占位空白数量
        Calendar calendar = Calendar.getInstance();
        // Under Calendar's default lenient mode, day 0 resolves to the last day of the previous
        // month, so DAY_OF_WEEK below is that day's weekday (Sunday 1 through Saturday 7).
        calendar.set(displayYear, displayMonth - 1, 0);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // A value of 7 (Saturday) means the month starts on Sunday, in the first column, so no
        // blanks are needed. Otherwise the value equals the blank count; e.g. a Thursday (5) gives
        // five blanks, and the 1st lands in the sixth column, Friday.
        if (dayOfWeek > 6) {
            dayOfWeek = 0;
        }
        for (int i = 0; i < dayOfWeek; i++) {
            CalendarDate blankModel = new CalendarDate(true);
            temp.add(blankModel);
        }
        // 填充天数
        if (pointDateList == null || pointDateList.size() <= 0) {
            // 游标日期不存在，读取本月天数
            for (int i = 0; i < getMaxDay(displayYear, displayMonth); i++) {
                // Without a point list, days 1 through the month's last day are generated. A
                // non-empty list replaces them entirely and is appended as given, right after the
                // blanks.
                CalendarDate dateModel = new CalendarDate(displayYear, displayMonth, (i + 1));
                temp.add(dateModel);
            }
        } else {
            // 向本地日期添加游标点日期
            temp.addAll(pointDateList);
        }
        // 剩余格子用下月日期补满6行
        int remainCount = 42 - temp.size();
        // Forty-two cells make six rows of seven; e.g. 5 blanks plus 31 days give 36, so six
        // trailing cells numbered 1 to 6 are added. If the count already exceeds 42, remainCount
        // is negative and nothing is added.
        for (int i = 0; i < remainCount; i++) {
            CalendarDate dateModel = new CalendarDate(false);
            dateModel.day = i + 1;
            dateModel.otherMonth = true;
            temp.add(dateModel);
        }
        adapter.reset(temp);
    }

    /**
     * 查询指定年份月份总共有多少天
     *
     * @param year  年份
     * @param month 月份
     * @return 天数
     */
    private int getMaxDay(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        // Day 1 is set so that the day-of-month left over from getInstance (e.g. 31) cannot push a
        // short month into the next one when the fields are resolved.
        calendar.set(Calendar.DATE, 1);
        // roll changes only DATE without carrying into MONTH, so rolling day 1 back by one wraps
        // to the month's last day: 28, 29, 30 or 31.
        calendar.roll(Calendar.DATE, -1);
        int maxDate = calendar.get(Calendar.DATE);
        return maxDate;
    }

    /**
     * 更新日历
     *
     * @param isPick 是否只显示，不重选日期
     */
    public void updateDisplay(List<CalendarDate> dateList, long time, boolean isPick) {
        // With isPick true, only the displayed month moves and the highlighted date stays. With
        // false, both the highlighted and the displayed dates move to time. dateList may be null
        // or empty, in which case the days are generated locally.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        if (isPick) {
            displayYear = calendar.get(Calendar.YEAR);
            displayMonth = (calendar.get(Calendar.MONTH) + 1);
        } else {
            currentYear = calendar.get(Calendar.YEAR);
            currentMonth = (calendar.get(Calendar.MONTH) + 1);
            currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            displayYear = currentYear;
            displayMonth = currentMonth;
        }
        fillCalendar(displayYear, displayMonth, dateList);
    }

    /**
     * Millis for the 1st of the displayed month; only year, month and day are set, so the time of
     * day is whatever getInstance captured.
     */
    public long getTempTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(displayYear, displayMonth - 1, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Millis for the highlighted date, with the time of day taken from getInstance as in
     * getTempTime.
     */
    public long getTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(currentYear, currentMonth - 1, currentDay);
        return calendar.getTimeInMillis();
    }

    /**
     * Stacks the title at the top and the grid directly under it, both as wide as the title's
     * measured width; the l, t, r and b arguments are not used.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        titleView.layout(0, 0, titleView.getMeasuredWidth(), titleView.getMeasuredHeight());
        recyclerView.layout(0, titleView.getMeasuredHeight(), titleView.getMeasuredWidth(),
                titleView.getMeasuredHeight() + recyclerView.getMeasuredHeight());
    }

    /**
     * Same effect as updateDisplay with isPick false and no point list: the highlighted and
     * displayed dates move to time, and days are regenerated.
     */
    public void setTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = (calendar.get(Calendar.MONTH) + 1);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        displayYear = currentYear;
        displayMonth = currentMonth;
        fillCalendar(displayYear, displayMonth, null);
    }

    public CalendarDate getCurDateModel() {
        return curDateModel;
    }

    /**
     * 日期适配器
     */
    public final class DateAdapter extends BaseAdapter<RecyclerView.ViewHolder> {
        public final CalendarView calendarView = CalendarView.this;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DateViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_calendar, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DateViewHolder viewHolder = (DateViewHolder) holder;
            CalendarDate dateModel = (CalendarDate) getItem(position);
            // Holders are recycled, so the listener is cleared first; each branch below then
            // resets visibility and background so nothing carries over from a previous cell.
            viewHolder.itemView.setOnClickListener(null);
            // Leading blank cells show nothing, stay unclickable and get a white background.
            if (dateModel.isBlank()) {
                viewHolder.dateText.setVisibility(GONE);
                viewHolder.pointView.setVisibility(GONE);
                viewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                viewHolder.dateText.setVisibility(VISIBLE);
                viewHolder.dateText.setText("" + dateModel.getDay());
                if (dateModel.isOtherMonth()) {
                    // 不是本月
                    viewHolder.itemView.setOnClickListener(null);

                    // 设置底色
                    viewHolder.pointView.setVisibility(GONE);
                    // Trailing next-month cells show their number in the secondary color without a
                    // point and cannot be clicked.
                    viewHolder.dateText.setTextColor(getResources().getColor(R.color.colorSecondTitle));
                    viewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.white));
                } else {
                    // 是本月
                    if (showCheckablePoint && dateModel.getPointType() <= 2 && dateModel.getPointType() >= 0) {
                        // 开启了选项模式，并且当前部位2以内，则进行可选择性设置
                        if (dateModel.getPointType() <= 2 && dateModel.getPointType() >= 0) {
                            // 可以点击
                            viewHolder.itemView.setOnClickListener(new CalendarCellClickListener(DateAdapter.this, dateModel));

                            // 设置底色
                            viewHolder.pointView.setVisibility(VISIBLE);
                            // The match is against the current fields rather than the system
                            // clock, so the highlight follows setTime and updateDisplay. Binding
                            // this cell also records it in curDateModel.
                            if (dateModel.getYear() == currentYear && dateModel.getMonth() == currentMonth && dateModel.getDay() == currentDay) {
                                // 今天的日期，反色处理
                                viewHolder.dateText.setTextColor(getResources().getColor(R.color.white));
                                viewHolder.pointView.setImageResource(R.drawable.shape_point_white_6dp);
                                viewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.pink));
                                curDateModel = dateModel;
                            } else {
                                // 不是今天
                                viewHolder.dateText.setTextColor(getResources().getColor(R.color.pink));
                                viewHolder.pointView.setImageResource(R.drawable.shape_point_pink_6dp);
                                viewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                        }
                    } else {
                        // 没开启选项模式时是普通日历，日期可以点选
                        if (!showCheckablePoint) {
                            // 可以点击
                            viewHolder.itemView.setOnClickListener(new CalendarCellTapListener(DateAdapter.this, dateModel));
                        }

                        // 设置底色
                        viewHolder.pointView.setVisibility(GONE);
                        // This branch also handles cells with showCheckablePoint on but a
                        // pointType outside 0 to 2. Such cells get no listener and no point, only
                        // the normal or highlighted colors.
                        if (dateModel.getYear() == currentYear && dateModel.getMonth() == currentMonth && dateModel.getDay() == currentDay) {
                            // 今天的日期，反色处理
                            viewHolder.dateText.setTextColor(getResources().getColor(R.color.white));
                            viewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.pink));
                            curDateModel = dateModel;
                        } else {
                            // 不是今天
                            viewHolder.dateText.setTextColor(getResources().getColor(R.color.colorFirstTitle));
                            viewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.white));
                        }
                    }
                }
            }
        }
    }

    public final class DateViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        public ImageView pointView;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.tvDate);
            pointView = itemView.findViewById(R.id.ivPoint);
        }
    }

    public interface OnDateSelectedListener {
        void onSelected(CalendarDate dateModel);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the flag; cells already bound keep their listeners and colors until they are
     * bound again.
     */
    public void setShowCheckablePoint(boolean showCheckablePoint) {
        this.showCheckablePoint = showCheckablePoint;
    }
}

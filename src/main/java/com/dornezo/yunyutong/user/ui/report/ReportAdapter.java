/*
 * A RecyclerView adapter that turns each ScheduleItem from BaseAdapter's list into a report card.
 * Each bind sets the report code or a syncing label and writes three lines: gestation week,
 * monitoring duration and record time. It then chooses the interpretation state and button from
 * rank and interpretStatus. For interpreted items it adds a result label colored by level. Taps on
 * the interpret button go to the OnMoreItemClickListener set through setOnMoreItemClickListener,
 * and taps on the whole row go to BaseAdapter's listener.
 */
package com.dornezo.yunyutong.user.ui.report;

import util.ViewUtils;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ScheduleItem;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import util.DateUtils;

import util.SpanUtils;

/**
 * 管理报告适配器
 */
public class ReportAdapter extends BaseAdapter<ReportAdapter.ReportHolder> {
    /**
     * Used for inflating rows and for every string and color lookup during binding.
     */
    private Context mContext;
    /**
     * Stays null until setOnMoreItemClickListener is called. The interpret click checks for null
     * before using it.
     */
    private OnMoreItemClickListener mMoreClickListener;


    public ReportAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void onBindViewHolder(final ReportHolder holder, final int position) {
        // The list items are assumed to be ScheduleItem; any other type would fail this cast.
        final ScheduleItem model = (ScheduleItem) getItem(position);

        // A checked item is treated as still syncing, so the sync label replaces its report code.
        if (model.checked) {
            //  “同步中” 文本显示
            holder.tvReportCode.setText(mContext.getString(R.string.report_in_sync));
        } else {
            holder.tvReportCode.setText(mContext.getString(R.string.report_code) + model.title);
        }
        // Holders are reused, so the text is cleared before the appends below; otherwise a
        // previous row's lines would build up.
        holder.tvReportData.setText("");
        // priority holds the gestation age in days. For example, 45 becomes 45 / 7 = 6 weeks and
        // 45 % 7 = 3 days, shown as "6周+3天".
        StringBuilder builder = new StringBuilder();
        // 孕周数据
        builder.append(mContext.getString(R.string.gestation_week)).append(model.priority / 7).append("周+").append(model.priority % 7).append("天\n");
        holder.tvReportData.append(builder.toString());
        // Clearing the builder lets the same instance build the next line without carrying over
        // the gestation text.
        builder.setLength(0);
        // 胎监时间数据
        builder.append(mContext.getString(R.string.detect_time)).append(DateUtils.formatDuration(model.startTime, "")).append("\n");
        holder.tvReportData.append(builder.toString());
        builder.setLength(0);
        // 记录时间数据
        builder.append(mContext.getString(R.string.record_time)).append(DateUtils.formatDateTime(model.updateTime, "yyyy-MM-dd HH:mm"));
        holder.tvReportData.append(builder.toString());
        // 检查数据等级
        int grade = model.interpretStatus;
        // A rank of 0 marks the report invalid whatever its interpretStatus, and the interpret
        // button is hidden.
        if (model.rank == 0) {
            holder.tvInterpretState.setVisibility(View.VISIBLE);
            holder.tvInterpret.setVisibility(View.GONE);
            holder.tvInterpretState.setText(mContext.getString(R.string.report_interpret_invalid));
            // 设置无效报告时文本颜色
            ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitle, holder.tvInterpretState);
        } else {
            // 判断是否为可判读数据
            if (grade == -1) {
                // 可判读数据时判读状态文本视图隐藏
                holder.tvInterpretState.setVisibility(View.GONE);
                // 若监护时间小于20分钟则隐藏判读按钮，否则显示判读按钮
                if (model.startTime < 1200000L) {
                    // startTime is compared as milliseconds, where 1200000 is 20 minutes. A
                    // 19-minute record (1140000) hides the button and a 25-minute one shows it.
                    holder.tvInterpret.setVisibility(View.GONE);
                } else {
                    holder.tvInterpret.setVisibility(View.VISIBLE);
                }
                // 判读按钮点击监听
                holder.tvInterpret.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item passed on is the one captured at bind time, not looked up again
                        // at click time.
                        if (mMoreClickListener != null) {
                            mMoreClickListener.onInterpret(model);
                        }
                    }
                });
            } else { // -1 以外，则显示判读状态数据
                holder.tvInterpretState.setVisibility(View.VISIBLE);
                // 判读按钮隐藏
                holder.tvInterpret.setVisibility(View.GONE);
                // interpretStatus values: 0 means awaiting interpretation, 1 means interpreted,
                // and any other value except -1 clears the state text.
                if (grade == 0) {
                    holder.tvInterpretState.setText(mContext.getString(R.string.report_wait_interpret));
                    // 设置待解读数据时文本颜色
                    ViewUtils.setTextColorRes(mContext, R.color.pink, holder.tvInterpretState);
                } else if (grade == 1) {
                    // 等级为 1时胎监数据为已解读
                    holder.tvInterpretState.setText(mContext.getString(R.string.report_interpreted));
                    ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitle, holder.tvInterpretState);
                    // 追加判读结果标签
                    holder.tvReportData.append("\n" + mContext.getString(R.string.interpret_result));
                    // remark is only the fallback. Levels 0 to 4 each replace it, so remark is
                    // shown only for other level values.
                    SpannableString text = new SpannableString(model.remark);
                    if (model.level == 0) {
                        text = new SpannableString(mContext.getString(R.string.normal));
                    } else if (model.level == 1) {
                        text = new SpannableString(mContext.getString(R.string.suspect));
                    } else if (model.level == 2) {
                        text = new SpannableString(mContext.getString(R.string.exception));
                    } else if (model.level == 3) {
                        text = new SpannableString(mContext.getString(R.string.uninterpretable));
                    } else if (model.level == 4) {
                        text = new SpannableString("线下判读");
                    }
                    // Only level 2, the abnormal result, is drawn in pink. Every other label uses
                    // the title color.
                    if (model.level == 2) {
                        SpanUtils.setForegroundColor(text, mContext.getResources().getColor(R.color.pink));
                    } else {
                        SpanUtils.setForegroundColor(text, mContext.getResources().getColor(R.color.colorFirstTitle));
                    }
                    holder.tvReportData.append(text);
                } else {
                    // The state view stays visible but empty for these values.
                    holder.tvInterpretState.setText("");
                }
            }
        }

        // 若数据为 enabled 或者同步中，则隐藏判读按钮
        if (model.enabled || model.checked) {
            // This runs after all the branches above, so it overrides any button visibility they
            // set for enabled or syncing items.
            holder.tvInterpret.setVisibility(View.GONE);
        }
        // 设置视图点击监听
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured when the row was bound.
                if (listener != null) {
                    listener.OnClick(position);
                }
            }
        });
    }

    /**
     * 创建视图管理者
     * @param parent 父级视图组
     * @param viewType 视图类型
     * @return 返回适配器内置视图管理者
     */
    @Override
    public ReportHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 加载报告条目布局
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.item_guard_report, parent, false);
        // Each holder finds its four text views once, so later binds do not repeat the lookups.
        return new ReportHolder(itemView);
    }

    /**
     * 视图管理者数据暂存类
     */
    public class ReportHolder extends RecyclerView.ViewHolder {
        // 报告编号
        public TextView tvReportCode;
        // 解读状态
        public TextView tvInterpretState;
        // 报告数据
        public TextView tvReportData;
        // 判读按钮
        public TextView tvInterpret;

        public ReportHolder(View itemView) {
            super(itemView);
            tvReportCode = itemView.findViewById(R.id.tvReportCode);
            tvInterpretState = itemView.findViewById(R.id.tvInterpretState);
            tvReportData = itemView.findViewById(R.id.tvReportData);
            tvInterpret = itemView.findViewById(R.id.tvInterpret);
        }
    }

    /**
     * 判读点击事件监听
     */
    public interface OnMoreItemClickListener {
        /**
         * Receives the bound item when its interpret button is tapped.
         */
        void onInterpret(ScheduleItem item);
    }

    /**
     * 设置更多数据项点击事件监听器
     * @param moreClickListener 监听数据
     */
    public void setOnMoreItemClickListener(OnMoreItemClickListener moreClickListener) {
        // Replaces any earlier listener. Passing null makes interpret taps do nothing.
        mMoreClickListener = moreClickListener;
    }
}

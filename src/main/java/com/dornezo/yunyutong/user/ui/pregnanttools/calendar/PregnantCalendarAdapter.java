/*
 * Adapter that binds PregnantCalendarModel items, kept by BaseAdapter, into item_pregnant_calender
 * rows. Each row shows the title with its time description, the description, a formatted date
 * range, and a marker image for the current entry only. Tapping a row opens CalendarDetailActivity
 * with that entry's id.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import util.DateUtils;

public class PregnantCalendarAdapter extends BaseAdapter<PregnantCalendarAdapter.PregnantCalenderHolder> {

    private Context mContext;

    public PregnantCalendarAdapter(Context context) {
        mContext = context;
    }

    @Override
    public PregnantCalenderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PregnantCalenderHolder(LayoutInflater.from(mContext).inflate(R.layout.item_pregnant_calender, parent, false));
    }

    @Override
    public void onBindViewHolder(PregnantCalenderHolder holder, int position) {

        // getItem returns an untyped item, which is cast to the model type filled in by
        // PregnantCalendarActivity.
        PregnantCalendarModel model = (PregnantCalendarModel) getItem(position);

        holder.tvTitle.setText(model.getTitle() + " " + model.getTimeDesc());
        holder.tvContent.setText(model.getDesc());
        holder.tvDate.setText(DateUtils.formatDateTime(model.getStartTime(), "yyyy年MM月dd日")
                + " 至 " +  DateUtils.formatDateTime(model.getEndTime(), "yyyy年MM月dd日"));

        // Only the tag "show_current" shows the marker. Other rows set GONE explicitly, so a
        // recycled row does not keep a marker from an earlier binding.
        if (model.getTag().equals("show_current")) {
            holder.ivSelector.setVisibility(View.VISIBLE);
        } else {
            holder.ivSelector.setVisibility(View.GONE);
        }

        // The listener is set again on every bind and captures this position's model, so a
        // recycled row opens the entry it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDetailActivity.launch(mContext, model.getId());
            }
        });
    }

    /**
     * Looks up the row's views once per holder, so binding only sets text and visibility.
     */
    public class PregnantCalenderHolder extends RecyclerView.ViewHolder {

        public TextView tvTitle;
        public TextView tvContent;
        public TextView tvDate;
        public ImageView ivSelector;

        public PregnantCalenderHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvContent = itemView.findViewById(R.id.tvContent);
            tvDate = itemView.findViewById(R.id.tvDate);
            ivSelector = itemView.findViewById(R.id.ivSelector);

            tvTitle.getPaint().setFakeBoldText(true);
        }
    }
}

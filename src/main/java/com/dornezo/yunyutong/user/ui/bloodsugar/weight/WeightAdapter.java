package com.dornezo.yunyutong.user.ui.bloodsugar.weight;

import util.TextBuilder;
import util.ViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.model.Metrics;

import util.DateUtils;

/**
 * Binds Metrics entries as weight rows showing date, pregnancy day, weight in Kg and the increase
 * value in increaseValue.
 */
public class WeightAdapter extends BaseAdapter<WeightAdapter.WeightHolder> {

    private Context mContext;

    public WeightAdapter(Context context) {
        mContext = context;
    }

    @Override
    public WeightHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new WeightHolder(LayoutInflater.from(mContext).inflate(R.layout.item_weight, parent, false));
    }

    @Override
    public void onBindViewHolder(WeightHolder holder, final int position) {

        Metrics weight = (Metrics) getItem(position);
        // recordDate is shown as the record date, in the form "yyyy年MM月dd日".
        holder.tvDate.setText(DateUtils.formatDateTime(weight.recordDate, "yyyy年MM月dd日"));
        holder.tvPregnantDay.setText(TextBuilder.newStringBuilder("孕").append(DateUtils.formatPregnantDay(weight.pregnantDays)).toString());
        holder.tvWeight.setText(weight.weight + " Kg");
        holder.tvIncrease.setText(TextBuilder.newStringBuilder("").append(weight.increaseValue).toString());
        // increaseType picks the style. 0 hides the arrow and uses the title colour, 1 shows the up
        // icon in pink, and any other value shows the down icon in green. Every branch sets
        // visibility and colour because recycled holders keep the previous row's state.
        if (weight.increaseType == 0) {
            holder.ivArrow.setVisibility(View.GONE);
            ViewUtils.setTextColorRes(mContext, R. color.colorFirstTitle, holder.tvIncrease);
        } else if (weight.increaseType == 1) {
            holder.ivArrow.setVisibility(View.VISIBLE);
            holder.ivArrow.setImageResource(R.mipmap.ic_weight_up);
            // The icon is turned 180 degrees when increaseValue's sign disagrees with it, so the up icon
            // with increaseValue -0.5 points down.
            if (weight.increaseValue < 0) {
                holder.ivArrow.setRotation(180);
            } else {
                holder.ivArrow.setRotation(0);
            }
            ViewUtils.setTextColorRes(mContext, R.color.pink, holder.tvIncrease);
        } else {
            holder.ivArrow.setVisibility(View.VISIBLE);
            holder.ivArrow.setImageResource(R.mipmap.ic_weight_down);

            if (weight.increaseValue > 0) {
                holder.ivArrow.setRotation(180);
            } else {
                holder.ivArrow.setRotation(0);
            }

            ViewUtils.setTextColorRes(mContext, R.color.color_green_ring, holder.tvIncrease);
        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time. listener may be unset, hence the check.
                if (listener != null)
                    listener.OnClick(position);
            }
        });
    }


    public class WeightHolder extends RecyclerView.ViewHolder {

        public TextView tvDate, tvPregnantDay, tvWeight, tvIncrease;

        public ImageView ivArrow;

        public WeightHolder(View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvPregnantDay = itemView.findViewById(R.id.tvPregnantDay);
            tvWeight = itemView.findViewById(R.id.tvWeight);
            tvIncrease = itemView.findViewById(R.id.tvIncrease);
            ivArrow = itemView.findViewById(R.id.ivArrow);
        }
    }
}

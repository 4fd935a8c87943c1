/*
 * Binds each BloodDateModel row to a date and eight time-slot cells. refreshRecordText colours
 * each cell by level and shows "+" where no reading exists. It also attaches a click that packs
 * the slot into a TimedItem and launches BloodRecordActivity for a result with
 * BloodDataFragment.REQUEST_CODE_RECORD_BLOOD. The adapter's Context must be an Activity, because
 * the click casts it to one.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import util.ViewUtils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.model.BloodDateModel;
import app.model.TimedItem;

import util.DateUtils;

// 血糖列表数据适配器
public class BloodRecordAdapter extends BaseAdapter<BloodRecordAdapter.BloodRecordHolder> {
    /**
     * Caches the nine TextViews of item_blood_record so binding avoids repeated lookups.
     */
    public class BloodRecordHolder extends RecyclerView.ViewHolder {
        public TextView tvDate;
        public TextView tvFasting;
        public TextView tvAfterBreakfast;
        public TextView tvBeforeLunch;
        public TextView tvAfterLunch;
        public TextView tvBeforeDinner;
        public TextView tvAfterDinner;
        public TextView tvBeforeSleep;
        public TextView tvBeforeDawn;

        public BloodRecordHolder(View itemView) {
            super(itemView);
            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            tvFasting = (TextView) itemView.findViewById(R.id.tvFasting);
            tvAfterBreakfast = (TextView) itemView.findViewById(R.id.tvAfterBreakfast);
            tvBeforeLunch = (TextView) itemView.findViewById(R.id.tvBeforeLunch);
            tvAfterLunch = (TextView) itemView.findViewById(R.id.tvAfterLunch);
            tvBeforeDinner = (TextView) itemView.findViewById(R.id.tvBeforeDinner);
            tvAfterDinner = (TextView) itemView.findViewById(R.id.tvAfterDinner);
            tvBeforeSleep = (TextView) itemView.findViewById(R.id.tvBeforeSleep);
            tvBeforeDawn = (TextView) itemView.findViewById(R.id.tvBeforeDawn);
        }
    }

    /**
     * Used for inflation, colours and launching; the click handler casts it to Activity.
     */
    private Context mContext;

    public BloodRecordAdapter(Context context) {
        mContext = context;
    }

    @Override
    public BloodRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BloodRecordHolder(LayoutInflater.from(mContext).inflate(R.layout.item_blood_record, parent, false));
    }

    /**
     * Status 1 gives blue text with the low icon, 2 gives pink with the high icon, and anything
     * else gives the default colour with no icon. Each branch resets both colour and icon because
     * recycled views keep their old styling.
     */
    private void refreshRecordText(final TextView textView, final float value, final int status, final int id, final int type, final long date) {
        if (status == 1) {
            ViewUtils.setTextColorRes(mContext, R.color.color_text_blue, textView);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_blood_low, 0);
        } else if (status == 2) {
            ViewUtils.setTextColorRes(mContext, R.color.pink, textView);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_blood_high, 0);
        } else {
            ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitle, textView);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // -1 marks an empty slot: it shows "+" at full width so the whole cell is tappable. Both
        // branches set the width, since recycled cells would otherwise keep the last one.
        if (value == -1) {
            textView.setText("+");
            textView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else {
            // Float concatenation uses Float.toString, so 6f shows as "6.0" and 5.6f as "5.6".
            textView.setText(value + "");
            textView.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TimedItem fields are reused under other names: ratio carries the value, sort the
                // level, index the slot type and timestamp the day.
                TimedItem model = new TimedItem();
                model.id = id;
                model.ratio = value;
                model.sort = status;
                model.index = type;
                model.timestamp = date;
                BloodRecordActivity.launch((Activity) mContext, model, BloodDataFragment.REQUEST_CODE_RECORD_BLOOD);
            }
        });
    }

    @Override
    public void onBindViewHolder(BloodRecordHolder holder, int position) {
        BloodDateModel model = (BloodDateModel) getItem(position);
        // Only month and day are shown, e.g. 7 March becomes "03-07"; the year is dropped.
        holder.tvDate.setText(DateUtils.formatDateTime(model.recordTime, "MM-dd"));
        // Slot type codes do not follow the column order. Fasting is 0, after breakfast 1, after
        // lunch 2, after dinner 3, before lunch 4, before dinner 5, before sleep 6 and before dawn
        // 7; they must match what BloodRecordActivity reads from index.
        refreshRecordText(holder.tvFasting, model.emptyValue, model.emptyLevel, model.emptyId, 0, model.recordTime);
        refreshRecordText(holder.tvAfterBreakfast, model.breakfastValue, model.breakfastLevel, model.breakfastId, 1, model.recordTime);
        refreshRecordText(holder.tvBeforeLunch, model.beforeLunchValue, model.beforeLunchLevel, model.beforeLunchId, 4, model.recordTime);
        refreshRecordText(holder.tvAfterLunch, model.lunchValue, model.lunchLevel, model.lunchId, 2, model.recordTime);
        refreshRecordText(holder.tvBeforeDinner, model.beforeDinnerValue, model.beforeDinnerLevel, model.beforeDinnerId, 5, model.recordTime);
        refreshRecordText(holder.tvAfterDinner, model.dinnerValue, model.dinnerLevel, model.dinnerId, 3, model.recordTime);
        refreshRecordText(holder.tvBeforeSleep, model.beforeSleepValue, model.beforeSleepLevel, model.beforeSleepId, 6, model.recordTime);
        refreshRecordText(holder.tvBeforeDawn, model.beforeDawnValue, model.beforeDawnLevel, model.beforeDawnId, 7, model.recordTime);
    }
}

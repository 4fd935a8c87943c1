/*
 * Binds FetalModel records, which FetalRecordActivity supplies through reset and addAll, into
 * item_fetal_record rows. Each FetalHolder caches one row's four text views, so binding only sets
 * their text.
 */
package com.dornezo.yunyutong.user.ui.countfetal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import util.DateUtils;

public class FetalRecordAdapter extends BaseAdapter<FetalRecordAdapter.FetalHolder> {
    private Context mContext;

    public FetalRecordAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public FetalHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated against parent for layout params but not attached, leaving
        // attachment to RecyclerView.
        return new FetalHolder(LayoutInflater.from(mContext).inflate(R.layout.item_fetal_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FetalHolder holder, int position) {
        // The cast requires every item in the adapter to be a FetalModel.
        FetalModel model = (FetalModel)getItem(position);
        // Integer division truncates to whole minutes: 150,000 ms shows as 2分钟, and anything under
        // 60,000 ms shows as 0分钟.
        holder.tvDuration.setText(model.getDuration()/60000 + "分钟");
        holder.tvTimePeriod.setText(DateUtils.formatDateTime(model.getStartTime(),"HH:mm")+"-"+DateUtils.formatDateTime(model.getEndTime(),"HH:mm"));
        // Appending "" turns the int into text, because setText with a bare int would be read as a
        // string resource id.
        holder.tvRecordActualCount.setText(model.getActualCount()+"");
        holder.tvRecordValidCount.setText(model.getValidCount()+"");
    }
    public class FetalHolder extends RecyclerView.ViewHolder {
        public TextView tvDuration;
        public TextView tvTimePeriod;
        public TextView tvRecordActualCount;
        public TextView tvRecordValidCount;

        public FetalHolder(@NonNull View itemView) {
            super(itemView);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            tvTimePeriod = itemView.findViewById(R.id.tvTimePeriod);
            tvRecordActualCount = itemView.findViewById(R.id.tvRecordActualCount);
            tvRecordValidCount = itemView.findViewById(R.id.tvRecordValidCount);
        }
    }

}

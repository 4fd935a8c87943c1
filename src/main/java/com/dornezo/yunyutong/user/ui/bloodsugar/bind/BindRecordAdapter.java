/*
 * Binds Tally rows into binding record items, each showing the meter title, the bind time
 * formatted as yyyy-MM-dd HH:mm, and a status label. The holder looks up the three views once per
 * inflated row, so binding only sets text.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.bind;

import util.ViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.model.Tally;

import util.DateUtils;

public class BindRecordAdapter extends BaseAdapter<BindRecordAdapter.BindRecordHolder> {

    private Context mContext;

    public BindRecordAdapter(Context context){
        mContext = context;
    }

    @Override
    public void onBindViewHolder(BindRecordHolder holder, int position) {
        Tally tally = (Tally) getItem(position);
        holder.tvMeterTitle.setText(tally.meterTitle);
        holder.tvBindTime.setText(DateUtils.formatDateTime(tally.bindingTime, "yyyy-MM-dd HH:mm"));
        // Only status 0 gets the binding label. Any other value sets empty text, so a recycled row
        // does not keep an old label.
        holder.tvBindStatus.setText(tally.bindingStatus == 0 ? mContext.getString(R.string.binding) : "");

    }

    @Override
    public BindRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BindRecordHolder(LayoutInflater.from(mContext).inflate(R.layout.item_bind_meter, parent, false));
    }

    public class BindRecordHolder extends RecyclerView.ViewHolder {
        //商品名称
        public TextView tvMeterTitle;
        public TextView tvBindTime;
        public TextView tvBindStatus;
        public BindRecordHolder(View itemView) {
            super(itemView);
            // The inner assignment sets tvMeterTitle before the call. ViewUtils.boldAndFindView
            // then receives it with true, the row and the bind time id, and its return value is
            // taken as tvBindTime.
            tvBindTime = (TextView) ViewUtils.boldAndFindView(tvMeterTitle = (TextView) itemView.findViewById(R.id.tvMeterTitle),true,itemView,R.id.tvBindTime);
            tvBindStatus = (TextView) itemView.findViewById(R.id.tvBindStatus);
        }
    }
}

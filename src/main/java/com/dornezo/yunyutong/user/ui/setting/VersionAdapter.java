/*
 * Binds version history entries to item_version rows in a RecyclerView. Items come from the base
 * adapter through getItem and are cast to ReminderInfo. Row taps are passed, with the row
 * position, to the listener held by the base class.
 */
package com.dornezo.yunyutong.user.ui.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.model.ReminderInfo;
import util.TextBuilder;
import util.DateUtils;

/**
 * List of versions. Each item is a ReminderInfo whose appVersion is shown with a "V" prefix and whose
 * updateTime is shown as yyyy-MM-dd.
 */
public class VersionAdapter extends BaseAdapter<VersionAdapter.VersionHolder> {

    private Context mContext;
    public class VersionHolder extends RecyclerView.ViewHolder {

        public TextView tvVersionName;
        public TextView tvUpdateTime;
        public View viewDivider;

        public VersionHolder(View v) {
            super(v);
            tvVersionName = v.findViewById(R.id.tvVersionName);
            tvUpdateTime = v.findViewById(R.id.tvUpdateTime);
            viewDivider = v.findViewById(R.id.viewDivider);
        }
    }

    public VersionAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onBindViewHolder(VersionHolder holder, final int position) {
        // Every item must be a ReminderInfo, or this cast throws ClassCastException.
        ReminderInfo model = (ReminderInfo) getItem(position);
        holder.tvVersionName.setText(TextBuilder.newStringBuilder("V").append(model.appVersion).toString());
        holder.tvUpdateTime.setText(TextBuilder.newStringBuilder("更新时间 ").append(DateUtils.formatDateTime(model.updateTime, "yyyy-MM-dd")).toString());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when the row was last bound, not one looked up at
                // tap time.
                listener.OnClick(position);
            }
        });
        // Only the last row hides its divider, so no line appears below the list. Because rows are
        // recycled, the else branch must restore visibility for rows that were once last.
        if (position == getItemCount() - 1) {
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public VersionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VersionHolder holder = new VersionHolder(LayoutInflater.from(mContext).inflate(R.layout.item_version, parent, false));
        return holder;
    }
}

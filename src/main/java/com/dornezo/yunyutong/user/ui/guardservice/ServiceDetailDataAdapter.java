/*
 * Adapts the activity's list of NamePair items into two-column rows, with the name on the left
 * text view and the value on the right. Items are filled and cleared through BaseAdapter by the
 * activity.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.model.NamePair;

public class ServiceDetailDataAdapter extends BaseAdapter<ServiceDetailDataAdapter.ServiceDataHolder> {

    private Context mContext;

    public ServiceDetailDataAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void onBindViewHolder(ServiceDataHolder holder, int position) {
        // Every item is cast to NamePair, so only NamePair objects may be added to this adapter.
        NamePair namePair = (NamePair) getItem(position);
        holder.tvDataName.setText(namePair.first);
        holder.tvDataInfo.setText(namePair.second);
    }

    @Override
    public ServiceDataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies its layout params.
        return new ServiceDataHolder(LayoutInflater.from(mContext).inflate(R.layout.item_service_detail_data, parent, false));
    }

    public class ServiceDataHolder extends RecyclerView.ViewHolder {
        public TextView tvDataName;
        public TextView tvDataInfo;

        public ServiceDataHolder(View itemView) {
            super(itemView);
            tvDataName = (TextView) itemView.findViewById(R.id.tvDataName);
            tvDataInfo = (TextView) itemView.findViewById(R.id.tvDataInfo);
        }
    }
}

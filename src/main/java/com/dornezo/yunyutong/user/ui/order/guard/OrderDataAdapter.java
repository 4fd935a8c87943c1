/*
 * Adapter for the nested list on an order card: each item is a ready-made String line, such as the
 * service code or a formatted time, that OrderAdapter builds, and it is shown in one TextView of
 * item_order_data.
 */
package com.dornezo.yunyutong.user.ui.order.guard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class OrderDataAdapter extends BaseAdapter<OrderDataAdapter.DataHolder> {
    private Context mContext;

    public OrderDataAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DataHolder(LayoutInflater.from(mContext).inflate(R.layout.item_order_data, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DataHolder holder, int position) {
        // The cast holds only because OrderAdapter adds nothing but Strings to this adapter.
        String item = (String) getItem(position);

        holder.tvOrderData.setText(item);
    }

    public class DataHolder extends RecyclerView.ViewHolder {
        public TextView tvOrderData;

        public DataHolder(View itemView) {
            super(itemView);
            tvOrderData = (TextView) itemView.findViewById(R.id.tvOrderData);
        }
    }
}

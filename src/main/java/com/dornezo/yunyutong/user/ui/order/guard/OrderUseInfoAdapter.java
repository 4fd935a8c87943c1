/*
 * Binds a list of name/value rows to a RecyclerView. onCreateViewHolder inflates
 * item_order_useinfo using the context given to the constructor. onBindViewHolder fills the
 * holder's two text views from the item at that position and colors the value text by the item's
 * checked flag.
 */
package com.dornezo.yunyutong.user.ui.order.guard;

import util.ViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.NameValue;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class OrderUseInfoAdapter extends BaseAdapter<OrderUseInfoAdapter.UseInfoHolder> {
    private Context mContext;

    public class UseInfoHolder extends RecyclerView.ViewHolder {
        public TextView tvUseName;
        public TextView tvUseInfo;

        public UseInfoHolder(View itemView) {
            super(itemView);
            this.tvUseName = (TextView)itemView.findViewById(R.id.tvUseName);
            this.tvUseInfo = (TextView)itemView.findViewById(R.id.tvUseInfo);
        }
    }

    public OrderUseInfoAdapter(Context context){
        this.mContext = context;
    }

    @Override
    public void onBindViewHolder(UseInfoHolder holder, int position) {
        // Items come from BaseAdapter's getItem and are cast here, so every item the adapter holds
        // must be a NameValue or binding throws ClassCastException.
        NameValue nameValue = (NameValue) getItem(position);
        holder.tvUseName.setText(nameValue.name);
        holder.tvUseInfo.setText(nameValue.value);
        // Both branches set a color because holders are recycled; setting pink only for checked
        // rows would leave a reused holder pink after it is rebound to an unchecked row.
        if (nameValue.checked){
            ViewUtils.setTextColorRes(this.mContext, R.color.pink, holder.tvUseInfo);
        }else {
            ViewUtils.setTextColorRes(this.mContext, R.color.colorFirstTitle, holder.tvUseInfo);
        }
    }

    @Override
    public UseInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView adds the row itself, while parent still supplies
        // the layout params.
        return new UseInfoHolder(LayoutInflater.from(this.mContext).inflate(R.layout.item_order_useinfo, parent, false));
    }
}

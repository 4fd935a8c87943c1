/*
 * Shows one check box per item, labelled with the model's name, and forwards each check change to
 * an optional listener with the model's id and the new state. The adapter keeps no record of which
 * items are checked; it only passes changes on.
 */
package com.dornezo.yunyutong.user.ui.moment.dynamic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class HotFollowAdapter extends BaseAdapter<HotFollowAdapter.HotFollowHolder> {

    private Context mContext;

    private OnCheckChangeListener onCheckChangeListener;

    public HotFollowAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public HotFollowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HotFollowHolder(LayoutInflater.from(mContext).inflate(R.layout.item_hot_follow, parent, false));
    }

    @Override
    public void onBindViewHolder(HotFollowHolder holder, int position) {
        final MomentModel model= (MomentModel) getItem(position);
        holder.cbName.setText(model.getName());
        // A new listener replaces the old one on each bind, so a change reports the model
        // currently bound to this holder.
        holder.cbName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener field is read at change time, so it may be set after rows are
                // bound.
                if(onCheckChangeListener!=null){
                    onCheckChangeListener.onChecked(model.getId(),isChecked);
                }
            }
        });
    }

    public void setOnCheckChangeListener(OnCheckChangeListener onCheckChangeListener) {
        this.onCheckChangeListener = onCheckChangeListener;
    }

    public interface OnCheckChangeListener{
        void onChecked(int id,boolean isCheck);
    }

    public class HotFollowHolder extends RecyclerView.ViewHolder{

        public CheckBox cbName;

        public HotFollowHolder(View itemView) {
            super(itemView);
            cbName = itemView.findViewById(R.id.cbName);
        }
    }
}

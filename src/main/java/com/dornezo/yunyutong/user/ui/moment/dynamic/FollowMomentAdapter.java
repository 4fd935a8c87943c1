/*
 * Fills follow rows from the base adapter's list, reserving position 0 for an add entry that shows
 * only a label, while later positions show a moment's image and name. Each bind attaches a click
 * handler that reports to one optional listener with the position and id, or with 0 and -1 for the
 * add entry. The handlers read the listener field at click time, so the listener can be set before
 * or after rows are bound.
 */
package com.dornezo.yunyutong.user.ui.moment.dynamic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class FollowMomentAdapter extends BaseAdapter<FollowMomentAdapter.FollowMomentHolder> {

    /**
     * Used both to inflate rows and to look up the add label, so it must stay valid for as long as
     * the adapter binds rows.
     */
    private Context mContext;

    private OnItemClickListener listener;

    public FollowMomentAdapter(Context mContext) {
        this.mContext=mContext;
    }

    @Override
    public FollowMomentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FollowMomentHolder(LayoutInflater.from(mContext).inflate(R.layout.item_follow_moment,parent,false));
    }

    @Override
    public void onBindViewHolder(FollowMomentHolder holder, int position) {
        // The first item is the "add" entry
        if(position==0){
            holder.tvName.setText(mContext.getString(R.string.add));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        // -1 stands in place of a model id so the listener can tell the add entry
                        // apart from real rows, which pass the model's own id.
                        listener.onClick(0,-1);
                    }
                }
            });
        }else{
            // getItem comes from the base adapter; the cast throws ClassCastException if the list
            // holds anything other than MomentModel at this position.
            MomentModel model= (MomentModel) getItem(position);
            holder.ivImage.setImageURI(model.getImage());
            holder.tvName.setText(model.getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        // Passes the position and id captured when this row was bound.
                        listener.onClick(position,model.getId());
                    }
                }
            });
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the tapped row's position and id; the add entry reports 0 and -1.
     */
    public interface OnItemClickListener{
        void onClick(int position,int id);
    }

    public class FollowMomentHolder extends RecyclerView.ViewHolder{

        public SimpleDraweeView ivImage;
        public TextView tvName;

        public FollowMomentHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivImage);
            tvName = itemView.findViewById(R.id.tvName);
        }
    }
}

/*
 * Shows HttpParam name and value pairs as rows of item_recording_guide, alternating the row
 * background color by position.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.recording;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.net.HttpParam;

public class RecordingGuideAdapter extends BaseAdapter<RecordingGuideAdapter.GuideHolder> {

    private Context mContext;

    public RecordingGuideAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public GuideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GuideHolder(LayoutInflater.from(mContext).inflate(R.layout.item_recording_guide,parent,false));
    }

    @Override
    public void onBindViewHolder(GuideHolder holder, int position) {
        // Items are expected to be HttpParam; the cast fails for any other type.
        HttpParam model= (HttpParam) getItem(position);
        // Even positions use trans_pink and odd ones pink_trans6, so rows 0 to 3 go trans_pink,
        // pink_trans6, trans_pink, pink_trans6. Both branches set a color because recycled rows
        // keep their old background.
        if (position%2==0){
            holder.layoutRoot.setBackgroundColor(mContext.getResources().getColor(R.color.trans_pink));
        }else {
            holder.layoutRoot.setBackgroundColor(mContext.getResources().getColor(R.color.pink_trans6));
        }
        holder.tvName.setText(model.getName());
        holder.tvValue.setText(model.getValue());
    }

    public class GuideHolder extends RecyclerView.ViewHolder {

        public LinearLayout layoutRoot;
        public TextView tvName, tvValue;

        public GuideHolder(View itemView) {
            super(itemView);
            layoutRoot = itemView.findViewById(R.id.layoutRoot);
            tvName = itemView.findViewById(R.id.tvName);
            tvValue = itemView.findViewById(R.id.tvValue);
        }

    }
}

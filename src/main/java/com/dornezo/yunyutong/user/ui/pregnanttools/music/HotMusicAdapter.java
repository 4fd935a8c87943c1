/*
 * Binds MusicModel items into item_hot_music rows for a RecyclerView, taking each row's data from
 * the inherited getItem. onCreateViewHolder inflates a row and HotMusicHolder looks up its views
 * once. onBindViewHolder then fills the cover, title, category and formatted browse count, and
 * forwards row taps to the listener held by BaseAdapter.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

public class HotMusicAdapter extends BaseAdapter<HotMusicAdapter.HotMusicHolder> {

    private Context context;

    public HotMusicAdapter(Context context) {
        this.context = context;
    }

    @Override
    public HotMusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HotMusicHolder(LayoutInflater.from(context).inflate(R.layout.item_hot_music,parent,false));
    }

    @Override
    public void onBindViewHolder(HotMusicHolder holder, int position) {
        // The cast assumes every item in this adapter is a MusicModel; any other type throws
        // ClassCastException here.
        final MusicModel model= (MusicModel) getItem(position);
        holder.ivCover.setImageURI(model.getImageUrl());
        holder.tvMusicName.setText(model.getTitle());
        holder.tvCategory.setText(model.getCategory());
        holder.tvMusicBrowse.setText(AppUtils.formatCount(model.getBrowseCount()));
        // A new click listener replaces the previous one on each bind, so a recycled row reports
        // the position it was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped while no listener has been set.
                if (listener != null){
                    listener.OnClick(position);
                }
            }
        });
    }

    public class HotMusicHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivCover;
        public TextView tvMusicName, tvCategory, tvMusicBrowse;

        public HotMusicHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.ivCover);
            tvMusicName = itemView.findViewById(R.id.tvMusicName);
            tvCategory = itemView.findViewById(R.id.tvCategory);
            tvMusicBrowse = itemView.findViewById(R.id.tvMusicBrowse);
        }
    }
}

/*
 * Feeds a RecyclerView of hot music rows built from item_hot_music, binding each MusicModel's
 * cover URI, title, category and browse count into a holder that looks its views up once. A tap on
 * a whole row goes to the listener field inherited from BaseAdapter, together with the row's
 * position.
 */
package com.dornezo.yunyutong.user.ui.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import c.n.a.a.h.f_2;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class HotMusicAdapter extends BaseAdapter<HotMusicAdapter.HotMusicHolder> {
    public Context context;

    public HotMusicAdapter(Context context) {
        this.context = context;
    }

    @Override
    public HotMusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false borrows the parent's layout params without attaching the row;
        // RecyclerView attaches it itself.
        return new HotMusicHolder(LayoutInflater.from(context).inflate(R.layout.item_hot_music, parent, false));
    }

    @Override
    public void onBindViewHolder(HotMusicHolder holder, final int position) {
        // Every item in the list must be a MusicModel, or this cast throws ClassCastException.
        MusicModel model = (MusicModel) getItem(position);
        holder.ivCover.setImageURI(model.getImageUrl());
        holder.tvMusicName.setText(model.getTitle());
        holder.tvCategory.setText(model.getCategory());
        holder.tvMusicBrowse.setText(f_2.u(model.getBrowseCount()));
        // A new listener is set on each bind, so a recycled row reports its current position; with
        // no listener set, taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.OnClick(position);
                }
            }
        });
    }

    public class HotMusicHolder extends RecyclerView.d0 {
        public SimpleDraweeView ivCover;
        public TextView tvMusicName;
        public TextView tvCategory;
        public TextView tvMusicBrowse;

        public HotMusicHolder(View itemView) {
            super(itemView);
            ivCover = (SimpleDraweeView) itemView.findViewById(R.id.ivCover);
            tvMusicName = (TextView) itemView.findViewById(R.id.tvMusicName);
            tvCategory = (TextView) itemView.findViewById(R.id.tvCategory);
            tvMusicBrowse = (TextView) itemView.findViewById(R.id.tvMusicBrowse);
        }
    }
}

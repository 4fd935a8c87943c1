/*
 * Binds MusicModel items into item_music rows with cover, title, category and browse count, like
 * the hot list but with two separate tap targets. The play icon and the more icon each forward the
 * row position to the one OnMoreItemClickListener set through setOnMoreItemClickListener; the row
 * itself gets no click handler here.
 */
package com.dornezo.yunyutong.user.ui.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import c.n.a.a.h.f_2;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class MusicAdapter extends BaseAdapter<MusicAdapter.MusicHolder> {
    public Context context;

    public void setOnMoreItemClickListener(OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }

    /**
     * Null until set; while null, both icon taps are ignored. Replacing it also affects rows
     * already bound, since their handlers read this field at tap time.
     */
    public OnMoreItemClickListener onMoreItemClickListener;
    /**
     * onPlay fires for the play icon and onMore for the more icon, each with the adapter position
     * captured when the row was bound.
     */
    public interface OnMoreItemClickListener{
        void onPlay(int position);
        void onMore(int position);
    }

    public MusicAdapter(Context context) {
        this.context = context;
    }

    @Override
    public MusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MusicHolder(LayoutInflater.from(context).inflate(R.layout.item_music, parent, false));
    }

    @Override
    public void onBindViewHolder(MusicHolder holder, final int position) {
        // Any item that is not a MusicModel makes this cast throw ClassCastException.
        MusicModel item = (MusicModel) getItem(position);
        holder.ivMusicCover.setImageURI(item.getImageUrl());
        holder.tvMusicName.setText(item.getTitle());
        holder.tvMusicCategory.setText(item.getCategory());
        // The browse count is not shown raw; it goes through f_2.u and that result becomes the
        // text.
        holder.tvMusicBrowse.setText(f_2.u(item.getBrowseCount()));
        holder.ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null) {
                    onMoreItemClickListener.onPlay(position);
                }
            }
        });
        holder.ivMusicMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null) {
                    onMoreItemClickListener.onMore(position);
                }
            }
        });
    }

    public class MusicHolder extends RecyclerView.d0 {
        public SimpleDraweeView ivMusicCover;
        public TextView tvMusicName;
        public TextView tvMusicCategory;
        public TextView tvMusicBrowse;
        public ImageView ivPlay;
        public ImageView ivMusicMore;

        /**
         * Views are found once per inflated row and reused on every rebind.
         */
        public MusicHolder(View itemView) {
            super(itemView);
            ivMusicCover = (SimpleDraweeView) itemView.findViewById(R.id.ivMusicCover);
            tvMusicName = (TextView) itemView.findViewById(R.id.tvMusicName);
            tvMusicCategory = (TextView) itemView.findViewById(R.id.tvMusicCategory);
            tvMusicBrowse = (TextView) itemView.findViewById(R.id.tvMusicBrowse);
            ivPlay = (ImageView) itemView.findViewById(R.id.ivPlay);
            ivMusicMore = (ImageView) itemView.findViewById(R.id.ivMusicMore);
        }
    }
}

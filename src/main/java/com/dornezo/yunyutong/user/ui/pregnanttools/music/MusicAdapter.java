/*
 * Binds MusicModel items into item_music rows showing cover, title, category and a formatted
 * browse count. Each row has two tap targets, a play icon and a more icon. Both report the bound
 * row position through this adapter's own OnMoreItemClickListener, which is set with
 * setOnMoreItemClickListener. The row itself gets no click handler here, so taps elsewhere on it
 * do nothing in this adapter.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

public class MusicAdapter extends BaseAdapter<MusicAdapter.MusicHolder> {

    private Context context;

    public MusicAdapter(Context context) {
        this.context = context;
    }

    @Override
    public MusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MusicHolder(LayoutInflater.from(context).inflate(R.layout.item_music,parent,false));
    }

    @Override
    public void onBindViewHolder(final MusicHolder holder, final int position) {
        // Items must be MusicModel instances, or the cast fails.
        final MusicModel musicModel= (MusicModel) getItem(position);
        holder.ivMusicCover.setImageURI(musicModel.getImageUrl());
        holder.tvMusicName.setText(musicModel.getTitle());
        holder.tvMusicCategory.setText(musicModel.getCategory());
        holder.tvMusicBrowse.setText(AppUtils.formatCount(musicModel.getBrowseCount()));

        // Both icon listeners are replaced on every bind, so a recycled row reports the position
        // it was most recently bound to.
        holder.ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on either icon are dropped.
                if (onMoreItemClickListener != null){
                    onMoreItemClickListener.onPlay(position);
                }
            }
        });

        holder.ivMusicMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null){
                    onMoreItemClickListener.onMore(position);
                }
            }
        });
    }

    public class MusicHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivMusicCover;
        public TextView tvMusicName, tvMusicCategory, tvMusicBrowse;
        public ImageView ivPlay, ivMusicMore;

        public MusicHolder(View itemView) {
            super(itemView);
            ivMusicCover = itemView.findViewById(R.id.ivMusicCover);
            tvMusicName = itemView.findViewById(R.id.tvMusicName);
            tvMusicCategory = itemView.findViewById(R.id.tvMusicCategory);
            tvMusicBrowse = itemView.findViewById(R.id.tvMusicBrowse);
            ivPlay = itemView.findViewById(R.id.ivPlay);
            ivMusicMore = itemView.findViewById(R.id.ivMusicMore);
        }

    }

    /**
     * Callbacks for the two icons: onMore for ivMusicMore and onPlay for ivPlay. Each receives the
     * adapter position captured at bind time.
     */
    public interface OnMoreItemClickListener{
        void onMore(int position);
        void onPlay(int position);
    }

    /**
     * The click handlers read this field when tapped, not when bound, so setting it after rows are
     * already shown still takes effect.
     */
    private OnMoreItemClickListener onMoreItemClickListener;

    public void setOnMoreItemClickListener(OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }

}

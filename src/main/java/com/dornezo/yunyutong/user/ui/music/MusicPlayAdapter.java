/*
 * Lists queued tracks in item_music_play rows, passing the pink color resource to a_2.t and adding
 * a played drawable for the track at curIndex, and showing a bottom divider only under the last
 * row. Row taps call onPlay and close-icon taps call onDelete on the listener, each with the bound
 * position. Callers move the highlight through setCurIndex, which rebinds every row.
 */
package com.dornezo.yunyutong.user.ui.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import c.b.a.a.a_2;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class MusicPlayAdapter extends BaseAdapter<MusicPlayAdapter.MusicPlayHolder> {
    public Context mContext;
    /**
     * Starts at 0, so the first row is highlighted until a caller sets another index; a value
     * outside the list highlights no row.
     */
    public int curIndex = 0;

    public void setCurIndex(int curIndex) {
        this.curIndex = curIndex;
        // A full refresh is needed because both the old and the new highlighted rows must rebind;
        // refreshing only the new one would leave the old row showing the played icon.
        notifyDataSetChanged();
    }

    public OnMoreItemClickListener onMoreItemClickListener;

    public void setOnMoreItemClickListener(OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }

    public interface OnMoreItemClickListener {
        void onDelete(int position);
        void onPlay(int position);
    }

    public MusicPlayAdapter(Context context) {
        mContext = context;
    }

    @Override
    public MusicPlayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MusicPlayHolder(LayoutInflater.from(mContext).inflate(R.layout.item_music_play, parent, false));
    }

    @Override
    public void onBindViewHolder(final MusicPlayHolder holder, final int position) {
        MusicModel item = (MusicModel) getItem(position);
        // With 5 items only position 4 gets a visible divider; the GONE branch matters because a
        // recycled holder may still show one from an earlier last row.
        if (position == getItemCount() - 1) {
            holder.viewBottomDivider.setVisibility(View.VISIBLE);
        } else {
            holder.viewBottomDivider.setVisibility(View.GONE);
        }
        holder.ivMusicCover.setImageURI(item.getImageUrl());
        holder.tvMusicName.setText(item.getTitle());
        if (curIndex == position) {
            a_2.t(mContext, R.color.pink, holder.tvMusicName);
            holder.tvMusicName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_music_played, 0);
        } else {
            a_2.t(mContext, R.color.feedback_style_color, holder.tvMusicName);
            holder.tvMusicName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        holder.ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the icon and the row stops repeat taps from sending more deletes for
                // this position; the next bind's setOnClickListener calls make both clickable
                // again.
                holder.ivClose.setClickable(false);
                holder.itemView.setClickable(false);
                if (onMoreItemClickListener != null) {
                    onMoreItemClickListener.onDelete(position);
                }

            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onMoreItemClickListener != null){
                    onMoreItemClickListener.onPlay(position);
                }
            }
        });
    }

    public class MusicPlayHolder extends RecyclerView.d0 {
        public SimpleDraweeView ivMusicCover;
        public TextView tvMusicName;
        public ImageView ivClose;
        public View viewBottomDivider;

        public MusicPlayHolder(View itemView) {
            super(itemView);
            ivMusicCover = (SimpleDraweeView) itemView.findViewById(R.id.ivMusicCover);
            tvMusicName = (TextView) itemView.findViewById(R.id.tvMusicName);
            ivClose = (ImageView) itemView.findViewById(R.id.ivClose);
            viewBottomDivider = itemView.findViewById(R.id.viewBottomDivider);
        }

    }
}

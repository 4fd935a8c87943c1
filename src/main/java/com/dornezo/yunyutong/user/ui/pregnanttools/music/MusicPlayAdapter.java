/*
 * Lists the tracks of a play queue in item_music_play rows. The track at curIndex gets pink text
 * and a trailing played icon, and only the last row shows a bottom divider. A row tap calls onPlay
 * and the close icon calls onDelete, both through OnMoreItemClickListener, while hideDelete makes
 * the close icon invisible instead. setCurIndex rebinds every row so the highlight moves, but
 * hideDelete only stores its flag.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.music;

import util.ViewUtils;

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

public class MusicPlayAdapter extends BaseAdapter<MusicPlayAdapter.MusicPlayHolder> {

    private Context mContext;
    /**
     * Position of the highlighted track. It starts at 0, so the first row is marked until
     * setCurIndex is called.
     */
    private int curIndex=0;
    private boolean isHideDelete=false;

    public MusicPlayAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setCurIndex(int curIndex) {
        this.curIndex = curIndex;
        // A full refresh is used because both the previously highlighted row and the new one must
        // be rebound.
        notifyDataSetChanged();
    }

    @Override
    public MusicPlayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MusicPlayHolder(LayoutInflater.from(mContext).inflate(R.layout.item_music_play,parent,false));
    }

    @Override
    public void onBindViewHolder(final MusicPlayHolder holder, final int position) {
        MusicModel model= (MusicModel) getItem(position);
        // Only the last position shows the divider; with 5 items, only position 4 does. Both
        // branches set visibility because rows are recycled.
        if (position == getItemCount()-1){
            holder.viewBottomDivider.setVisibility(View.VISIBLE);
        }else {
            holder.viewBottomDivider.setVisibility(View.GONE);
        }
        holder.ivMusicCover.setImageURI(model.getImageUrl());
        holder.tvMusicName.setText(model.getTitle());
        // Both branches reset the color and the drawable; otherwise a recycled row would keep the
        // highlight of an earlier track.
        if (curIndex==position){
            ViewUtils.setTextColorRes(mContext,R.color.pink,holder.tvMusicName);
            holder.tvMusicName.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.svg_music_played,0);
        }else {
            ViewUtils.setTextColorRes(mContext,R.color.feedback_style_color,holder.tvMusicName);
            holder.tvMusicName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
        if (isHideDelete){
            holder.ivClose.setVisibility(View.INVISIBLE);
        }else {
            holder.ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the close icon and the row blocks repeat taps while the delete is
                    // handled. A later bind calls setOnClickListener again, which in Android makes
                    // a view clickable once more.
                    holder.ivClose.setClickable(false);
                    holder.itemView.setClickable(false);
                    if (onMoreItemClickListener != null){
                        onMoreItemClickListener.onDelete(position);
                    }
                }
            });
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null){
                    onMoreItemClickListener.onPlay(position);
                }
            }
        });
    }

    /**
     * Stores the flag only. Rows already bound keep their close icon until they are bound again.
     */
    public void hideDelete(boolean isHideDelete){
        this.isHideDelete=isHideDelete;
    }

    public class MusicPlayHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivMusicCover;
        public TextView tvMusicName;
        public ImageView ivClose;
        public View viewBottomDivider;

        public MusicPlayHolder(View itemView) {
            super(itemView);
            ivMusicCover = itemView.findViewById(R.id.ivMusicCover);
            tvMusicName = itemView.findViewById(R.id.tvMusicName);
            ivClose = itemView.findViewById(R.id.ivClose);
            viewBottomDivider = itemView.findViewById(R.id.viewBottomDivider);
        }
    }

    public interface OnMoreItemClickListener{
        void onDelete(int position);
        void onPlay(int position);
    }

    private OnMoreItemClickListener onMoreItemClickListener;

    public void setOnMoreItemClickListener(OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }
}

/*
 * Binds comments into list rows that show the author, or a placeholder when the comment is
 * anonymous, along with the creation date, the text and a star count. onCreateViewHolder inflates
 * the row layout and CommentHolder caches its views, which onBindViewHolder fills from the item at
 * each position.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.inquiry.CommentModel;
import com.dornezo.yunyutong.user.widget.StarView;

import util.DateUtils;

public class AccompanyCommentAdapter extends BaseAdapter<AccompanyCommentAdapter.CommentHolder> {

    private Context mContext;

    public AccompanyCommentAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public void onBindViewHolder(CommentHolder holder, final int position) {
        // Items are cast to CommentModel, so the list held by the base adapter must contain only
        // that type.
        CommentModel model = (CommentModel) getItem(position);
        // Anonymous comments never show the stored user name; the localized placeholder is shown
        // instead.
        holder.tvName.setText(model.isAnonymous() ? mContext.getString(R.string.anonymous_user) : model.getUserName());
        holder.tvDate.setText(DateUtils.formatDateTime(model.getCreateTime(), "yyyy-MM-dd"));
        holder.tvContent.setText(model.getContent());
        // The score is truncated, not rounded: 4.8 shows 4 stars.
        holder.starView.setCount((int) model.getScore());
        // Both branches are needed because holders are recycled; without the VISIBLE branch, a row
        // that was once last would keep its divider hidden.
        if (position == getItemCount() - 1) {
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new CommentHolder(LayoutInflater.from(mContext).inflate(R.layout.item_accompany_comment,
                viewGroup, false));
    }

    /**
     * Looks up the row views once, at creation, so binding does not search the view tree each
     * time.
     */
    public class CommentHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public TextView tvDate;
        public StarView starView;
        public TextView tvContent;
        public View viewDivider;

        public CommentHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvDate = itemView.findViewById(R.id.tvDate);
            starView = itemView.findViewById(R.id.starView);
            tvContent = itemView.findViewById(R.id.tvContent);
            viewDivider = itemView.findViewById(R.id.viewDivider);
        }
    }
}

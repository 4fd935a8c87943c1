/*
 * Binds a list of tag strings to rows inflated from item_merchant_tag, one TextView per row; the
 * holder looks up its TextView once, so binding only sets the text.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

/**
 * Shows a merchant's features as tags.
 */
public class TagAdapter extends BaseAdapter<TagAdapter.TagHolder> {

    private Context mContext;

    public TagAdapter(Context c) {
        mContext = c;
    }

    @Override
    public void onBindViewHolder(TagHolder holder, int position) {
        // Each item must be a String; any other type makes this cast throw ClassCastException.
        holder.tvTag.setText((String) getItem(position));
    }

    @Override
    public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself, while the parent still supplies
        // its layout params.
        return new TagHolder(LayoutInflater.from(mContext).inflate(R.layout.item_merchant_tag, parent, false));
    }

    public class TagHolder extends RecyclerView.ViewHolder {

        public TextView tvTag;

        public TagHolder(View itemView) {
            super(itemView);
            tvTag = (TextView) itemView.findViewById(R.id.tvTag);
        }
    }
}

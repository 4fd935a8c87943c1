/*
 * Shows legend entries in a RecyclerView, one row per LegendItem held by the base adapter. Each
 * row's TextView shows the item's label, and every compound drawable on it is tinted with the
 * item's color.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.model.LegendItem;

public class LineMarkAdapter extends BaseAdapter<LineMarkAdapter.MarkHolder> {

    private Context mContext;

    public LineMarkAdapter(Context context){
        mContext = context;
    }

    @Override
    public void onBindViewHolder(MarkHolder holder, int position) {
        // Items are kept untyped in the base adapter, so this cast assumes only LegendItem objects
        // were added.
        LegendItem item = (LegendItem) getItem(position);
        holder.tvMark.setText(item.label);
        Drawable[] drawables = holder.tvMark.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) {
                // SRC_IN keeps the drawable's shape from its alpha and fills it with item.color.
                // Null entries are the sides (left, top, right, bottom) that have no drawable set.
                drawables[i].setColorFilter(new PorterDuffColorFilter(item.color, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    @Override
    public MarkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row's layout params resolve against
        // the RecyclerView, while RecyclerView does the attaching itself.
        return new MarkHolder(LayoutInflater.from(mContext).inflate(R.layout.item_mark, parent, false));
    }

    public class MarkHolder extends RecyclerView.ViewHolder {
        public TextView tvMark;
        public MarkHolder(View itemView) {
            super(itemView);
            tvMark = (TextView) itemView.findViewById(R.id.tvMark);
        }
    }
}

/*
 * Lists circle categories as selectable labels and highlights the row at the current index. An
 * item that is a MomentModel shows its name. Any other item shows the "recommend" string, and the
 * fragment uses this by putting a plain Integer in the first slot. Row taps only report the
 * position to the inherited listener, and the owner picks which data to load and moves the
 * highlight with setCurIndex.
 */
package com.dornezo.yunyutong.user.ui.moment.category;

import util.ViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentModel;

public class MomentCategoryAdapter extends BaseAdapter<MomentCategoryAdapter.MomentCategoryHolder> {

    public MomentCategoryAdapter(Context context) {
        this.context = context;
    }

    private Context context;

    /**
     * Starts at 0, so the first row is highlighted until setCurIndex is called.
     */
    private int curIndex;

    public void setCurIndex(int curIndex) {
        this.curIndex = curIndex;
        // Every row is rebound so the row that was highlighted before loses its highlight as well.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull MomentCategoryHolder holder, final int position) {
        //推荐作为分类内容的第一条数据，默认选择
        if (getItem(position) instanceof MomentModel) {
            MomentModel model = (MomentModel) getItem(position);
            holder.tvName.setText(model.getName());
        } else {
            // Any item that is not a MomentModel shows the recommend label; in the fragment this
            // is the Integer 0 at position 0.
            holder.tvName.setText(context.getString(R.string.recommend));
        }
        // Only the row whose position equals curIndex gets white text on the pink background.
        if (curIndex == position) {
            ViewUtils.setTextColorRes(context, R.color.white, holder.tvName);
            holder.tvName.setBackgroundResource(R.mipmap.pink_corner_81_48);
        } else {
            ViewUtils.setTextColorRes(context, R.color.colorFirstTitle, holder.tvName);
            // Resource 0 removes the background, so recycled rows do not keep the highlight.
            holder.tvName.setBackgroundResource(0);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured position is reported as is; changing the selection is left to the
                // listener.
                if (listener != null) {
                    listener.OnClick(position);
                }
            }
        });
    }

    @NonNull
    @Override
    public MomentCategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MomentCategoryHolder(LayoutInflater.from(context).inflate(R.layout.item_moment_category, parent, false));
    }

    public class MomentCategoryHolder extends RecyclerView.ViewHolder {

        public TextView tvName;

        public MomentCategoryHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
        }
    }
}

/*
 * Shows package options as selectable cards that display only the title, with nothing selected
 * until the user picks one. A tap calls setCurIndex, which stores the position, passes it to the
 * inherited item-click listener and redraws the list. The chosen card then gets the checked
 * background and a pink title.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.disease;

import util.ViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.model.Config;

public class DiseasePkgAdapter2 extends BaseAdapter<DiseasePkgAdapter2.PkgHolder> {

    private Context mContext;
    /**
     * -1 means no selection. It matches no position, so every card starts unhighlighted and
     * getCurIndex returns -1 until the first tap.
     */
    private int curIndex = -1;

    public DiseasePkgAdapter2(Context context) {
        mContext = context;
    }

    /**
     * The listener gets the index before notifyDataSetChanged, so listener code already sees the
     * new selection.
     */
    public void setCurIndex(int index) {
        curIndex = index;
        if (listener != null) {
            listener.OnClick(index);
        }
        notifyDataSetChanged();
    }

    @Override
    public PkgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PkgHolder(LayoutInflater.from(mContext).inflate(R.layout.item_disease_pkg2, parent, false));
    }

    @Override
    public void onBindViewHolder(PkgHolder holder, int position) {
        final Config model = (Config) getItem(position);
        holder.tvPkgName.setText(model.simpleTitle);

        // Both states are set on every bind, since holders are reused across positions and would
        // otherwise keep the old highlight.
        if (position == curIndex) {
            holder.layoutBg.setBackgroundResource(R.drawable.shape_checked_corner_5dp);
            ViewUtils.setTextColorRes(mContext, R.color.pink, holder.tvPkgName);
        } else {
            holder.layoutBg.setBackgroundResource(R.drawable.shape_bg_corner_5dp);
            ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitle, holder.tvPkgName);
        }

        holder.layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the card that is already selected returns early, so the listener fires
                // only when the selection actually changes.
                if (position == curIndex) {
                    return;
                }
                setCurIndex(position);
            }
        });
    }

    public class PkgHolder extends RecyclerView.ViewHolder {
        public TextView tvPkgName;
        public ConstraintLayout layoutBg;

        public PkgHolder(View itemView) {
            super(itemView);
            tvPkgName = (TextView) itemView.findViewById(R.id.tvPkgName);
            layoutBg = (ConstraintLayout) itemView.findViewById(R.id.layoutBg);
        }
    }

    public int getCurIndex() {
        return curIndex;
    }
}

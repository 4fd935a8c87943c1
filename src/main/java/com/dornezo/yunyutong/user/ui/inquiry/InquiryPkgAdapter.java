/*
 * Shows a list of PackageModel items as selectable cards, with exactly one highlighted at
 * curIndex. Tapping another card moves the selection through setCurIndex. That method tells the
 * BaseAdapter click listener the new index and then redraws every row. onBindViewHolder reads
 * curIndex to pick each card's background and price color.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import util.TextBuilder;
import util.ViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.model.PackageModel;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class InquiryPkgAdapter extends BaseAdapter<InquiryPkgAdapter.InquiryPkgHolder> {

    private Context mContext;
    /**
     * Starts at 0, so the first package shows as selected before any tap. It is not checked
     * against the item count.
     */
    private int curIndex = 0;

    public InquiryPkgAdapter(Context context) {
        mContext = context;
    }
    /**
     * Reports the new index to the listener before the redraw. Calling this from outside therefore
     * also fires the listener. notifyDataSetChanged rebinds every row, so the old highlight is
     * cleared as well.
     */
    public void setCurIndex(int curIndex) {
        this.curIndex = curIndex;
        if (listener != null) {
            listener.OnClick(curIndex);
        }
        notifyDataSetChanged();
    }

    public int getCurIndex() {
        return curIndex;
    }

    @NonNull
    @Override
    public InquiryPkgHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_inquiry_pkg, parent, false);
        return new InquiryPkgHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull InquiryPkgHolder holder, final int position) {
        final PackageModel packageModel = (PackageModel) getItem(position);
        holder.tvTitle.setText(packageModel.title);
        // The price is the ￥ sign followed by currentPrice, so 99 becomes "￥99".
        holder.tvPrice.setText(TextBuilder.newStringBuilder("￥").append(packageModel.currentPrice).toString());
        // A zero or negative discount hides the label, while 5 shows "优惠5". VISIBLE is set again
        // in the else branch because a recycled holder may come from a hidden row.
        if(packageModel.discountPrice <= 0) {
            holder.tvDiscount.setVisibility(View.GONE);
        } else {
            holder.tvDiscount.setText(TextBuilder.newStringBuilder("优惠").append(packageModel.discountPrice).toString());
            holder.tvDiscount.setVisibility(View.VISIBLE);
        }
        // Both branches set background and color because holders are recycled and would otherwise
        // keep a previous row's look.
        if (position == curIndex) {
            holder.layoutBg.setBackgroundResource(R.drawable.shape_checked_corner_5dp);
            ViewUtils.setTextColorRes(mContext,R.color.pink,holder.tvPrice);
        } else {
            holder.layoutBg.setBackgroundResource(R.drawable.stroke_normal_corner_5dp);
            ViewUtils.setTextColorRes(mContext,R.color.colorFirstTitle,holder.tvPrice);
        }
        // The position captured here stays correct because every selection change rebinds all
        // rows. Tapping the card that is already selected returns early, so the listener is not
        // fired twice for the same index.
        holder.layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == curIndex) {
                    return;
                }
                setCurIndex(position);
            }
        });
    }

    public class InquiryPkgHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout layoutBg;
        public TextView tvTitle, tvPrice, tvDiscount;
        public InquiryPkgHolder(@NonNull View itemView) {
            super(itemView);
            layoutBg = (ConstraintLayout) itemView.findViewById(R.id.layoutBg);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
            tvDiscount = (TextView) itemView.findViewById(R.id.tvDiscount);
            // Fake bold is applied once, when the holder is created, so it is not repeated on each
            // bind.
            tvPrice.getPaint().setFakeBoldText(true);
        }
    }
}

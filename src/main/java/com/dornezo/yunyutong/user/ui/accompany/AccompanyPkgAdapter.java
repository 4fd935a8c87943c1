/*
 * Binds package goods into list rows, each showing title, note name, use count, current price and
 * a struck-through original price. The row whose position equals index has its title, note and
 * count drawn in pink, the rest in the normal title color. setIndex only stores the value, so
 * colors change when rows are next bound.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

public class AccompanyPkgAdapter extends BaseAdapter<AccompanyPkgAdapter.PkgHolder> {

    private Context mContext;

    public class PkgHolder extends RecyclerView.ViewHolder {

        public TextView tvTitle, tvNoteName, tvCount;
        public TextView tvCurPrice, tvOriPrice;

        public PkgHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvNoteName = itemView.findViewById(R.id.tvNoteName);
            tvCount = itemView.findViewById(R.id.tvCount);
            tvCurPrice = itemView.findViewById(R.id.tvCurPrice);
            tvOriPrice = itemView.findViewById(R.id.tvOriPrice);
        }
    }

    public AccompanyPkgAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public PkgHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PkgHolder(LayoutInflater.from(mContext).inflate(R.layout.item_accompany_pkg, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PkgHolder holder, int position) {
        // Items come from BaseAdapter's getItem and must be AccompanyGoodsModel, or this cast
        // throws.
        AccompanyGoodsModel model = (AccompanyGoodsModel) getItem(position);
        int color;
        // index defaults to 0, so the first row is highlighted until setIndex is called.
        if (index == position) {
            color = mContext.getResources().getColor(R.color.pink);
        } else {
            color = mContext.getResources().getColor(R.color.colorFirstTitle);
        }
        holder.tvTitle.setTextColor(color);
        holder.tvNoteName.setTextColor(color);
        holder.tvCount.setTextColor(color);
        holder.tvTitle.setText(model.getAbbrTitle());
        // Setting an empty string clears note text left over from a recycled row.
        if (!AppUtils.isEmptyOrNull(model.getNoteName()))
            holder.tvNoteName.setText(model.getNoteName());
        else
            holder.tvNoteName.setText("");
        holder.tvCount.setText(model.getCanUseCount() + "\u6b21");
        holder.tvCurPrice.setText("" + model.getCurPrice());
        holder.tvOriPrice.setText(mContext.getString(R.string.market_price) + "\uffe5" + model.getOriginalPrice());
        // The strike-through flag is ORed into the current flags, so applying it again on rebind
        // leaves it set once.
        holder.tvOriPrice.setPaintFlags(holder.tvOriPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Position of the highlighted row; a value outside the list's positions highlights no row.
     */
    private int index;

    public void setIndex(int index) {
        this.index = index;
    }
}

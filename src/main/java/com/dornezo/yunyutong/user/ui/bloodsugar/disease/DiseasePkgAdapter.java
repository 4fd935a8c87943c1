/*
 * Shows package options as selectable cards, each with its combined price, and highlights the card
 * at curIndex. A click on a card calls setCurIndex, which stores the position, reports it through
 * the inherited item-click listener and redraws every row. After the redraw only the selected card
 * has the checked background and pink price.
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

import java.text.DecimalFormat;

import app.model.Config;

public class DiseasePkgAdapter extends BaseAdapter<DiseasePkgAdapter.PkgHolder> {

    private Context mContext;
    /**
     * Position of the highlighted card. It starts at 0, so the first package looks selected before
     * any click, but no listener call is made for that initial state.
     */
    private int curIndex;

    public DiseasePkgAdapter(Context context) {
        mContext = context;
    }

    /**
     * The listener is called before the redraw, so a listener that reads getCurIndex already sees
     * the new value. The whole list is redrawn because the previously selected row must also lose
     * its highlight.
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
        return new PkgHolder(LayoutInflater.from(mContext).inflate(R.layout.item_disease_pkg, parent, false));
    }

    @Override
    public void onBindViewHolder(PkgHolder holder, int position) {
        // Every item must be a Config; any other type fails this cast.
        final Config model = (Config) getItem(position);
        holder.tvPkgName.setText(model.simpleTitle);
        // Displayed price is currentPrice + bloodSugarMeterPrice + bloodSugarTestPaperPrice; e.g. 10 + 2.5 + 0 shows "￥12.5", and a
        // whole 12.0 shows "￥12".
        float money = model.currentPrice + model.bloodSugarMeterPrice + model.bloodSugarTestPaperPrice;
        // Values with more than two decimals are rounded to two places using DecimalFormat's
        // default half-even rounding.
        DecimalFormat format = new DecimalFormat("0.##");
        String pkgMoney = format.format(money);

        holder.tvPkgMoney.setText("￥" + pkgMoney);
        // Both branches set the background and the text color because a reused holder keeps the
        // styling of the row it showed before.
        if (position == curIndex) {
            holder.layoutBg.setBackgroundResource(R.drawable.shape_checked_corner_5dp);
            ViewUtils.setTextColorRes(mContext, R.color.pink, holder.tvPkgMoney);
        } else {
            holder.layoutBg.setBackgroundResource(R.drawable.stroke_normal_corner_5dp);
            ViewUtils.setTextColorRes(mContext, R.color.uncheck_text_gray, holder.tvPkgMoney);
        }

        // A click on the card that is already selected still goes through setCurIndex, so the
        // listener fires again with the same index.
        holder.layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurIndex(position);
            }
        });
    }

    public class PkgHolder extends RecyclerView.ViewHolder {
        public TextView tvPkgName;
        public TextView tvPkgMoney;
        public ConstraintLayout layoutBg;

        public PkgHolder(View itemView) {
            super(itemView);
            tvPkgName = (TextView) itemView.findViewById(R.id.tvPkgName);
            tvPkgMoney = (TextView) itemView.findViewById(R.id.tvPkgMoney);
            layoutBg = (ConstraintLayout) itemView.findViewById(R.id.layoutBg);
        }
    }

    public int getCurIndex() {
        return curIndex;
    }
}

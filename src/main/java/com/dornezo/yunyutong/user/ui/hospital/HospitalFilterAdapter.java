/*
 * Drives a row of filter chips backed by HospitalFilterModel items, in single-choice or
 * multi-choice mode. A chip click calls setCheck, which rewrites the checked flags and rebinds
 * every row; the getters then read the choice back. In single mode curIndex records the chosen
 * row. In multi mode row 0 works as an "all" chip that excludes every other chip. setMultiple
 * should be called before the user can click, because setCheck branches on that flag each time.
 */
package com.dornezo.yunyutong.user.ui.hospital;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class HospitalFilterAdapter extends BaseAdapter<HospitalFilterAdapter.FilterHolder> {
    private Context mContext;

    // 是否支持多选
    private boolean isMultiple = false;
    // 单选的选中索引
    private int curIndex = 0;
    // 是否可点击选中
    private boolean checkable = true;

    public HospitalFilterAdapter(Context context) {
        mContext = context;
    }

    /**
     * Gives the id of the row at curIndex, or -1 when there are no rows; in multi mode this
     * reflects curIndex, not the checked flags.
     */
    public int getSelectId() {
        if (getItemCount() == 0)
            return -1;
        return ((HospitalFilterModel)getItem(curIndex)).getId();
    }

    /**
     * Collects names of checked rows; returns null once row 0 is checked, and an empty list when
     * nothing is checked. Example: rows [all, A, B] with A and B checked give ["A","B"], with
     * "all" checked give null.
     */
    public List<String> getSelectList() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i ++) {
            HospitalFilterModel model = (HospitalFilterModel)getItem(i);
            if (model.isChecked()) {
                if (i == 0) {
                    list = null;
                    break;
                }
                list.add(model.getName());
            }
        }
        return list;
    }

    public String getSelectString() {
        if (getItemCount() == 0)
            return "";
        // 选中“全部”时返回空串
        if (curIndex == 0)
            return "";
        return ((HospitalFilterModel)getItem(curIndex)).getName();
    }

    /**
     * Multi mode: index 0 checks itself and clears rows 1..n, while any other index toggles its
     * own flag and unchecks row 0, so unchecking the last chip leaves nothing checked. Single mode
     * checks only the given index and clears the rest.
     */
    public void setCheck(int index) {
        // 多选模式
        if (isMultiple) {
            HospitalFilterModel model = (HospitalFilterModel) getItem(index);
            // 点击"全部"必须选中
            if (index == 0) {
                model.setChecked(true);
                for (int i = 1; i < getItemCount(); i++) {
                    model = (HospitalFilterModel) getItem(i);
                    model.setChecked(false);
                }
            } else {
                model.setChecked(!model.isChecked());
                model = (HospitalFilterModel) getItem(0);
                model.setChecked(false);
            }
        } else {
            // 单选
            for (int i = 0; i < getItemCount(); i++) {
                HospitalFilterModel model = (HospitalFilterModel) getItem(i);
                if (index == i) {
                    curIndex = index;
                    model.setChecked(true);
                } else {
                    model.setChecked(false);
                }
            }
        }
        // Several rows may change at once, so the whole list is rebound to repaint colours and
        // backgrounds.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, final int position) {
        HospitalFilterModel model = (HospitalFilterModel) getItem(position);
        holder.tvName.setText(model.getName());
        if (model.isChecked()) {
            holder.tvName.setTextColor(mContext.getResources().getColor(R.color.pink));
            holder.tvName.setBackgroundResource(R.drawable.shape_pink_trans_corner);
        } else {
            holder.tvName.setTextColor(mContext.getResources().getColor(R.color.colorFirstTitleTrans80));
            holder.tvName.setBackgroundResource(R.drawable.shape_bg_corner);
        }
        // The listener keeps the position from bind time; every setCheck rebinds all rows, so
        // listeners are renewed after each change.
        holder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With checkable off, chips only display their state and ignore clicks.
                if (checkable)
                    setCheck(position);
            }
        });
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new FilterHolder(LayoutInflater.from(mContext).inflate(R.layout.item_hospital_filter, viewGroup, false));
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setMultiple(boolean multiple) {
        isMultiple = multiple;
    }

    public class FilterHolder extends RecyclerView.ViewHolder {
        public TextView tvName;

        public FilterHolder(View itemView) {
            super(itemView);
            // The item layout's root view must itself be a TextView, because it is cast directly.
            tvName = (TextView) itemView;
        }
    }
}

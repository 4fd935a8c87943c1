/*
 * Shows hot cities as a flat list of CityModel items in item_hot_city rows. A tap stores the
 * city's name, code, parent code and pinyin in the shared CitySelection singleton and then calls
 * the adapter's listener with the position. These are the same steps the letter-grouped city list
 * takes, so both ways of choosing a city leave CitySelection in the same state.
 */
package com.dornezo.yunyutong.user.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.city.CitySelection;

public class HotCityAdapter extends BaseAdapter<HotCityAdapter.CityHolder> {

    private Context mContext;

    public HotCityAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onBindViewHolder(final CityHolder holder, final int position) {
        // Every item must be a CityModel, as this list has no header row type.
        final CityModel model = (CityModel) getItem(position);
        holder.tvCity.setText(model.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CitySelection.getInstance().setCityName(model.getName());
                CitySelection.getInstance().setCityCode(model.getCode());
                CitySelection.getInstance().parentCode = model.getParentCode();
                CitySelection.getInstance().pinyin = model.getPinyin();
                if (listener != null) {
                    listener.OnClick(position);
                }
            }
        });
    }

    @Override
    public CityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CityHolder(LayoutInflater.from(mContext).inflate(R.layout.item_hot_city, parent, false));
    }

    public class CityHolder extends RecyclerView.ViewHolder {

        public TextView tvCity;

        public CityHolder(View view) {
            super(view);
            tvCity = (TextView) view.findViewById(R.id.tvCity);
        }

    }

}

/*
 * Shows an alphabetical city list where String items become letter header rows and CityModel items
 * become tappable city rows, picked by getItemViewType and inflated by onCreateViewHolder. Tapping
 * a city writes its name, code, parent code and pinyin into the shared CitySelection singleton and
 * then calls the adapter's listener, so the click handler can read the choice from CitySelection.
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

public class CityAdapter extends BaseAdapter<RecyclerView.ViewHolder> {

    public int TYPE_LETTER = 0;
    public int TYPE_CITY = 1;
    private Context mContext;

    public CityAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int getItemViewType(int position) {
        // Any String counts as a letter header and every other item is taken as a city, so the
        // list must hold only Strings and CityModel objects, e.g. "A", city, city, "B", city, or
        // the cast in onBindViewHolder fails.
        if (getItem(position) instanceof String) {
            return TYPE_LETTER;
        } else {
            return TYPE_CITY;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only city rows get a CityHolder, and letter rows get the plain anonymous holder, so this
        // check follows the view type chosen in onCreateViewHolder.
        if (holder instanceof CityHolder) {
            final CityModel model = (CityModel) getItem(position);
            ((CityHolder) holder).tvCity.setText(model.getName());
            ((CityHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is stored before the listener runs, so a listener that closes
                    // the screen already sees the new city.
                    CitySelection.getInstance().setCityName(model.getName());
                    CitySelection.getInstance().setCityCode(model.getCode());
                    CitySelection.getInstance().parentCode = model.getParentCode();
                    CitySelection.getInstance().pinyin = model.getPinyin();
                    if (listener != null) {
                        listener.OnClick(position);
                    }
                }
            });
        } else {
            String letter = (String) getItem(position);
            ((TextView) holder.itemView.findViewById(R.id.tvLetter)).setText(letter);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LETTER)
            return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_letter, parent, false)) {
            };
        return new CityHolder(LayoutInflater.from(mContext).inflate(R.layout.item_city, parent, false));
    }

    public class CityHolder extends RecyclerView.ViewHolder {

        public TextView tvCity;
        public View viewDivider;

        public CityHolder(View view) {
            super(view);
            tvCity = (TextView) view.findViewById(R.id.tvCity);
            viewDivider = view.findViewById(R.id.viewDivider);
        }

    }

}

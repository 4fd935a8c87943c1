/*
 * Binds merchant entries into RecyclerView rows. Each row shows the first image, a brand badge,
 * the name, and a score with matching stars. Items come from the base adapter's getItem and are
 * cast to MerchantModel, so they must be of that type. Tapping a row opens the merchant detail
 * screen for that entry's id.
 */
package com.dornezo.yunyutong.user.ui.host;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.merchant.MerchantDetailActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.StarView;

public class HostMerchantAdapter extends BaseAdapter<HostMerchantAdapter.MerchantHolder> {

    private Context mContext;

    public HostMerchantAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onBindViewHolder(final MerchantHolder holder, final int position) {
        final MerchantModel model = (MerchantModel) getItem(position);
        // Only the first image is displayed, so each merchant's image list needs at least one
        // entry for get(0) to succeed.
        holder.ivImage.setImageURI(model.getImages().get(0));
        // Visibility is set in both branches because holders are reused; setting it only for
        // brands would leave a badge from an earlier row on a non-brand merchant.
        if (model.isBrand()) {
            holder.ivBrand.setVisibility(View.VISIBLE);
        } else {
            holder.ivBrand.setVisibility(View.GONE);
        }
        holder.tvName.setText(model.getName());
        // A score of -1 means the merchant is unscored. The text becomes the no-score string, zero
        // stars are drawn and the star view's right margin drops to 0.
        if (model.getScore() == -1) {
            holder.tvScore.setText(mContext.getString(R.string.no_score));
            holder.starView.setCount(0);
            ((RelativeLayout.LayoutParams)holder.starView.getLayoutParams()).rightMargin = 0;
        } else {
            // The score text is the number followed by a suffix, and the star count uses the int
            // cast. That cast drops any fractional part, so a score of 4.5 would draw 4 stars.
            holder.tvScore.setText(model.getScore() + "分");
            holder.starView.setCount((int) model.getScore());
            ((RelativeLayout.LayoutParams)holder.starView.getLayoutParams()).rightMargin = AppUtils.dpToPx(mContext, 5);
        }
        // The listener captures this bind's final model, so a tap always opens the merchant
        // currently shown in the row, even after the holder is reused.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMerchant(model.getId());
            }
        });
    }

    @Override
    public MerchantHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attach set to false gives the row layout params from the
        // RecyclerView without adding it, since the RecyclerView adds rows itself.
        return new MerchantHolder(LayoutInflater.from(mContext).inflate(R.layout.item_host_merchant, parent, false));
    }

    private void goMerchant(int id) {
        MerchantDetailActivity.launch(mContext, id);
    }

    /**
     * Looks up the row's views once when the holder is created, so binding does not search the
     * view tree again.
     */
    public class MerchantHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivImage;
        public ImageView ivBrand;
        public TextView tvName;
        public TextView tvScore;
        public StarView starView;
        public MerchantHolder(View view) {
            super(view);
            ivImage = view.findViewById(R.id.ivImage);
            ivBrand = view.findViewById(R.id.ivBrand);
            tvName = view.findViewById(R.id.tvName);
            tvScore = view.findViewById(R.id.tvScore);
            starView = view.findViewById(R.id.starView);
        }
    }
}

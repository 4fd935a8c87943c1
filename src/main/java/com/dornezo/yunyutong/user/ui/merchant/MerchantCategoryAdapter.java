/*
 * Shows merchant categories as image-plus-name cells and reports a tapped cell's adapter position
 * to the listener inherited from BaseAdapter. Items are cast to MerchantCategoryModel.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class MerchantCategoryAdapter extends BaseAdapter<MerchantCategoryAdapter.MerchantCategoryHolder> {

    private Context mContext;

    public MerchantCategoryAdapter(Context c){
        mContext = c;
    }

    @Override
    public void onBindViewHolder(MerchantCategoryHolder holder, final int position) {

        // Every item must be a MerchantCategoryModel, or the cast throws.
        MerchantCategoryModel model = (MerchantCategoryModel)getItem(position);

        holder.tvName.setText(model.getName());
        // The image is loaded straight from the model's image value through SimpleDraweeView.
        holder.ivImage.setImageURI(model.getImage());
        // The name and the image both report the same position, so a tap on either part of the
        // cell counts as a selection. The position is the one captured at bind time. Nothing is
        // reported while no listener is set.
        holder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.OnClick(position);
                }
            }
        });
        holder.ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.OnClick(position);
                }
            }
        });
    }

    @Override
    public MerchantCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MerchantCategoryHolder(LayoutInflater.from(mContext).inflate(R.layout.item_merchant_category,parent,false));
    }

    /**
     * Holds the two views found in item_merchant_category, so binding does no lookups.
     */
    public class  MerchantCategoryHolder extends RecyclerView.ViewHolder{

        public SimpleDraweeView ivImage;
        public TextView tvName;
        public MerchantCategoryHolder(View itemView) {
            super(itemView);
            ivImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImage);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
        }


    }
}

/*
 * Binds baby entries to avatar rows in a RecyclerView, inflating each row from item_baby. Position
 * 0 is a fixed row whose avatar click opens the state screen through StateLaunchListener. Every
 * other position reads a BabyInfo from the base adapter and shows its avatar as a circle, with a
 * placeholder chosen by gender. Row clicks go through ItemClickListener to the base adapter's
 * listener.
 */
package app.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.user.BabyInfo;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;

public final class ItemAdapter extends BaseAdapter {
    public Context context;

    public ItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(context).inflate(R.layout.item_baby, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder mHolder = (ItemViewHolder) holder;
        if (position == 0) {
            mHolder.avatar.setOnClickListener(new StateLaunchListener(this));
            // Holders are recycled, so the row click and the image are cleared here. Otherwise a
            // holder that last showed a baby would keep that baby's click and picture at position
            // 0.
            mHolder.itemView.setOnClickListener(null);
            mHolder.avatar.setImageURI((android.net.Uri) null);
        } else {
            // The cast expects every item after position 0 to be a BabyInfo; any other type throws
            // ClassCastException.
            final BabyInfo entity = (BabyInfo) getItem(position);
            GenericDraweeHierarchy hierarchy;
            // A fresh hierarchy is built on every bind, so a recycled holder takes the placeholder
            // for the current entry's gender.
            final GenericDraweeHierarchyBuilder instance = new GenericDraweeHierarchyBuilder(this.context.getResources());
            // gender 0 gets the boy placeholder; every other value, including unknown ones, gets
            // the default avatar.
            if (entity.gender == 0) {
                instance.setPlaceholderImage(R.drawable.svg_boy_avatar);
                hierarchy = instance.build();
            } else {
                instance.setPlaceholderImage(R.drawable.svg_avatar_default);
                hierarchy = instance.build();
            }
            final RoundingParams roundingParams = RoundingParams.fromCornersRadius(5f);
            roundingParams.setRoundAsCircle(true);
            hierarchy.setRoundingParams(roundingParams);
            mHolder.avatar.setHierarchy(hierarchy);
            mHolder.avatar.setImageURI(entity.avatar);
            // The listener stores the position as it was at bind time.
            mHolder.itemView.setOnClickListener(new ItemClickListener(this, position));
        }
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatar;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.avatar = itemView.findViewById(R.id.ivAvatar);
        }
    }
}

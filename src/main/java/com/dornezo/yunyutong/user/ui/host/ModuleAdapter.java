/*
 * Shows module entries as rows with a name and an image. Each tap is reported by position to the
 * click listener inherited from BaseAdapter, which decides what to open.
 */
package com.dornezo.yunyutong.user.ui.host;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class ModuleAdapter extends BaseAdapter<ModuleAdapter.ModuleItemHolder> {

    private Context mContext;

    public ModuleAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onBindViewHolder(ModuleItemHolder holder, final int position) {
        // Items are cast to ModuleModel, so the adapter's data must hold only that type.
        ModuleModel item = (ModuleModel) getItem(position);
        holder.tvName.setText(item.getName());
        holder.ivImage.setImageURI(item.getImage());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was bound, not the holder's current
                // adapter position.
                listener.OnClick(position);
            }
        });
    }

    @Override
    public ModuleAdapter.ModuleItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates item_module without attaching it, so the RecyclerView can add the row itself.
        return new ModuleAdapter.ModuleItemHolder(LayoutInflater.from(mContext).inflate(R.layout.item_module, parent, false));
    }

    public class ModuleItemHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivImage;
        public TextView tvName;
        public ModuleItemHolder(View view) {
            super(view);
            ivImage = view.findViewById(R.id.ivImage);
            tvName = view.findViewById(R.id.tvName);
        }
    }
}

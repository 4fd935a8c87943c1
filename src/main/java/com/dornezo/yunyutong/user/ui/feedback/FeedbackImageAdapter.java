/*
 * Binds the feedback image strip: items that are a Uri show the picked image with a delete button,
 * and any other item is shown as the add-image placeholder. Taps are forwarded to the listener
 * inherited from BaseAdapter, with the item's position for a delete and -1 for the placeholder.
 */
package com.dornezo.yunyutong.user.ui.feedback;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class FeedbackImageAdapter extends BaseAdapter<FeedbackImageAdapter.FeedbackImageHolder> {
    private Context mContext;

    @Override
    public void onBindViewHolder(FeedbackImageHolder holder, final int position) {
        // Holders are reused between image and placeholder items, so each branch resets what the
        // other sets: the background, the delete button's visibility and the item's click
        // listener.
        Object item = this.getItem(position);
        if (item instanceof Uri) {
            holder.ivDelete.setVisibility(View.VISIBLE);
            holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (FeedbackImageAdapter.this.listener != null) {
                        // position is the value captured when this holder was bound.
                        FeedbackImageAdapter.this.listener.OnClick(position);
                    }

                }
            });
            holder.ivImage.setBackgroundResource(0);
            holder.ivImage.setImageURI((Uri)item);
            holder.itemView.setOnClickListener(null);
        } else {
            // Placeholder item that opens the image picker
            holder.ivImage.setImageURI("");
            holder.ivImage.setBackgroundResource(R.mipmap.icon_add_image);
            holder.ivDelete.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (FeedbackImageAdapter.this.listener != null) {
                        FeedbackImageAdapter.this.listener.OnClick(-1);
                    }

                }
            });
        }

    }

    @NonNull
    @Override
    public FeedbackImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FeedbackImageHolder(LayoutInflater.from(this.mContext).inflate(R.layout.item_feedback_image, parent, false));
    }

    public FeedbackImageAdapter(Context context) {
        this.mContext = context;
    }

    public class FeedbackImageHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivImage;
        public ImageView ivDelete;

        public FeedbackImageHolder(View itemView) {
            super(itemView);

            ivImage = itemView.findViewById(R.id.ivImage);
            ivDelete = itemView.findViewById(R.id.ivDelete);
        }
    }
}

/*
 * Shows picked image file paths as tiles, followed by a trailing "+" tile in the last adapter
 * position. getItem is never called for that last position. hideAdd collapses the "+" tile to zero
 * size and rebinds every row. setSize forces the image size of every tile on later binds. The
 * close icon reports onDelete(position), and a tap on a tile reports OnClick(position) through the
 * listener inherited from BaseAdapter.
 */
package com.dornezo.yunyutong.user.ui.moment;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

import java.io.File;

public class SelectMediaAdapter extends BaseAdapter<SelectMediaAdapter.MediaHolder> {
    private Context context;
    /**
     * Optional; it is checked for null before onDelete is called.
     */
    private com.dornezo.yunyutong.user.ui.moment.SelectMediaAdapter.OnMoreItemClickListener onMoreItemClickListener;

    /**
     * When true, the last slot is collapsed to zero size instead of showing the "+" tile.
     */
    private boolean isHideAdd;
    /**
     * Zero keeps the sizes from the layout. setSize does not refresh the list, so rows already
     * bound keep their old size until they are bound again.
     */
    private int imageWidth;
    private int imageHeight;

    public SelectMediaAdapter(Context context) {
        this.context = context;
    }

    /**
     * 隐藏最后一个 “+”按钮
     */
    public void hideAdd(boolean isHideAdd) {
        this.isHideAdd = isHideAdd;
        // The flag only takes effect in onBindViewHolder, so every row is rebound to apply it.
        notifyDataSetChanged();
    }

    public void setSize(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

    }

    //创建ViewHolder
    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_media, parent, false);
        MediaHolder holder = new MediaHolder(view);
        return holder;
    }

    public class MediaHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivImage;
        public ImageView ivClose;

        public MediaHolder(View itemView) {
            super(itemView);
            ivImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImage);
            ivClose = itemView.findViewById(R.id.ivClose);
        }
    }


    @Override
    public void onBindViewHolder(MediaHolder holder, final int position) {
        // Only a non-zero width triggers the override; width and height are then both written into
        // the image's layout params.
        if (imageWidth != 0) {
            holder.ivImage.getLayoutParams().width = imageWidth;
            holder.ivImage.getLayoutParams().height = imageHeight;
        }

        // The last position is always treated as the "+" tile, not as a file path.
        if (position == getItemCount() - 1) {//最后一个 则显示为+号
            if (isHideAdd) {
                // GONE alone would still leave layout params behind, so they are set to 0 by 0 so
                // that RecyclerView gives the slot no space. The return also skips the image setup
                // and click listeners below.
                holder.itemView.setVisibility(View.GONE);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.height = 0;
                layoutParams.width = 0;
                holder.itemView.setLayoutParams(layoutParams);
                return;
            } else {
                // This branch restores visibility and size, because a recycled holder may have
                // been collapsed by an earlier bind.
                holder.itemView.setVisibility(View.VISIBLE);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.itemView.setLayoutParams(layoutParams);

            }

            holder.ivClose.setVisibility(View.GONE);
            // Clearing the URI removes any image left over from recycling so the svg_add_media
            // background shows; a null failure image keeps an error drawable from covering the
            // plus.
            holder.ivImage.setImageURI("");
            GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(context.getResources());
            hierarchyBuilder.setFailureImage(null);
            GenericDraweeHierarchy hierarchy = hierarchyBuilder.build();

            holder.ivImage.setBackgroundResource(R.drawable.svg_add_media);
            holder.ivImage.setHierarchy(hierarchy);
        } else {// 显示所选的图片

            holder.ivClose.setVisibility(View.VISIBLE);

            // The item is a local path turned into a file Uri and decoded at about 100dp square. A
            // failure shows svg_image_error, and clearing the background removes a plus left by a
            // recycled "+" tile.
            ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File((String) getItem(position))));
            requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(context, 100.0F), AppUtils.dpToPx(context, 100.0F)));
            ImageRequest request = requestBuilder.build();

            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder.setImageRequest(request);
            DraweeController controller = controllerBuilder.build();
            holder.ivImage.setController(controller);

            Resources resources = context.getResources();
            GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(resources);
            hierarchyBuilder.setFailureImage(resources.getDrawable(R.drawable.svg_image_error));
            GenericDraweeHierarchy hierarchy = hierarchyBuilder.build();
            holder.ivImage.setBackgroundResource(0);
            holder.ivImage.setHierarchy(hierarchy);

        }

        // Both handlers pass the position captured at this bind, not the holder's position at the
        // time of the tap.
        holder.ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null) {
                    onMoreItemClickListener.onDelete(position);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.OnClick(position);
                }

            }
        });

    }


    /**
     * A single callback for the close icon; it receives the position of the tile whose close icon
     * was tapped.
     */
    public interface OnMoreItemClickListener {
        void onDelete(int position);

    }

    public void setOnMoreItemClickListener(com.dornezo.yunyutong.user.ui.moment.SelectMediaAdapter.OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }
}

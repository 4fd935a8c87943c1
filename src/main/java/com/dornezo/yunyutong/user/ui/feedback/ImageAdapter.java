/*
 * Shows ImageItem entries as thumbnails loaded through Fresco. Each bind builds a fresh image
 * request from the item's thumbUrl, or its url when the thumbnail is empty, and attaches a new
 * controller to the drawee view. A click on a thumbnail is passed to the adapter's listener with
 * the bound position. Rows from position 2 onward also show a tag icon and text holding maxCount.
 */
package com.dornezo.yunyutong.user.ui.feedback;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

import com.dornezo.yunyutong.user.imagepicker.ImageItem;

import util.TextBuilder;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class ImageAdapter extends BaseAdapter<ImageAdapter.ImageHolder> {

    private Context mContext;
    /**
     * Number shown in the tag text. It stays 0 until setMaxCount is called.
     */
    private int maxCount;

    public class ImageHolder extends RecyclerView.ViewHolder{
        public SimpleDraweeView ivImage;
        public ImageView ivTag;
        public TextView tvTag;

        public ImageHolder(View view){
            super(view);

            ivImage = view.findViewById(R.id.ivImage);
            ivTag = view.findViewById(R.id.ivTag);
            tvTag = view.findViewById(R.id.tvTag);
        }
    }

    public ImageAdapter(Context context){
        mContext = context;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageHolder(LayoutInflater.from(mContext).inflate(R.layout.item_image,
                parent, false));
    }

    @Override
    public void onBindViewHolder(ImageHolder holder,
                                 final int position) {
        ImageItem item = (ImageItem) getItem(position);
        // Fall back to the second source when the first one is empty
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(AppUtils.isEmptyOrNull(item.thumbUrl) ? item.url : item.thumbUrl));
        // Asks the pipeline to decode the image near a 70 dp square rather than at full size,
        // which keeps bitmap memory small for each row.
        requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 70.0F), AppUtils.dpToPx(mContext, 70.0F)));
        ImageRequest request = requestBuilder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        AbstractDraweeController controller = controllerBuilder.build();

        holder.ivImage.setController(controller);

        holder.ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is the value captured at bind time. Clicks are dropped when no listener
                // is set.
                if(listener != null) listener.OnClick(position);
            }
        });

        // Only rows at index 2 and higher get the tag. With five items, positions 2, 3 and 4 show
        // it and all three display the same maxCount.
        if(position >= 2){
            holder.ivTag.setVisibility(View.VISIBLE);
            holder.tvTag.setVisibility(View.VISIBLE);
            holder.tvTag.setText(TextBuilder.newStringBuilder("").append(maxCount).toString());
        }else{
            holder.ivTag.setVisibility(View.GONE);
            holder.tvTag.setVisibility(View.GONE);
        }
    }

    /**
     * Does not notify the adapter, so rows already bound keep the old number until they are bound
     * again.
     */
    public void setMaxCount(int maxCount){
        this.maxCount = maxCount;
    }
}

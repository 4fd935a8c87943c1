/*
 * Binds MomentDetailModel items into item_recommend_post rows. Each row shows the title, a line
 * with the author and comment count, an optional thumbnail of the first image, and a divider. A
 * tap on a row reports its adapter position to the listener inherited from BaseAdapter.
 */
package com.dornezo.yunyutong.user.ui.moment;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentDetailModel;
import com.dornezo.yunyutong.user.utils.AppUtils;

public class RecommendPostAdapter extends BaseAdapter<RecommendPostAdapter.PostHolder> {
    private Context mContext;

    public RecommendPostAdapter(Context context) {
        this.mContext = context;
    }

    //创建ViewHolder
    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_recommend_post, parent, false);
        PostHolder holder = new PostHolder(view);
        return holder;
    }

    public class PostHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public TextView tvUserName;
        public SimpleDraweeView ivImage;
        public View viewDivider;

        public PostHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            ivImage = itemView.findViewById(R.id.ivImage);
            viewDivider = itemView.findViewById(R.id.viewDivider);

        }
    }


    @Override
    public void onBindViewHolder(PostHolder holder, final int position) {
        // The cast requires every item to be a MomentDetailModel.
        MomentDetailModel detailModel = (MomentDetailModel) getItem(position);
        holder.tvTitle.setText(detailModel.getTitle());
        // For example, user "Ann" with 3 comments shows "Ann · 3评论".
        holder.tvUserName.setText(detailModel.getUserName() + " · " + detailModel.getCommentCount() + "评论");

        // Only the first image is used, decoded at about 98dp by 65dp. A null or empty list hides
        // the view with GONE, so it takes no space, and a recycled row does not keep an old
        // picture visible.
        if (detailModel.getImages() != null && detailModel.getImages().size() > 0) {
            ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(detailModel.getImages().get(0)));
            requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 98.0F), AppUtils.dpToPx(mContext, 65.0F)));
            ImageRequest request = requestBuilder.build();

            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder.setImageRequest(request);
            DraweeController controller = controllerBuilder.build();
            holder.ivImage.setController(controller);
            holder.ivImage.setVisibility(View.VISIBLE);
        } else {
            holder.ivImage.setVisibility(View.GONE);
        }

        // Only the last row hides its divider, using INVISIBLE so the row keeps the same height.
        if(position==getItemCount()-1){
            holder.viewDivider.setVisibility(View.INVISIBLE);
        }else{
            holder.viewDivider.setVisibility(View.VISIBLE);
        }
        // The position is captured at bind time and is not read again when the tap happens.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.OnClick(position);
                }
            }
        });

    }
}

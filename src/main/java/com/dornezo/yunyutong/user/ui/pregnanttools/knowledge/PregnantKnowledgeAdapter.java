/*
 * Binds article Listing items to rows and picks a layout from the image count: no images, one or
 * two (the first image as a thumbnail beside the description), or three or more (the first three
 * in a horizontal nested list). On each bind the views are reset and the tvBrowse constraints are
 * rebuilt to anchor under whichever block is shown, because holders are recycled across layouts.
 * addFlat puts pinned and hot icon spans before the title text. Tapping a row opens
 * ArticleDetailActivity with that listing.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.knowledge;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.guard.ArticleDetailActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;

import java.util.List;

import app.model.Listing;

import com.facebook.drawee.generic.RoundingParams;

import util.ViewUtils;

/**
 * 孕期知识文章
 */
public class PregnantKnowledgeAdapter extends BaseAdapter<PregnantKnowledgeAdapter.ArticleHolder> {
    /**
     * Used for inflation, dp conversion, drawables and launching the detail screen.
     */
    private Context mContext;

    public PregnantKnowledgeAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void onBindViewHolder(ArticleHolder holder, int position) {
        final Listing listing = (Listing) getItem(position);
        final List<String> imgs = listing.imageUrls;

        // Holders are recycled, so every optional view is hidden first, and each branch shows only
        // the views it uses.
        holder.ivImage.setVisibility(View.GONE);
        holder.rvImages.setVisibility(View.GONE);
        holder.tvContent.setVisibility(View.GONE);

        holder.tvTitle.setText(listing.title);
        // Must follow setText, because addFlat reads the title back from the TextView.
        addFlat(holder.tvTitle, listing.hotArticle, listing.onTop);

        holder.tvBrowse.setText(listing.buildViewLabel());

        // Fresh params on every bind stop constraints left from a recycled holder's earlier layout
        // from carrying over.
        ConstraintLayout.LayoutParams tvBrowseParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT
                , ConstraintLayout.LayoutParams.WRAP_CONTENT);

        if (null == imgs || imgs.size() == 0) {//无图
            tvBrowseParams.topToBottom = R.id.tvTitle;
            tvBrowseParams.leftToLeft = R.id.tvTitle;
            tvBrowseParams.bottomToBottom = R.id.layoutRoot;
            tvBrowseParams.topMargin = AppUtils.dpToPx(mContext, 6.5f);
            tvBrowseParams.bottomMargin = AppUtils.dpToPx(mContext, 10);
        } else {
            // With one or two images, only the first is shown.
            if (imgs.size() < 3) {//一张图
                holder.ivImage.setVisibility(View.VISIBLE);
                holder.tvContent.setVisibility(View.VISIBLE);

                holder.tvContent.setText(listing.description);

                ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(listing.imageUrls.get(0)));
                // Decodes the thumbnail at 100×90 dp rather than at full size.
                builder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 100), AppUtils.dpToPx(mContext, 90)));
                ImageRequest request = builder.build();
                //设置图片
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                controllerBuilder.setImageRequest(request);
                AbstractDraweeController controller = controllerBuilder.build();
                holder.ivImage.setController(controller);

                // The browse label's bottom lines up with the thumbnail's bottom instead of
                // sitting below the title.
                tvBrowseParams.bottomToBottom = R.id.ivImage;
                tvBrowseParams.leftToLeft = R.id.tvTitle;
            } else {//三张图
                holder.rvImages.setVisibility(View.VISIBLE);

                tvBrowseParams.topToBottom = R.id.rvImages;
                tvBrowseParams.leftToLeft = R.id.tvTitle;
                tvBrowseParams.bottomToBottom = R.id.layoutRoot;
                tvBrowseParams.topMargin = AppUtils.dpToPx(mContext, 10);
                tvBrowseParams.bottomMargin = AppUtils.dpToPx(mContext, 10);

                final int spanCount = 3;
                // Example: on a 1080 px-wide screen where 39 dp converts to 117 px, (1080 − 117) /
                // 3 = 321 px per image.
                final int imageWidth = (mContext.getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(mContext, 39)) / spanCount;

                // A new nested adapter is built on every bind. Its items are the image URL
                // strings.
                BaseAdapter adapter = new BaseAdapter() {
                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        SimpleDraweeView i = (SimpleDraweeView) holder.itemView;
                        // Each cell is a square, imageWidth on a side, and the image is decoded at
                        // that size.
                        i.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageWidth));

                        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse((String) getItem(position)));
                        builder.setResizeOptions(new ResizeOptions(imageWidth, imageWidth));
                        ImageRequest request = builder.build();
                        //设置图片
                        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                        controllerBuilder.setImageRequest(request);
                        i.setController(controllerBuilder.build());
                    }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        SimpleDraweeView view = new SimpleDraweeView(PregnantKnowledgeAdapter.this.mContext);
                        // Rounds each image's corners by 5 dp.
                        RoundingParams params = RoundingParams.fromCornersRadius(AppUtils.dpToPx(PregnantKnowledgeAdapter.this.mContext, 5));
                        view.getHierarchy().setRoundingParams(params);
                        return new RecyclerView.ViewHolder(view) {
                        };
                    }
                };


                holder.rvImages.setAdapter(adapter);
                //设置方向
                ViewUtils.setupLinearLayoutManager(RecyclerView.HORIZONTAL, false, holder.rvImages);
                // The branch guarantees at least three URLs, and only the first three are shown.
                adapter.reset(imgs.subList(0, 3));
            }
        }

        holder.tvBrowse.setLayoutParams(tvBrowseParams);

        holder.layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleDetailActivity.launch(mContext, listing);
            }
        });
    }


    /**
     * 在标题前添加置顶/热门标签
     */
    private void addFlat(TextView tvTitle, boolean hotTag, boolean topStatus) {
        // The placeholder text of this span is drawn as the icon set on it, and the same span
        // object is reused for both tags.
        SpannableString span = new SpannableString("pics");
        //img占位
        String str = tvTitle.getText().toString();
        tvTitle.setText("");

        if (topStatus) {
            Drawable d = mContext.getResources().getDrawable(R.mipmap.ic_top_tag);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan image = new ImageSpan(d, 2);
            span.setSpan(image, 0, span.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            tvTitle.append(span);
            tvTitle.append(" ");
        }

        if (hotTag) {
            Drawable d = mContext.getResources().getDrawable(R.mipmap.ic_hot_tag);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan image = new ImageSpan(d, 2);
            span.setSpan(image, 0, span.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            tvTitle.append(span);
            tvTitle.append(" ");
        }

        tvTitle.append(str);
    }

    @Override
    public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the row keeps its layout params.
        return new ArticleHolder(LayoutInflater.from(mContext).inflate(R.layout.item_pregnant_knowledge, parent, false));
    }

    public class ArticleHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout layoutRoot;
        public SimpleDraweeView ivImage;
        public TextView tvTitle;
        public TextView tvContent;
        public RecyclerView rvImages;
        public TextView tvBrowse;

        public ArticleHolder(View itemView) {
            super(itemView);
            layoutRoot = (ConstraintLayout) itemView.findViewById(R.id.layoutRoot);
            ivImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImage);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvContent = (TextView) itemView.findViewById(R.id.tvContent);
            rvImages = (RecyclerView) itemView.findViewById(R.id.rvImages);
            tvBrowse = (TextView) itemView.findViewById(R.id.tvBrowse);

            // Added once per holder, not per bind. Every image except the first gets a 3.5 dp left
            // gap.
            rvImages.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    if (rvImages.getChildAdapterPosition(view) != 0) {
                        outRect.left = AppUtils.dpToPx(mContext, 3.5f);
                    }
                }
            });
        }
    }
}

/*
 * Shows a mixed list in a RecyclerView: String items are banner image URLs drawn at full width,
 * and every other item is cast to Listing and drawn as an article row with cover, title,
 * description and a label. getItemViewType picks type 0 or 1 from the item's class,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder repeats the same
 * instanceof test so its holder casts line up. A banner's height is set only after Fresco reports
 * the decoded image size. A tap on an article row reaches the listener held by BaseAdapter as the
 * row's position.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.knowledge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.model.Listing;

/**
 * Item storage, getItem and the listener field come from BaseAdapter; this class only decides how
 * each item is drawn, so Strings and Listings can share one list.
 */
public class KnowledgeArticleAdapter extends BaseAdapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate rows and, inside the banner listener, to read the screen width.
     */
    private Context mContext;

    public KnowledgeArticleAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * viewType is the value from getItemViewType: 0 inflates the banner layout, any other value
     * the article layout. attachToRoot is false because RecyclerView adds the view itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_banner, parent, false);
            BannerHolder viewHolder = new BannerHolder(view);
            return viewHolder;
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_article_education, parent, false);
            ArticleHolder viewHolder = new ArticleHolder(view);
            return viewHolder;
        }
    }

    /**
     * A String item is a banner URL and gets type 0; anything else gets type 1 and is later bound
     * as a Listing.
     */
    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof String) {
            return 0;
        }
        return 1;
    }

    /**
     * Tests the item the same way getItemViewType does, so each cast to BannerHolder or
     * ArticleHolder matches the holder created for that type.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItem(position) instanceof String) {
            BannerHolder bannerHolder = (BannerHolder) holder;
            SimpleDraweeView ivImage = bannerHolder.ivImage;
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            // Handing over the view's current controller lets Fresco reuse it when a recycled
            // banner row is bound again.
            builder.setOldController(bannerHolder.ivImage.getController());
            //监听获取bitmap大小
            builder.setControllerListener(new ControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String s, ImageInfo image, Animatable animatable) {

                    ViewGroup.LayoutParams layoutParams = ivImage.getLayoutParams();
                    Resources res = mContext.getResources();
                    int screenWidth = res.getDisplayMetrics().widthPixels;
                    // The height scales with the screen width, multiplying before dividing so
                    // integer division loses less. For example, height 300, width 600 and screen 1080
                    // give 540. A zero width would throw ArithmeticException.
                    layoutParams.height = image.getHeight() * screenWidth / image.getWidth();
                    // Setting the params back requests a new layout with the new height; the width
                    // is left as the layout defines it.
                    ivImage.setLayoutParams(layoutParams);
                }

                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                }

                // Failures and the other stages are ignored, so a banner that fails to load keeps
                // the height its layout gives it.
                @Override
                public void onFailure(String id, Throwable throwable) {

                }

                @Override
                public void onRelease(String id) {

                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {

                }

                @Override
                public void onSubmit(String id, Object callerContext) {

                }
            });
            // The item String is parsed as the image URI; the listener is attached before build so
            // it receives this request's final image.
            ivImage.setController(builder.setUri(Uri.parse((String) getItem(position))).build());
        } else {
            Listing bean =  (Listing)getItem(position);
            ArticleHolder articleHolder = (ArticleHolder) holder;
            // tags may be null or empty. The fragment only fills tags when the
            // response has "images".
            if (bean.imageUrls == null || bean.imageUrls.isEmpty()) {
                // Passing null clears the cover, so a recycled row does not keep the previous
                // article's image.
                articleHolder.ivCover.setImageURI((Uri) null);
            } else {
                articleHolder.ivCover.setImageURI(bean.imageUrls.get(0));
            }
            // title and description carry the article's title and description, as filled in
            // KnowledgeClassFragment.
            articleHolder.tvArticleTitle.setText(bean.title);
            articleHolder.tvArticleContent.setText(bean.description);
            articleHolder.tvDesc.setText(bean.buildViewLabel());
            // The click listener is set again on every bind and captures this bind's position; the
            // fragment turns it back into an item with getItem.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnClick(position);
                    }
                }
            });
        }
    }

    /**
     * Holds the article row views, looked up once when the holder is created so binding does not
     * search the view tree again.
     */
    public class ArticleHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivCover;
        public TextView tvArticleTitle;
        public TextView tvArticleContent;
        public TextView tvDesc;

        public ArticleHolder(View view) {
            super(view);
            ivCover = view.findViewById(R.id.iv_image);
            tvArticleTitle = view.findViewById(R.id.tv_title);
            tvArticleContent = view.findViewById(R.id.tv_content);
            tvDesc = view.findViewById(R.id.tv_describe);
        }
    }

    /**
     * Holds the single image view of the banner layout.
     */
    public class BannerHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivImage;
        public BannerHolder(View view) {
            super(view);
            ivImage = view.findViewById(R.id.ivImage);
        }
    }
}

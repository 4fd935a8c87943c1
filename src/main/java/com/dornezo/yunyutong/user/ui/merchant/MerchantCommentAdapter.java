/*
 * Binds merchant review entries into list rows: an avatar loaded through Fresco at 34 dp, user
 * name, time, star score and text, plus a divider that is hidden on the last row. Anonymous
 * reviews overwrite the name and avatar after the normal values are set. A review's images go into
 * a nested three-column grid with a fresh adapter on each bind. Tapping a tile turns all of that
 * review's image URLs into ImageItem objects and opens ImageActivity at the tapped index.
 * CommentHolder looks up the row's views once, when the row is created.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ImageActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.StarView;


import java.util.ArrayList;



import com.dornezo.yunyutong.user.imagepicker.ImageItem;

public class MerchantCommentAdapter extends BaseAdapter<MerchantCommentAdapter.CommentHolder> {

    /**
     * This context is used for inflation, display metrics, dp conversion, string lookup and
     * launching the image viewer.
     */
    private Context mContext;

    public MerchantCommentAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void onBindViewHolder(final CommentHolder holder, final int position) {
        // The list is expected to hold MerchantCommentModel objects; anything else fails this
        // cast.
        final MerchantCommentModel model = (MerchantCommentModel) getItem(position);

        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.getUserIcon()));
        // The decode size matches the 34 dp avatar, so Fresco does not hold a full-size bitmap for
        // a small icon.
        requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 34.0f), AppUtils.dpToPx(mContext, 34.0f)));
        ImageRequest request = requestBuilder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        DraweeController controller = controllerBuilder.build();

        // The row width is forced to the screen width on every bind, whatever the inflated layout
        // said.
        holder.itemView.getLayoutParams().width = mContext.getResources().getDisplayMetrics().widthPixels;
        holder.ivAvatar.setController(controller);
        holder.tvUserName.setText(model.getUserName());
        holder.tvTime.setText(model.getTimeText());
        // The cast truncates rather than rounds, so a score of 4.8 shows four stars.
        holder.starView.setCount((int) model.getScore());
        holder.tvContent.setText(model.getContent());

        // Both branches are needed because holders are recycled: a row that was last once would
        // otherwise keep its divider hidden.
        if (position == getItemCount() - 1) {
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }

        // This check runs after the real name and avatar controller are applied, so it replaces
        // them only for anonymous reviews.
        if (model.isAnonymous()) {
            holder.tvUserName.setText(mContext.getString(R.string.anonymous_user));
            holder.ivAvatar.setImageResource(R.drawable.svg_avatar_default);
        }

        if (model.getListImage() != null && model.getListImage().size() > 0) {
            // The row is made visible again here because a recycled holder may have hidden it for
            // a review with no images.
            holder.rvImage.setVisibility(View.VISIBLE);

            // several images share a row of three, a single image is shown larger
            final int imageWidth = model.getListImage().size() > 1 ?
                    (mContext.getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(mContext, 83.5f)) / 3 :
                    AppUtils.dpToPx(mContext, 145.0f);

            // The anonymous adapter captures imageWidth and model. For example, if dpToPx(83.5)
            // gives 250 on a 1080 px screen, each tile is (1080 - 250) / 3 = 276 px square.
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    SimpleDraweeView draweeView = (SimpleDraweeView) holder.itemView;
                    // Tiles are created without layout params, so the square size is applied on
                    // every bind.
                    draweeView.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageWidth));
                    // Each item is one URL string from the list added at the end of this branch.
                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse((String) getItem(position)));
                    requestBuilder.setResizeOptions(new ResizeOptions(imageWidth, imageWidth));
                    ImageRequest request = requestBuilder.build();
                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                    controllerBuilder.setImageRequest(request);
                    DraweeController controller = controllerBuilder.build();
                    draweeView.setController(controller);

                    draweeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicks go through the inherited listener only when one is set, so
                            // with none, tapping a tile does nothing.
                            if (listener != null) {
                                listener.OnClick(position);
                            }
                        }
                    });
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    SimpleDraweeView draweeView = new SimpleDraweeView(mContext);

                    // Gives every tile 3 dp rounded corners.
                    RoundingParams roundingParams = RoundingParams.fromCornersRadius(
                            AppUtils.dpToPx(mContext, 3.0f)
                    );

                    draweeView.getHierarchy().setRoundingParams(roundingParams);
                    // ViewHolder is abstract, so an empty subclass wraps the bare
                    // SimpleDraweeView.
                    RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(draweeView) {
                    };
                    return holder;
                }
            };
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void OnClick(int position) {
                    // The whole image list is built, not just the tapped image, so the viewer
                    // receives all of the review's images and starts at the tapped position.
                    ArrayList<ImageItem> imageItems = new ArrayList<>();
                    for (int i = 0; i < model.getListImage().size(); i++) {
                        ImageItem imageItem = new ImageItem();
                        imageItem.url = model.getListImage().get(i);
                        imageItems.add(imageItem);
                    }

                    ImageActivity.launch(mContext, imageItems, position);
                }
            });

            holder.rvImage.setAdapter(adapter);
            // The grid always has three columns; a single 145 dp image takes only the first cell.
            GridLayoutManager manager = new GridLayoutManager(mContext, 3, RecyclerView.VERTICAL, false);
            holder.rvImage.setLayoutManager(manager);
            // The data is added after the adapter and layout manager are attached, and a new
            // adapter replaces the old one on each bind, so recycled rows never show another
            // review's images.
            adapter.addAll(model.getListImage());

        } else {
            holder.rvImage.setVisibility(View.GONE);
        }
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false keeps the layout's params without adding the row
        // to the RecyclerView, which does that itself.
        return new CommentHolder(LayoutInflater.from(mContext).inflate(R.layout.item_merchant_comment, parent, false));
    }

    public class CommentHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivAvatar;
        public TextView tvUserName;
        public TextView tvTime;
        public TextView tvScore;
        public StarView starView;
        public TextView tvContent;
        public RecyclerView rvImage;
        public View viewDivider;


        public CommentHolder(View itemView) {
            super(itemView);

            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.ivAvatar);
            tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            tvScore = (TextView) itemView.findViewById(R.id.tvScore);
            starView = (StarView) itemView.findViewById(R.id.starView);
            tvContent = (TextView) itemView.findViewById(R.id.tvContent);
            rvImage = (RecyclerView) itemView.findViewById(R.id.rvImage);
            viewDivider = itemView.findViewById(R.id.viewDivider);
            // The decoration is added in the constructor rather than in onBindViewHolder, so
            // rebinding a holder does not stack decorations.
            rvImage.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            });
        }
    }
}

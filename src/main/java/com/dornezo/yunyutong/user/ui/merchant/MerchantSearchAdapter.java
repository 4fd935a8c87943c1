/*
 * Binds each MerchantModel from BaseAdapter's items to one grid cell and opens its detail page on
 * tap. The cell image size comes from setImageSize; until that is called both sizes are 0. Only
 * the first image url is loaded, decoded down to that size. A score of -1 shows the no-score text
 * with zero stars. Distances above 1000 are divided by 1000 and rounded to one decimal.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.host.MerchantModel;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.StarView;

/**
 * Merchant search results in a grid: image of the given size, name, score and distance.
 */
public class MerchantSearchAdapter extends BaseAdapter<MerchantSearchAdapter.MerchantHolder> {

    private Context mContext;
    private int imageWidth, imageHeight;

    public MerchantSearchAdapter(Context c) {
        mContext = c;
    }

    /**
     * Only stored; cells already bound keep their old size until they are bound again.
     */
    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    @Override
    public void onBindViewHolder(MerchantHolder holder, int position) {

        // The cast requires every item to be a MerchantModel.
        final MerchantModel model = (MerchantModel) getItem(position);

        // The size is rewritten on every bind because holders are reused across positions.
        ViewGroup.LayoutParams params = holder.ivImage.getLayoutParams();
        params.width = imageWidth;
        params.height = imageHeight;
        holder.ivImage.setLayoutParams(params);
        if (model.getImages() != null && !model.getImages().isEmpty()) {
            // ResizeOptions makes Fresco decode the picture near the cell size instead of at full
            // resolution.
            ImageRequest request =
                    ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.getImages().get(0)))
                            .setResizeOptions(new ResizeOptions(imageWidth, imageHeight))
                            .build();

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .build();
            holder.ivImage.setController(controller);
        } else {
            // Clearing the image keeps a reused cell from showing the previous merchant's picture.
            holder.ivImage.setImageURI((Uri) null);
        }
        holder.ivBrand.setVisibility(model.isBrand() ? View.VISIBLE : View.GONE);
        holder.tvName.setText(model.getName());

        // An exact match with -1 picks the no-score case. The star view's right margin is set in
        // both branches, so a reused cell never keeps the other case's margin. A score of 4.5
        // shows "4.5" with 4 stars, since the cast drops the fraction.
        if (model.getScore() == -1) {
            holder.tvScore.setText(mContext.getString(R.string.no_score));
            holder.starView.setCount(0);
            ((RelativeLayout.LayoutParams) holder.starView.getLayoutParams()).rightMargin = 0;
        } else {
            holder.tvScore.setText(model.getScore() + "");
            holder.starView.setCount((int) model.getScore());
            ((RelativeLayout.LayoutParams) holder.starView.getLayoutParams()).rightMargin = AppUtils.dpToPx(mContext, 5);
        }

        // The long distance is widened to float, so 800 shows as "800.0". 1000 is not above the
        // threshold and shows "1000.0", while 2350 is shown as roundFloat(2.35, 1).
        float dis = model.getDistance();
        String disFormat = dis + "";
        if (dis > 1000) {
            disFormat = AppUtils.roundFloat(dis / 1000, 1) + "";
        }
        holder.tvDistance.setText(disFormat);

        // A new listener is set on each bind and captures this position's model, so a reused cell
        // opens the right merchant.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MerchantDetailActivity.launch(mContext, model.getId());
            }
        });
    }

    @Override
    public MerchantHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached; RecyclerView attaches
        // the cell itself.
        return new MerchantHolder(LayoutInflater.from(mContext).inflate(R.layout.item_merchant_search, parent, false));
    }

    public class MerchantHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivImage;
        public ImageView ivBrand;
        public TextView tvName;
        public StarView starView;
        public TextView tvScore;
        public TextView tvDistance;

        public MerchantHolder(View itemView) {
            super(itemView);
            // Each id must exist in item_merchant_search with the type cast here, or binding
            // fails.
            ivImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImage);
            ivBrand = (ImageView) itemView.findViewById(R.id.ivBrand);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            starView = (StarView) itemView.findViewById(R.id.starView);
            tvScore = (TextView) itemView.findViewById(R.id.tvScore);
            tvDistance = (TextView) itemView.findViewById(R.id.tvDistance);
        }
    }
}

/*
 * Binds merchant records into list rows with an image, name, star score, distance and a wrapping
 * list of feature tags. Tapping a row opens MerchantDetailActivity with that merchant's id. Items
 * come from BaseAdapter's getItem and are cast to MerchantModel. The holder builds its tag spacing
 * once, and each bind gives the tag list a fresh adapter and layout manager.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import android.content.Context;
import android.graphics.Rect;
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
import com.dornezo.yunyutong.user.widget.AutoLineLayoutManager;
import com.dornezo.yunyutong.user.widget.StarView;

public class MerchantAdapter extends BaseAdapter<MerchantAdapter.MerchantHolder> {

    private Context mContext;
    public MerchantAdapter(Context c){
        mContext = c;
    }

    @Override
    public void onBindViewHolder(MerchantHolder holder, int position) {

        // Every item must be a MerchantModel, or the cast throws.
        final MerchantModel model = (MerchantModel) getItem(position);

        // Only the first image is shown, so each merchant needs at least one image URL. Fresco is
        // asked to decode it at the 115x80 dp cell size rather than at full resolution.
        ImageRequest request =
                ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.getImages().get(0)))
                        .setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext,115),AppUtils.dpToPx(mContext,80) ))
                        .build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .build();

        holder.ivImage.setController(controller);
        holder.tvName.setText(model.getName());

        // A score of -1 marks a merchant with no rating. It shows the no_score text and zero
        // stars, and drops the 5 dp gap after the star view so the text sits right against it.
        if(model.getScore() == -1){
            holder.tvScore.setText(mContext.getString(R.string.no_score));
            holder.starView.setCount(0);
            ((RelativeLayout.LayoutParams)holder.starView.getLayoutParams()).rightMargin = 0;
        }else{
            holder.tvScore.setText(model.getScore()+"");
            // The star count truncates the score, so 4.7 shows "4.7" beside four stars.
            holder.starView.setCount((int)model.getScore());
            ((RelativeLayout.LayoutParams)holder.starView.getLayoutParams()).rightMargin = AppUtils.dpToPx(mContext,5);
        }

        // Distances up to and including 1000 are shown as the raw float. Larger ones are divided
        // by 1000 before rounding, so 2345 becomes 2.345 and is then passed to roundFloat with 1.
        // No unit is added here.
        float dis = model.getDistance();
        String disFormat = dis+"";
        if(dis > 1000){
            disFormat = AppUtils.roundFloat(dis / 1000,1)+"";
        }

        holder.tvDistance.setText(disFormat);

        // A new TagAdapter and layout manager are made on every bind, so a recycled row never
        // keeps the previous merchant's tags.
        TagAdapter tagAdapter = new TagAdapter(mContext);
        holder.rvTag.setAdapter(tagAdapter);
        tagAdapter.reset(model.getFeatures());

        AutoLineLayoutManager autoLineLayoutManager = new AutoLineLayoutManager();
        autoLineLayoutManager.setAutoMeasureEnabled(true);
        holder.rvTag.setLayoutManager(autoLineLayoutManager);

        // The listener captures this bind's model, so a recycled row opens the merchant it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMerchant(model.getId());
            }
        });
    }

    @Override
    public MerchantHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_merchant,parent,false);
        return new MerchantHolder(v);
    }

    private void goMerchant(int id){
        MerchantDetailActivity.launch(mContext,id);
    }

    /**
     * Looks up the row's views once per inflated row, for reuse across binds.
     */
    public class MerchantHolder extends RecyclerView.ViewHolder{

        public SimpleDraweeView ivImage;
        public ImageView ivBrand;
        public TextView tvName;
        public StarView starView;
        public TextView tvScore;
        public RecyclerView rvTag;
        public TextView tvDistance;
        public MerchantHolder(View itemView) {
            super(itemView);
            ivImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImage);
            ivBrand = (ImageView) itemView.findViewById(R.id.ivBrand);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            starView = (StarView) itemView.findViewById(R.id.starView);
            tvScore = (TextView) itemView.findViewById(R.id.tvScore);
            tvDistance = (TextView) itemView.findViewById(R.id.tvDistance);
            rvTag = (RecyclerView) itemView.findViewById(R.id.rvTag);
            // The decoration is added here, once per holder, because onBindViewHolder runs again
            // on every recycle. Adding it there would stack offsets. Each tag gets 5 dp of space
            // to its right and below it.
            rvTag.addItemDecoration(new RecyclerView.ItemDecoration(){
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.right = AppUtils.dpToPx(mContext,5);
                    outRect.bottom = AppUtils.dpToPx(mContext,5);
                }
            });
        }
    }
}

/*
 * Binds a list of AccompanyGoodsModel items into RecyclerView rows, each showing a Fresco-loaded
 * thumbnail, a title, a combined sales count, the current price and a struck-through original
 * price. onCreateViewHolder inflates item_accompany_goods, and GoodsHolder looks up the child
 * views once per row view; onBindViewHolder then fills them from the item that BaseAdapter's
 * getItem returns for the position. Clicks leave the adapter by two paths: the tvScheduled view
 * reports to the OnMoreItemClickListener set through setOnMoreItemClickListener, and the whole row
 * reports to the listener field inherited from BaseAdapter. An unset listener makes that click do
 * nothing.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.content.Context;
import android.graphics.Paint;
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
import com.dornezo.yunyutong.user.utils.AppUtils;

import util.TextBuilder;



public class AccompanyGoodsAdapter extends BaseAdapter<AccompanyGoodsAdapter.GoodsHolder> {


    /**
     * Used for inflation, dp-to-px conversion and string lookup, so it must stay valid for as long
     * as the adapter binds rows.
     */
    private Context mContext;
    private OnMoreItemClickListener onMoreItemClickListener;

    /**
     * Receives the adapter position captured when the row was bound, not a position looked up
     * again at click time.
     */
    public interface OnMoreItemClickListener {
        void onAppoint(int position);
    }

    /**
     * Caches the child views so binding a recycled row does not repeat findViewById.
     */
    public class GoodsHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivImage;
        public TextView tvTitle, tvSellCount, tvCurPrice, tvOriPrice, tvScheduled;
        public View viewDivider;


        public GoodsHolder(View view) {
            super(view);
            ivImage = view.findViewById(R.id.ivImage);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvSellCount = view.findViewById(R.id.tvSellCount);
            tvCurPrice = view.findViewById(R.id.tvCurPrice);
            tvOriPrice = view.findViewById(R.id.tvOriPrice);
            tvScheduled = view.findViewById(R.id.tvScheduled);
            viewDivider = view.findViewById(R.id.viewDivider);
        }
    }


    public AccompanyGoodsAdapter(Context context) {
        mContext = context;
    }

    public void setOnMoreItemClickListener(OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }

    @Override
    public void onBindViewHolder(GoodsHolder holder, final int position) {
        // The cast assumes every item held by BaseAdapter is an AccompanyGoodsModel; any other
        // type throws ClassCastException here.
        AccompanyGoodsModel model = (AccompanyGoodsModel) getItem(position);
        // Thumbnail request, resized to 100 x 75 dp
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.getImage()));
        // ResizeOptions lets Fresco decode a downsampled bitmap near the target pixel size instead
        // of the full-size image, which keeps memory low for list rows.
        requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 100.0F), AppUtils.dpToPx(mContext, 75.0F)));
        ImageRequest imageRequest = requestBuilder.build();

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        DraweeController draweeController = controllerBuilder.build();

        holder.ivImage.setController(draweeController);
        holder.tvTitle.setText(model.getTitle());
        // The real and display counts are summed before formatting, e.g. sellCount 12 plus
        // displaySellCount 30 passes 42 to the sold_count string.
        holder.tvSellCount.setText(mContext.getString(R.string.sold_count, model.getSellCount() + model.getDisplaySellCount()));
        // The current price gets no prefix, while the original price below gets the ￥ sign; both
        // go through AppUtils.roundFloat with 2.
        holder.tvCurPrice.setText(TextBuilder.newStringBuilder("").append(AppUtils.roundFloat(model.getCurPrice(), 2)).toString());
        holder.tvOriPrice.setText(TextBuilder.newStringBuilder("￥").append(AppUtils.roundFloat(model.getOriginalPrice(), 2)).toString());
        // OR-ing the flag keeps the view's other paint flags, and binding the same recycled view
        // again leaves it set just once.
        holder.tvOriPrice.setPaintFlags(holder.tvOriPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Both click handlers capture the final position argument, so they report the position
        // that was current at this bind.
        holder.tvScheduled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null) {
                    onMoreItemClickListener.onAppoint(position);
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

        // Both branches are needed because holders are recycled: without the VISIBLE branch, a
        // view that once showed the last row would keep its divider hidden in every later row it
        // shows.
        if (position == getItemCount() - 1) {
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public GoodsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's own layout params are resolved.
        View goodsView = LayoutInflater.from(mContext).inflate(R.layout.item_accompany_goods, parent, false);
        GoodsHolder holder = new GoodsHolder(goodsView);
        return holder;
    }

}

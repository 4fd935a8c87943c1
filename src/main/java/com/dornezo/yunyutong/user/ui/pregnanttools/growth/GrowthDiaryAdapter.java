/*
 * Binds each diary entry to a card showing its record date, a time text, an optional three-column
 * image grid and body text folded to three lines with a toggle. The activity supplies models
 * through the base adapter and listens for the more button through OnMoreItemClickListener, which
 * receives the row's bound position. Each bind builds a new nested grid adapter; its cells are
 * square, sized from the screen width, and open the image viewer on tap.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.growth;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ImageActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

import com.dornezo.yunyutong.user.imagepicker.ImageItem;

import java.util.ArrayList;

import util.DateUtils;

import com.facebook.drawee.generic.RoundingParams;

public class GrowthDiaryAdapter extends BaseAdapter<GrowthDiaryAdapter.DiaryHolder> {
    private Context mContext;

    /**
     * Optional; while null, a tap on the more button does nothing.
     */
    private OnMoreItemClickListener onMoreItemClickListener;

    public GrowthDiaryAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public DiaryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DiaryHolder(LayoutInflater.from(mContext).inflate(R.layout.item_growth_diary, parent, false));
    }

    @Override
    public void onBindViewHolder(DiaryHolder holder, int position) {
        GrowthDiaryModel model = (GrowthDiaryModel) getItem(position);
        // The record time is formatted twice, once with the day pattern and once with the
        // year-month pattern, into two separate views.
        holder.tvDay.setText(DateUtils.formatDateTime(model.getRecordTime(), "dd"));
        holder.tvDate.setText(DateUtils.formatDateTime(model.getRecordTime(), "/yyyy/M"));

        holder.tvBabyBirth.setText(model.getRecordTimeStr());

        if (model.getListImage() != null && model.getListImage().size() > 0) {
            // Cell side is the screen width minus 78dp, split three ways; for example, if 78dp is
            // 234px on a 1080px-wide screen, each cell is (1080 - 234) / 3 = 282px.
            int dpWidth = (mContext.getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(mContext, 78)) / 3;
            // A new grid adapter is made on every bind and captures this row's model and cell
            // size, so a recycled holder never keeps another row's images.
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
                    SimpleDraweeView ivImage = viewHolder.itemView.findViewById(R.id.ivImage);
                    // image request resized to the grid cell
                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse((String) getItem(position)));
                    requestBuilder.setResizeOptions(new ResizeOptions(dpWidth, dpWidth));
                    ImageRequest imageRequest = requestBuilder.build();
                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                    controllerBuilder.setImageRequest(imageRequest);
                    ivImage.setController(controllerBuilder.build());

                    ivImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The viewer gets the whole entry's image list, with the tapped cell's
                            // position as the starting index.
                            ArrayList<ImageItem> imageItems = new ArrayList<>();
                            for (int i = 0; i < model.getListImage().size(); i++) {
                                ImageItem imageItem = new ImageItem();
                                imageItem.url = model.getListImage().get(i);
                                imageItems.add(imageItem);
                            }
                            ImageActivity.launch(mContext, imageItems, position);
                        }
                    });
                }

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(mContext).inflate(R.layout.image_view, parent, false);
                    SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);
                    RoundingParams roundingParams = RoundingParams.fromCornersRadius(AppUtils.dpToPx(mContext, 5));
                    ivImage.getHierarchy().setRoundingParams(roundingParams);
                    // Forces the cell square at the computed side; the cast needs the image's
                    // parent in image_view to be a ConstraintLayout.
                    ConstraintLayout.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) ivImage.getLayoutParams();
                    layoutParams.width = layoutParams.height = dpWidth;
                    ivImage.setLayoutParams(layoutParams);
                    return new RecyclerView.ViewHolder(view) {};
                }
            };
            holder.rvImage.setAdapter(adapter);
            holder.rvImage.setLayoutManager(new GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false));
            adapter.reset(model.getListImage());
            holder.rvImage.setVisibility(View.VISIBLE);
        } else {
            holder.rvImage.setVisibility(View.GONE);
        }

        // Max lines is cleared first so the pre-draw check counts the full text, not a three-line
        // cap left on a recycled holder.
        holder.tvContent.setMaxLines(Integer.MAX_VALUE);
        holder.tvContent.setText(model.getContent());
        holder.tvContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // 移除观察者防止多次触发
                holder.tvContent.getViewTreeObserver().removeOnPreDrawListener(this);

                // Text over three lines is cut to three and gets an unfold toggle; shorter text
                // hides the toggle.
                if (holder.tvContent.getLineCount() > 3) {
                    // 展示展开收起按钮
                    holder.tvFoldOrUnfold.setVisibility(View.VISIBLE);
                    holder.tvFoldOrUnfold.setText(mContext.getString(R.string.unfold));
                    holder.tvContent.setMaxLines(3);
                } else {
                    // 隐藏展开收起按钮
                    holder.tvFoldOrUnfold.setVisibility(View.GONE);
                }

                holder.tvFoldOrUnfold.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle's state is read back from its own label, so the fold and
                        // unfold strings must differ.
                        if (holder.tvFoldOrUnfold.getText().toString().equals(mContext.getString(R.string.unfold))) {
                            holder.tvFoldOrUnfold.setText(mContext.getString(R.string.fold));
                            holder.tvContent.setMaxLines(Integer.MAX_VALUE);
                        } else {
                            holder.tvFoldOrUnfold.setText(mContext.getString(R.string.unfold));
                            holder.tvContent.setMaxLines(3);
                        }
                    }
                });
                // Returning false cancels this frame so the text is drawn again with the new line
                // cap.
                return false;
            }
        });

        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null) {
                    // position is the one passed to this bind; the activity uses it to read and
                    // later remove the row.
                    onMoreItemClickListener.onMore(position);
                }
            }
        });
    }

    public void setOnMoreItemClickListener(OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }

    public class DiaryHolder extends RecyclerView.ViewHolder {
        public TextView tvDay;
        public TextView tvDate;
        public TextView tvBabyBirth;
        public ImageView ivMore;
        public RecyclerView rvImage;
        public TextView tvContent;
        public TextView tvFoldOrUnfold;

        public DiaryHolder(@NonNull View itemView) {
            super(itemView);
            tvDay = itemView.findViewById(R.id.tvDay);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvBabyBirth = itemView.findViewById(R.id.tvBabyBirth);
            ivMore = itemView.findViewById(R.id.ivMore);
            rvImage = itemView.findViewById(R.id.rvImage);
            tvContent = itemView.findViewById(R.id.tvContent);
            tvFoldOrUnfold = itemView.findViewById(R.id.tvFoldOrUnfold);

            rvImage.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Added once per holder rather than per bind, so rebinding never stacks
                    // offsets. Every grid row after the first gets 3.5dp above it: cell 3 gives 3
                    // / 3 = 1, the first cell of the second row.
                    if (rvImage.getChildAdapterPosition(view) / 3 > 0) {
                        outRect.top = AppUtils.dpToPx(mContext, 3.5f);
                    }
                }
            });
        }
    }

    /**
     * Callback for the more button, given the adapter position of the tapped row.
     */
    public interface OnMoreItemClickListener {
        void onMore(int position);
    }

}

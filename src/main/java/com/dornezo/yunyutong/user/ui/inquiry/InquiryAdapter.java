/*
 * Binds inquiry records to the rows of a RecyclerView. Each row shows an avatar loaded through
 * Fresco, the user name, optional content, a consult kind label, a time and a status tag. The
 * status tag's text, colour, dot icon and click action all depend on the record's status code.
 * Items come from BaseAdapter through getItem and are cast to InquiryModel. The row click listener
 * from the base class receives the bound position. An OnMoreItemClickListener set by the host
 * receives the inquiry id when the finish or comment tag is tapped. Because holders are recycled,
 * every bind resets the status tag before choosing its look.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dornezo.yunyutong.user.utils.AppUtils;

import util.ViewUtils;

public class InquiryAdapter extends BaseAdapter<InquiryAdapter.InquiryHolder> {

    /**
     * Used to inflate rows, convert dp to pixels and resolve strings and colours; it is held for
     * as long as the adapter lives.
     */
    private Context mContext;

    public InquiryAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public InquiryHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new InquiryHolder(LayoutInflater.from(mContext).inflate(R.layout.item_inquiry, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(InquiryHolder inquiryHolder, final int position) {
        // The cast assumes every item stored in BaseAdapter is an InquiryModel.
        final InquiryModel model = (InquiryModel) getItem(position);

        // The decode is capped at 25dp square, which is 75 pixels on a density-3 screen, so the
        // avatar bitmap is not kept at full size.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.getUserAvatar())).setResizeOptions(
                new ResizeOptions(AppUtils.dpToPx(mContext, 25f), AppUtils.dpToPx(mContext, 25f))).build();
        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .build();
        // Setting a new controller replaces whatever image a recycled holder was showing.
        inquiryHolder.ivAvatar.setController(draweeController);

        inquiryHolder.tvUserName.setText(model.getUserName());

        // Empty content collapses the view with GONE. The else branch must set VISIBLE again
        // because a recycled holder may have been hidden.
        if (AppUtils.isEmptyOrNull(model.getContent())) {
            inquiryHolder.tvContent.setVisibility(View.GONE);
        } else {
            inquiryHolder.tvContent.setVisibility(View.VISIBLE);
            inquiryHolder.tvContent.setText(model.getContent());
        }

        // Type 0 maps to the picture label and 1 to the phone label. Any other value, not only 2,
        // falls through to the video label.
        if (model.getType() == 0) {
            inquiryHolder.tvStyle.setText(mContext.getString(R.string.pic_inquiry));
        } else if (model.getType() == 1) {
            inquiryHolder.tvStyle.setText(mContext.getString(R.string.tel_inquiry));
        } else {
            inquiryHolder.tvStyle.setText(mContext.getString(R.string.video_inquiry));
        }

        inquiryHolder.tvTime.setText(model.getTimeText());

        // A recycled holder may still carry a click listener or GONE from a finish, comment or
        // completed row. Without this reset, a row showing another status could fire an old
        // callback or stay hidden.
        inquiryHolder.tvStatus.setOnClickListener(null);
        inquiryHolder.tvStatus.setVisibility(View.VISIBLE);
        if (model.getStatus() == 0) {//最新回复
            inquiryHolder.tvStatus.setText(mContext.getString(R.string.new_reply));
            ViewUtils.setTextColorRes(mContext, R.color.orange, inquiryHolder.tvStatus);
            inquiryHolder.tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_point_8dp_orange, 0, 0, 0);
        } else if (model.getStatus() == 1) {//未回答
            inquiryHolder.tvStatus.setText(mContext.getString(R.string.unanswered));
            ViewUtils.setTextColorRes(mContext, R.color.color_text_light_blue, inquiryHolder.tvStatus);
            inquiryHolder.tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_point_8dp_blue, 0, 0, 0);
        } else if (model.getStatus() == 2) {//已回答
            // An answered inquiry with expireTime 0 offers the finish action. Any nonzero expire
            // time hides the tag altogether.
            if (model.getExpireTime() == 0) {
                inquiryHolder.tvStatus.setText(mContext.getString(R.string.finish_inquiry));
                ViewUtils.setTextColorRes(mContext, R.color.pink, inquiryHolder.tvStatus);
                inquiryHolder.tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // The listener captures the final model, so it reports the id bound here. The null
                // check lets the host leave the listener unset.
                inquiryHolder.tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onMoreItemClickListener != null) {
                            onMoreItemClickListener.onFinishInquiry(model.getId());
                        }
                    }
                });
            } else {
                inquiryHolder.tvStatus.setVisibility(View.GONE);
            }
        } else if (model.getStatus() == 3) {
            inquiryHolder.tvStatus.setText(mContext.getString(R.string.go_comment));
            ViewUtils.setTextColorRes(mContext, R.color.pink, inquiryHolder.tvStatus);
            inquiryHolder.tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            inquiryHolder.tvStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMoreItemClickListener != null) {
                        onMoreItemClickListener.onComment(model.getId());
                    }
                }
            });
        } else if (model.getStatus() == 4) {//已取消(主动我、医生、清理)
            inquiryHolder.tvStatus.setText(mContext.getString(R.string.canceled));
            ViewUtils.setTextColorRes(mContext, R.color.colorSecondTitle, inquiryHolder.tvStatus);
            inquiryHolder.tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if (model.getStatus() == 5) {//已完成
            inquiryHolder.tvStatus.setVisibility(View.GONE);
        }

        // Reports the position captured at bind time to the listener inherited from the base
        // class, which may be null.
        inquiryHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.OnClick(position);
                }
            }
        });
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not repeat
     * findViewById.
     */
    public class InquiryHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvUserName;
        public TextView tvLabel;
        public TextView tvStatus;
        public TextView tvStyle;
        public TextView tvContent;
        public TextView tvTime;

        public InquiryHolder(View itemView) {
            super(itemView);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.ivAvatar);
            tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
            tvLabel = (TextView) itemView.findViewById(R.id.tvLabel);
            tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
            tvContent = (TextView) itemView.findViewById(R.id.tvContent);
            tvStyle = (TextView) itemView.findViewById(R.id.tvStyle);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
        }
    }

    /**
     * Callbacks for the status tag actions; both receive the inquiry id, not the row position.
     */
    public interface OnMoreItemClickListener {
        void onFinishInquiry(String id);

        void onComment(String id);
    }

    private OnMoreItemClickListener onMoreItemClickListener;

    /**
     * The click handlers read this field when tapped, so rows already bound also use the listener
     * set here.
     */
    public void setOnMoreItemClickListener(OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }
}

/*
 * Binds DynamicMessageModel items into rows of a RecyclerView list of post-interaction
 * notifications. Each bind sets the avatar, name, time, unread marker and divider. It then builds
 * a post preview (video cover, first image, or text) and afterwards lets messageType adjust the
 * row. For replies and likes on a comment, that second step replaces the preview with comment
 * text. Every branch sets visibility explicitly, because holders are reused and would otherwise
 * keep state from earlier rows. Tapping a row opens the post's article page in a web view.
 */
package com.dornezo.yunyutong.user.ui.moment.usercenter;

import util.ViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

class MessageAdapter extends BaseAdapter<MessageAdapter.MessageHolder> {

    /**
     * Used to inflate rows, read strings and colors, and launch the article page.
     */
    private Context mContext;

    public MessageAdapter(Context context) {
        mContext = context;
    }

    @Override
    public MessageAdapter.MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params but
        // lets RecyclerView add it itself.
        return new MessageHolder(LayoutInflater.from(mContext).inflate(R.layout.item_dynamic_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        // The cast assumes every item given to the base adapter is a DynamicMessageModel. Any
        // other type throws ClassCastException here.
        final DynamicMessageModel model = (DynamicMessageModel) getItem(position);

        holder.ivAvatar.setImageURI(model.getInteractUserAvatar());
        holder.tvUserName.setText(model.getInteractUserName());
        holder.ivUnreadTag.setVisibility(model.isRead() ? View.GONE : View.VISIBLE);
        holder.tvTimeText.setText(model.getTimeText());

        // The first row has no divider above it. Every later row shows one.
        if (position == 0) {
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }

        // Post preview. A video shows its cover with the video tag, and the text preview is
        // hidden.
        if (model.getPostType() == 2) {
            holder.ivPostImage.setImageURI(model.getVideoCover());
            holder.ivVideoTag.setVisibility(View.VISIBLE);
            holder.tvReplyContent.setVisibility(View.GONE);
            holder.ivPostImage.setVisibility(View.VISIBLE);
        } else {
            holder.ivVideoTag.setVisibility(View.GONE);
            // A non-video post with at least one image shows only the first image. With a null or
            // empty list, the preview falls back to text.
            if (model.getImages() != null && model.getImages().size() > 0) {
                holder.ivPostImage.setImageURI(model.getImages().get(0));
                holder.tvReplyContent.setVisibility(View.GONE);
                holder.ivPostImage.setVisibility(View.VISIBLE);
            } else {
                holder.tvReplyContent.setVisibility(View.VISIBLE);
                holder.ivPostImage.setVisibility(View.GONE);

                if (model.getPostType() == 0) {
                    holder.tvReplyContent.setText(model.getPostContent());
                } else if (model.getPostType() == 1) {
                    holder.tvReplyContent.setText(model.getPostTitle());
                }
            }
        }

        // This block runs after the preview, so types 2 and 4 override the preview set above.
        // Swapping the two blocks would let the post image reappear on those rows.
        if (model.getMessageType() == 0) {
            // like
            holder.ivLike.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the comment line's space, so rows keep the same
            // height whether or not a comment shows.
            holder.tvCommentContent.setVisibility(View.INVISIBLE);
        } else if (model.getMessageType() == 1) {
            // comment
            holder.ivLike.setVisibility(View.INVISIBLE);
            holder.tvCommentContent.setVisibility(View.VISIBLE);
            // Only status 1 shows the real text in the primary color. Any other value shows a
            // deleted placeholder in the secondary color.
            if (model.getCommentStatus() == 1) {
                holder.tvCommentContent.setText(model.getCommentContent());
                ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitle, holder.tvCommentContent);
            } else {
                holder.tvCommentContent.setText(mContext.getString(R.string.deleted_comment));
                ViewUtils.setTextColorRes(mContext, R.color.colorSecondTitle, holder.tvCommentContent);
            }

        } else if (model.getMessageType() == 2) {
            //回复
            holder.tvReplyContent.setVisibility(View.VISIBLE);
            // A reply row always previews the earlier comment as text, so the image and video tag
            // are hidden whatever the post type.
            holder.ivPostImage.setVisibility(View.GONE);
            holder.ivVideoTag.setVisibility(View.GONE);

            holder.ivLike.setVisibility(View.INVISIBLE);
            holder.tvCommentContent.setVisibility(View.VISIBLE);
            holder.tvReplyContent.setText(model.getReplyPreviousCommentContent());

            // Same rule as comments: 1 shows the reply, anything else shows the deleted-reply
            // text.
            if (model.getReplyCommentStatus() == 1) {
                holder.tvCommentContent.setText(model.getReplyCommentContent());
                ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitle, holder.tvCommentContent);
            } else {
                holder.tvCommentContent.setText(mContext.getString(R.string.deleted_reply));
                ViewUtils.setTextColorRes(mContext, R.color.colorSecondTitle, holder.tvCommentContent);
            }
        } else if (model.getMessageType() == 3) {
            //  转发
            holder.ivLike.setVisibility(View.INVISIBLE);
            holder.tvCommentContent.setVisibility(View.VISIBLE);
            holder.tvCommentContent.setText(model.getForwardContent());
            // The color is reset here because a reused holder may still carry the secondary color
            // from a deleted comment.
            ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitle, holder.tvCommentContent);
        } else if (model.getMessageType() == 4) {
            //  点赞评论内容
            holder.ivLike.setVisibility(View.VISIBLE);
            holder.tvCommentContent.setVisibility(View.INVISIBLE);
            holder.tvReplyContent.setVisibility(View.VISIBLE);
            holder.ivPostImage.setVisibility(View.GONE);
            holder.ivVideoTag.setVisibility(View.GONE);
            // A like on a comment shows the liked comment in the preview slot, with the like icon
            // and no comment line.
            holder.tvReplyContent.setText(model.getLikeCommentContent());
        }

        // A new listener is set on each bind and captures this row's model. A reused row therefore
        // opens the post it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For postId 42, this opens H5_PAGE_URL followed by
                // "/circle/article?post_id=42&closeWindow=true".
                JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + "/circle/article" + "?post_id=" + model.getPostId() + "&closeWindow=true");
            }
        });
    }

    public class MessageHolder extends RecyclerView.ViewHolder {
        public View viewDivider;
        public SimpleDraweeView ivAvatar;
        public TextView tvUserName;
        public ImageView ivUnreadTag;
        public TextView tvCommentContent;
        public ImageView ivLike;
        public TextView tvTimeText;
        public SimpleDraweeView ivPostImage;
        public TextView tvReplyContent;
        public ImageView ivVideoTag;

        /**
         * Looks each view up once per holder so binds skip the search. The row layout must contain
         * every id, or the field stays null and binding throws.
         */
        public MessageHolder(View itemView) {
            super(itemView);

            viewDivider = (View) itemView.findViewById(R.id.viewDivider);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.ivAvatar);
            tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
            ivUnreadTag = (ImageView) itemView.findViewById(R.id.ivUnreadTag);
            tvCommentContent = (TextView) itemView.findViewById(R.id.tvCommentContent);
            ivLike = (ImageView) itemView.findViewById(R.id.ivLike);
            tvTimeText = (TextView) itemView.findViewById(R.id.tvTimeText);
            ivPostImage = (SimpleDraweeView) itemView.findViewById(R.id.ivPostImage);
            tvReplyContent = (TextView) itemView.findViewById(R.id.tvReplyContent);
            ivVideoTag = (ImageView) itemView.findViewById(R.id.ivVideoTag);
        }
    }
}

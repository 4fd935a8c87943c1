/*
 * Binds comment entries into rows that show the avatar, name, like count, text with an optional
 * quoted earlier comment, time and a reply label. A tap on the avatar, the row or the like view
 * passes the bound PostCommentModel to an optional OnMoreItemClickListener. A like tap also posts
 * the post id and comment id to the like endpoint. On a successful response the model's like flag
 * and count flip and the held row's like view is redrawn in place. On a failed one a toast shows
 * the server message or a timeout string. The postId given at construction is sent with every like
 * request.
 */
package com.dornezo.yunyutong.user.ui.moment;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;


import org.json.JSONException;
import org.json.JSONObject;

import util.SpanUtils;

public class PostCommentAdapter extends BaseAdapter<PostCommentAdapter.CommentHolder> {
    private Context mContext;
    /**
     * Sent as post_id with every like request, alongside the tapped comment's id.
     */
    private String postId;
    /**
     * Optional; each click handler checks for null, so an unset listener just skips the callbacks.
     */
    private com.dornezo.yunyutong.user.ui.moment.PostCommentAdapter.OnMoreItemClickListener onMoreItemClickListener;

    public void setOnMoreItemClickListener(com.dornezo.yunyutong.user.ui.moment.PostCommentAdapter.OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }

    public PostCommentAdapter(Context context, String postId) {
        this.mContext = context;
        this.postId = postId;
    }


    //创建ViewHolder
    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_post_comment, parent, false);
        CommentHolder holder = new CommentHolder(view);
        return holder;
    }

    /**
     * Each callback receives the model bound to the tapped row; onLike is called before the like
     * request is sent, not after it succeeds.
     */
    public interface OnMoreItemClickListener {
        void onAvatar(PostCommentModel commentModel);

        void onReply(PostCommentModel commentModel);

        void onLike(PostCommentModel commentModel);
    }

    /**
     * Holds the views of item_post_comment; tvRepay shows either the reply count or a plain reply
     * label.
     */
    public class CommentHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvUserName;
        public TextView tvContent;

        public TextView tvTime;
        public TextView tvLike;
        public TextView tvRepay;
        public View viewDivider;

        public CommentHolder(View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.ivAvatar);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvLike = itemView.findViewById(R.id.tvLike);

            tvContent = itemView.findViewById(R.id.tvContent);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvRepay = itemView.findViewById(R.id.tvRepay);
            viewDivider = itemView.findViewById(R.id.viewDivider);


        }
    }

    /**
     * Shows a loading dialog, then posts post_id and comment_id. The finally block in onSuccess
     * closes the dialog on every path, parse errors included, while onFailure closes it itself.
     * Example: not liked with a count of 4, then success, gives liked, count 5, the filled icon
     * and the text "5".
     */
    private void requestLikeComment(final PostCommentModel model, CommentHolder holder) {

        DialogUtils.showLoadingDialog(mContext, R.string.waiting);
        ApiClient.send(ApiUrls.pregnantCircleCommentLikeUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String x) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    // optBoolean returns false for a missing "success" key, so such a body lands
                    // in the error branch.
                    if (json.optBoolean("success")) {
                        // The flag is flipped first and the count is adjusted by the new state:
                        // becoming liked adds one, un-liking subtracts one.
                        model.setLike(!model.isLike());
                        if (model.isLike()) {
                            model.setLikeCount(model.getLikeCount() + 1);
                            holder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_liked_small, 0, 0, 0);
                        } else {
                            model.setLikeCount(model.getLikeCount() - 1);
                            holder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_like_small, 0, 0, 0);
                        }
                        holder.tvLike.setText("" + model.getLikeCount());

                    } else {//失败
                        // The server's msg is preferred; a missing key gives "" from optString, so
                        // it falls back to the time_out string.
                        if (!AppUtils.isEmptyOrNull(json.optString("msg"))) {
                            DialogUtils.showToast(mContext, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON gets the same timeout toast as a network
                    // failure.
                    DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }

            }
        }, new RequestParams(new HttpParam[]{new HttpParam("post_id", postId),
                new HttpParam("comment_id", model.getId())}).toString(), true);
    }


    @Override
    public void onBindViewHolder(CommentHolder holder, int position) {
        // The cast requires every item in the adapter to be a PostCommentModel.
        PostCommentModel model = (PostCommentModel) getItem(position);

        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.getUserAvatar()));
        // ResizeOptions makes Fresco decode the avatar at about 34dp square rather than at full
        // size.
        requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 34.0F), AppUtils.dpToPx(mContext, 34.0F)));
        ImageRequest request = requestBuilder.build();

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        DraweeController controller = controllerBuilder.build();
        holder.ivAvatar.setController(controller);
        holder.tvUserName.setText(model.getUserName());


        // Both branches set the icon, so a recycled row never keeps the previous comment's like
        // state.
        if (model.isLike()) {
            holder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_liked_small, 0, 0, 0);
        } else {
            holder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_like_small, 0, 0, 0);
        }
        holder.tvLike.setText(new StringBuilder("").append(model.getLikeCount()).toString());


        // setText runs before any append, so rebinding a recycled row drops a quote appended for
        // an earlier item.
        holder.tvContent.setText(model.getContent());////有些需要显示回复哪个人 或者回复哪个人的哪条评论
        // For a reply, " @name" is appended in color_moment_tag, then "：" and that comment's text.
        // For example, content "Thanks" replying to Ann's "Hi" shows "Thanks @Ann：Hi".
        if (model.getPreComment() != null) {
            PostCommentModel preModel = model.getPreComment();
            String userSuffix = new StringBuilder(" @").append(preModel.getUserName()).toString();
            SpannableString spannableString = new SpannableString(userSuffix);
            SpanUtils.setForegroundColor(spannableString, mContext.getResources().getColor(R.color.color_moment_tag));
            holder.tvContent.append(spannableString);
            holder.tvContent.append(new StringBuilder("：").append(preModel.getContent()).toString());
        }

        holder.tvTime.setText(model.getTimeText() + " · ");

        // A positive count shows "N条回复" on a rounded background with 8dp by 2.5dp padding. Zero or
        // less clears the background and padding and shows the reply string, so both states fully
        // reset a recycled row.
        if (model.getReplyCount() > 0) {
            holder.tvRepay.setText(model.getReplyCount() + "条回复");
            holder.tvRepay.setBackgroundResource(R.drawable.shape_bg_corner);
            holder.tvRepay.setPadding(AppUtils.dpToPx(mContext, 8.0F), AppUtils.dpToPx(mContext, 2.5F)
                    , AppUtils.dpToPx(mContext, 8.0F), AppUtils.dpToPx(mContext, 2.5F));
        } else {
            holder.tvRepay.setBackgroundResource(0);
            holder.tvRepay.setText(mContext.getString(R.string.reply));
            holder.tvRepay.setPadding(0, 0, 0, 0);

        }

        // The last row hides its divider with INVISIBLE, which keeps its space in the layout.
        if (position == getItemCount() - 1) {
            holder.viewDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }

        holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null) {
                    onMoreItemClickListener.onAvatar(model);
                }
            }
        });
        // A tap anywhere else on the row is reported as onReply.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null) {
                    onMoreItemClickListener.onReply(model);

                }
            }
        });

        holder.tvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null) {
                    onMoreItemClickListener.onLike(model);

                }
                // The request is sent whether or not a listener is set.
                requestLikeComment(model, holder);
            }
        });
    }
}

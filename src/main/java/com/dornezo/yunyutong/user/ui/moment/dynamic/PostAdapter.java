/*
 * Binds a feed of post models into rows with an author header, a circle tag, counters and one of
 * three bodies: a dynamic post with an image grid, an article with a cover, or a video with a
 * cover and duration. A row may also be framed as a forward of another post. onBindViewHolder
 * takes the body from the forwarded original when there is one and from the post otherwise. On
 * every bind it resets the recycled views' visibility, listeners, padding and colour. Taps on the
 * row, bodies and author go out through OnMoreItemClickListener, while like, delete, report and
 * visibility changes go to the server through ApiClient, updating the model or list only after a
 * success reply.
 */
package com.dornezo.yunyutong.user.ui.moment.dynamic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ImageActivity;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.BottomCustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.usercenter.UserCenterActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;

import app.net.ApiClient;
import app.net.MainLooperHandler;
import app.net.LenientJsonObject;
import app.net.RequestParams;
import app.net.HttpParam;

import api.ApiUrls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import util.DateUtils;
import com.dornezo.yunyutong.user.imagepicker.ImageItem;

import util.ViewUtils;
import util.TextBuilder;

/**
 * RecyclerView adapter for MomentHolder rows; items come from BaseAdapter's list through getItem
 * and are cast to MomentDetailModel, so every item must be of that type.
 */
public class PostAdapter extends BaseAdapter<PostAdapter.MomentHolder> {

    /**
     * Used to inflate views, read resources, show dialogs and launch screens; the avatar and name
     * taps cast it to Activity, so those taps need an Activity here.
     */
    private Context mContext;
    /**
     * When true, every row takes the owner-style header with the more button whatever isSelf says;
     * inside the more menu, isSelf still chooses between the settings sheet and the report sheet.
     */
    private boolean isCenter;
    /**
     * Receives detail, follow and delete events; the detail and delete paths check it for null
     * before calling.
     */
    private OnMoreItemClickListener onMoreItemClickListener;

    public void setOnMoreItemClickListener(OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }

    public PostAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Read during binding, so rows already on screen keep their header until they are bound again.
     */
    public void setCenter(boolean center) {
        isCenter = center;
    }

    /**
     * Puts badge images before the text already in textView: the top badge first, then the hot
     * badge, each followed by a space, then the original text. Callers must set the text first,
     * because it is read and then cleared here. Example: "Hello" with both flags becomes [top]
     * [hot] Hello; with neither flag the text is put back as it was.
     */
    private void addFlat(TextView textView, boolean isHotPost,boolean isTopPost){
        // The placeholder characters are covered end to end by the ImageSpan, so the drawable is
        // drawn in their place.
        SpannableString spannableString = new SpannableString("pics");
        String content = textView.getText().toString();
        textView.setText("");
        if (isTopPost) {
            Drawable topDrawable = mContext.getResources().getDrawable(R.mipmap.ic_top_tag);
            // The bounds set the size ImageSpan draws; using the intrinsic size keeps the mipmap
            // at its natural dimensions.
            topDrawable.setBounds(0, 0, topDrawable.getIntrinsicWidth(), topDrawable.getIntrinsicHeight());
            // ALIGN_CENTER centres the badge vertically on the text line.
            spannableString.setSpan(new ImageSpan(topDrawable, DynamicDrawableSpan.ALIGN_CENTER), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.append(spannableString);
            textView.append(" ");
        }
        if (isHotPost) {
            Drawable topDrawable = mContext.getResources().getDrawable(R.mipmap.ic_hot_tag);
            topDrawable.setBounds(0, 0, topDrawable.getIntrinsicWidth(), topDrawable.getIntrinsicHeight());
            spannableString.setSpan(new ImageSpan(topDrawable, DynamicDrawableSpan.ALIGN_CENTER), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.append(spannableString);
            textView.append(" ");
        }
        textView.append(content);
    }

    @Override
    public MomentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to parent, as RecyclerView adds the row itself.
        return new MomentHolder(LayoutInflater.from(mContext).inflate(R.layout.item_post, parent, false));
    }

    @Override
    public void onBindViewHolder(final MomentHolder holder, final int position) {
        // The model and position are captured by the listeners below; position is the value at
        // bind time, and it is what the delete and detail callbacks receive.
        final MomentDetailModel model = (MomentDetailModel) getItem(position);
        // Non-null only for forwarded posts; it decides both whether the forward frame shows and
        // which model drives the body.
        final MomentDetailModel forwardModel = model.getOriginalModel();
        // The avatar is decoded at a 34dp square, so Fresco downsamples it for the small view.
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.getUserAvatar()));
        imageRequestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 34), AppUtils.dpToPx(mContext, 34)));
        ImageRequest request = imageRequestBuilder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        DraweeController controller = controllerBuilder.build();
        holder.ivAvatar.setController(controller);
        holder.tvUserName.setText(model.getUserName());
        holder.tvTimeText.setText(model.getTimeText());

        // A tap on the rest of the row opens this post, never the original of a forward.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null) {
                    onMoreItemClickListener.onPostDetail(model.getId(), position);
                }
            }
        });

        // Owner branch: more button shown, follow hidden. The avatar and name listeners are
        // cleared and made unclickable because a recycled holder may still carry the user-center
        // listeners set in the other branch.
        if (isCenter || model.isSelf()) {
            holder.ivMore.setVisibility(View.VISIBLE);
            holder.tvFollow.setVisibility(View.GONE);
            holder.ivAvatar.setOnClickListener(null);
            holder.ivAvatar.setClickable(false);
            holder.tvUserName.setOnClickListener(null);
            holder.tvUserName.setClickable(false);
            holder.ivMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Own posts get a settings sheet with edit, visibility and delete; other posts
                    // get a report sheet. When isCenter is true, another user's post reaches the
                    // report sheet this way.
                    if (model.isSelf()) {
                        View moreView = LayoutInflater.from(mContext).inflate(R.layout.dialog_post_setting, null, false);
                        final BottomCustomDialog dialog = new BottomCustomDialog(mContext, moreView);
                        TextView tvSetSelfView = moreView.findViewById(R.id.tvSetSelfView);
                        TextView tvDelete = moreView.findViewById(R.id.tvDelete);
                        TextView tvEdit = moreView.findViewById(R.id.tvEdit);
                        View viewDivider = moreView.findViewById(R.id.viewDivider);
                        // Edit and its divider show only for type 1, the article type.
                        if (model.getType() == 1) {//文章
                            tvEdit.setVisibility(View.VISIBLE);
                            viewDivider.setVisibility(View.VISIBLE);
                        } else {//动态或视频
                            tvEdit.setVisibility(View.GONE);
                            viewDivider.setVisibility(View.GONE);
                        }
                        // The label names the action a tap will take, read from the current
                        // isSelfView; requestSelfView flips that flag on success, so the next
                        // opening of the sheet shows the other label.
                        if (model.isSelfView()) {
                            tvSetSelfView.setText(R.string.set_all_view);
                        } else {
                            tvSetSelfView.setText(R.string.set_self_view);
                        }
                        tvEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the H5 article editor for this post id in a web view.
                                JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + "/circle/post-artical?post_id=" + model.getId() + "&closeWindow=true");
                                dialog.cancel();
                            }
                        });
                        tvSetSelfView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each action closes the sheet right after starting its request;
                                // the outcome arrives later in the request's handler.
                                requestSelfView(model);
                                dialog.cancel();
                            }
                        });
                        tvDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestDelete(position, model.getId());
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    } else {
                        View moreView = LayoutInflater.from(mContext).inflate(R.layout.dialog_post_report, null, false);
                        final BottomCustomDialog dialog = new BottomCustomDialog(mContext, moreView);
                        TextView tvLowPron = moreView.findViewById(R.id.tvLowPron);
                        TextView tvIllegalInfo = moreView.findViewById(R.id.tvIllegalInfo);
                        TextView tvAdArticle = moreView.findViewById(R.id.tvAdArticle);
                        TextView tvMaliciousAttack = moreView.findViewById(R.id.tvMaliciousAttack);
                        // One listener serves all four reasons: the tapped view's own text is sent
                        // as the reason, so the reason string is whatever the layout displays.
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestReport(model.getId(), ((TextView) v).getText().toString());
                                dialog.cancel();
                            }
                        };
                        tvLowPron.setOnClickListener(onClickListener);
                        tvIllegalInfo.setOnClickListener(onClickListener);
                        tvAdArticle.setOnClickListener(onClickListener);
                        tvMaliciousAttack.setOnClickListener(onClickListener);
                        dialog.show();
                    }
                }
            });
        } else {
            // Other users' posts: follow shown, more hidden; the avatar and the name both open the
            // author's user center with REQUEST_CODE_USER_CENTER as the request code.
            holder.ivMore.setVisibility(View.GONE);
            holder.tvFollow.setVisibility(View.VISIBLE);
            holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserCenterActivity.launch((Activity) mContext, model.getUserId(), MainActivity.REQUEST_CODE_USER_CENTER);
                }
            });
            holder.tvUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserCenterActivity.launch((Activity) mContext, model.getUserId(), MainActivity.REQUEST_CODE_USER_CENTER);
                }
            });
            // Text, colour and background are set in both states on every bind, so a recycled row
            // never keeps the other state's look.
            if (model.isFollow()) {
                holder.tvFollow.setText(mContext.getString(R.string.followed));
                ViewUtils.setTextColorRes(mContext, R.color.colorSecondTitle, holder.tvFollow);
                holder.tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
            } else {
                holder.tvFollow.setText(TextBuilder.newStringBuilder("+ ").append(mContext.getString(R.string.follow)).toString());
                ViewUtils.setTextColorRes(mContext, R.color.pink, holder.tvFollow);
                holder.tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
            }
            // Only the requested state, the inverse of isFollow, is reported; the adapter changes
            // neither the model nor the button, so the listener's owner must update and rebind.
            holder.tvFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreItemClickListener.onFollow(model.getUserId(), model.getUserType(), !model.isFollow());
                }
            });
        }

        // Shown with a leading '#'; a tap opens the circle's H5 homepage, with getCircleId passed
        // as the userId query value and type=2.
        holder.tvCircleName.setText(TextBuilder.newStringBuilder("#").append(model.getCircleName()).toString());
        holder.tvCircleName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + "/circle/homepage-circle?userId=" + model.getCircleId() + "&type=" + 2 + "&closeWindow=true");
            }
        });

        holder.tvComment.setText("" + model.getCommentCount());
        holder.tvLike.setText("" + model.getLikeCount());
        // Only the compound drawable differs between the two branches; the count text is the same.
        if (model.isLike()) {
            holder.tvLike.setText(TextBuilder.newStringBuilder("").append(model.getLikeCount()).toString());
            holder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_liked, 0, 0, 0);
        } else {
            holder.tvLike.setText(TextBuilder.newStringBuilder("").append(model.getLikeCount()).toString());
            holder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_like, 0, 0, 0);
        }
        // requestLike gets this row's TextView so it can change the count and icon in place after
        // success, without a rebind.
        holder.tvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLike(model, holder.tvLike);
            }
        });
        holder.tvBrowse.setText("" + model.getBrowseCount());

        // a forwarded post shows the original post's body below
        MomentDetailModel displayModel = model;
        // Forward branch: the frame shows the forwarder's own text in tvContent, and displayModel
        // is later switched to the original so the body below shows the original post.
        if (forwardModel != null) {//转发
            holder.layoutForward.setVisibility(View.VISIBLE);
            holder.layoutForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMoreItemClickListener != null) {
                        onMoreItemClickListener.onPostDetail(model.getId(), position);
                    }
                }
            });

            //内容
            holder.tvContent.setText(model.getContent());
            // Lifts any earlier limit before layout, so the line count read in onPreDraw covers
            // the full text even if the recycled view was folded to three lines.
            holder.tvContent.setMaxLines(Integer.MAX_VALUE);
            // The line count is known only after layout, so folding is decided just before the
            // first draw.
            holder.tvContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the check runs once per bind instead of on every later
                    // frame.
                    holder.tvContent.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Text longer than three lines starts folded with an unfold label; for example
                    // five lines show three plus the toggle, and two lines hide the toggle.
                    if (holder.tvContent.getLineCount() > 3) {
                        holder.tvFoldOrUnfold2.setVisibility(View.VISIBLE);
                        holder.tvFoldOrUnfold2.setText(mContext.getString(R.string.unfold));
                        holder.tvContent.setMaxLines(3);
                    } else {
                        holder.tvFoldOrUnfold2.setVisibility(View.GONE);
                    }
                    // The toggle keeps its state in its own label: if it reads unfold, expand
                    // fully and switch the label to fold; otherwise fold back to three lines.
                    holder.tvFoldOrUnfold2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (holder.tvFoldOrUnfold2.getText().toString().equals(mContext.getString(R.string.unfold))) {
                                holder.tvFoldOrUnfold2.setText(mContext.getString(R.string.fold));
                                holder.tvContent.setMaxLines(Integer.MAX_VALUE);
                            } else {
                                holder.tvFoldOrUnfold2.setText(mContext.getString(R.string.unfold));
                                holder.tvContent.setMaxLines(3);
                            }
                        }
                    });
                    // Returning false cancels this frame, so the view is drawn again under the new
                    // line limit instead of showing the full text for one frame.
                    return false;
                }
            });

            // A status of 0 on the original is treated as deleted: the tips text shows instead of
            // the author name, and all bodies are hidden further down.
            if (forwardModel.getStatus() == 0) {//已删除
                holder.tvDeleteTips.setVisibility(View.VISIBLE);
                holder.tvOriginalAuthor.setVisibility(View.GONE);
            } else {
                holder.tvDeleteTips.setVisibility(View.GONE);
                holder.tvOriginalAuthor.setVisibility(View.VISIBLE);
                holder.tvOriginalAuthor.setText(forwardModel.getUserName());
                // The author name and each body layout open the original post's detail, while
                // passing this row's position.
                holder.tvOriginalAuthor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onMoreItemClickListener != null) {
                            onMoreItemClickListener.onPostDetail(forwardModel.getId(), position);
                        }
                    }
                });
                holder.layoutArticle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onMoreItemClickListener != null) {
                            onMoreItemClickListener.onPostDetail(forwardModel.getId(), position);
                        }
                    }
                });
                holder.layoutDynamic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onMoreItemClickListener != null) {
                            onMoreItemClickListener.onPostDetail(forwardModel.getId(), position);
                        }
                    }
                });
                holder.layoutVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onMoreItemClickListener != null) {
                            onMoreItemClickListener.onPostDetail(forwardModel.getId(), position);
                        }
                    }
                });
            }

            // Bottom padding and the background colour set the original post apart inside the
            // forward frame; the plain branch resets both, because holders are reused between
            // forwarded and plain posts.
            holder.layoutArticle.setPadding(0, 0, 0, AppUtils.dpToPx(mContext, 10));
            holder.layoutDynamic.setPadding(0, 0, 0, AppUtils.dpToPx(mContext, 10));
            holder.layoutVideo.setPadding(0, 0, 0, AppUtils.dpToPx(mContext, 10));

            holder.layoutArticle.setBackgroundColor(mContext.getResources().getColor(R.color.colorBackground));
            holder.layoutDynamic.setBackgroundColor(mContext.getResources().getColor(R.color.colorBackground));
            holder.layoutVideo.setBackgroundColor(mContext.getResources().getColor(R.color.colorBackground));
            // From here the body is drawn from the original post.
            displayModel = forwardModel;
        } else {
            holder.layoutForward.setVisibility(View.GONE);
            // Plain post: all three bodies open this post's detail, replacing any original-post
            // listeners a recycled holder still has.
            View.OnClickListener bodyListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMoreItemClickListener != null) {
                        onMoreItemClickListener.onPostDetail(model.getId(), position);
                    }
                }
            };
            holder.layoutArticle.setOnClickListener(bodyListener);
            holder.layoutDynamic.setOnClickListener(bodyListener);
            holder.layoutVideo.setOnClickListener(bodyListener);

            holder.layoutArticle.setPadding(0, 0, 0, 0);
            holder.layoutDynamic.setPadding(0, 0, 0, 0);
            holder.layoutVideo.setPadding(0, 0, 0, 0);

            holder.layoutArticle.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            holder.layoutDynamic.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            holder.layoutVideo.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }

        // Body choice: a deleted original hides all three bodies; otherwise displayModel's type
        // picks dynamic (0), article (1) or video (2). Any other type leaves the body visibilities
        // as the recycled holder had them.
        if (forwardModel != null && forwardModel.getStatus() == 0) {//已删除
            holder.layoutDynamic.setVisibility(View.GONE);
            holder.layoutArticle.setVisibility(View.GONE);
            holder.layoutVideo.setVisibility(View.GONE);
        } else if (displayModel.getType() == 0) {//动态
            holder.layoutDynamic.setVisibility(View.VISIBLE);
            holder.layoutArticle.setVisibility(View.GONE);
            holder.layoutVideo.setVisibility(View.GONE);
            // Empty text hides both the title and its toggle; otherwise the text is set first and
            // addFlat then adds badges in front of it.
            if (TextUtils.isEmpty(displayModel.getContent())) {
                holder.tvDynamicTitle.setVisibility(View.GONE);
                holder.tvFoldOrUnfold.setVisibility(View.GONE);
            } else {
                holder.tvDynamicTitle.setVisibility(View.VISIBLE);
                holder.tvDynamicTitle.setText(displayModel.getContent());
                addFlat(holder.tvDynamicTitle, displayModel.isHot(), displayModel.isTop());
                // The same one-shot fold check and label-driven toggle as the forward text,
                // applied to the dynamic text and its own toggle.
                holder.tvDynamicTitle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        holder.tvDynamicTitle.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (holder.tvDynamicTitle.getLineCount() > 3) {
                            holder.tvFoldOrUnfold.setVisibility(View.VISIBLE);
                            holder.tvDynamicTitle.setMaxLines(3);
                            holder.tvFoldOrUnfold.setText(mContext.getString(R.string.unfold));
                        } else {
                            holder.tvFoldOrUnfold.setVisibility(View.GONE);
                        }
                        holder.tvFoldOrUnfold.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (holder.tvFoldOrUnfold.getText().toString().equals(mContext.getString(R.string.unfold))) {
                                    holder.tvFoldOrUnfold.setText(mContext.getString(R.string.fold));
                                    holder.tvDynamicTitle.setMaxLines(Integer.MAX_VALUE);
                                } else {
                                    holder.tvFoldOrUnfold.setText(mContext.getString(R.string.unfold));
                                    holder.tvDynamicTitle.setMaxLines(3);
                                }
                            }
                        });
                        return false;
                    }
                });
            }

            // Image grid: each bind builds a new anonymous adapter that holds the image URLs as
            // strings and shows them three per row.
            if (displayModel.getImages() != null && displayModel.getImages().size() > 0) {//图片
                holder.rvImages.setVisibility(View.VISIBLE);
                BaseAdapter adapter = new BaseAdapter() {

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
                        // The "empty" string is a spacer item; nothing is bound, so its cell stays
                        // blank.
                        if (getItem(pos).equals("empty")) return;
                        final SimpleDraweeView ivImage = holder.itemView.findViewById(R.id.ivImage);
                        ivImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Passes the grid position, spacer included, to the inner
                                // adapter's listener when one is set.
                                if (listener != null) {
                                    listener.OnClick(pos);
                                }
                            }
                        });
                        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                        GenericDraweeHierarchy hierarchy = ivImage.getHierarchy();
                        float radius = AppUtils.dpToPx(mContext, 5);
                        // A single image gets a fixed 170dp width with all four corners rounded by
                        // 5dp.
                        if (getItemCount() == 1) {
                            ivImage.getLayoutParams().width = AppUtils.dpToPx(mContext, 170);
                            hierarchy.setRoundingParams(RoundingParams.fromCornersRadius(radius));
                        } else {
                            // With two images, or four plus the spacer, left-column cells take
                            // the left corner arguments and the others the right.
                            if (this.getItemCount() == 2 || (this.getItemCount() == 5 && "empty".equals(getItem(2)))) {
                                // Cell width is a third of the screen width after 39dp is taken
                                // off; e.g. a 1080px screen where 39dp converts to 117px gives
                                // (1080-117)/3 = 321px. Fresco's corner order is top-left,
                                // top-right, bottom-right, bottom-left, so pos%3==0 rounds the
                                // left side.
                                ivImage.getLayoutParams().width = (dm.widthPixels - AppUtils.dpToPx(mContext, 39)) / 3;
                                if (pos % 3 == 0) {
                                    hierarchy.setRoundingParams(RoundingParams.fromCornersRadii(radius, 0, 0, radius));
                                } else {
                                    hierarchy.setRoundingParams(RoundingParams.fromCornersRadii(0, radius, radius, 0));
                                }
                            } else {
                                // Every other count uses three columns: column 0 rounds its left
                                // corners, column 2 its right, and the middle none. With five
                                // images, for example, positions 3 and 4 in the second row get
                                // left rounding and no rounding.
                                ivImage.getLayoutParams().width = (dm.widthPixels - AppUtils.dpToPx(mContext, 39)) / 3;
                                if (pos % 3 == 0) {
                                    hierarchy.setRoundingParams(RoundingParams.fromCornersRadii(radius, 0, 0, radius));
                                } else if (pos % 3 == 2) {
                                    hierarchy.setRoundingParams(RoundingParams.fromCornersRadii(0, radius, radius, 0));
                                } else {
                                    hierarchy.setRoundingParams(RoundingParams.fromCornersRadii(0, 0, 0, 0));
                                }
                            }
                        }
                        // Cells are square, and the decode size uses the same side so the bitmap
                        // matches the cell.
                        ivImage.getLayoutParams().height = ivImage.getLayoutParams().width;
                        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse((String) getItem(pos)));
                        imageRequestBuilder.setResizeOptions(new ResizeOptions(ivImage.getLayoutParams().height, ivImage.getLayoutParams().height));
                        ImageRequest request = imageRequestBuilder.build();
                        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                        controllerBuilder.setImageRequest(request);
                        DraweeController controller = controllerBuilder.build();
                        ivImage.setController(controller);
                    }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_moment_image, parent, false)) {
                        };
                    }
                };
                holder.rvImages.setAdapter(adapter);
                // Three spans, vertical, not reversed.
                holder.rvImages.setLayoutManager(new GridLayoutManager(mContext, 3, LinearLayoutManager.VERTICAL, false));
                // Loads the model's image list into the inner adapter before the spacer is
                // inserted.
                adapter.reset(displayModel.getImages());
                // Four images show as two rows of two: the spacer at index 2 fills the third
                // column of the first row, giving [0, 1, spacer] and [3, 4].
                if (displayModel.getImages().size() == 4) {
                    adapter.add(2, "empty");
                }
                // A final copy for the click listener, because displayModel is reassigned above
                // and can't be captured.
                final MomentDetailModel imageModel = displayModel;
                adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
                    @Override
                    public void OnClick(int pos) {
                        ArrayList<ImageItem> imgs = new ArrayList<>();
                        for (int i = 0; i < imageModel.getImages().size(); i++) {
                            ImageItem item = new ImageItem();
                            item.path = imageModel.getImages().get(i);
                            imgs.add(item);
                        }
                        // The viewer gets only the real images, so grid positions after the spacer
                        // shift back by one; with four images, tapping grid position 3 opens image
                        // 2 and position 4 opens image 3, while 0 and 1 map to themselves.
                        ImageActivity.launch(mContext, imgs, imgs.size() == 4 && pos > 2 ? pos - 1 : pos);
                    }
                });
            } else {
                holder.rvImages.setVisibility(View.GONE);
            }
        } else if (displayModel.getType() == 1) {//文章
            holder.layoutDynamic.setVisibility(View.GONE);
            holder.layoutArticle.setVisibility(View.VISIBLE);
            holder.layoutVideo.setVisibility(View.GONE);
            holder.tvArticleName.setText(displayModel.getTitle());
            addFlat(holder.tvArticleName, displayModel.isHot(), displayModel.isTop());
            if (displayModel.getImages() != null && displayModel.getImages().size() > 0) {
                holder.ivArticleImage.setVisibility(View.VISIBLE);
                ImageRequestBuilder imageRequestBuilder3 = ImageRequestBuilder.newBuilderWithSource(Uri.parse(displayModel.getImages().get(0)));
                imageRequestBuilder3.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 115), AppUtils.dpToPx(mContext, 80)));
                ImageRequest request3 = imageRequestBuilder3.build();
                PipelineDraweeControllerBuilder controllerBuilder3 = Fresco.newDraweeControllerBuilder();
                controllerBuilder3.setImageRequest(request3);
                DraweeController controller3 = controllerBuilder3.build();
                holder.ivArticleImage.setController(controller3);
                holder.tvArticleTag.setVisibility(View.VISIBLE);
            } else {
                holder.ivArticleImage.setVisibility(View.GONE);
                holder.tvArticleTag.setVisibility(View.GONE);
            }
        } else if (displayModel.getType() == 2) {//视频
            holder.layoutVideo.setVisibility(View.VISIBLE);
            holder.layoutDynamic.setVisibility(View.GONE);
            holder.layoutArticle.setVisibility(View.GONE);
            // The title is hidden when empty, but addFlat runs either way, so the hidden view
            // still receives the badges.
            if (TextUtils.isEmpty(displayModel.getTitle())) {
                holder.tvVideoTitle.setVisibility(View.GONE);
            } else {
                holder.tvVideoTitle.setVisibility(View.VISIBLE);
                holder.tvVideoTitle.setText(displayModel.getTitle());
            }
            addFlat(holder.tvVideoTitle, displayModel.isHot(), displayModel.isTop());

            // The cover is decoded at 343x180dp; the duration is formatted by DateUtils with an
            // "mm:ss" pattern.
            ImageRequestBuilder imageRequestBuilder3 = ImageRequestBuilder.newBuilderWithSource(Uri.parse(displayModel.getVideoImage()));
            imageRequestBuilder3.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 343), AppUtils.dpToPx(mContext, 180)));
            ImageRequest request3 = imageRequestBuilder3.build();
            PipelineDraweeControllerBuilder controllerBuilder3 = Fresco.newDraweeControllerBuilder();
            controllerBuilder3.setImageRequest(request3);
            DraweeController controller3 = controllerBuilder3.build();
            holder.ivVideoImage.setController(controller3);

            holder.tvVideoDuration.setText(DateUtils.formatDuration(displayModel.getVideoDuration(), "mm:ss"));
        }
    }

    /**
     * A non-static inner class, so the item decoration can read the adapter's mContext; it holds
     * every view a row can show, and onBindViewHolder decides which are visible.
     */
    public class MomentHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvUserName, tvTimeText, tvFollow;
        public TextView tvCircleName, tvComment, tvLike, tvBrowse;
        public TextView tvFoldOrUnfold, tvFoldOrUnfold2, tvDynamicTitle;
        //动态图片
        public RecyclerView rvImages;
        //文章
        public SimpleDraweeView ivArticleImage;
        public TextView tvArticleTag, tvArticleName;
        //视频
        public TextView tvVideoTitle;
        public SimpleDraweeView ivVideoImage;
        public TextView tvVideoDuration;
        //转发
        public TextView tvContent, tvOriginalAuthor;
        public ViewGroup layoutDynamic, layoutArticle, layoutVideo, layoutForward;
        public ImageView ivMore;
        public TextView tvDeleteTips;

        /**
         * Finds each child view once; the decoration is added here rather than in bind, so each
         * holder gets exactly one instead of one more per rebind.
         */
        public MomentHolder(final View view) {
            super(view);
            ivAvatar = view.findViewById(R.id.ivAvatar);
            tvUserName = view.findViewById(R.id.tvUserName);
            tvTimeText = view.findViewById(R.id.tvTimeText);
            tvFollow = view.findViewById(R.id.tvFollow);
            tvCircleName = view.findViewById(R.id.tvCircleName);
            tvComment = view.findViewById(R.id.tvComment);
            tvLike = view.findViewById(R.id.tvLike);
            tvBrowse = view.findViewById(R.id.tvBrowse);
            tvDynamicTitle = view.findViewById(R.id.tvDynamicTitle);
            tvFoldOrUnfold = view.findViewById(R.id.tvFoldOrUnfold);
            tvFoldOrUnfold2 = view.findViewById(R.id.tvFoldOrUnfold2);
            rvImages = view.findViewById(R.id.rvImages);
            ivArticleImage = view.findViewById(R.id.ivArticleImage);
            tvArticleTag = view.findViewById(R.id.tvArticleTag);
            tvArticleName = view.findViewById(R.id.tvArticleName);
            tvVideoTitle = view.findViewById(R.id.tvVideoTitle);
            ivVideoImage = view.findViewById(R.id.ivVideoImage);
            tvVideoDuration = view.findViewById(R.id.tvVideoDuration);
            tvContent = view.findViewById(R.id.tvContent);
            tvOriginalAuthor = view.findViewById(R.id.tvOriginalAuthor);
            layoutDynamic = view.findViewById(R.id.layoutDynamic);
            layoutArticle = view.findViewById(R.id.layoutArticle);
            layoutVideo = view.findViewById(R.id.layoutVideo);
            layoutForward = view.findViewById(R.id.layoutForward);
            ivMore = view.findViewById(R.id.ivMore);
            tvDeleteTips = view.findViewById(R.id.tvDeleteTips);

            rvImages.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // The row comes from dividing the adapter position by three columns, and each
                    // row after the first gets a 3.5dp top gap. E.g. position 2 is row 0 with no
                    // gap, position 3 is row 1 with a gap; the spacer counts as a position.
                    int position = parent.getChildAdapterPosition(view);
                    int r = position / 3;
                    if (r > 0) {
                        outRect.top = AppUtils.dpToPx(mContext, 3.5f);
                    }
                }
            });
        }
    }

    /**
     * Sends a like toggle for the post id behind a loading dialog; the local flag and count change
     * only after a success reply.
     */
    private void requestLike(final MomentDetailModel model, final TextView tvLike) {
        DialogUtils.showLoadingDialog(mContext, R.string.waiting);
        ApiClient.send(ApiUrls.pregnantCircleLikePostUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String res) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    LenientJsonObject obj = new LenientJsonObject(response);
                    // Success flips the local state: liked with 5 becomes unliked with 4, and
                    // unliked with 5 becomes liked with 6. The passed TextView is then updated to
                    // match.
                    if (obj.optBoolean("success")) {
                        if (model.isLike()) {
                            model.setLike(false);
                            model.setLikeCount(model.getLikeCount() - 1);
                        } else {
                            model.setLike(true);
                            model.setLikeCount(model.getLikeCount() + 1);
                        }
                        if (model.isLike()) {
                            tvLike.setText("" + model.getLikeCount());
                            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_liked, 0, 0, 0);
                        } else {
                            tvLike.setText("" + model.getLikeCount());
                            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_like, 0, 0, 0);
                        }
                    } else if (!AppUtils.isEmptyOrNull(obj.optString("msg"))) {
                        // A non-success reply shows the server's msg when it has one and the
                        // timeout string otherwise; a parse error also shows the timeout string.
                        DialogUtils.showToast(mContext, obj.optString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Closes the loading dialog on every outcome of a received reply, parse errors
                    // included; onFailure closes it itself.
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(model.getId(), true).toString(), true);
    }

    /**
     * Deletes one post by sending its id inside a JSON array; on success the row at the bound
     * index is removed from the adapter before the listener gets onDelete with the same index.
     */
    private void requestDelete(final int index, String id) {
        JSONArray array = new JSONArray();
        array.put(id);
        DialogUtils.showLoadingDialog(mContext, R.string.waiting);
        ApiClient.send(ApiUrls.homepageDeleteMyPostUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String res) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    LenientJsonObject obj = new LenientJsonObject(response);
                    if (obj.optBoolean("success")) {
                        remove(index);
                        if (onMoreItemClickListener != null) {
                            onMoreItemClickListener.onDelete(index);
                        }
                    } else if (!AppUtils.isEmptyOrNull(obj.optString("msg"))) {
                        DialogUtils.showToast(mContext, obj.optString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(array, true).toString(), true);
    }

    /**
     * Reports a post, sending post_id and reason; success only shows a confirmation toast and
     * leaves the list as it is.
     */
    private void requestReport(String id, String reason) {
        DialogUtils.showLoadingDialog(mContext, R.string.waiting);
        ApiClient.send(ApiUrls.pregnantCircleReportPostUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String res) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    LenientJsonObject obj = new LenientJsonObject(response);
                    if (obj.optBoolean("success")) {
                        DialogUtils.showToast(mContext, R.string.report_success, Toast.LENGTH_SHORT);
                    } else if (!AppUtils.isEmptyOrNull(obj.optString("msg"))) {
                        DialogUtils.showToast(mContext, obj.optString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam[]{new HttpParam("post_id", id), new HttpParam("reason", reason)}).toString(), true);
    }

    /**
     * Toggles whether the post is visible only to its owner; on success the model's flag is
     * flipped, which the settings sheet reads for its label the next time it opens. The row itself
     * is not rebound.
     */
    private void requestSelfView(final MomentDetailModel model) {
        DialogUtils.showLoadingDialog(mContext, R.string.waiting);
        ApiClient.send(ApiUrls.pregnantCirclePostSetMySelfUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String res) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    LenientJsonObject obj = new LenientJsonObject(response);
                    if (obj.optBoolean("success")) {
                        model.setSelfView(!model.isSelfView());
                        DialogUtils.showToast(mContext, R.string.set_success, Toast.LENGTH_SHORT);
                    } else if (!AppUtils.isEmptyOrNull(obj.optString("msg"))) {
                        DialogUtils.showToast(mContext, obj.optString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(model.getId(), true).toString(), true);
    }

    /**
     * Callbacks for events the adapter passes to its host.
     */
    public interface OnMoreItemClickListener {
        /**
         * Called after a successful server delete, once the row at position has already been
         * removed from the adapter.
         */
        void onDelete(int position);

        /**
         * postId is this row's post or, for taps on a forwarded original, the original's id;
         * position is the row's bind position in both cases.
         */
        void onPostDetail(String postId, int position);

        /**
         * isFollow is the requested new state, the inverse of the model's current one; the adapter
         * does not update the button afterwards.
         */
        void onFollow(String userId, int userType, boolean isFollow);
    }
}

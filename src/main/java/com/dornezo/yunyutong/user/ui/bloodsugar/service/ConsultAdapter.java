/*
 * Binds a list of Article rows into a chat-style RecyclerView, choosing a left or right bubble
 * layout by the pinned flag and then filling the phone header, avatar, send status, time and
 * message body according to messageType. Voice rows share one adapter-wide playing index,
 * curPlayVoiceIndex, so starting one clip rebinds the previously playing row, and each holder's
 * runnable resets its animation once audioTime has passed. Clicks, long clicks and playback
 * requests all go to a single OnMoreItemClickListener. setOnMoreItemClickListener has to be called
 * before rows are tapped, because the avatar, failed-send, guide and voice handlers call it
 * directly. The phone header opens an edit dialog that posts the new number and updates the row on
 * success.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.service;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ImageActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.feedback.ImageAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

import api.ApiUrls;
import app.model.Article;
import com.dornezo.yunyutong.user.imagepicker.ImageItem;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.net.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;

/**
 * 咨询聊天适配器
 */
public class ConsultAdapter extends BaseAdapter<ConsultAdapter.ConsultHolder> {

    /**
     * View-type codes returned by getItemViewType: pinned rows use TYPE_RIGHT and inflate
     * item_right_dialog, and all other rows use TYPE_LEFT.
     */
    private static final int TYPE_LEFT = 1;
    private static final int TYPE_RIGHT = 0;

    private Context mContext;
    /**
     * Adapter position of the voice row whose animation is running, or -1 when none is. Every
     * holder reads and writes this one field, so starting a new clip can rebind and stop the old
     * one.
     */
    private int curPlayVoiceIndex = -1;

    /**
     * Stays null until setOnMoreItemClickListener is called.
     */
    private OnMoreItemClickListener mListener;

    public ConsultAdapter(Context context) {
        mContext = context;
    }

    @Override
    public ConsultHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view;
        // The type comes from getItemViewType, so only pinned rows reach the right-hand layout.
        if (type == TYPE_LEFT) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_left_dialog, viewGroup, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_right_dialog, viewGroup, false);
        }
        return new ConsultHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Items are cast to Article, so every item in the list must be one.
        Article model = (Article) getItem(position);
        if (model.pinned) {
            return TYPE_RIGHT;
        } else {
            return TYPE_LEFT;
        }
    }

    @Override
    public void onBindViewHolder(final ConsultHolder holder, int position) {
        final Article model = (Article) getItem(position);

        // Featured rows show the phone header with a privacy suffix. The edit tap passes this
        // model and holder so a successful update can change the same text view.
        if (model.featured) {
            holder.layoutPhone.setVisibility(View.VISIBLE);
            holder.tvPhoneNum.setText(model.phoneNum + "（隐私保护）");
            holder.tvEditPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showModifyPhoneDialog(model, holder);
                }
            });
        } else {
            holder.layoutPhone.setVisibility(View.GONE);
        }

        // The avatar is loaded through Fresco with a 40 dp square resize, so the image is decoded
        // at about the displayed size rather than at full resolution.
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.userIcon));
        imageRequestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 40), AppUtils.dpToPx(mContext, 40)));
        ImageRequest imageRequest = imageRequestBuilder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        AbstractDraweeController draweeController = controllerBuilder.build();
        holder.ivAvatar.setController(draweeController);

        // The image list goes back to a horizontal linear layout on every bind, because an earlier
        // bind of this recycled holder may have swapped in a grid.
        holder.rvImage.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));

        // rating drives the send-status icon on pinned rows: 1 shows an endless spinner with no
        // tap action, 2 shows a failure icon that retries on tap, and any other value hides it.
        // clearAnimation in the other branches stops a spinner left over from a previous bind.
        if (model.pinned) {
            if (model.rating == 1) {
                holder.ivSendStatus.setVisibility(View.VISIBLE);
                holder.ivSendStatus.setImageResource(R.mipmap.ic_sending_load);
                // One full turn about the icon's centre each second, at constant speed, repeating
                // until cleared.
                Animation rotate = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000); // 设置动画时长
                rotate.setInterpolator(new LinearInterpolator());// 设置插值器（匀速）
                rotate.setRepeatCount(Animation.INFINITE); // -1代表一直循环
                // Removes a failure click handler that a recycled holder may still carry.
                holder.ivSendStatus.setOnClickListener(null);
                holder.ivSendStatus.startAnimation(rotate);

            } else if (model.rating == 2) {
                holder.ivSendStatus.clearAnimation();
                holder.ivSendStatus.setImageResource(R.drawable.svg_send_fail);
                holder.ivSendStatus.setVisibility(View.VISIBLE);
                holder.ivSendStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The spinner is shown right away, before onFailClick runs. It keeps
                        // spinning until the row is rebound with a new rating.
                        holder.ivSendStatus.setVisibility(View.VISIBLE);
                        holder.ivSendStatus.setImageResource(R.mipmap.ic_sending_load);
                        Animation rotate = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setDuration(1000); // 设置动画时长
                        rotate.setInterpolator(new LinearInterpolator());// 设置插值器（匀速）
                        rotate.setRepeatCount(Animation.INFINITE); // -1代表一直循环
                        holder.ivSendStatus.startAnimation(rotate);
                        mListener.onFailClick(model);

                    }
                });
            } else {
                holder.ivSendStatus.clearAnimation();
                holder.ivSendStatus.setVisibility(View.GONE);
            }
        } else {
            // Left-hand rows never show the send status, and tapping their avatar reports
            // onAvatarClick.
            holder.ivSendStatus.setVisibility(View.GONE);
            holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onAvatarClick();
                }
            });
        }

        // Only rows with read set show a timestamp, formatted from model.timestamp.
        if (model.read) {
            holder.tvTime.setVisibility(View.VISIBLE);
            holder.tvTime.setText(DateUtils.formatTime(model.timestamp));
        }else {
            holder.tvTime.setVisibility(View.GONE);
        }

        // Hidden by default. Only messageType 4 shows the divider again.
        holder.viewDivider.setVisibility(View.GONE);

        // Cleared on every bind so a recycled holder loses an old handler. Only pinned text rows
        // set a new one.
        holder.layoutDialog.setOnLongClickListener(null);
        // messageType picks the bubble kind: 0 text, 1 images, 2 voice, 3 guide, 4 text with images.
        // Other values change none of the content views.
        if (model.messageType == 0) {
            holder.layoutGuide.setVisibility(View.GONE);
            if (model.pinned) {
                holder.layoutDialog.setBackgroundResource(R.drawable.shape_right_dialog_bg);
                // Passes the bubble view and its text to the listener. Returning false reports the
                // long click as not consumed.
                holder.layoutDialog.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mListener != null) {
                            mListener.onTextLongClick(holder.layoutDialog, model.content);
                        }
                        return false;
                    }
                });
            }
            holder.ivVoice.setVisibility(View.GONE);
            // Width goes back to wrap_content because voice rows set a fixed width on this same
            // view and holders are reused.
            holder.layoutDialog.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvContent.setText(model.content);
            holder.rvImage.setVisibility(View.GONE);
            holder.layoutDialog.setOnClickListener(null);
            holder.tvContent.setGravity(Gravity.LEFT);
            // onTextSend receives the bubble view each time a text row is bound, not only once per
            // message.
            if (mListener != null) {
                mListener.onTextSend(holder.layoutDialog);
            }
        } else if (model.messageType == 1) {
            holder.layoutGuide.setVisibility(View.GONE);
            if (model.pinned) {
                holder.layoutDialog.setBackgroundResource(R.drawable.shape_right_dialog_bg);
            }
            holder.layoutDialog.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.layoutDialog.setOnClickListener(null);
            holder.ivVoice.setVisibility(View.GONE);
            holder.rvImage.setVisibility(View.VISIBLE);
            // A new ImageAdapter is built on every bind, holding thumbnail and full URL pairs.
            ImageAdapter adapter = new ImageAdapter(mContext);
            List<ImageItem> list = new ArrayList<>();
            // imageUrls sets the count and thumbUrls is read at the same index, so thumbUrls needs
            // at least as many entries as imageUrls.
            for (int i = 0; i < model.imageUrls.size(); i++) {
                ImageItem item = new ImageItem();
                item.thumbUrl = model.thumbUrls.get(i);
                item.url = model.imageUrls.get(i);
                list.add(item);
            }
            // Three or more images switch to a 3-column vertical grid. One or two keep the
            // horizontal row set earlier. For example, 3 images fill one grid row.
            if (list.size() > 2) {
                holder.rvImage.setLayoutManager(new GridLayoutManager(mContext, 3, RecyclerView.VERTICAL, false));
            }
            adapter.reset(list);
            holder.rvImage.setAdapter(adapter);
            holder.tvContent.setVisibility(View.GONE);
            // The viewer gets the full imageUrls, stored in path, and starts at the tapped index.
            // Thumbnails are not passed.
            adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
                @Override
                public void OnClick(int index) {
                    ArrayList<ImageItem> list = new ArrayList<>();
                    for (int i = 0; i < model.imageUrls.size(); i++) {
                        ImageItem item = new ImageItem();
                        item.path = model.imageUrls.get(i);
                        list.add(item);
                    }
                    ImageActivity.launch(mContext, list, index);
                }
            });
        } else if (model.messageType == 2) {
            holder.layoutGuide.setVisibility(View.GONE);
            holder.ivVoice.setVisibility(View.VISIBLE);
            holder.rvImage.setVisibility(View.GONE);
            holder.tvContent.setVisibility(View.VISIBLE);
            if (model.pinned) {
                holder.layoutDialog.setBackgroundResource(R.drawable.shape_right_dialog_bg);
                holder.tvContent.setGravity(Gravity.RIGHT);
                // The cast applies to audioTime before the integer division, so 12500 shows as 12.
                // Right-hand rows put the quote mark before the number, left-hand rows after it.
                holder.tvContent.setText("\"" + (int) model.audioTime / 1000);

            } else {
                holder.tvContent.setGravity(Gravity.LEFT);
                holder.tvContent.setText((int) model.audioTime / 1000 + "\"");
            }
            // audioTime is in milliseconds. Under 10000 the bubble is 55 dp wide, under 30000 it
            // is 130 dp, and otherwise 260 dp. For example, 12500 gives 130 dp.
            if (model.audioTime < 10 * 1000){
                holder.layoutDialog.getLayoutParams().width = AppUtils.dpToPx(mContext, 55);
            }else if (model.audioTime < 30 * 1000){
                holder.layoutDialog.getLayoutParams().width = AppUtils.dpToPx(mContext, 130);
            }else{
                holder.layoutDialog.getLayoutParams().width = AppUtils.dpToPx(mContext, 260);
            }


            // Any row that is not the playing one cancels its pending stop runnable and shows
            // frame 0 of a stopped animation. The playing row keeps isAnimate true so that its
            // next tap stops it. The ivVoice drawable must be an AnimationDrawable for the cast.
            if (curPlayVoiceIndex != position) {
                holder.ivVoice.removeCallbacks(holder.runnable);
                holder.isAnimate = false;
                AnimationDrawable animationDrawable = (AnimationDrawable) holder.ivVoice.getDrawable();
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
            } else {
                holder.isAnimate = true;
            }
            holder.layoutDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) holder.ivVoice.getDrawable();
                    // A tap toggles playback. If the row is animating, it clears the shared index,
                    // resets the frames and tells the listener to stop.
                    if (holder.isAnimate) {
                        curPlayVoiceIndex = -1;
                        holder.isAnimate = false;
                        animationDrawable.stop();
                        animationDrawable.selectDrawable(0);
                        mListener.onStopPlay();
                    } else {
                        // Otherwise the old playing row is rebound, so its bind stops its
                        // animation, before this row's position is recorded. For example, if row 3
                        // is playing and row 7 is tapped, row 3 is refreshed and the index becomes
                        // 7.
                        if (curPlayVoiceIndex != -1) {
                            notifyItemChanged(curPlayVoiceIndex);
                        }
                        curPlayVoiceIndex = position;
                        // A non-empty audioPath is played. Otherwise audioUrl is passed instead.
                        if (!AppUtils.isEmptyOrNull(model.audioPath)) {
                            mListener.onStartPlay(model.audioPath);
                        } else {
                            mListener.onStartPlay(model.audioUrl);
                        }
                        holder.isAnimate = true;
                        animationDrawable.start();
                        // The stop runnable fires after audioTime milliseconds, so a 12500 ms clip
                        // animates for 12.5 s unless it is stopped earlier.
                        holder.ivVoice.postDelayed(holder.runnable, model.audioTime);
                    }
                }
            });

        } else if (model.messageType == 3) {
            // Guide rows show only layoutGuide, with a white bubble when pinned. Tapping reports
            // onGuideClick.
            holder.layoutGuide.setVisibility(View.VISIBLE);
            if (model.pinned) {
                holder.layoutDialog.setBackgroundResource(R.drawable.shape_right_dialog_bg_white);
            }
            holder.ivVoice.setVisibility(View.GONE);
            holder.layoutDialog.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.tvContent.setVisibility(View.GONE);
            holder.rvImage.setVisibility(View.GONE);
            holder.layoutDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onGuideClick();
                }
            });
        } else if (model.messageType == 4) {
            // Text-with-images rows show the divider between the text and the image list.
            holder.viewDivider.setVisibility(View.VISIBLE);
            holder.layoutGuide.setVisibility(View.GONE);
            if (model.pinned) {
                holder.layoutDialog.setBackgroundResource(R.drawable.shape_right_dialog_bg);
            }
            holder.rvImage.setVisibility(View.VISIBLE);

            holder.ivVoice.setVisibility(View.GONE);
            holder.layoutDialog.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvContent.setText(model.content);
            holder.layoutDialog.setOnClickListener(null);
            holder.tvContent.setGravity(Gravity.LEFT);
            holder.layoutGuide.setVisibility(View.GONE);
            ImageAdapter adapter = new ImageAdapter(mContext);
            List<ImageItem> list = new ArrayList<>();
            for (int i = 0; i < model.imageUrls.size(); i++) {
                // Only the first three images are added. Reaching the fourth switches to a
                // 3-column grid and stops the loop, so the grid appears only for four or more
                // imageUrls. For example, 5 imageUrls give a list of 3 and a max count of 5.
                if (i > 2){
                    holder.rvImage.setLayoutManager(new GridLayoutManager(mContext, 3, RecyclerView.VERTICAL, false));
                    break;
                }
                ImageItem item = new ImageItem();
                item.thumbUrl = model.thumbUrls.get(i);
                item.url = model.imageUrls.get(i);
                list.add(item);
            }
            adapter.reset(list);
            // The max count is the full number of imageUrls, even though at most three items were
            // added above.
            adapter.setMaxCount(model.imageUrls.size());
            // As for image-only rows, the viewer receives every imageUrl, including those not
            // shown in the bubble.
            adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
                @Override
                public void OnClick(int index) {
                    ArrayList<ImageItem> list = new ArrayList<>();
                    for (int i = 0; i < model.imageUrls.size(); i++) {
                        ImageItem item = new ImageItem();
                        item.path = model.imageUrls.get(i);
                        list.add(item);
                    }
                    ImageActivity.launch(mContext, list, index);
                }
            });
            holder.rvImage.setAdapter(adapter);
        }
        // Runs after the type-specific setup, so for pinned rows with views equal to 1 the white
        // bubble and these text colours replace whatever background was set above.
        if (model.pinned && model.views == 1) {
            holder.layoutDialog.setBackgroundResource(R.drawable.shape_right_dialog_bg_white);
            holder.tvPhoneNum.setTextColor(mContext.getResources().getColor(R.color.colorFirstTitle));
            holder.tvEditPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_edit_state_pink, 0, 0, 0);
            holder.tvEditPhone.setTextColor(mContext.getResources().getColor(R.color.pink));
            holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.colorFirstTitle));
        }
    }

    /**
     * Edits the displayed number and sends user_mobile with the row's inquiryId as inquiry_id.
     */
    private void showModifyPhoneDialog(final Article model, final ConsultHolder holder) {
        // The dialog layout is inflated without a parent and handed to CustomDialog to display.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_modify_phone, null, false);
        final CustomDialog customDialog = new CustomDialog(mContext, view);
        final EditText etPhoneNum = (EditText) view.findViewById(R.id.etPhoneNum);
        // The field starts filled with the number currently shown.
        etPhoneNum.setText(model.phoneNum);

        view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.cancel();
            }
        });
        view.findViewById(R.id.tvConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phoneNum = etPhoneNum.getText().toString();
                // Empty input shows the field's hint as a toast and leaves the dialog open.
                if (AppUtils.isEmptyOrNull(phoneNum)) {
                    DialogUtils.showToast(mContext, etPhoneNum.getHint().toString(), Toast.LENGTH_SHORT);
                    return;
                }
                // Sends the new number as user_mobile and the row's inquiryId as inquiry_id,
                // serialized through RequestParams.toString.
                RequestParams params = new RequestParams(new HttpParam[]{new HttpParam("user_mobile", phoneNum), new HttpParam("inquiry_id", model.inquiryId)});
                ApiClient.send(ApiUrls.telInquiryMobileUpdateUrl, new MainLooperHandler() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // The reply is parsed leniently. Only a true success closes the dialog
                            // and writes the number into the model, so later rebinds show it too.
                            JSONObject resultObj = new LenientJsonObject(result);
                            if (resultObj.optBoolean("success")) {
                                customDialog.cancel();
                                DialogUtils.showToast(mContext, R.string.modify_success, Toast.LENGTH_SHORT);
                                model.phoneNum = phoneNum;
                                holder.tvPhoneNum.setText(model.phoneNum + "（隐私保护）");
                            } else {
                                // On failure the server's msg is shown if present, and the
                                // time_out string otherwise.
                                if (!TextUtils.isEmpty(resultObj.optString("msg"))) {
                                    DialogUtils.showToast(mContext, resultObj.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                        } finally {
                            // The loading dialog is cancelled on every parse outcome, including
                            // the JSON error.
                            DialogUtils.cancelLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        // A network failure leaves the dialog open so the number can be submitted
                        // again.
                        DialogUtils.cancelLoadingDialog();
                        DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                    }

                }, params.toString(), true);

            }
        });

        customDialog.show();
    }

    /**
     * An inner class, so its runnable can reset the adapter's shared curPlayVoiceIndex and its
     * constructor can use mContext.
     */
    public class ConsultHolder extends RecyclerView.ViewHolder {

        public ConstraintLayout layoutPhone;
        public TextView tvPhoneNum;
        public TextView tvEditPhone;
        public View viewDivider;

        public SimpleDraweeView ivAvatar;
        public ConstraintLayout layoutDialog;
        public TextView tvContent;
        public RecyclerView rvImage;
        public ImageView ivVoice;
        public ImageView ivSendStatus;
        public ConstraintLayout layoutGuide;
        public TextView tvGuideTitle;

        public TextView tvTime;
        /**
         * Posted by the voice tap for audioTime ms. It does nothing if a tap or rebind has already
         * cleared isAnimate. Otherwise it clears the shared index and stops the animation on frame
         * 0.
         */
        public Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!isAnimate) {
                    return;
                }
                AnimationDrawable animationDrawable = (AnimationDrawable) ivVoice.getDrawable();
                curPlayVoiceIndex = -1;
                isAnimate = false;
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
            }
        };
        /**
         * True while this holder's voice animation is meant to be running. The voice tap and the
         * stop runnable both test it.
         */
        public boolean isAnimate = false;


        public ConsultHolder(View itemView) {
            super(itemView);
            layoutPhone = itemView.findViewById(R.id.layoutPhone);
            tvPhoneNum = itemView.findViewById(R.id.tvPhoneNum);
            tvEditPhone = itemView.findViewById(R.id.tvEditPhone);
            viewDivider = itemView.findViewById(R.id.viewDivider);
            ivVoice = itemView.findViewById(R.id.ivVoice);
            ivAvatar = itemView.findViewById(R.id.ivAvatar);
            tvContent = itemView.findViewById(R.id.tvContent);
            rvImage = itemView.findViewById(R.id.rvImage);
            tvTime = itemView.findViewById(R.id.tvTime);
            ivSendStatus = itemView.findViewById(R.id.ivSendStatus);
            layoutDialog = itemView.findViewById(R.id.layoutDialog);
            layoutGuide = itemView.findViewById(R.id.layoutGuide);
            tvGuideTitle = itemView.findViewById(R.id.tvGuideTitle);
            //设置粗体
            tvGuideTitle.getPaint().setFakeBoldText(true);
            // The default layout is a horizontal list. Each image gets 2.5 dp on the left and
            // right, so neighbours sit 5 dp apart.
            rvImage.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
            rvImage.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.right = AppUtils.dpToPx(mContext, 2.5f);
                    outRect.left = AppUtils.dpToPx(mContext, 2.5f);
                }
            });
        }
    }

    /**
     * Callbacks for every user action in the list, plus onTextSend, which is called on each bind
     * of a text row.
     */
    public interface OnMoreItemClickListener {
        void onAvatarClick();

        void onGuideClick();

        void onFailClick(Article model);

        void onTextLongClick(View view, String str);

        void onTextSend(View view);

        /**
         * Receives audioPath when it is non-empty, otherwise audioUrl.
         */
        void onStartPlay(String audioUrl);

        void onStopPlay();
    }

    /**
     * Replaces any earlier listener. Bound rows use the new one on their next event, because their
     * handlers read mListener when they fire.
     */
    public void setOnMoreItemClickListener(OnMoreItemClickListener listener) {
        mListener = listener;
    }
}

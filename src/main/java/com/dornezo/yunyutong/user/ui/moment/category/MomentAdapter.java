/*
 * Shows a list of circles as rows with an image, a name, a popularity and topic line, and a follow
 * button, and lets the user follow or unfollow a circle from its row. When a row is bound, its
 * click handlers and its button style are set from that row's MomentModel. Tapping the button
 * sends a follow request and also tells the inherited item-click listener the row position. A
 * successful reply flips the model's follow flag and restyles the same holder. Tapping elsewhere
 * on the row passes the circle's id and name to the separate "more" listener.
 */
package com.dornezo.yunyutong.user.ui.moment.category;

import util.TextBuilder;
import util.ViewUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentModel;
import com.dornezo.yunyutong.user.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are read back as MomentModel in onBindViewHolder, so only MomentModel objects may be added
 * to this adapter.
 */
public class MomentAdapter extends BaseAdapter<MomentAdapter.MomentHolder> {

    private Context context;
    /**
     * Defaults to showing the button; it is read only while binding, so a change appears only on
     * rows bound afterwards.
     */
    private boolean isShowFollow = true;

    public MomentAdapter(Context context) {
        this.context = context;
    }

    /**
     * @param moment 圈子信息
     * @param holder 当前的holder
     *               切换圈子的关注状态，成功后刷新关注按钮
     */
    private void requestFollow(final MomentModel moment, final MomentHolder holder) {
        // Both callbacks below cancel this dialog: onSuccess does it in its finally block, so a
        // JSON error cannot leave it open.
        DialogUtils.showLoadingDialog(context, R.string.waiting);
        // The request body carries an "ids" array holding just this circle's id.
        ApiClient.send(ApiUrls.dynamicFollowCircleBatchUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject object = new LenientJsonObject(content);
                    // Only a true "success" flag counts; a missing flag reads as false and takes
                    // the error branch.
                    if (object.optBoolean("success")) {
                        // The local flag is flipped rather than read from the reply, and the
                        // holder passed in is restyled directly instead of notifying the adapter;
                        // this styling must match the branch at the end of onBindViewHolder.
                        moment.setFollow(!moment.isFollow());
                        if (moment.isFollow()) {
                            holder.tvFollow.setText(context.getString(R.string.followed));
                            holder.tvFollow.setTextColor(context.getResources().getColor(R.color.colorSecondTitle));
                            holder.tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
                        } else {
                            holder.tvFollow.setText("+ " + context.getString(R.string.follow));
                            holder.tvFollow.setTextColor(context.getResources().getColor(R.color.pink));
                            holder.tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
                        }
                    } else {
                        // A non-empty server "msg" is shown as is; otherwise the generic time_out
                        // text is used.
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(context, object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(context, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(context, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(context, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(new HttpParam("ids", new Integer[]{moment.getId()})).toString(), true);
    }

    private OnMoreItemClickListener moreItemClickListener;

    public void setOnMoreClickListener(OnMoreItemClickListener moreItemClickListener) {
        this.moreItemClickListener = moreItemClickListener;
    }

    /**
     * Receives the tapped row's circle id and name rather than its position.
     */
    public interface OnMoreItemClickListener {
        void onClick(int id, String name);
    }

    @Override
    public void onBindViewHolder(final MomentHolder holder, final int position) {
        // The cast assumes every item is a MomentModel.
        final MomentModel model = (MomentModel) getItem(position);
        holder.ivImage.setImageURI(model.getImage());
        holder.tvName.setText(model.getName());

        // Both counts pass through AppUtils.formatCount before being joined with fixed labels into
        // one line.
        holder.tvDesc.setText(AppUtils.formatCount(model.getBrowseCount()) + "人气 . " + AppUtils.formatCount(model.getPostCount()) + "话题");

        if (isShowFollow) {
            holder.tvFollow.setVisibility(View.VISIBLE);
        } else {
            holder.tvFollow.setVisibility(View.GONE);
        }

        // Listeners are set again on each bind, so a recycled holder captures the current model
        // and position. The follow request is sent and the listener is told at once, before the
        // server answers, whatever the result.
        holder.tvFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //请求关注
                requestFollow(model, holder);
                //通知点击
                if (listener != null) {
                    listener.OnClick(position);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreItemClickListener != null) {
                    moreItemClickListener.onClick(model.getId(), model.getName());
                }
            }
        });
        //根据关注状态设置按钮样式
        if (model.isFollow()) {
            holder.tvFollow.setText(context.getString(R.string.followed));
            ViewUtils.setTextColorRes(context, R.color.colorSecondTitle, holder.tvFollow);
            holder.tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
        } else {
            holder.tvFollow.setText(TextBuilder.newStringBuilder("+ ").append(context.getString(R.string.follow)).toString());
            ViewUtils.setTextColorRes(context, R.color.pink, holder.tvFollow);
            holder.tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
        }
    }

    @NonNull
    @Override
    public MomentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed only for layout params; attaching is left to RecyclerView.
        return new MomentHolder(LayoutInflater.from(context).inflate(R.layout.item_category_moment, parent, false));
    }

    /**
     * 设置是否显示关注按钮
     *
     * @param isShow 是否显示
     */
    public void showFollow(boolean isShow) {
        // No notify happens here, so call this before data is bound or refresh afterwards.
        this.isShowFollow = isShow;
    }

    public class MomentHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivImage;
        public TextView tvName;
        public TextView tvDesc;
        public TextView tvFollow;

        public MomentHolder(View itemView) {
            super(itemView);

            ivImage = itemView.findViewById(R.id.ivImage);
            tvName = itemView.findViewById(R.id.tvName);
            tvDesc = itemView.findViewById(R.id.tvDesc);
            tvFollow = itemView.findViewById(R.id.tvFollow);
        }


    }
}

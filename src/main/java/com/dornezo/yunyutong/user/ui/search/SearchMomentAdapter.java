/*
 * Lists moment circles found by search, each row showing an image, a name, a popularity and topic
 * count line and a follow button. Tapping the row opens the circle's home page in
 * JSWebViewActivity. Tapping the button calls requestFollow, which sends the circle's id to the
 * follow endpoint and, when the server reports success, flips the model's follow flag and restyles
 * the button. The followed and not-followed looks are set both in onBindViewHolder and in that
 * success callback, so a change to one must be made in the other.
 */
package com.dornezo.yunyutong.user.ui.search;

import util.TextBuilder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentModel;
import com.dornezo.yunyutong.user.utils.AppUtils;

import util.ViewUtils;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import api.ApiUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchMomentAdapter extends BaseAdapter<SearchMomentAdapter.MomentHolder> {

    private Context context;

    public SearchMomentAdapter(Context context) {
        this.context = context;
    }

    /**
     * Shows a loading dialog, then posts a body whose ids array holds only this circle's id. The
     * dialog is always closed: directly in onFailure, and through finally in onSuccess, which runs
     * even when parsing throws.
     */
    private void requestFollow(final MomentModel momentModel, final MomentHolder holder) {
        DialogUtils.showLoadingDialog(context, R.string.waiting);
        ApiClient.send(ApiUrls.dynamicFollowCircleBatchUrl, new MainLooperHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(context, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject reponseJson = new LenientJsonObject(content);
                    // Only a true success flag counts, and a missing field reads as false through
                    // optBoolean and goes to the error branch.
                    if (reponseJson.optBoolean("success")) {
                        // The local flag is toggled rather than set to true, so a successful reply
                        // to a tap on an already followed circle shows it as not followed.
                        momentModel.setFollow(!momentModel.isFollow());
                        if (momentModel.isFollow()) {
                            holder.tvFollow.setText(context.getString(R.string.followed));
                            holder.tvFollow.setTextColor(context.getResources().getColor(R.color.colorSecondTitle));
                            holder.tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
                        } else {
                            holder.tvFollow.setText("+ " + context.getString(R.string.follow));
                            holder.tvFollow.setTextColor(context.getResources().getColor(R.color.pink));
                            holder.tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
                        }
                    } else {
                        // The server's msg is shown when present. An empty or missing msg falls
                        // back to the time_out text, which is also used for network failures and
                        // unparsable replies.
                        if (!TextUtils.isEmpty(reponseJson.optString("msg"))) {
                            DialogUtils.showToast(context, reponseJson.optString("msg"), Toast.LENGTH_SHORT);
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

        }, new RequestParams(new HttpParam("ids", new Integer[]{momentModel.getId()})).toString(), true);
    }

    @Override
    public void onBindViewHolder(MomentHolder holder, int position) {
        final MomentModel model = (MomentModel) getItem(position);
        holder.ivImage.setImageURI(model.getImage());
        holder.tvName.setText(model.getName());
        // Both counts go through AppUtils.formatCount before their labels are appended.
        holder.tvDesc.setText(AppUtils.formatCount(model.getBrowseCount()) + "人气 . " + AppUtils.formatCount(model.getPostCount()) + "话题");
        // The listener is set again on each bind so that a recycled holder acts on the model it
        // now shows.
        holder.tvFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFollow(model, holder);
            }
        });

        // Each bind sets text, colour and background for both states, because a recycled holder
        // may still show the previous row's follow state.
        if (model.isFollow()) {
            holder.tvFollow.setText(context.getString(R.string.followed));
            ViewUtils.setTextColorRes(context, R.color.colorSecondTitle, holder.tvFollow);
            holder.tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
        } else {
            holder.tvFollow.setText(TextBuilder.newStringBuilder("+ ").append(context.getString(R.string.follow)).toString());
            ViewUtils.setTextColorRes(context, R.color.pink, holder.tvFollow);
            holder.tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
        }

        // The divider is hidden only below the last row.
        if (position == getItemCount() - 1) {
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The circle id is passed as the userId query value in a page URL built on
                // MainActivity.H5_PAGE_URL.
                JSWebViewActivity.launch(context, MainActivity.H5_PAGE_URL + "/circle/homepage-circle?userId=" + model.getId() + "&type=2&closeWindow=true");
            }
        });
    }

    @Override
    public MomentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MomentHolder(LayoutInflater.from(context).inflate(R.layout.item_search_moment, parent, false));
    }

    public class MomentHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivImage;
        public TextView tvName;
        public TextView tvDesc;
        public TextView tvFollow;
        public View viewDivider;

        public MomentHolder(View view) {
            super(view);
            ivImage = (SimpleDraweeView) view.findViewById(R.id.ivImage);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvDesc = (TextView) view.findViewById(R.id.tvDesc);
            tvFollow = (TextView) view.findViewById(R.id.tvFollow);
            viewDivider = view.findViewById(R.id.viewDivider);
        }

    }

}

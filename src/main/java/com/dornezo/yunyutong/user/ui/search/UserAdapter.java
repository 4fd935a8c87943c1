/*
 * Binds user rows of avatar, name, divider and follow button, and toggles follow state against the
 * server. onBindViewHolder draws the button from the model's follow and fans flags. A tap flips
 * the model's follow flag first, then requestFollow sends the request and, on success, redraws
 * that one button in the same styles. A row tap opens the user center for that user.
 */
package com.dornezo.yunyutong.user.ui.search;

import android.app.Activity;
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
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.usercenter.UserCenterActivity;
import com.dornezo.yunyutong.user.ui.moment.usercenter.UserModel;
import com.dornezo.yunyutong.user.ui.MainActivity;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import util.TextBuilder;
import util.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAdapter extends BaseAdapter<UserAdapter.UserHolder> {

    /**
     * Used to inflate rows and to load strings, colors, dialogs and toasts; the row click also
     * casts it to Activity.
     */
    private Context mContext;

    public UserAdapter(Context context) {
        this.mContext = context;
    }

    public class UserHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivAvatar;

        public TextView tvUserName, tvFollow;

        public View viewDivider;

        public UserHolder(View view) {
            super(view);
            ivAvatar = view.findViewById(R.id.ivAvatar);
            tvUserName = view.findViewById(R.id.tvUserName);
            tvFollow = view.findViewById(R.id.tvFollow);
            viewDivider = view.findViewById(R.id.viewDivider);
        }
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserHolder(LayoutInflater.from(mContext).inflate(R.layout.item_user,
                parent, false));
    }

    /**
     * isFollow is the target state already set on the model by the caller, and isFans only picks
     * which followed label to show. type and id go out as user_type and follow_user_id.
     */
    private void requestFollow(String id, int type, final boolean isFollow,
                               final boolean isFans, final TextView tvFollow) {
        // The loading dialog is closed in every outcome: in onFailure, and in the finally block of
        // onSuccess.
        DialogUtils.showLoadingDialog(mContext, R.string.waiting);
        ApiClient.send(ApiUrls.dynamicFollowUserUrl, new MainLooperHandler() {
                    @Override
                    public void onFailure(Throwable error, String response) {
                        DialogUtils.cancelLoadingDialog();
                        DialogUtils.showToast(mContext, R.string.time_out,
                                Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onSuccess(String resString) {
                        try {
                            JSONObject object = new LenientJsonObject(resString);
                            if (object.optBoolean("success")) {
                                // For target follow, the label is "follow each other" when the
                                // user is also a fan and "followed" otherwise, in the muted corner
                                // style. For target unfollow, the pink "+ follow" outline returns.
                                if (isFollow) {
                                    if (isFans) {
                                        tvFollow.setText(mContext.getString(R.string.follow_each_other));
                                    } else {
                                        tvFollow.setText(mContext.getString(R.string.followed));
                                    }
                                    tvFollow.setTextColor(mContext.getResources().getColor(R.color.colorSecondTitle));
                                    tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
                                } else {
                                    tvFollow.setText("+ " + mContext.getString(R.string.follow));
                                    tvFollow.setTextColor(mContext.getResources().getColor(R.color.pink));
                                    tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
                                }
                            } else {
                                // A non-success answer shows the server's msg when present and
                                // falls back to the generic timeout text.
                                if (!TextUtils.isEmpty(object.optString("msg"))) {
                                    DialogUtils.showToast(mContext, object.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(mContext, R.string.time_out,
                                    Toast.LENGTH_SHORT);
                        } finally {
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                }, new RequestParams(new HttpParam("user_type", type),
                        new HttpParam("follow_user_id", id)).toString(),
                true);
    }

    @Override
    public void onBindViewHolder(final UserHolder holder, int position) {
        final UserModel model = (UserModel) getItem(position);
        holder.ivAvatar.setImageURI(model.getAvatar());
        holder.tvUserName.setText(model.getName());
        // Uses the same three looks as requestFollow, so a rebind after a successful tap matches
        // what the tap showed.
        if (model.isFollow()) {
            if (model.isFans()) {
                holder.tvFollow.setText(mContext.getString(R.string.follow_each_other));
            } else {
                holder.tvFollow.setText(mContext.getString(R.string.followed));
            }
            ViewUtils.setTextColorRes(mContext, R.color.colorSecondTitle,
                    holder.tvFollow);
            holder.tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
        } else {
            holder.tvFollow.setText(TextBuilder.newStringBuilder("+ ")
                    .append(mContext.getString(R.string.follow))
                    .toString());
            ViewUtils.setTextColorRes(mContext, R.color.pink, holder.tvFollow);
            holder.tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
        }
        // The last row hides its divider and every other row sets it visible again, since holders
        // are reused across positions.
        if (position == getItemCount() - 1) {
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }

        holder.tvFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the model before sending, so the request carries the new state; for
                // example, a user not yet followed sends isFollow true and gets the followed look
                // on success.
                model.setFollow(!model.isFollow());
                requestFollow(model.getId(), model.getType(), model.isFollow(),
                        model.isFans(), holder.tvFollow);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts the context, so this adapter must be built with an Activity for row taps
                // to work.
                UserCenterActivity.launch((Activity) mContext,
                        model.getId(), MainActivity.REQUEST_CODE_USER_CENTER);
            }
        });
    }
}

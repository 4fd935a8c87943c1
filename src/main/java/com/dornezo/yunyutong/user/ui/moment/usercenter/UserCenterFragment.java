/*
 * Shows a user's profile page: a header with avatar, name, signature, background image and four
 * counters, a pair of action buttons, and a tabbed list below. setUserId decides whether the page
 * belongs to another user. Together with firstInit or refresh, it triggers requestUserDetail for
 * the header and requestPost for the first post tab. The radio group sets the field tag to pick
 * one of two post tabs backed by PostAdapter instances, or a third tab backed by MessageAdapter;
 * pull-to-refresh and load-more use the same requests according to that tag. Message pages collect
 * unread ids that readMessage later reports as read, keeping a badge and a parent listener in step
 * with the unread count. Both kinds of list share the page counter curPage from the base class.
 */
package com.dornezo.yunyutong.user.ui.moment.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.MomentFragment;
import com.dornezo.yunyutong.user.ui.moment.PostDetailActivity;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentDetailModel;
import com.dornezo.yunyutong.user.ui.moment.dynamic.PostAdapter;
import com.dornezo.yunyutong.user.ui.moment.mycircle.MyCircleActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the four counter labels and their counts only; the two
 * action buttons and the lists use their own listeners.
 */
public class UserCenterFragment extends BaseFragment implements View.OnClickListener {

    private RefreshLayout refreshLayout;
    private View rootView;
    private TextView tvUserName;
    private TextView tvDesc;
    private TextView tvCircleCount;
    private TextView tvFansCount;
    private TextView tvFollowCount;
    private TextView tvFriendsCount;
    private RadioGroup rgMomentTag;
    private NoScrollRecyclerView rvMoment;
    private NoScrollRecyclerView rvDynamicMessage;
    private TextView tvEmpty;
    private MessageAdapter messageAdapter;

    private String userId;
    private SimpleDraweeView ivAvatar;
    /**
     * True when setUserId received a non-empty id that differs from the signed-in user's id; it
     * selects the other-user endpoints, the follow and message buttons, and hides the message tab.
     */
    private boolean isOther = false;
    /**
     * Follow state of the shown user: read from the detail response, flipped before a follow
     * request is sent, and flipped back if that request fails.
     */
    private boolean isFollow = false;
    /**
     * Set once setUserId has run, so firstInit loads data only after a user id is known.
     */
    private boolean isSetId = false;
    /**
     * Holds one PostAdapter per post tab, indexed by tag 0 and 1; the message tab (tag 2) has no
     * entry here.
     */
    private List<BaseAdapter> listAdapter = new ArrayList<>();
    /**
     * Ids of unread messages seen in loaded message pages, kept without duplicates and cleared
     * only after readMessage gets a successful response.
     */
    private List<Integer> listUnreadMessage = new ArrayList<>();
    private TextView tvItem1;
    private RelativeLayout layoutItem2;
    private SimpleDraweeView ivBg;
    private ImageView ivItem2;
    private RadioButton rbMessageList;
    /**
     * Index of the checked child of rgMomentTag: 0 and 1 are post tabs, 2 is the message tab.
     */
    private int tag;
    private int curCircleCount;
    /**
     * Request code passed to MyCircleActivity by the counter clicks.
     */
    private static int REQUEST_MY_CIRCLE = 3201;
    /**
     * Request code for PostDetailActivity; its result replaces the opened post in the current
     * tab's adapter.
     */
    private static int REQUEST_POST_DETAIL = 3202;
    /**
     * Adapter position of the post opened in PostDetailActivity, so the returned model can replace
     * that same item.
     */
    private int curPostDetailIndex;
    private static String INTENT_USER_ID = "intent_user_id";
    private ImageView ivUnreadTag;
    /**
     * Unread total supplied by setUnreadCount; readMessage replaces it with tempUnreadCount after
     * a successful read report.
     */
    private int unreadCount;
    /**
     * unreadCount minus the number of pending unread ids, which is what remains once those ids are
     * reported as read.
     */
    private int tempUnreadCount;
    /**
     * user_type of the shown profile as returned by the detail request; follow requests send it
     * back.
     */
    private int userType;
    /**
     * Receives the remaining unread count each time a message page is parsed.
     */
    private MomentFragment.OnFragmentSwitchListener onFragmentSwitchListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept for the fragment's lifetime, so views are found and listeners
        // and adapters are created only once; returning early also keeps the data already shown
        // when the view is re-requested.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_user_center, container, false);
        ivAvatar = rootView.findViewById(R.id.ivAvatar);
        tvUserName = rootView.findViewById(R.id.tvUserName);
        tvDesc = rootView.findViewById(R.id.tvDesc);
        tvCircleCount = rootView.findViewById(R.id.tvCircleCount);
        tvFansCount = rootView.findViewById(R.id.tvFansCount);
        tvFollowCount = rootView.findViewById(R.id.tvFollowCount);
        tvFriendsCount = rootView.findViewById(R.id.tvFriendsCount);
        rgMomentTag = rootView.findViewById(R.id.rgMomentTag);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);

        tvItem1 = rootView.findViewById(R.id.tvItem1);
        layoutItem2 = rootView.findViewById(R.id.layoutItem2);
        ivBg = rootView.findViewById(R.id.ivBg);
        ivItem2 = rootView.findViewById(R.id.ivItem2);
        rbMessageList = rootView.findViewById(R.id.rbMessageList);
        rvDynamicMessage = rootView.findViewById(R.id.rvDynamicMessage);
        ivUnreadTag = rootView.findViewById(R.id.ivUnreadTag);

        rootView.findViewById(R.id.tvCircle).setOnClickListener(this);
        rootView.findViewById(R.id.tvFans).setOnClickListener(this);
        rootView.findViewById(R.id.tvFollow).setOnClickListener(this);
        rootView.findViewById(R.id.tvFriends).setOnClickListener(this);
        tvCircleCount.setOnClickListener(this);
        tvFansCount.setOnClickListener(this);
        tvFollowCount.setOnClickListener(this);
        tvFriendsCount.setOnClickListener(this);


        tvItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On another user's page this button toggles following; on the own page it opens
                // the profile editing web page.
                if (isOther) {
                    // The field is flipped before the call, so the argument is the wanted state;
                    // requestFollow flips it back on failure. Example: not followed (false)
                    // becomes true, and a failed request resets the field to !true, which is
                    // false.
                    isFollow = !isFollow;
                    requestFollow(isFollow);
                } else {
                    JSWebViewActivity.launch(getContext(),
                            MainActivity.H5_PAGE_URL + "/circle/modify-profile?closeWindow=true");
                }
            }
        });
        layoutItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On another user's page this opens a chat web page addressed to userId; on the
                // own page it shows the share dialog.
                if (isOther) {
                    JSWebViewActivity.launch(getActivity(),
                            MainActivity.H5_PAGE_URL + "/circle/chat"+"?to_user_id="+userId + "&closeWindow=true" );
                } else {
                    DialogUtils.showShareDialog(getContext());
                }
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh reloads the header and restarts the active tab from page 1. On the
                // message tab, pending unread ids are reported first and readMessage(true) reloads
                // the list itself, so the badge is settled before the list is fetched again.
                requestUserDetail();
                if (tag == 2) {
                    if (listUnreadMessage.size() > 0) {
                        readMessage(true);
                    } else {
                        requestMessageList(false, false);
                    }
                } else {
                    requestPost(tag, false, false);
                }
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load-more continues the active tab from the current curPage without a loading
                // dialog.
                if (tag == 2) {
                    requestMessageList(false, true);
                } else {
                    requestPost(tag, false, true);
                }
            }
        });
        // Checked before the listener is attached, so this first selection fires no callback and
        // loads nothing; firstInit, refresh or setUserId load tab 0 instead.
        rgMomentTag.check(R.id.rbTagDynamic);
        rgMomentTag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // tag is the checked button's index among all children of the group, so a
                // non-button child placed before a button would shift the tab numbers.
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i) instanceof RadioButton) {
                        if (((RadioButton) group.getChildAt(i)).isChecked()) {
                            tag = i;
                        }
                    }
                }

                // Opening the message tab with unread ids still pending reports them under a
                // loading dialog, and readMessage(true) then reloads the list. Switching to a post
                // tab reports them without reloading; readMessage returns at once when nothing is
                // pending.
                if (tag == 2) {
                    if (listUnreadMessage.size() > 0) {
                        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
                        readMessage(true);
                    } else {
                        requestMessageList(true, false);
                    }
                } else {
                    readMessage(false);
                    requestPost(tag, true, false);
                }
            }
        });

        // Builds one adapter per post tab. Each listener captures its own loop-local postAdapter,
        // so the empty check after a delete looks at the tab where the delete happened.
        for (int i = 0; i < 2; i++) {
            PostAdapter postAdapter = new PostAdapter(getContext());
            postAdapter.setCenter(true);
            listAdapter.add(postAdapter);
            postAdapter.setOnMoreItemClickListener(new PostAdapter.OnMoreItemClickListener() {
                @Override
                public void onPostDetail(String id, int position) {
                    // The position is stored so onActivityResult can put the returned model back
                    // at the same index.
                    curPostDetailIndex = position;
                    PostDetailActivity.launch(getActivity(), id, REQUEST_POST_DETAIL);
                }

                @Override
                public void onFollow(String userId, int position, boolean isFollow) {

                }

                @Override
                public void onDelete(int position) {
                    // Shows the empty text instead of the list when the adapter's current count is
                    // zero, and the list otherwise.
                    if (postAdapter.getItemCount() == 0) {
                        rvMoment.setVisibility(View.GONE);
                        tvEmpty.setVisibility(View.VISIBLE);
                    } else {
                        rvMoment.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);
                    }
                }
            });
        }

        messageAdapter = new MessageAdapter(getContext());
        rvDynamicMessage.setAdapter(messageAdapter);
        rvDynamicMessage.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Adds 12dp above the first message only; later items get no extra offset.
        rvDynamicMessage.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = AppUtils.dpToPx(getContext(), 12.0F);
                }
            }
        });


        rvMoment = (NoScrollRecyclerView) rootView.findViewById(R.id.rvMoment);
        tvEmpty = rootView.findViewById(R.id.tvMomentNull);
        // Tab 0's adapter is shown first; each successful requestPost sets the adapter of the tab
        // it loaded.
        rvMoment.setAdapter(listAdapter.get(0));
        rvMoment.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Adds 10dp below every post card, including the last.
        rvMoment.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = AppUtils.dpToPx(getContext(), 10.0F);

            }
        });

        // setUnreadCount may run before the view exists, while ivUnreadTag is still null; the
        // stored count is applied here once the badge has been found.
        if (unreadCount > 0) {
            ivUnreadTag.setVisibility(View.VISIBLE);
        } else {
            ivUnreadTag.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pending unread ids are reported when the fragment is destroyed; isRefresh is false, so
        // no list reload follows.
        if (listUnreadMessage.size() > 0) {
            readMessage(false);
        }
        super.onDestroy();
    }

    /**
     * Loads the profile header from the other-user or own-user endpoint, as chosen by isOther.
     * Button icons, text and message-tab visibility are set to that mode's defaults before the
     * request. The follow label is corrected once is_Follow arrives.
     */
    private void requestUserDetail() {
        String url;
        String parameter;
        if (isOther) {
            url = ApiUrls.homepageOtherDetailUrl;
            parameter = new RequestParams(new HttpParam("other_user_id", userId)).toString();
            ivItem2.setImageResource(R.drawable.svg_send_message);
            tvItem1.setBackgroundResource(R.drawable.shape_pink_corner);
            tvItem1.setText(getString(R.string.follow));
            rbMessageList.setVisibility(View.GONE);
        } else {
            url = ApiUrls.homepageMyDetailUrl;
            parameter = new RequestParams().toString();
            ivItem2.setImageResource(R.drawable.svg_title_share_white);
            tvItem1.setBackgroundResource(R.drawable.bg_user_center_followed);
            tvItem1.setText(getString(R.string.edit_data));
            rbMessageList.setVisibility(View.VISIBLE);
        }
        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Drops a response that arrives while no view is inflated; the finally block
                    // still runs on this return and closes any loading dialog.
                    if (rootView == null) {
                        return;
                    }
                    JSONObject object = new LenientJsonObject(response);
                    if (object.optBoolean("success")) {
                        JSONObject data = object.optJSONObject("data");
                        if (data != null) {
                            userType = data.optInt("user_type");
                            ivAvatar.setImageURI(data.optString("user_icon"));
                            tvUserName.setText(data.optString("nick_name"));
                            // An empty or missing sign leaves the previous description text in
                            // place.
                            if (!AppUtils.isEmptyOrNull(data.optString("sign"))) {
                                tvDesc.setText(data.optString("sign"));
                            }
                            String bgUrl = data.optString("bg_pic_url");
                            // Asks Fresco for a resize to screen width by 165dp, so a large
                            // background can be downsampled instead of decoded at full size.
                            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(bgUrl));
                            imageRequestBuilder.setResizeOptions(new ResizeOptions(getResources().getDisplayMetrics().widthPixels, AppUtils.dpToPx(getContext(), 165.0F)));
                            ImageRequest request = imageRequestBuilder.build();
                            DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(request)
                                    .build();
                            ivBg.setController(controller);
                            // curCircleCount keeps the raw number, while the label shows the
                            // AppUtils.formatCount version.
                            curCircleCount = data.optInt("circle_count");
                            tvCircleCount.setText(AppUtils.formatCount(curCircleCount));
                            tvFansCount.setText(AppUtils.formatCount(data.optInt("fans_count")));
                            tvFollowCount.setText(AppUtils.formatCount(data.optInt("follow_count")));
                            tvFriendsCount.setText(AppUtils.formatCount(data.optInt("friend_count")));

                            if (isOther) {
                                // Any non-zero is_Follow counts as followed; a missing field reads
                                // as 0 and shows the Follow label.
                                isFollow = data.optInt("is_Follow") != 0;
                                if (isFollow) {
                                    tvItem1.setBackgroundResource(R.drawable.bg_user_center_followed);
                                    tvItem1.setText(getString(R.string.followed));
                                } else {
                                    tvItem1.setBackgroundResource(R.drawable.shape_pink_corner);
                                    tvItem1.setText(getString(R.string.follow));
                                }
                            }
                        }
                    } else {
                        // Shows the server's msg text when present, and the generic timeout text
                        // otherwise.
                        if (!AppUtils.isEmptyOrNull(object.optString("msg"))) {
                            DialogUtils.showToast(getContext(), object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    // A response that cannot be parsed as JSON is reported with the same timeout
                    // text as a network failure.
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, parameter, true);
    }

    /**
     * Sends a follow toggle for userId. The isFollow parameter shadows the field, so unqualified
     * uses below read the wanted state, while UserCenterFragment.this.isFollow is the field. The
     * request carries only user_type and follow_user_id; the direction only picks the button's
     * look after success.
     */
    private void requestFollow(boolean isFollow) {
        RequestParams parameter = new RequestParams(
                new HttpParam("user_type", userType),
                new HttpParam("follow_user_id", userId));
        ApiClient.send(ApiUrls.dynamicFollowUserUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new LenientJsonObject(response);
                    if (object.optBoolean("success")) {
                        // The button is repainted only after the server confirms; before that it
                        // keeps its previous look.
                        if (isFollow) {
                            tvItem1.setBackgroundResource(R.drawable.bg_user_center_followed);
                            tvItem1.setText(getString(R.string.followed));
                        } else {
                            tvItem1.setBackgroundResource(R.drawable.shape_pink_corner);
                            tvItem1.setText(getString(R.string.follow));
                        }
                    } else {
                        // Restores the field to the state before the click, since the parameter
                        // holds the flipped value.
                        UserCenterFragment.this.isFollow = !isFollow;
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(getContext(), object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }

                    }
                } catch (JSONException e) {
                    UserCenterFragment.this.isFollow = !isFollow;
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                UserCenterFragment.this.isFollow = !isFollow;
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);

            }
        }, parameter.toString(), true);
    }

    /**
     * Loads one page of posts into listAdapter.get(tag). flag shows a blocking loading dialog.
     * isAdd false restarts from page 1 and replaces the adapter's items; true appends the next
     * page. The tag parameter shadows the field, so the response goes to the adapter of the tab
     * that asked, even if the selection changed meanwhile.
     */
    private void requestPost(final int tag, boolean flag, boolean isAdd) {
        if (flag) {
            DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        }
        if (!isAdd) {
            // curPage is shared with the message list, so every tab switch or refresh must restart
            // from 1 here.
            curPage = 1;
        }
        String url;
        List<HttpParam> listParameter = new ArrayList<>();
        if (isOther) {
            url = ApiUrls.homepageOtherPostUrl;
            listParameter.add(new HttpParam("other_user_id", userId));
        } else {
            url = ApiUrls.homepageMyPostUrl;
        }
        listParameter.add(new HttpParam("page", curPage));
        listParameter.add(new HttpParam("pageSize", pageSize));
        listParameter.add(new HttpParam("tag", tag));
        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (rootView == null) {
                        return;
                    }
                    refreshLayout.finishRefresh(true);
                    JSONObject object = new LenientJsonObject(response);
                    if (object.optBoolean("success")) {
                        JSONObject data = object.optJSONObject("data");
                        if (data != null) {
                            JSONArray records = data.optJSONArray("records");
                            PostAdapter adapter = (PostAdapter) listAdapter.get(tag);
                            // A total of 0 hides both lists and shows the empty text without
                            // clearing the adapter's old items.
                            if (data.optInt("total") == 0) {
                                rvMoment.setVisibility(View.GONE);
                                rvDynamicMessage.setVisibility(View.GONE);
                                tvEmpty.setVisibility(View.VISIBLE);
                            } else {
                                rvMoment.setVisibility(View.VISIBLE);
                                rvDynamicMessage.setVisibility(View.GONE);
                                tvEmpty.setVisibility(View.GONE);
                                if (records != null) {
                                    List<MomentDetailModel> dataList = new ArrayList<>();
                                    for (int i = 0; i < records.length(); i++) {
                                        JSONObject recordObject = records.optJSONObject(i);
                                        MomentDetailModel momentDetailModel = parseJson(recordObject);
                                        dataList.add(momentDetailModel);
                                    }
                                    // The adapter is cleared only after a non-empty page has
                                    // parsed, so a failed refresh keeps the old items.
                                    if (!isAdd) {
                                        adapter.clear();
                                    }
                                    adapter.addAll(dataList);
                                }
                            }
                            rvMoment.setAdapter(adapter);
                            // Example: with pages 3, loading page 1 or 2 leaves load-more enabled,
                            // while loading page 3 gives 3 >= 3 and disables it.
                            if (curPage >= data.optInt("pages")) {
                                refreshLayout.setNoMoreData(true);
                            } else {
                                refreshLayout.setNoMoreData(false);
                            }
                            // The counter advances only after a successful response with data, so
                            // a failed load-more retries the same page.
                            curPage++;
                        }
                    } else {
                        refreshLayout.finishRefresh(false);
                        if (!AppUtils.isEmptyOrNull(object.optString("msg"))) {
                            DialogUtils.showToast(getContext(), object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    refreshLayout.finishRefresh(false);
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                refreshLayout.finishRefresh(false);
            }
        }, new RequestParams(listParameter).toString(), true);
    }

    /**
     * Maps one post record to a MomentDetailModel. Missing numbers read as 0 and missing strings
     * as empty through the opt getters, except status, which defaults to 1.
     */
    private MomentDetailModel parseJson(JSONObject object) {
        MomentDetailModel momentDetailModel = new MomentDetailModel();
        momentDetailModel.setId(object.optString("post_id"));
        momentDetailModel.setUserId(object.optString("post_user_id"));
        momentDetailModel.setUserAvatar(object.optString("user_icon"));
        momentDetailModel.setUserName(object.optString("user_nick"));
        momentDetailModel.setCreateTime(object.optLong("post_create_time"));
        momentDetailModel.setTitle(object.optString("post_title"));
        momentDetailModel.setContent(object.optString("post_content"));
        momentDetailModel.setFollow(object.optInt("is_Follow", -1) != -1);
        momentDetailModel.setLike(object.optInt("is_like", -1) != -1);
        momentDetailModel.setLikeCount(object.optInt("like_count"));
        momentDetailModel.setCategory(object.optString("circle_category_name"));
        momentDetailModel.setCommentCount(object.optInt("post_comment_count"));
        momentDetailModel.setBrowseCount(object.optInt("post_browse_count"));
        // top_status and hot_flag count as true only when exactly 1.
        momentDetailModel.setTop(object.optInt("top_status") == 1);
        momentDetailModel.setType(object.optInt("post_type"));
        momentDetailModel.setHot(object.optInt("hot_flag") == 1);
        momentDetailModel.setVideoUrl(object.optString("video_url"));
        momentDetailModel.setVideoDuration(object.optLong("video_duration"));
        momentDetailModel.setVideoImage(object.optString("video_cover_image"));
        momentDetailModel.setCircleName(object.optString("circle_name"));
        momentDetailModel.setCircleId(object.optInt("circle_id"));
        momentDetailModel.setArticleSummary(object.optString("article_summary"));
        // is_myself is taken from the server, while self below is computed locally from the
        // signed-in user's id.
        momentDetailModel.setSelfView(object.optInt("is_myself") == 1);
        momentDetailModel.setTimeText(object.optString("time_text"));
        momentDetailModel.setUserType(object.optInt("user_type"));
        momentDetailModel.setStatus(object.optInt("status", 1));
        momentDetailModel.setSelf(momentDetailModel.getUserId().equals(UserInfo.getInstance().userId));
        // Without a pics array the model's images are left unset rather than set to an empty list.
        JSONArray pics = object.optJSONArray("pics");
        if (pics != null) {
            ArrayList<String> images = new ArrayList<>();
            for (int i = 0; i < pics.length(); i++) {
                images.add(pics.optString(i));
            }
            momentDetailModel.setImages(images);
        }
        // A forwarded post's source is parsed by the same method, one recursion per nesting level.
        JSONObject originalObject = object.optJSONObject("pregnantCircleSourcePostVO");
        if (originalObject != null) {
            MomentDetailModel originalModel = parseJson(originalObject);
            momentDetailModel.setOriginalModel(originalModel);
        }
        return momentDetailModel;
    }

    /**
     * Loads a page of interaction messages into messageAdapter, using the same paging rules as
     * requestPost and the shared curPage. Each page also adds its unread message ids to
     * listUnreadMessage, then recomputes the badge and notifies the parent listener.
     */
    private void requestMessageList(boolean flag, boolean isMore) {
        if (flag) {
            DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        }
        if (!isMore) {
            curPage = 1;
        }

        ApiClient.send(ApiUrls.dynamicMessageListUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable throwable, String error) {
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                refreshLayout.finishRefresh(false);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    if (rootView == null) {
                        return;
                    }
                    refreshLayout.finishRefresh(true);
                    JSONObject object = new LenientJsonObject(response);
                    if (object.optBoolean("success")) {
                        JSONObject data = object.optJSONObject("data");
                        if (data != null) {
                            JSONArray records = data.optJSONArray("records");
                            if (data.optInt("total") == 0) {
                                rvMoment.setVisibility(View.GONE);
                                rvDynamicMessage.setVisibility(View.GONE);
                                tvEmpty.setVisibility(View.VISIBLE);
                            } else {
                                rvMoment.setVisibility(View.GONE);
                                rvDynamicMessage.setVisibility(View.VISIBLE);
                                tvEmpty.setVisibility(View.GONE);
                                if (records != null) {
                                    List<DynamicMessageModel> list = new ArrayList<>();
                                    for (int i = 0; i < records.length(); i++) {
                                        JSONObject recordObject = records.optJSONObject(i);
                                        DynamicMessageModel model = new DynamicMessageModel();
                                        model.setMessageId(recordObject.optInt("message_id"));
                                        model.setMessageType(recordObject.optInt("message_type"));
                                        // read_status 1 means read; any other value, or a missing
                                        // one, counts as unread.
                                        model.setRead(recordObject.optInt("read_status") == 1);
                                        model.setTimeText(recordObject.optString("time_text"));
                                        model.setInteractUserName(recordObject.optString("interact_user_nick"));
                                        model.setInteractUserAvatar(recordObject.optString("interact_user_icon"));
                                        model.setPostType(recordObject.optInt("post_type"));
                                        model.setPostTitle(recordObject.optString("post_title"));
                                        model.setPostContent(recordObject.optString("post_content"));
                                        model.setPostId(recordObject.optInt("post_id"));
                                        model.setVideoCover(recordObject.optString("video_cover_image"));
                                        model.setCommentContent(recordObject.optString("post_comment_content"));
                                        model.setCommentStatus(recordObject.optInt("post_comment_status"));
                                        model.setLikeCommentContent(recordObject.optString("like_post_comment_content"));
                                        model.setReplyCommentContent(recordObject.optString("reply_comment_content"));
                                        model.setReplyCommentStatus(recordObject.optInt("reply_comment_content_status"));
                                        model.setReplyPreviousCommentContent(recordObject.optString("reply_previous_comment_content"));
                                        model.setReplyPreviousCommentStatus(recordObject.optInt("reply_previous_comment_status"));
                                        model.setForwardContent(recordObject.optString("forward_post_content"));
                                        JSONArray post_images = recordObject.optJSONArray("post_images");
                                        if (post_images != null) {
                                            ArrayList<String> images = new ArrayList<>();
                                            for (int j = 0; j < post_images.length(); j++) {
                                                images.add(post_images.optString(j));
                                            }
                                            model.setImages(images);
                                        }
                                        list.add(model);
                                        // The contains check keeps ids unique when the same page
                                        // is loaded again before a read report.
                                        if (!model.isRead() && !listUnreadMessage.contains(model.getMessageId())) {
                                            listUnreadMessage.add(model.getMessageId());
                                        }
                                    }
                                    // Example: unreadCount 5 with 3 pending ids gives 2, so the
                                    // badge stays visible and the listener receives 2. More
                                    // pending ids than unreadCount gives a negative value, which
                                    // hides the badge.
                                    tempUnreadCount = unreadCount - listUnreadMessage.size();
                                    if (ivUnreadTag != null) {
                                        if (tempUnreadCount > 0) {
                                            ivUnreadTag.setVisibility(View.VISIBLE);
                                        } else {
                                            ivUnreadTag.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    onFragmentSwitchListener.refreshUnread(tempUnreadCount);
                                    if (!isMore) {
                                        // Cleared only on page 1 and only after the page parsed,
                                        // so load-more appends to the existing messages.
                                        messageAdapter.clear();
                                    }
                                    messageAdapter.addAll(list);
                                }
                            }
                            // Same page check as for posts: once curPage reaches the server's
                            // pages count, load-more is disabled.
                            if (curPage >= data.optInt("pages")) {
                                refreshLayout.setNoMoreData(true);
                            } else {
                                refreshLayout.setNoMoreData(false);
                            }
                            curPage++;
                        }
                    } else {
                        refreshLayout.finishRefresh(false);
                        if (!AppUtils.isEmptyOrNull(object.optString("msg"))) {
                            DialogUtils.showToast(getContext(), object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }

                    }
                } catch (JSONException e) {
                    refreshLayout.finishRefresh(false);
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam("page", curPage), new HttpParam("pageSize", pageSize)).toString(), true);
    }

    /**
     * Reports all pending unread ids in one request as a JSON array of ints. Only a success
     * response moves tempUnreadCount into unreadCount and empties the pending list; otherwise the
     * ids stay for a later call. With isRefresh true, the message list reloads from page 1
     * whatever the outcome, including a parse error.
     */
    public void readMessage(boolean isRefresh) {
        // With nothing pending there is no request and no reload, even when isRefresh is true.
        if (listUnreadMessage.size() == 0) {
            return;
        }
        JSONArray array = new JSONArray();
        for (Integer id : listUnreadMessage) {
            array.put(id.intValue());
        }
        ApiClient.send(ApiUrls.dynamicMessageReadUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new LenientJsonObject(response);
                    if (object.optBoolean("success")) {
                        if (listUnreadMessage != null) {
                            unreadCount = tempUnreadCount;
                            listUnreadMessage.clear();
                        }
                    }
                } catch (JSONException ignored) {

                }
                // Reloads after the response has been handled, so the next page of unread ids
                // starts from an emptied pending list when the report succeeded.
                if (isRefresh) {
                    requestMessageList(false, false);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                if (isRefresh) {
                    requestMessageList(false, false);
                }
            }
        }, new RequestParams(array, true).toString(), true);
    }


    /**
     * Loads the header and the first post tab only after setUserId has run; before that nothing is
     * requested here.
     */
    @Override
    public void firstInit() {
        if (isSetId) {
            requestUserDetail();
            requestPost(0, true, false);
        }
    }

    /**
     * Reloads the header and tab 0 from page 1 only when the base class's isFirst flag is clear.
     */
    public void refresh() {
        if (!isFirst) {
            requestUserDetail();
            requestPost(0, true, false);
        }
    }

    /**
     * Stores the total and updates the badge if the view exists; pending unread ids are subtracted
     * only when the next message page is parsed.
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;

        if (ivUnreadTag != null) {
            if (unreadCount > 0) {
                ivUnreadTag.setVisibility(View.VISIBLE);
            } else {
                ivUnreadTag.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A successful result for request code 21 runs firstInit when isFirst is clear. A successful
     * post detail result replaces the item at curPostDetailIndex in the current tab's adapter with
     * the returned model.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 21) {
            if (resultCode == Activity.RESULT_OK) {
                if (!isFirst) {
                    firstInit();
                }
            }
        } else if (requestCode == REQUEST_POST_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                MomentDetailModel curModel = data.getParcelableExtra(MomentDetailModel.INTENT_MOMENT_DETAIL);
                listAdapter.get(tag).set(curPostDetailIndex, curModel);
            }
        }
    }

    /**
     * An empty or null id, or the signed-in user's own id, shows the own-user page. When isFirst
     * is clear, data loads at once; otherwise isSetId lets firstInit load it later.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        isSetId = true;
        if (!AppUtils.isEmptyOrNull(userId) && !userId.equals(UserInfo.getInstance().userId)) {
            isOther = true;
        } else {
            isOther = false;
        }
        if (!isFirst) {
            requestUserDetail();
            requestPost(0, true, false);
        }
    }

    /**
     * Returns the field itself, so changes made by the caller alter what readMessage will send.
     */
    public List<Integer> getUnreadMessage() {
        return listUnreadMessage;
    }

    public boolean isFollow() {
        return isFollow;
    }

    public void setOnFragmentSwitchListener(MomentFragment.OnFragmentSwitchListener onFragmentSwitchListener) {
        this.onFragmentSwitchListener = onFragmentSwitchListener;
    }

    /**
     * Counter taps open MyCircleActivity only on the own-user page. The tapped label or count
     * picks the starting tab: fans 1, follow 2, friends 3, and the circle label or count, like any
     * unmatched id, 0.
     */
    @Override
    public void onClick(View v) {
        if (isOther) {
            return;
        }
        int id = 0;
        switch (v.getId()) {
            case R.id.tvFans:
            case R.id.tvFansCount:
                id = 1;
                break;
            case R.id.tvFollow:
            case R.id.tvFollowCount:
                id = 2;
                break;
            case R.id.tvFriends:
            case R.id.tvFriendsCount:
                id = 3;
                break;
        }
        MyCircleActivity.launch(getActivity(), id, REQUEST_MY_CIRCLE);
    }
}

/*
 * Shows a feed of posts from the circles the user follows, below a horizontal strip of those
 * circles, with pull-to-refresh and paged load-more. requestFollowMoment fetches the followed
 * circles first. An empty result opens SelectMomentActivity; otherwise it calls
 * requestMoment(false) to load page one of the posts and then fills the strip. curPage holds the
 * paging position: requestMoment resets it on a full load and advances it after each page. Both
 * request callbacks share errorMsg to decide whether to show a toast and mark the refresh as
 * failed, and results from the picker, post detail and user center screens come back through
 * onActivityResult and update the lists in place.
 */
package com.dornezo.yunyutong.user.ui.moment.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import app.user.UserInfo;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.MomentFragment;
import com.dornezo.yunyutong.user.ui.moment.PostDetailActivity;
import com.dornezo.yunyutong.user.ui.moment.usercenter.UserCenterActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.FlickScrollView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFragment extends BaseFragment {
    /**
     * Scroll container holding both lists; it is scrolled back to the top after a full post load.
     */
    private FlickScrollView svDynamic;
    private RecyclerView rvUserFollowMoment;
    private RecyclerView rvUserFollowDynamic;
    private FollowMomentAdapter followMomentAdapter;
    private PostAdapter postAdapter;
    private View rootView;
    private RefreshLayout refreshLayout;
    /**
     * Message shown as a toast at the end of a request callback; both requestMoment and
     * requestFollowMoment write it, and an empty value means the response succeeded.
     */
    private String errorMsg;
    /**
     * Adapter position of the post last opened in PostDetailActivity, so the model returned from
     * that screen can replace the same row.
     */
    private int curDetailPostIndex;
    public static final int REQUEST_CODE_SELECT_MOMENT = 3101;
    private final int REQUEST_CODE_POST_DETAIL = 3102;
    private MomentFragment.OnFragmentSwitchListener onFragmentSwitchListener;
    /**
     * Set when the circle list came back with a total of 0; checkIsShowSelectMoment then reopens
     * the circle picker instead of reloading.
     */
    private boolean isNeedSelectMoment = false;
    /**
     * Set when the circle picker returned without RESULT_OK, so the next checkIsShowSelectMoment
     * call does nothing; that call clears it again.
     */
    private boolean intercept = false;

    /**
     * Maps one post record from the server onto a MomentDetailModel; the opt getters turn a
     * missing field into an empty string, 0 or false instead of throwing.
     */
    private MomentDetailModel parseJson(JSONObject object) {
        MomentDetailModel model = new MomentDetailModel();
        model.setId(object.optString("post_id"));
        model.setUserId(object.optString("post_user_id"));
        model.setUserAvatar(object.optString("user_icon"));
        model.setUserName(object.optString("user_nick"));
        model.setCreateTime(object.optLong("post_create_time"));
        model.setTitle(object.optString("post_title"));
        model.setContent(object.optString("post_content"));
        // The follow and like flags only test whether the field differs from -1: a missing or
        // non-numeric field gives false, and any other number gives true.
        model.setFollow(object.optInt("is_Follow", -1) != -1);
        model.setLike(object.optInt("is_like", -1) != -1);
        model.setLikeCount(object.optInt("like_count"));
        model.setCategory(object.optString("circle_category_name"));
        model.setCommentCount(object.optInt("post_comment_count"));
        model.setBrowseCount(object.optInt("post_browse_count"));
        model.setTop(object.optInt("top_status") == 1);
        model.setType(object.optInt("post_type"));
        model.setHot(object.optInt("hot_flag") == 1);
        model.setVideoUrl(object.optString("video_url"));
        model.setVideoDuration(object.optLong("video_duration"));
        model.setVideoImage(object.optString("video_cover_image"));
        model.setCircleName(object.optString("circle_name"));
        model.setCircleId(object.optInt("circle_id"));
        model.setArticleSummary(object.optString("article_summary"));
        model.setSelfView(object.optInt("is_myself") == 1);
        model.setTimeText(object.optString("time_text"));
        model.setUserType(object.optInt("user_type"));
        // A post with no status field counts as status 1.
        model.setStatus(object.optInt("status", 1));
        // Marks posts written by the signed-in user by comparing the post's user id with the id
        // held in UserInfo.
        model.setSelf(model.getUserId().equals(UserInfo.getInstance().userId));
        // Images are set only when the pics array is present; each entry is read with optString,
        // so a non-string entry is stored as its text form.
        JSONArray imgArray = object.optJSONArray("pics");
        if (imgArray != null) {
            ArrayList<String> images = new ArrayList<>();
            for (int imgIndex = 0; imgIndex < imgArray.length(); imgIndex++) {
                String imgUrl = imgArray.optString(imgIndex);
                images.add(imgUrl);
            }
            model.setImages(images);
        }
        // A shared post carries its source post in this object, which the same method parses, so
        // nested sources are read recursively.
        JSONObject originalObject = object.optJSONObject("pregnantCircleSourcePostVO");
        if (originalObject != null) {
            model.setOriginalModel(parseJson(originalObject));
        }
        return model;
    }


    /**
     * Sends a follow or unfollow request for userId, passing type as user_type. On success it sets
     * the flag on every loaded post by that user, because one author can appear in several rows.
     * The loading dialog is closed in the finally block and in onFailure.
     */
    private void requestFollow(final String userId, int type, final boolean isFollow) {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.send(ApiUrls.dynamicFollowUserUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                // Drops the response once the fragment is no longer attached to its activity.
                if (postAdapter == null || !isAdded()) {
                    return;
                }
                try {
                    JSONObject object = new LenientJsonObject(content);
                    if (object.optBoolean("success")) {
                        List<MomentDetailModel> items = postAdapter.getItems();
                        for (MomentDetailModel item : items) {
                            if (item.getUserId().equals(userId)) {
                                item.setFollow(isFollow);
                            }
                        }
                        postAdapter.notifyDataSetChanged();
                    } else {
                        // A rejected request shows the server's msg when there is one, otherwise
                        // the time-out text.
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(getContext(), object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(new HttpParam("user_type", type), new HttpParam("follow_user_id", userId)).toString(), true);
    }

    /**
     * 请求关注后的孕育圈的动态
     *
     * @param isRefresh 是否只更新数据，而不重置页码
     */
    private void requestMoment(final boolean isRefresh) {
        // Each post load also asks the listener to refresh the unread count.
        if (onFragmentSwitchListener != null) {
            onFragmentSwitchListener.refreshUnread();
        }
        // A full load (isRefresh false) starts again from page 1. Load-more keeps curPage, which
        // the previous successful response has already moved to the next page.
        if (!isRefresh) {
            curPage = 1;
        }
        ApiClient.send(ApiUrls.dynamicPostNotSkipAttentionUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                if (followMomentAdapter == null || !isAdded()) {
                    return;
                }
                errorMsg = "";
                try {
                    JSONObject object = new LenientJsonObject(content);
                    if (object.optBoolean("success")) {
                        JSONObject dataObject = object.optJSONObject("data");
                        if (dataObject != null) {
                            JSONArray dataArray = dataObject.optJSONArray("records");
                            if (dataArray != null) {
                                List<MomentDetailModel> items = new ArrayList<>();
                                for (int dataIndex = 0; dataIndex < dataArray.length(); dataIndex++) {
                                    JSONObject jsonObject = dataArray.optJSONObject(dataIndex);
                                    MomentDetailModel model = parseJson(jsonObject);
                                    items.add(model);
                                }
                                // Load-more appends the page to the list; a full load replaces the
                                // list and scrolls the container to the top.
                                if (isRefresh) {
                                    postAdapter.addAll(items);
                                } else {
                                    postAdapter.reset(items);
                                    svDynamic.scrollTo(0, 0);
                                }
                            }
                            // Compares the page just fetched with the total page count before
                            // advancing: with pages = 3, pages 1 and 2 leave load-more enabled,
                            // page 3 sets no-more-data, and curPage then becomes 4. A missing
                            // pages value reads as 0 and also disables load-more.
                            int pages = dataObject.optInt("pages");
                            if (curPage >= pages) {
                                refreshLayout.setNoMoreData(true);
                            } else {
                                refreshLayout.setNoMoreData(false);
                            }
                            curPage++;
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                    } else {
                        // On a rejected response curPage is not advanced, so the next load-more
                        // asks for the same page again.
                        if (!AppUtils.isEmptyOrNull(object.optString("msg"))) {
                            errorMsg = object.optString("msg");
                        } else {
                            errorMsg = getString(R.string.time_out);
                        }
                        // Both indicators finish as failed; the finally block does this again
                        // because errorMsg is now set.
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    // An unparsable body is reported with the time-out text, and curPage is left
                    // unchanged.
                    errorMsg = getString(R.string.time_out);
                } finally {
                    // errorMsg is cleared when this response arrives. This branch therefore shows
                    // only a message set for this response.
                    if (!AppUtils.isEmptyOrNull(errorMsg)) {
                        DialogUtils.showToast(getContext(), errorMsg, Toast.LENGTH_SHORT);
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(false);
                            refreshLayout.finishLoadMore(false);
                        }
                    } else {
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                    }
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A network failure also leaves curPage as it was.
                if (followMomentAdapter == null || !isAdded()) {
                    return;
                }
                errorMsg = getString(R.string.time_out);
                DialogUtils.showToast(getContext(), errorMsg, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                }
            }
        }, new RequestParams(new HttpParam("page", curPage), new HttpParam("pageSize", pageSize)).toString(), true);
    }

    /**
     * 动态接口，如果接口返回的内容是空，则表示用户没有关注的孕育圈，跳转到用户选择孕育圈页面
     *
     * @param isShowLoading 是否显示加载中的动画框
     */
    public void requestFollowMoment(final boolean isShowLoading) {
        // Cleared before sending so that a message left by an earlier request is not shown again
        // by this response's finally block.
        errorMsg = "";
        // firstInit passes true. Pull-to-refresh, checkIsShowSelectMoment and a circle-picker
        // result pass false, because the refresh header or the returning screen already gives
        // feedback.
        if (isShowLoading) {
            DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        }
        ApiClient.send(ApiUrls.dynamicFollowCircleUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    // This early return still runs the finally block below, which finishes the
                    // refresh and cancels the dialog.
                    if (followMomentAdapter == null || !isAdded()) {
                        return;
                    }
                    JSONObject object = new LenientJsonObject(content);
                    if (object.optBoolean("success")) {
                        JSONObject dataObject = object.optJSONObject("data");
                        int total = dataObject.optInt("total");
                        // A total of 0 means the user follows no circles, so the picker is opened
                        // and no posts are requested; its result arrives in onActivityResult under
                        // REQUEST_CODE_SELECT_MOMENT.
                        if (total == 0) {
                            isNeedSelectMoment = true;
                            BaseActivity.launch(getActivity(), SelectMomentActivity.class, REQUEST_CODE_SELECT_MOMENT);
                        } else {
                            isNeedSelectMoment = false;
                            // Posts are requested before the strip is filled, and that request's
                            // own callback fills the post list and the load-more state.
                            requestMoment(false);
                            JSONArray dataArray = dataObject.optJSONArray("records");
                            if (dataArray != null) {
                                List<MomentModel> items = new ArrayList<>();
                                for (int dataIndex = 0; dataIndex < dataArray.length(); dataIndex++) {
                                    MomentModel model = new MomentModel();
                                    JSONObject jsonObject = dataArray.optJSONObject(dataIndex);
                                    model.setId(jsonObject.optInt("circle_id"));
                                    model.setName(jsonObject.optString("circle_name"));
                                    model.setImage(jsonObject.optString("pic_url"));
                                    items.add(model);
                                }
                                // The strip is rebuilt as a leading entry 0 followed by the
                                // circles; the click listener treats position 0 as a page switch,
                                // not as a circle.
                                followMomentAdapter.clear();
                                followMomentAdapter.add(0);
                                followMomentAdapter.addAll(items);
                            }
                        }
                    } else {
                        if (!AppUtils.isEmptyOrNull(object.optString("msg"))) {
                            errorMsg = object.optString("msg");
                        } else {
                            errorMsg = getString(R.string.time_out);
                        }
                    }
                } catch (JSONException e) {
                    errorMsg = getString(R.string.time_out);
                } finally {
                    // Only the refresh indicator is finished here; requestMoment finishes
                    // load-more.
                    if (!AppUtils.isEmptyOrNull(errorMsg)) {
                        DialogUtils.showToast(getContext(), errorMsg, Toast.LENGTH_SHORT);
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(false);
                        }
                    } else {
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                        }
                    }
                    DialogUtils.cancelLoadingDialog();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (followMomentAdapter == null || !isAdded()) {
                    return;
                }
                errorMsg = getString(R.string.time_out);
                DialogUtils.showToast(getContext(), errorMsg, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh(false);
                }
            }
        }, new RequestParams().toString(), true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in rootView and returned on later calls, so the adapters,
        // listeners and loaded data are built only once for each fragment instance.
        if (rootView != null) {
            clearFocus();
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_dynamic, container, false);
        svDynamic = rootView.findViewById(R.id.svDynamic);
        rvUserFollowMoment = rootView.findViewById(R.id.rvUserFollowMoment);
        rvUserFollowDynamic = rootView.findViewById(R.id.rvUserFollowDynamic);
        postAdapter = new PostAdapter(getContext());
        postAdapter.setOnMoreItemClickListener(new PostAdapter.OnMoreItemClickListener() {
            @Override
            public void onDelete(int position) {
            }

            @Override
            public void onFollow(String id, int type, boolean isFollow) {
                requestFollow(id, type, isFollow);
            }

            @Override
            public void onPostDetail(String postId, int position) {
                // Records the row so that onActivityResult can replace it with the model returned
                // from the detail screen.
                curDetailPostIndex = position;
                PostDetailActivity.launch(getActivity(), postId, REQUEST_CODE_POST_DETAIL);
            }
        });
        rvUserFollowDynamic.setAdapter(postAdapter);
        rvUserFollowDynamic.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Adds 10dp of space above every post row.
        rvUserFollowDynamic.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = AppUtils.dpToPx(getContext(), 10.0f);
            }
        });
        followMomentAdapter = new FollowMomentAdapter(getContext());
        followMomentAdapter.setOnItemClickListener(new FollowMomentAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, int data) {
                // Position 0 is the leading entry added in requestFollowMoment and switches the
                // listener to page 1. Other positions open the H5 page in JSWebViewActivity with
                // the item's data value as userId and type=2.
                if (position == 0) {
                    if (onFragmentSwitchListener != null) {
                        onFragmentSwitchListener.setCurrentItem(1);
                    }
                } else {
                    JSWebViewActivity.launch(getContext(), MainActivity.H5_PAGE_URL + "/circle/homepage-circle?userId=" + data + "&type=2&closeWindow=true");
                }
            }
        });
        rvUserFollowMoment.setAdapter(followMomentAdapter);
        rvUserFollowMoment.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The first circle gets 20dp on the left and every circle gets 20dp on the right, which
        // leaves 20dp at both ends and between items.
        rvUserFollowMoment.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = AppUtils.dpToPx(getContext(), 20.0f);
                }
                outRect.right = AppUtils.dpToPx(getContext(), 20.0f);
            }
        });
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        // Pull-to-refresh reloads the circles, which restarts the posts from page 1; load-more
        // fetches the next post page and appends it.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                requestFollowMoment(false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                requestMoment(true);
            }
        });
        return rootView;
    }

    /**
     * 1. 如果 {@link DynamicFragment#isNeedSelectMoment} 为 {@code false}，调用 {@link #requestFollowMoment(boolean)}
     * <br/>
     * 2. 如果 {@link DynamicFragment#isNeedSelectMoment} 为 {@code true}，启动圈子选择界面，等待结果，如果圈子选择成功，回调中
     * 会调用 {@link #requestFollowMoment(boolean)}
     * <br/>
     * 若上次圈子选择被取消，本次跳过上述逻辑并清除该标记
     */
    public void checkIsShowSelectMoment() {
        if (!intercept) {
            if (isNeedSelectMoment) {
                BaseActivity.launch(getActivity(), SelectMomentActivity.class, REQUEST_CODE_SELECT_MOMENT);
            } else {
                requestFollowMoment(false);
            }
        }
        // The flag is cleared on every call, so a cancelled picker skips only one call.
        this.intercept = false;
    }

    public void clearFocus() {
    }

    @Override
    public void firstInit() {
        // The first load is the only caller that shows the loading dialog.
        requestFollowMoment(true);
    }

    public void setOnFragmentSwitchListener(MomentFragment.OnFragmentSwitchListener listener) {
        onFragmentSwitchListener = listener;
    }

    @Override
    public void onResume() {
        clearFocus();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 21) {
            // 返回成功且尚未初始化时，执行首次加载
            if (resultCode == Activity.RESULT_OK && !isFirst) {
                firstInit();
            }
        } else if (requestCode == REQUEST_CODE_SELECT_MOMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // 用户选择了圈子，继续请求关注后的，动态信息
                isNeedSelectMoment = false;
                requestFollowMoment(false);
            } else {
                // After a cancel, isNeedSelectMoment stays true and intercept is set, so the next
                // checkIsShowSelectMoment call neither reopens the picker nor reloads, and the
                // call after that opens the picker again.
                intercept = true;
            }
        } else if (requestCode == MainActivity.REQUEST_CODE_USER_CENTER) {
            // 从用户中心返回，同步列表中该用户的关注状态
            if (resultCode == Activity.RESULT_OK) {
                // Scans every loaded post by that user. If the first match already has the
                // returned flag, the method ends without redrawing; otherwise each match is
                // changed and the list is redrawn once after the loop.
                String userId = data.getStringExtra(UserCenterActivity.INTENT_USER_ID);
                boolean isFollow = data.getBooleanExtra(UserCenterActivity.INTENT_IS_FOLLOW, false);
                boolean isUpdate = false;
                for (int position = 0; position < postAdapter.getItemCount(); position++) {
                    MomentDetailModel model = (MomentDetailModel) postAdapter.getItem(position);
                    if (model.getUserId().equals(userId)) {
                        if (model.isFollow() == isFollow) {
                            return;
                        } else {
                            model.setFollow(isFollow);
                            isUpdate = true;
                        }
                    }
                }
                if (isUpdate) {
                    postAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == REQUEST_CODE_POST_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                // Puts the model returned by the detail screen into the row recorded in
                // curDetailPostIndex.
                MomentDetailModel model = data.getParcelableExtra(MomentDetailModel.INTENT_MOMENT_DETAIL);
                postAdapter.set(curDetailPostIndex, model);
            }
        }
    }
}

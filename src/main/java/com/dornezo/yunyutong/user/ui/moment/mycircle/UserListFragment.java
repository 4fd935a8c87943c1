/*
 * Shows a paged, pull-to-refresh list of users from whichever endpoint was given through setUrl,
 * and keeps that url in saved instance state so a recreated fragment can still request. Refresh,
 * load-more and firstInit all go through requestUser, which posts page and pageSize, converts each
 * record into a UserModel with follow and fan flags, and replaces or appends the adapter's rows.
 * Paging uses the inherited curPage counter for every gesture: reset to 1 unless appending, and
 * advanced after each success.
 */
package com.dornezo.yunyutong.user.ui.moment.mycircle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.usercenter.UserModel;
import com.dornezo.yunyutong.user.ui.search.UserAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

import api.ApiUrls;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends BaseFragment {
    private ConstraintLayout layoutData;
    private View rootView;
    private RecyclerView rvDataList;
    private RefreshLayout refreshLayout;
    private UserAdapter userAdapter;
    private TextView tvEmpty;
    /**
     * Endpoint for this instance; every request reads it, and the friend-list check compares
     * against it, so it must be set before the first request.
     */
    private String url;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when nothing was set, so a url assigned through setUrl before onCreate
        // wins over the saved one.
        if(url == null && savedInstanceState != null){
            url = savedInstanceState.getString("url");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved because a fragment recreated by the framework comes from the no-argument
        // constructor and never gets setUrl called.
        outState.putString("url", url);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The first inflated view is reused, keeping rows, listeners and paging state across view
        // recreation.
        if(rootView != null){
            return rootView;
        }
        // Same layout as the circle list; no item decoration is added here, so rows have no extra
        // spacing.
        rootView = inflater.inflate(R.layout.fragment_my_circle,container,false);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        rvDataList = rootView.findViewById(R.id.rvDataList);
        layoutData = rootView.findViewById(R.id.layoutData);
        tvEmpty = rootView.findViewById(R.id.tvEmpty);
        userAdapter = new UserAdapter(getContext());
        rvDataList.setAdapter(userAdapter);
        rvDataList.setLayoutManager(new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false));
        // The listeners read the url field when the gesture fires, not when they were created.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestUser(false,false,url);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                requestUser(false,true,url);
            }
        });
        return rootView;
    }

    @Override
    public void firstInit() {
            // Initial load: page 1, replacing any rows, with the loading dialog shown.
            requestUser(true,false,url);
    }

    /**
     * The callers pass the url field; it serves both as the request target and to detect the
     * friend endpoint.
     */
    private void requestUser(final boolean isShowProgress, final boolean isLoadMore, String url){
        if(isShowProgress) DialogUtils.showLoadingDialog(getContext(),R.string.waiting,false);
        // Reset before the params are built below, so a refresh asks for page 1.
        if(!isLoadMore) curPage = 1;
        ApiClient.send(url, new MainLooperHandler(){
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")){
                            JSONObject jsonData = json.optJSONObject("data");
                            if(jsonData != null){

                                JSONArray jsonArray = jsonData.optJSONArray("records");
                                if(jsonArray != null){
                                    List<UserModel> list = new ArrayList<>();
                                    for(int i=0;i<jsonArray.length();i++){
                                        JSONObject consult = jsonArray.optJSONObject(i);
                                        UserModel model = new UserModel();
                                        model.setId(consult.optString("user_id"));
                                        model.setName(consult.optString("nick_name"));
                                        model.setAvatar(consult.optString("user_icon"));
                                        // Both flags come from id fields read with a default of
                                        // -1: any value other than -1 sets the flag. Example:
                                        // current_follow_this_id 42 sets follow to true, while a
                                        // missing this_follow_current_id leaves fans false.
                                        model.setFollow(consult.optInt("current_follow_this_id",-1) != -1);
                                        model.setFans(consult.optInt("this_follow_current_id",-1) != -1);
                                        model.setType(consult.optInt("user_type"));
                                        // For the friend endpoint both flags are forced true,
                                        // overriding the id checks above.
                                        if(url.equals(ApiUrls.homepageMyFriendPageUrl)){
                                            model.setFans(true);
                                            model.setFollow(true);
                                        }
                                        list.add(model);
                                    }
                                    if(isLoadMore){
                                        userAdapter.addAll(list);
                                    }else{
                                        userAdapter.reset(list);
                                    }

                                }

                                // Example: with pages = 2, page 1 leaves load-more enabled and
                                // curPage becomes 2; page 2 sets no-more-data and curPage becomes
                                // 3. A missing pages value reads as 0 and ends paging at once.
                                if(curPage >= jsonData.optInt("pages")){
                                    refreshLayout.setNoMoreData(true);
                                }else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                curPage++;
                            }

                            // The empty state follows the adapter's total row count, not just the
                            // page just received.
                            if(userAdapter.getItemCount() > 0){
                                layoutData.setBackgroundColor(layoutData.getResources().getColor(R.color.colorBackground));
                                rvDataList.setVisibility(View.VISIBLE);
                                tvEmpty.setVisibility(View.GONE);
                            }else {
                                layoutData.setBackgroundColor(layoutData.getResources().getColor(R.color.white));
                                rvDataList.setVisibility(View.GONE);
                                tvEmpty.setVisibility(View.VISIBLE);
                            }
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                    } else {
                            // A false success flag keeps the existing rows and paging state; the
                            // server msg is shown when non-empty, otherwise the timeout string.
                            refreshLayout.finishRefresh(false);
                            refreshLayout.finishLoadMore(false);
                            if(!AppUtils.isEmptyOrNull(json.optString("msg"))){
                                DialogUtils.showToast(getContext(),json.optString("msg"),Toast.LENGTH_SHORT);
                            }else{
                                DialogUtils.showToast(getContext(),R.string.time_out,Toast.LENGTH_SHORT);
                            }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is reported like a timeout, and both indicators close as
                    // failed.
                    DialogUtils.showToast(getContext(),R.string.time_out,Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                }finally {
                    // Runs after either branch and after a parse error, so the dialog is dismissed
                    // on every path through onSuccess.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String content) {
                // A network failure leaves curPage unchanged, so the next load-more retries the
                // same page.
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(),R.string.time_out,Toast.LENGTH_SHORT);
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        },new RequestParams(new HttpParam[]{
                new HttpParam("page", curPage),
                new HttpParam("pageSize", pageSize)
        }).toString(),true);
    }

    /**
     * Call before the fragment makes its first request; onCreate keeps a value set here instead of
     * the saved one.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}

/*
 * Shows the circles the user follows as a paged, pull-to-refresh list. onCreateView inflates the
 * view once and wires the refresh and load-more gestures to requestMyCircle, which firstInit also
 * calls with the loading dialog shown. requestMyCircle posts page and pageSize to the
 * follow-circle endpoint, turns each record into a MomentModel marked as followed, and either
 * replaces or appends the adapter's rows. The inherited curPage counter is shared by all three
 * callers: it is reset to 1 for any non-append request and advanced after each successful page.
 */
package com.dornezo.yunyutong.user.ui.moment.mycircle;

import android.graphics.Rect;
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
import com.dornezo.yunyutong.user.ui.moment.category.MomentAdapter;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentModel;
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

public class FollowCircleFragment extends BaseFragment {
    /**
     * Container whose background is colorBackground while rows exist and white while the empty
     * message shows.
     */
    private ConstraintLayout layoutData;
    private View rootView;
    private RecyclerView rvDataList;
    private RefreshLayout refreshLayout;
    private MomentAdapter momentAdapter;
    private TextView tvEmpty;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The first inflated view is reused, so the adapter's rows, the listeners and the paging
        // state survive a later view request instead of being rebuilt.
        if(rootView != null){
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_my_circle,container,false);
        rvDataList = rootView.findViewById(R.id.rvDataList);
        tvEmpty = rootView.findViewById(R.id.tvEmpty);
        layoutData = rootView.findViewById(R.id.layoutData);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        // Load-more appends the next page; pull-to-refresh (below) restarts at page 1 and replaces
        // the rows.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                requestMyCircle(false,true);
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestMyCircle(false,false);
            }
        });
        momentAdapter = new MomentAdapter(getContext());
        rvDataList.setAdapter(momentAdapter);
        rvDataList.setLayoutManager(new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false));
        // Only the item at adapter position 0 gets a 19dp top gap, and every item gets a 25dp
        // bottom gap, so consecutive cards sit 25dp apart.
        rvDataList.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                 if(parent.getChildAdapterPosition(view) == 0){
                     outRect.top = AppUtils.dpToPx(getContext(),19f);
                 }
                outRect.bottom = AppUtils.dpToPx(getContext(),25f);
            }
        });
        return rootView;
    }

    @Override
    public void firstInit() {
        // Initial load: page 1, replacing any rows, with the loading dialog shown.
        requestMyCircle(true,false);
    }

    /**
     * isShowProgress only controls the modal dialog; isLoadMore chooses between appending the next
     * page and restarting from page 1. The request params read curPage when this method runs, so
     * the reset below must happen before the send call.
     */
    private void requestMyCircle(final boolean isShowProgress, final boolean isLoadMore){
        if(isShowProgress) DialogUtils.showLoadingDialog(getContext(),R.string.waiting);
        // Refresh and first load restart at page 1; load-more keeps the page number advanced by
        // the previous success.
        if(!isLoadMore) curPage = 1;
        ApiClient.send(ApiUrls.homepageFollowCirclePageUrl, new MainLooperHandler(){
            @Override
            public void onSuccess(String content) {
                try {
                    // Any parse failure lands in the JSONException branch, which shows the timeout
                    // toast and ends both refresh indicators as failed.
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")){
                            JSONObject jsonData = json.optJSONObject("data");
                            if(jsonData != null){

                                // A missing records array leaves the adapter untouched, but the
                                // page counter still advances below.
                                JSONArray jsonArray = jsonData.optJSONArray("records");
                                if(jsonArray != null){
                                    List<MomentModel> list = new ArrayList<>();
                                    for(int i=0;i<jsonArray.length();i++){
                                        JSONObject consult = jsonArray.optJSONObject(i);
                                        MomentModel model = new MomentModel();
                                        model.setId(consult.optInt("circle_id"));
                                        model.setName(consult.optString("circle_name"));
                                        model.setImage(consult.optString("pic_url"));
                                        // Every row is marked as followed regardless of the
                                        // record's content.
                                        model.setFollow(true);
                                        model.setBrowseCount(consult.optInt("browse_count"));
                                        model.setPostCount(consult.optInt("post_count"));
                                        list.add(model);
                                    }
                                    if(isLoadMore){
                                        momentAdapter.addAll(list);
                                    }else{
                                        momentAdapter.reset(list);
                                    }
                                }
                                // Example: with pages = 3, the success for page 3 sets
                                // no-more-data and curPage becomes 4; a later refresh resets it to
                                // 1. A missing pages value reads as 0, so no more data is flagged
                                // at once.
                                if(curPage >= jsonData.optInt("pages")){
                                    refreshLayout.setNoMoreData(true);
                                }else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                curPage++;
                            }
                            // The empty state is decided from the adapter's total, so an empty
                            // appended page after earlier rows still shows the list.
                            if(momentAdapter.getItemCount() > 0){
                                layoutData.setBackgroundColor(getResources().getColor(R.color.colorBackground));
                                rvDataList.setVisibility(View.VISIBLE);
                                tvEmpty.setVisibility(View.GONE);
                            }else {
                                layoutData.setBackgroundColor(getResources().getColor(R.color.white));
                                rvDataList.setVisibility(View.GONE);
                                tvEmpty.setVisibility(View.VISIBLE);
                            }
                            // The handler does not track which gesture started the request, so it
                            // closes both indicators.
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                    } else {
                            refreshLayout.finishRefresh(false);
                            refreshLayout.finishLoadMore(false);
                            if(!AppUtils.isEmptyOrNull(json.optString("msg"))){
                                DialogUtils.showToast(getContext(),json.optString("msg"),Toast.LENGTH_SHORT);
                            }else{
                                DialogUtils.showToast(getContext(),R.string.time_out,Toast.LENGTH_SHORT);
                            }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(),R.string.time_out,Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                }finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String content) {
                // A transport failure leaves curPage unchanged, so the next load-more asks for the
                // same page again.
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
}

/*
 * Shows the user's feedback history as a chat-like list fetched page by page. requestHistory sends
 * curPage and pageSize and turns each record into a question entry, plus a reply entry when
 * reply_status is 1. It then either replaces the list (isAdd false, page reset to 1) or puts the
 * new entries in front of the existing ones. After each successful response, curPage advances and
 * load-more stays enabled only while more pages remain. Pull-to-refresh reloads from page 1
 * without the loading dialog.
 */
package com.dornezo.yunyutong.user.ui.feedback;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import api.ApiUrls;
import app.model.MessageGroup;
import app.user.UserInfo;


import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

public class FeedbackHistoryActivity extends BaseActivity {

    private RefreshLayout refreshLayout;
    private RecyclerView rvHistory;
    private DialogAdapter dialogAdapter;

    private void initView() {
        setContentView(R.layout.activity_feedback_history);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshLayout = findViewById(R.id.refreshLayout);
        rvHistory = findViewById(R.id.rvHistory);
        // A refresh passes isAdd false, which resets curPage to 1 and replaces the list instead of
        // prepending.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                requestHistory(false, false);
            }
        });

        dialogAdapter = new DialogAdapter(this);
        rvHistory.setAdapter(dialogAdapter);
        ViewUtils.setupLinearLayoutManager(1, false, rvHistory);

        rvHistory.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect rect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(rect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    rect.top = AppUtils.dpToPx(FeedbackHistoryActivity.this, 25.0f);
                }
                rect.bottom = AppUtils.dpToPx(FeedbackHistoryActivity.this, 25.0f);
            }
        });
    }

    /**
     * isLoading shows the blocking loading dialog. isAdd keeps curPage and prepends the parsed
     * entries instead of resetting to page 1 and replacing the list. The page number is read when
     * the request is built, before curPage++ runs in the success callback.
     */
    private void requestHistory(boolean isLoading, final boolean isAdd) {
        if (isLoading) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }
        if (!isAdd) {
            curPage = 1;
        }
        ApiClient.send(ApiUrls.feedbackPageUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(FeedbackHistoryActivity.this, Gravity.NO_GRAVITY, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                // Both indicators are finished as failed, so whichever one is running stops.
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject resJso = new LenientJsonObject(content);
                    if (resJso.optBoolean("success")) {
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        } else {
                            // Returning here still reaches the finally block, so the loading
                            // dialog is dismissed.
                            return;
                        }
                        JSONObject dataObj = resJso.optJSONObject("data");
                        if (dataObj != null) {
                            JSONArray records = dataObj.optJSONArray("records");
                            if (records != null) {
                                List<MessageGroup> list = new ArrayList<>();
                                // Starts at 0 for each page, so the first entry of a page is
                                // compared with time 0 and shows its time whenever its create_time
                                // is above 600000.
                                long lastCreateTime = 0;
                                for(int i = 0; i < records.length(); i++) {
                                    JSONObject item = records.optJSONObject(i);
                                    MessageGroup askGroup = new MessageGroup();
                                    // Question entries take the current user's phone from UserInfo
                                    // as their name; reply entries get no name.
                                    askGroup.name = UserInfo.getInstance().phone;
                                    askGroup.content = item.optString("content");
                                    askGroup.createdAt = item.optLong("create_time");
                                    askGroup.feedbackType = item.optInt("feedback_type");
                                    JSONArray imageArray = item.optJSONArray("image_list");
                                    List<String> listImage = new ArrayList<>();
                                    for(int j = 0; imageArray != null && j < imageArray.length(); j++) {
                                        listImage.add(imageArray.optString(j));
                                    }
                                    askGroup.imageList = listImage;
                                    askGroup.isAsk = true;
                                    list.add(askGroup);
                                    // Mark entries more than ten minutes after the previous one
                                    if(askGroup.createdAt - lastCreateTime > 600000) {
                                        askGroup.showTime = true;
                                    }
                                    lastCreateTime = askGroup.createdAt;
                                    if(item.optInt("reply_status") == 1) {
                                        MessageGroup replyGroup = new MessageGroup();
                                        replyGroup.content = item.optString("reply_content");
                                        replyGroup.createdAt = item.optLong("reply_time");
                                        replyGroup.isAsk = false;
                                        list.add(replyGroup);
                                        // The reply is compared with its own question. A question
                                        // at 1,000,000 and a reply at 1,700,000 differ by 700,000,
                                        // so the reply shows its time, while a reply at 1,300,000
                                        // would not.
                                        if(replyGroup.createdAt - lastCreateTime > 600000) {
                                            replyGroup.showTime = true;
                                        }
                                        lastCreateTime = replyGroup.createdAt;
                                    }
                                }
                                // With isAdd, the new page goes in front of what is already shown,
                                // so entries loaded earlier move down; either way the list scrolls
                                // to its last item.
                                if(isAdd) {
                                    dialogAdapter.addAll(0, list);
                                } else {
                                    dialogAdapter.reset(list);
                                }
                                rvHistory.scrollToPosition(dialogAdapter.getItemCount() - 1);
                            }
                        }
                        // The page check below overwrites this setting, so load-more ends up
                        // enabled only when data is present and curPage is below pages. For
                        // example, pages 3 with curPage 1 enables it, and curPage then becomes 2.
                        if (dialogAdapter.getItemCount() == 0) {
                            refreshLayout.setEnableLoadMore(false);
                        } else {
                            refreshLayout.setEnableLoadMore(true);
                        }
                        if (dataObj == null || curPage >= dataObj.optInt("pages")) {
                            refreshLayout.setEnableLoadMore(false);
                        } else {
                            refreshLayout.setEnableLoadMore(true);
                        }
                        // Advances after every successful response, including a refresh, which
                        // leaves curPage at 2 ready for the next page.
                        curPage++;
                    } else {
                        if (!TextUtils.isEmpty(resJso.optString("msg"))) {
                            DialogUtils.showToast(FeedbackHistoryActivity.this, resJso.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(FeedbackHistoryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(FeedbackHistoryActivity.this, Gravity.NO_GRAVITY, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam[]{new HttpParam("page", curPage), new HttpParam("pageSize", pageSize)}).toString(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first request because requestHistory sends pageSize. The first load shows
        // the dialog and passes isAdd true, so curPage is not reset and the entries are added to
        // the empty list.
        this.pageSize = 30;
        initView();
        requestHistory(true, true);
    }
}

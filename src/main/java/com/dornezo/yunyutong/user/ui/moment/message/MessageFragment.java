/*
 * Shows the current user's messages as a paged, pull-to-refresh list backed by MessageAdapter.
 * requestMessage fetches one page at a time. Pull-to-refresh and firstInit restart at page 1 and
 * replace the rows, while load-more asks for the next page and appends it. Each successful page
 * sets the no-more-data flag from the server's page count and toggles between the list and the
 * empty text. A matching activity result reloads from page 1.
 */
package com.dornezo.yunyutong.user.ui.moment.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends BaseFragment {

    private View rootView;
    private RecyclerView rvMessage;
    private TextView tvMessageNull;
    private MessageAdapter messageAdapter;
    private RefreshLayout refreshLayout;

    /**
     * isShowLoading puts up the waiting dialog, and isAdd chooses appending the next page over
     * replacing the rows from page 1.
     */
    private void requestMessage(boolean isShowLoading, final boolean isAdd) {
        if (isShowLoading) {
            DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        }
        // curPage is reset before send() so that the request parameters, which are built when send
        // is called, already carry page 1.
        if (!isAdd) {
            curPage = 1;
        }
        ApiClient.send(ApiUrls.personalMsgListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject obj = new LenientJsonObject(data);
                    if (obj.optBoolean("success")) {
                        // Stops both the refresh and the load-more animation, whichever one
                        // started this request.
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                        JSONObject page = obj.optJSONObject("data");
                        if (page != null) {
                            JSONArray array = page.optJSONArray("records");
                            // A missing or empty records array changes no rows, so a refresh that
                            // returns nothing keeps the rows shown before.
                            if (array != null && array.length() > 0) {
                                List<MessageModel> list = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    MessageModel messageModel = new MessageModel();
                                    JSONObject item = array.optJSONObject(i);
                                    messageModel.setUserName(item.optString("user_nick"));
                                    messageModel.setContent(item.optString("content"));
                                    messageModel.setMessageTime(item.optLong("msg_time"));
                                    messageModel.setMessageTimeText(item.optString("msg_time_text"));
                                    messageModel.setMessageType(item.optInt("message_type"));
                                    // A read_status of 1 marks the row as read, and any other
                                    // value leaves the unread dot.
                                    messageModel.setRead(item.optInt("read_status") == 1);
                                    messageModel.setToUserId(item.optString("to_user_id"));
                                    messageModel.setUserAvatar(item.optString("user_icon"));
                                    list.add(messageModel);
                                }
                                if (isAdd) {
                                    messageAdapter.addAll(list);
                                } else {
                                    messageAdapter.reset(list);
                                }
                            }
                            // Compares the page just received with the server's total page count,
                            // then advances curPage. For example, with pages = 3, page 1 allows
                            // more data and curPage becomes 2. After page 3 arrives, 3 < 3 fails,
                            // no-more-data is set and curPage becomes 4.
                            if (curPage < page.optInt("pages")) {
                                refreshLayout.setNoMoreData(false);
                            } else {
                                refreshLayout.setNoMoreData(true);
                            }
                            curPage++;
                        }
                        // Shows the list if the adapter holds any rows after this page, and
                        // otherwise the empty text.
                        if (messageAdapter.getItemCount() > 0) {
                            rvMessage.setVisibility(View.VISIBLE);
                            tvMessageNull.setVisibility(View.GONE);
                        } else {
                            rvMessage.setVisibility(View.GONE);
                            tvMessageNull.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // On a rejected response both animations end as failed, and the server's
                        // msg or the time-out text is toasted.
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                        if (!TextUtils.isEmpty(obj.optString("msg"))) {
                            DialogUtils.showToast(getContext(), obj.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Closes the dialog on every onSuccess outcome, and also runs when
                    // isShowLoading was false.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errorResponse) {
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                }
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(new HttpParam("page", curPage), new HttpParam("pageSize", pageSize)).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the activity started with request code 21 returns RESULT_OK, the list reloads from
        // page 1 with the loading dialog, but only while isFirst is false.
        if (requestCode == 21) {
            if (resultCode == Activity.RESULT_OK) {
                if (!isFirst) {
                    firstInit();
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its adapter are built once and returned again on later calls, so the rows
        // and the page state outlast a recreated view.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_message, container, false);
        rvMessage = rootView.findViewById(R.id.rvMessage);
        tvMessageNull = rootView.findViewById(R.id.tvMessageNull);
        messageAdapter = new MessageAdapter(getContext());
        rvMessage.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvMessage.setAdapter(messageAdapter);
        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // Pull-to-refresh reloads page 1 without the dialog, and load-more appends the next page
        // without it.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                requestMessage(false, false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                requestMessage(false, true);
            }
        });
        return rootView;
    }

    @Override
    public void firstInit() {
        requestMessage(true, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

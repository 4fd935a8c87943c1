/*
 * Shows the user's message list with pull-to-refresh and paging, and tracks which messages are
 * still unread. onCreate makes the unread-id list, builds the views and loads page one with a
 * loading dialog. requestMessage fetches one page, turns each record into a MessageModel for
 * MessageAdapter, and adds every unread message's id to listUnreadMessage. A pull-to-refresh first
 * sends those ids to the read endpoint through readMessage, which then reloads page one. On back,
 * the ids still in the list go back to the caller as the activity result.
 */
package com.dornezo.yunyutong.user.ui.account;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;


import api.ApiUrls;
import app.model.MessageModel;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import util.ViewUtils;

public class MessageActivity extends BaseActivity {
    /**
     * Extra key under which onBackPressed puts the unread-id list in the result intent.
     */
    public static String INTENT_UNREAD_MESSAGE = "intent_unread_message";
    private TextView tvMessageNull;
    private RefreshLayout refreshLayout;
    private RecyclerView rvMessage;
    private MessageAdapter messageAdapter;
    /**
     * Ids of messages that came back with read_status other than 1; filled while pages are parsed
     * and emptied only after the read call succeeds.
     */
    private ArrayList<Integer> listUnreadMessage;

    private void initView() {
        setContentView(R.layout.activity_message);
        ((TitleBar) findViewById(R.id.title_bar))
                .setLeftClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();

                    }
                });
        tvMessageNull = findViewById(R.id.tvMessageNull);
        refreshLayout = findViewById(R.id.refreshLayout);
        rvMessage = findViewById(R.id.rvMessage);
        messageAdapter = new MessageAdapter(this);
        rvMessage.setAdapter(messageAdapter);
        ViewUtils.setupLinearLayoutManager(1, false,
                rvMessage);
        // Adds 14.5dp above the first item only, and 10dp below every item, including the last.
        rvMessage.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = AppUtils.dpToPx(MessageActivity.this, 14.5f);
                }
                outRect.bottom = AppUtils.dpToPx(MessageActivity.this, 10);
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Unread ids are marked read before reloading, so a refresh both clears the
                // server-side unread state and shows the updated list.
                if (listUnreadMessage.size() > 0) {
                    readMessage();
                } else {
                    requestMessage(false, false);
                }
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                requestMessage(false, true);
            }
        });

    }

    /**
     * Posts all collected unread ids to the read endpoint, then always reloads page one without a
     * dialog, whether the call succeeds, fails or returns bad JSON.
     */
    private void readMessage() {

        // Nothing to mark, so no request and no reload; the refresh listener only calls this when
        // the list is non-empty.
        if (listUnreadMessage.size() == 0) {
            return;
        }
        // The request body is a JSON array of plain ints, e.g. [12, 15, 20].
        JSONArray array = new JSONArray();
        for (Integer id : listUnreadMessage) {
            array.put(id.intValue());
        }
        ApiClient.send(ApiUrls.messageReadUrl, new MainLooperHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                requestMessage(false, false);

            }

            @Override
            public void onSuccess(String content) {

                try {
                    JSONObject object = new LenientJsonObject(content);
                    boolean success = object.optBoolean("success");
                    if (success) {
                        // The ids are dropped only on success; on failure they stay and are sent
                        // again on the next refresh.
                        if (listUnreadMessage != null)
                            listUnreadMessage.clear();
                        //刷新接口
                        requestMessage(false, false);
                        return;
                    }

                } catch (JSONException e) {
                }
                requestMessage(false, false);

            }
        }, new RequestParams(array, true).toString(), true);

    }

    /**
     * Loads one page into the adapter. show controls the loading dialog; isNext appends the next
     * page, and otherwise curPage is reset to 1 and the adapter's contents are replaced.
     */
    private void requestMessage(boolean show, final boolean isNext) {
        if (show) {
            DialogUtils.showLoadingDialog(this,
                    R.string.waiting);
        }
        if (!isNext) {
            curPage = 1;
        }
        ApiClient.send(ApiUrls.messagePageUrl, new MainLooperHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    // Returns early if the views are gone; the finally block still closes the
                    // loading dialog.
                    if (refreshLayout == null) {
                        return;

                    }
                    JSONObject object = new LenientJsonObject(content);
                    boolean success = object.optBoolean("success");
                    if (success) {
                        JSONObject data = object.optJSONObject("data");
                        if (data != null) {
                            JSONArray array = data.optJSONArray("records");
                            if (array != null) {
                                ArrayList<MessageModel> list = new ArrayList<MessageModel>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject item = array.optJSONObject(i);
                                    if (item != null) {
                                        MessageModel model = new MessageModel();
                                        model.messageId = item.optInt("message_id");
                                        model.title = item.optString("message_title");
                                        model.content = item.optString("message_content");
                                        model.messageType = item.optInt("message_type");
                                        model.read = item.optInt("read_status") == 1;
                                        model.timeText = item.optString("time_text");
                                        model.pageMark = item.optString("page_mark");
                                        model.targetId = item.optString("target_id");
                                        // Every unread record on every loaded page adds its id
                                        // here, so the list grows with each page and with each
                                        // reload.
                                        if (!model.read) {
                                            listUnreadMessage.add(model.messageId);
                                        }
                                        list.add(model);
                                    }
                                }

                                // Load-more appends to the rows already shown, while a first load
                                // or refresh replaces them.
                                if (isNext) {
                                    messageAdapter.addAll(list);
                                } else {
                                    messageAdapter.reset(list);
                                }
                                // curPage is the page just received, checked against the total
                                // page count. With pages=3, the first load has 1>=3 false and
                                // leaves more data, then curPage becomes 2; loading page 3 gives
                                // 3>=3, which turns load-more off, and curPage becomes 4.
                                if (curPage >= data.optInt("pages")) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                curPage++;

                            }
                            // The empty-state text is shown instead of the list whenever the
                            // adapter holds no rows, including after a refresh that returns none.
                            if (messageAdapter.getItemCount() > 0) {
                                tvMessageNull.setVisibility(
                                        View.GONE);
                                rvMessage.setVisibility(
                                        View.VISIBLE);
                            } else {
                                tvMessageNull.setVisibility(View.VISIBLE);
                                rvMessage.setVisibility(View.GONE);
                            }
                        }
                        // Both finish calls are made because this one callback serves both the
                        // refresh and the load-more gestures.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    } else {

                        // The server's msg is shown when present; otherwise the generic time_out
                        // string is used.
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(MessageActivity.this,
                                    object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(MessageActivity.this,
                                    R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }

                } catch (JSONException e) {
                    DialogUtils.showToast(MessageActivity.this,
                            R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {

                    // Runs on every onSuccess exit, so the dialog opened when show is true is
                    // always closed.
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam("page", curPage),
                new HttpParam("pageSize", pageSize)).toString(), true);
    }

    /**
     * Always returns RESULT_OK with whatever unread ids are still held; the title bar's back
     * button calls this too.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putIntegerArrayListExtra(INTENT_UNREAD_MESSAGE, listUnreadMessage);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initView and the first request because both the refresh listener and the
        // page parser read it.
        listUnreadMessage = new ArrayList<>();
        initView();
        requestMessage(true, false);

    }

}

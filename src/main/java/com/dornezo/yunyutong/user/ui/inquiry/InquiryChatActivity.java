/*
 * Shows the chat screen for one inquiry, built around a ChatFragment embedded in the layout.
 * onCreate reads an InquiryModel from the intent, binds the views, then requests the inquiry's
 * full details. The response fills the shared inquiryModel and may pin the opening question as a
 * top message. Only after that does refreshView set the fragment's URLs, topic and send listener,
 * and set the bottom area by a status code. Each successful send lowers the remaining consult
 * count, and refreshBottomMenu warns or locks input as the count reaches one or zero.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ChatFragment;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.model.Article;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.RequestParams;
import util.SpanUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InquiryChatActivity extends BaseActivity {

    private ChatFragment chatFragment;
    private TitleBar titleBar;
    private TextView tvTips;
    private ImageView ivFinishInquiry;
    private InquiryModel inquiryModel;

    /**
     * Request code for CommentActivity, matched in onActivityResult.
     */
    private int REQUEST_CODE_COMMENT = 0x1005;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both launch methods store the model under this key. The id-only launch sets nothing but
        // the id, so every other field depends on requestDetail.
        inquiryModel = getIntent().getParcelableExtra("intent_inquiry_model");
        initView();
        // initView must run first, because requestDetail's callbacks use chatFragment, tvTips and
        // ivFinishInquiry.
        requestDetail();
    }

    private void initView() {
        setContentView(R.layout.activity_inquiry_chat);
        chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvTips = (TextView) findViewById(R.id.tvTips);
        ivFinishInquiry = (ImageView) findViewById(R.id.ivFinishInquiry);
        ivFinishInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The finish request runs only after the user confirms in the dialog; cancel just
                // dismisses it.
                DialogUtils.showAlertDialog(InquiryChatActivity.this, getString(R.string.finish_inquiry_tips), "",
                        getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestFinishInquiry();
                            }
                        }, getString(R.string.cancel));
            }
        });
    }

    /**
     * Called after a successful send, once the count has already been lowered. Exactly 1 left
     * shows an alert. Zero or below hides the input and shows the used-up tip. Two or more changes
     * nothing.
     */
    private void refreshBottomMenu() {
        if (inquiryModel.getLastInquiryCount() == 1) {
            //剩余最后一个问诊券
            DialogUtils.showAlertDialog(this, getString(R.string.inquiry_count_last_one));
        } else if (inquiryModel.getLastInquiryCount() <= 0) {
            //次数用完
            chatFragment.hideEdit();
            tvTips.setVisibility(View.VISIBLE);
            tvTips.setTextColor(getResources().getColor(R.color.color_exception));
            tvTips.setText(getString(R.string.your_inquiry_use_up));
        }
    }

    private void refreshView() {
        // Any other type leaves the title as the layout set it.
        if (inquiryModel.getType() == 0) {
            titleBar.setTitleText(R.string.pic_inquiry);
        } else if (inquiryModel.getType() == 1) {
            titleBar.setTitleText(R.string.tel_inquiry);
        }

        // One param list is shared by the read, send and history URLs, so all three requests carry
        // the same inquiry_id.
        ArrayList<HttpParam> params = new ArrayList<>();
        params.add(new HttpParam("inquiry_id", inquiryModel.getId()));
        chatFragment.setReadUrl(ApiUrls.inquiryChatReadUrl, params);
        chatFragment.setSendUrl(ApiUrls.inquiryChatSendUrl, params);
        chatFragment.setHistoryUrl(ApiUrls.inquiryChatRecordUrl, params);

        chatFragment.setId(inquiryModel.getId());
        chatFragment.setOnItemClickListener(new ChatFragment.OnItemClickListener() {
            @Override
            public void onAvatarClick() {
            }

            @Override
            public void onGuideClick() {
            }

            @Override
            public void onSendSuccess() {
                //计算剩余问诊次数
                if (inquiryModel.getLastInquiryCount() <= 0) {
                    return;
                }
                inquiryModel.setLastInquiryCount(inquiryModel.getLastInquiryCount() - 1);

                refreshBottomMenu();
            }

            @Override
            public void onSendFailed() {
            }
        });

        // For an id of 42 the topic is "/inquiry/42".
        String topic = "/inquiry/" + inquiryModel.getId();
        chatFragment.setTopic(topic);

        // Voice sending is hidden for every inquiry, before the bottom status is checked.
        chatFragment.hideSendVoice();
        //用户端问诊底部展示的界面状态 0：评论按钮，1: 评论文字，2：隐藏区域，3：您问诊次数用完了4:已取消。
        if (inquiryModel.getBottomShowStatus() == 0) {//底部是评论按钮
            chatFragment.hideEdit();
        } else if (inquiryModel.getBottomShowStatus() == 1) {//底部是评论文字
            chatFragment.hideEdit();
            tvTips.setVisibility(View.VISIBLE);
            SpannableString ssOne= new SpannableString("本次问诊已结束！");
            tvTips.setText(ssOne);
            SpannableString ssTwo = new SpannableString("去评价");
            SpanUtils.setTextStyle(ssTwo, getResources().getColor(R.color.pink), InquiryChatActivity.this, 0, false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The comment screen's result comes back to onActivityResult under
                    // REQUEST_CODE_COMMENT.
                    CommentActivity.launch(InquiryChatActivity.this,inquiryModel.getId(),REQUEST_CODE_COMMENT);
                }
            });
            tvTips.append(ssTwo);
            // LinkMovementMethod lets the TextView pass taps on its text to clickable spans.
            tvTips.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (inquiryModel.getBottomShowStatus() == 3) {//问诊次数用完
            chatFragment.hideEdit();
            tvTips.setVisibility(View.VISIBLE);
            tvTips.setTextColor(getResources().getColor(R.color.color_exception));
            tvTips.setText(getString(R.string.your_inquiry_use_up));
        } else if (inquiryModel.getBottomShowStatus() == 4) {
            chatFragment.hideEdit();
            tvTips.setVisibility(View.VISIBLE);
            SpannableString ssOne= new SpannableString("本次问诊已取消！");
            tvTips.setText(ssOne);
            SpannableString ssTwo = new SpannableString("再次提问");
            SpanUtils.setTextStyle(ssTwo, getResources().getColor(R.color.pink), InquiryChatActivity.this, 0, false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This result code tells the caller to go to the inquiry home. The close still
                    // goes through onBackPressed, which asks the fragment first.
                    setResult(MyInquiryActivity.RESULT_GO_INQUIRY_HOME);
                    onBackPressed();
                }
            });
            tvTips.append(ssTwo);
            tvTips.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void requestDetail() {
        ApiClient.send(ApiUrls.inquiryFullQueryUrl, new HttpCallback() {
            @Override
            public void onSuccess(String responseInfo) {
                // The response is dropped if the activity is already finishing.
                if (isFinishing()) return;
                try {
                    JSONObject jsonObject = new LenientJsonObject(responseInfo);
                    // When success is false, nothing is updated and refreshView is not called.
                    // When success is true but data is missing, refreshView still runs with the
                    // model as it was launched.
                    if (jsonObject.optBoolean("success")) {
                        JSONObject jsonData = jsonObject.optJSONObject("data");
                        if (null != jsonData) {
                            // These values overwrite the intent's fields. refreshView reads the
                            // type, bottom status and count, and the top card reads the type and
                            // phone.
                            inquiryModel.setType(jsonData.optInt("inquiry_type"));
                            inquiryModel.setUserName(jsonData.optString("doctor_name"));
                            inquiryModel.setBottomShowStatus(jsonData.optInt("bottom_show_status"));//底部状态
                            inquiryModel.setLastInquiryCount(jsonData.optInt("user_current_can_ask_count"));//剩余问诊次数
                            inquiryModel.setPhoneNum(jsonData.optString("user_mobile"));
                            if (jsonData.optBoolean("show_finish_btn")) {
                                ivFinishInquiry.setVisibility(View.VISIBLE);
                            } else {
                                ivFinishInquiry.setVisibility(View.GONE);
                            }

                            //top card
                            if (!AppUtils.isEmptyOrNull(jsonData.optString("content"))) {
                                Article article = new Article();
                                article.id = jsonData.optString("id");
                                article.userIcon = jsonData.optString("user_icon");
                                article.content = jsonData.optString("content");
                                article.timestamp = jsonData.optLong("create_time");
                                article.state = 0;

                                //nice images
                                ArrayList<String> listThumbUrls = new ArrayList<>();
                                ArrayList<String> listImageUrls = new ArrayList<>();
                                JSONArray jsonArray = jsonData.optJSONArray("imageList");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Thumbnails and full images are added in step, so index i
                                        // in both lists refers to the same image.
                                        JSONObject jo = jsonArray.optJSONObject(i);
                                        listThumbUrls.add(jo.optString("thumb_url"));
                                        listImageUrls.add(jo.optString("image_url"));
                                    }
                                }
                                // Images with text give message type 4 with views 1, images alone
                                // give 1, and text alone gives 0. For example, two images plus
                                // text give type 4.
                                if (listImageUrls.size() > 0 && !TextUtils.isEmpty(article.content)) {
                                    //左文右图
                                    article.messageType = 4;
                                    article.views = 1;
                                } else if (listImageUrls.size() > 0) {
                                    //一行一图
                                    article.messageType = 1;
                                } else {
                                    //文字
                                    article.messageType = 0;
                                }
                                article.imageUrls = listImageUrls;
                                article.thumbUrls = listThumbUrls;
                                article.pinned = true;
                                article.isSent = true;
                                // featured marks phone consults (type 1). The phone number and
                                // inquiry id travel with the pinned card.
                                article.featured = inquiryModel.getType() == 1;
                                article.phoneNum = inquiryModel.getPhoneNum();
                                article.inquiryId = inquiryModel.getId();
                                chatFragment.setTopMessage(article);
                            }
                            chatFragment.setAvatar(jsonData.optString("user_icon"));//发送信息时上传的头像
                            jsonData.optJSONObject("user_inquiry_info");
                        }
                        // Runs after the model is filled, so the title, URLs and bottom status use
                        // the server's values.
                        refreshView();
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(InquiryChatActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // The finally block cancels the loading dialog whether parsing succeeds or
                    // throws.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String msg) {
                DialogUtils.cancelLoadingDialog();
                // The dialog is cancelled before the finishing check, so it is closed even when
                // the activity is going away.
                if (isFinishing()) return;
                DialogUtils.showToast(InquiryChatActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(inquiryModel.getId(), true).toString(), true);
    }

    private void requestFinishInquiry() {
        // This dialog is cancelled on every callback path, either in finally or in onFailure.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.inquiryMarkDoneUrl, new HttpCallback() {
            @Override
            public void onSuccess(String responseInfo) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(responseInfo);
                    if (jsonObject.optBoolean("success")) {
                        DialogUtils.showToast(InquiryChatActivity.this, R.string.finish_inquiry_success, Toast.LENGTH_SHORT);
                        // On success the screen closes without setting a result.
                        finish();
                    } else {
                        // Shows the server's msg when present, and the generic time-out text
                        // otherwise.
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))){
                            DialogUtils.showToast(InquiryChatActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        }else{
                            DialogUtils.showToast(InquiryChatActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(InquiryChatActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }

            }

            @Override
            public void onFailure(Throwable error, String msg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(InquiryChatActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(inquiryModel.getId(), true).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the fragment first. Then a successful comment passes
        // RESULT_OK back to the caller and closes this screen.
        chatFragment.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_COMMENT){
            if (resultCode == RESULT_OK){
                setResult(RESULT_OK);
                onBackPressed();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment decides first, and the activity closes only when it returns true.
        if (chatFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the fragment receives the results of permission requests routed through
        // this activity.
        chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens the chat with a model the caller already has; the result arrives under requestCode.
     */
    public static void launch(Activity activity, InquiryModel inquiryModel, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("intent_inquiry_model", inquiryModel);
        BaseActivity.launch(activity, intent, InquiryChatActivity.class, requestCode);
    }

    /**
     * Opens the chat knowing only the inquiry id; every other field is loaded by requestDetail.
     */
    public static void launch(Context context, String inquiryId, boolean newTask) {
        Intent intent = new Intent();
        InquiryModel inquiryModel = new InquiryModel();
        inquiryModel.setId(inquiryId);
        intent.putExtra("intent_inquiry_model", inquiryModel);
        if (!newTask){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        BaseActivity.launch(context, intent, InquiryChatActivity.class, newTask);
    }
}

/*
 * Reposts a post with the user's own text. launch puts the MomentDetailModel into the intent, and
 * onCreate reads it back before initView builds the screen from it. The send button passes the
 * typed text to requestForward. requestForward shows a loading dialog, then posts post_id,
 * circle_id and content. A success response shows a toast and closes the screen. A failed or
 * unreadable response shows the server's msg or a timeout toast and leaves the screen open.
 */
package com.dornezo.yunyutong.user.ui.moment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentDetailModel;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转发帖子：填写转发语，被转发的帖子以卡片显示在下方，发送后回到帖子详情
 */
public class ForwardActivity extends BaseActivity {
    private MomentDetailModel mModel;
    private EditText etContent;

    public static void launch(Activity activity, MomentDetailModel model) {
        Intent intent = new Intent();
        intent.putExtra(MomentDetailModel.INTENT_MOMENT_DETAIL, model);
        launch(activity, intent, ForwardActivity.class);
    }

    private void initView() {
        setContentView(R.layout.activity_forward);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.forward);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        etContent = findViewById(R.id.etContent);
        SimpleDraweeView ivImage = findViewById(R.id.ivImage);
        TextView tvUserName = findViewById(R.id.tvUserName);
        TextView tvContent = findViewById(R.id.tvContent);

        // The card shows the author, the title (articles and videos) or the text, and the video
        // cover or first picture.
        tvUserName.setText("@" + mModel.getUserName());
        // TextUtils.isEmpty treats null and "" alike, so a post with no title shows its content
        // instead.
        tvContent.setText(TextUtils.isEmpty(mModel.getTitle()) ? mModel.getContent() : mModel.getTitle());
        // Video posts show their cover even when they also have images; other posts show their
        // first image, and the image view is hidden when there is none.
        if (mModel.getType() == MomentDetailModel.TYPE_VIDEO) {
            ivImage.setImageURI(mModel.getVideoImage());
        } else if (mModel.getImages() != null && mModel.getImages().size() > 0) {
            ivImage.setImageURI(mModel.getImages().get(0));
        } else {
            ivImage.setVisibility(View.GONE);
        }

        findViewById(R.id.tvSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the button is tapped, so any edits made up to then are
                // sent.
                requestForward(etContent.getText().toString());
            }
        });
    }

    private void requestForward(String content) {
        // Every outcome cancels this dialog: the finally block after a response, or onFailure.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.dynamicForwardPostUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new LenientJsonObject(response);
                    // The server's msg is shown when it is non-empty; otherwise the generic
                    // timeout text is used, as it is for unparseable JSON.
                    if (object.optBoolean("success")) {
                        DialogUtils.showToast(ForwardActivity.this, R.string.forward_success, Toast.LENGTH_SHORT);
                        finish();
                    } else if (!TextUtils.isEmpty(object.optString("msg"))) {
                        DialogUtils.showToast(ForwardActivity.this, object.optString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        DialogUtils.showToast(ForwardActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(ForwardActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // In finally, so the dialog closes after finish() or a JSONException as well.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String response) {
                // A network or HTTP failure keeps the screen open with the typed text, so the user
                // can tap send again.
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(ForwardActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(
                new HttpParam("post_id", mModel.getId()),
                new HttpParam("circle_id", mModel.getCircleId()),
                new HttpParam("content", content)).toString(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before initView, which dereferences mModel throughout; if the extra is
        // absent, getParcelableExtra yields null and initView throws NullPointerException.
        mModel = getIntent().getParcelableExtra(MomentDetailModel.INTENT_MOMENT_DETAIL);
        initView();
    }
}

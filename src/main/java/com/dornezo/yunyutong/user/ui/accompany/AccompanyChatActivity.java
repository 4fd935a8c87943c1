/*
 * Hosts a ChatFragment for consultation about one accompany order, whose id arrives as a string
 * extra. onCreate reads the id, takes the fragment from the layout, then configures it with the
 * read, send and history URLs, the id, a listener that does nothing, a topic built from the id,
 * and voice sending hidden. Back presses and permission results are passed to the fragment.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ChatFragment;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.widget.TitleBar;

import util.TextBuilder;
import api.ApiUrls;
import app.net.HttpParam;

import java.util.ArrayList;

/**
 * 陪诊咨询
 */

public class AccompanyChatActivity extends BaseActivity {
    /**
     * Intent extra key for the order id, written by launch and read in onCreate.
     */
    private static String INTENT_ACCOMPANY_ID = "intent_accompany_id";

    private String mId;
    private TitleBar titleBar;
    private ChatFragment chatFragment;

    private void initView() {
        setContentView(R.layout.activity_accompany_chat);

        chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * Adds FLAG_ACTIVITY_NEW_TASK only when isFinish is false, then passes isFinish on to the
     * BaseActivity helper.
     */
    public static void launch(Context context, String accompanyId, boolean isFinish) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_ACCOMPANY_ID, accompanyId);

        if (!isFinish) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        launch(context, intent, AccompanyChatActivity.class, isFinish);
    }

    private void refreshView() {

        //设置url
        ArrayList<HttpParam> httpParam = new ArrayList<>();
        // The read URL is set while the list is still empty. The two params added next go into the
        // same list object that is passed with the send and history URLs.
        chatFragment.setReadUrl(ApiUrls.accompanyChatReadUrl, httpParam);
        httpParam.add(new HttpParam("subject_id", mId));
        httpParam.add(new HttpParam("chat_type", 1));
        chatFragment.setSendUrl(ApiUrls.accompanyChatSendUrl, httpParam);
        chatFragment.setHistoryUrl(ApiUrls.accompanyChatRecordUrl, httpParam);
        //陪诊订单id
        chatFragment.setId(mId);
        //监听
        chatFragment.setOnItemClickListener(new ChatFragment.OnItemClickListener() {
            @Override
            public void onAvatarClick() {
            }

            @Override
            public void onGuideClick() {
            }

            @Override
            public void onSendSuccess() {
            }

            @Override
            public void onSendFailed() {
            }
        });
        //更新主题
        chatFragment.setTopic(TextBuilder.newStringBuilder("/accompanyAppoint_", "prod/").append(mId).toString());
        chatFragment.hideSendVoice();
    }

    /**
     * Calls super, and so leaves the screen, only when the fragment's onBackPressed returns true.
     */
    @Override
    public void onBackPressed() {

        //1去跟fragment
        //如果fragment有需要回退的页面直接回退
        if (chatFragment.onBackPressed()) {
            //fragment没有回退则super
            super.onBackPressed();
        }

    }

    /**
     * mId must be read before refreshView, which uses it, and initView must run first so
     * chatFragment is not null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        //订单id
        mId = intent.getStringExtra(INTENT_ACCOMPANY_ID);
        initView();
        refreshView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

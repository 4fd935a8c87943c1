/*
 * Stand-in for Baidu push's PushMessageReceiver: turns broadcasts with the ACTION_* names below into its callbacks.
 * Extras: error_code (int), app_id, user_id, channel_id, request_id, success_tags/fail_tags/tags (string array
 * lists), message, title, description, custom_content.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_BIND = "com.baidu.android.pushservice.BIND";
    public static final String ACTION_UNBIND = "com.baidu.android.pushservice.UNBIND";
    public static final String ACTION_SET_TAGS = "com.baidu.android.pushservice.SET_TAGS";
    public static final String ACTION_DEL_TAGS = "com.baidu.android.pushservice.DEL_TAGS";
    public static final String ACTION_LIST_TAGS = "com.baidu.android.pushservice.LIST_TAGS";
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.MESSAGE";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.baidu.android.pushservice.NOTIFICATION_ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.baidu.android.pushservice.NOTIFICATION_CLICKED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // An intent without error_code reports 0, the code Baidu push uses for success, so a test
        // broadcast only needs the extra to simulate a failure.
        int errorCode = intent.getIntExtra("error_code", 0);
        String requestId = intent.getStringExtra("request_id");
        String customContent = intent.getStringExtra("custom_content");
        List<String> successTags = intent.getStringArrayListExtra("success_tags");
        List<String> failTags = intent.getStringArrayListExtra("fail_tags");
        switch (action) {
            case ACTION_BIND:
                onBind(context, errorCode, intent.getStringExtra("app_id"), intent.getStringExtra("user_id"),
                        intent.getStringExtra("channel_id"), requestId);
                break;
            case ACTION_UNBIND:
                onUnbind(context, errorCode, requestId);
                break;
            case ACTION_SET_TAGS:
                onSetTags(context, errorCode, successTags, failTags, requestId);
                break;
            case ACTION_DEL_TAGS:
                onDelTags(context, errorCode, successTags, failTags, requestId);
                break;
            case ACTION_LIST_TAGS:
                onListTags(context, errorCode, intent.getStringArrayListExtra("tags"), requestId);
                break;
            case ACTION_MESSAGE:
                onMessage(context, intent.getStringExtra("message"), customContent);
                break;
            case ACTION_NOTIFICATION_ARRIVED:
                onNotificationArrived(context, intent.getStringExtra("title"), intent.getStringExtra("description"), customContent);
                break;
            case ACTION_NOTIFICATION_CLICKED:
                onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"), customContent);
                break;
            default:
        }
    }

    public abstract void onBind(Context context, int errorCode, String appId, String userId, String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);
}

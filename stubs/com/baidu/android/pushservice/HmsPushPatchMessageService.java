/*
 * Stand-in for Baidu push's HmsPushPatchMessageService (Huawei channel): turns start intents with the ACTION_*
 * names below into its callbacks (extras: data, msg_id, error, token) and passes a received message on to the
 * app's PushMessageReceiver as a PushMessageReceiver.ACTION_MESSAGE broadcast.
 */
package com.baidu.android.pushservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.hms.push.RemoteMessage;

/**
 * A null intent or unknown action is ignored and the service is not restarted once killed; a
 * delivery error string becomes an Exception only when present, and the sent, delivered and token
 * callbacks do nothing.
 */
public class HmsPushPatchMessageService extends Service {
    public static final String ACTION_MESSAGE_RECEIVED = "com.baidu.android.pushservice.hms.MESSAGE_RECEIVED";
    public static final String ACTION_MESSAGE_SENT = "com.baidu.android.pushservice.hms.MESSAGE_SENT";
    public static final String ACTION_MESSAGE_DELIVERED = "com.baidu.android.pushservice.hms.MESSAGE_DELIVERED";
    public static final String ACTION_NEW_TOKEN = "com.baidu.android.pushservice.hms.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        String msgId = action == null ? null : intent.getStringExtra("msg_id");
        if (ACTION_MESSAGE_RECEIVED.equals(action)) {
            onMessageReceived(new RemoteMessage(intent.getStringExtra("data")));
        } else if (ACTION_MESSAGE_SENT.equals(action)) {
            onMessageSent(msgId);
        } else if (ACTION_MESSAGE_DELIVERED.equals(action)) {
            String error = intent.getStringExtra("error");
            onMessageDelivered(msgId, error == null ? null : new Exception(error));
        } else if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
        sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(getPackageName())
                .putExtra("message", message.getData()));
    }

    public void onMessageSent(String msgId) {
    }

    public void onMessageDelivered(String msgId, Exception exception) {
    }

    public void onNewToken(String token) {
    }
}

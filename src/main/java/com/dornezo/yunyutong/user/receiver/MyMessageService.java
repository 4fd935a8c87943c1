/*
 * Pushes Huawei push callbacks through the Baidu push patch service it extends. Delivery reports
 * and received message data are logged at error level before each is passed to the base class.
 * Sent messages go straight to the base class, and onNewToken has an empty body.
 */
package com.dornezo.yunyutong.user.receiver;

import android.util.Log;

import com.baidu.android.pushservice.HmsPushPatchMessageService;
import com.huawei.hms.push.RemoteMessage;

public class MyMessageService extends HmsPushPatchMessageService {

    @Override
    public final void onMessageDelivered(String s, Exception exception) {
        Log.e("MyMessageService", s);
        super.onMessageDelivered(s, exception);
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("MyMessageService", remoteMessage.getData());
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public final void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public final void onNewToken(String s) {

    }
}

package api;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

import java.util.Arrays;

/**
 * Logs whether a subscription was accepted; the messages themselves go to the client's callback.
 */
public class SubscribeActionListener implements IMqttActionListener {
    private static final String TAG = "MqttSubscribe";

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        Log.i(TAG, "subscribed: " + Arrays.toString(asyncActionToken.getTopics()));
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.e(TAG, "subscribe failed: " + Arrays.toString(asyncActionToken.getTopics()), exception);
    }
}

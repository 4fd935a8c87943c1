package api;

import android.content.Context;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Connects to the chat broker; the caller's callback subscribes to {@link #topic} on the first connect
 * (the session is kept, so automatic reconnects keep the subscription).
 */
public class ChatMqttService {
    public static String serverUri = "tcp://mqtt.example:1883";

    public MqttAndroidClient client;
    public String topic;

    public ChatMqttService(Context context, String topic, MqttCallbackExtended callback) {
        this.topic = topic;
        client = new MqttAndroidClient(context, serverUri, MqttClient.generateClientId());
        client.setCallback(callback);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(false);
        try {
            client.connect(options);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}

package api;

import android.content.Context;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Real-time channel of one monitoring record: an MqttAndroidClient that connects at once and
 * reconnects by itself. Its topics are "/fetal_monitor/<kind>/<linkUrl>/<uuid>"; the callback
 * subscribes in connectComplete and receives every message.
 */
public class MqttService {
    public static String serverUri = "tcp://mqtt.example:1883";

    public MqttAndroidClient client;
    public String linkUrl;
    public String uuid;

    public MqttService(Context context, String linkUrl, String uuid, MqttCallbackExtended callback) {
        this.linkUrl = linkUrl;
        this.uuid = uuid;
        client = new MqttAndroidClient(context, serverUri, MqttClient.generateClientId());
        client.setCallback(callback);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        try {
            client.connect(options);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one payload of the given kind (e.g. "monitor_data"); nothing is sent while offline.
     */
    public void publish(String kind, String payload) {
        if (!client.isConnected()) {
            return;
        }
        try {
            client.publish("/fetal_monitor/" + kind + "/" + linkUrl + "/" + uuid, payload.getBytes(), 1, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}

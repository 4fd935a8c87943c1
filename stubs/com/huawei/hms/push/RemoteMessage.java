// Stand-in for Huawei HMS push's RemoteMessage: a pushed message's data payload.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data == null ? "" : data;
    }

    public String getData() {
        return data;
    }
}

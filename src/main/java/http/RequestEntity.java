package http;

import java.util.ArrayList;

import app.net.HttpParam;

/**
 * URL and body of one queued request; form params are sent when set.
 */
public final class RequestEntity {
    public String url;
    public String body;
    public ArrayList<HttpParam> params;

    public RequestEntity(String url, String body) {
        this.url = url;
        this.body = body;
    }

    /**
     * Called once the request has ended; drops the references.
     */
    public void release() {
        url = null;
        body = null;
        params = null;
    }
}

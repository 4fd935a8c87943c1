package app.net;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * State that ApiClient.send shares: the client, the executor that runs RequestTasks and the
 * current headers.
 */
public final class AppState {
    public OkHttpClient client = ApiClient.getClient();
    public ExecutorService executor = Executors.newCachedThreadPool();
    public ArrayList<HttpParam> headers = new ArrayList<HttpParam>();
}

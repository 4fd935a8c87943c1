package app.net;

/**
 * 传给 ApiClient.send 的回调，结果在主线程的 onSuccess / onFailure 中处理
 */
public abstract class HttpCallback extends MainLooperHandler {
}

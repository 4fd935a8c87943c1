package app.net;

/**
 * A request that LoginRetryTask can send again after a token refresh.
 */
public interface RetryHandler {
}

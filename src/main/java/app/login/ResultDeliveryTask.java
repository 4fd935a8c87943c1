/*
 * Runnable posted to the main Handler that passes a login result string to the manager's callback
 * at most once, guarded by the static resultSent flag.
 */
package app.login;

import util.DebugLog;

// 处理回调结果task
public final class ResultDeliveryTask implements Runnable {
    public final LoginCallbackManager manager;
    public final String result;

    public ResultDeliveryTask(LoginCallbackManager manager, String result) {
        this.manager = manager;
        this.result = result;
    }

    @Override
    public final void run() {
        // 只回调一次结果
        synchronized ("callbackLock") {
            try {
                if (!LoginCallbackManager.resultSent) {
                    DebugLog.info("cbresult:" + result);
                    // The flag is set before the callback runs, so a null callback or a throwing
                    // onResult still counts as sent.
                    LoginCallbackManager.resultSent = true;
                    manager.callback.onResult(result);
                }
            } catch (Exception e) {
                DebugLog.info("sendResult error:" + e.getMessage());
            }
        }
    }
}

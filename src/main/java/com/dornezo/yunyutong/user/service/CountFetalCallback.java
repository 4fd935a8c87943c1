/*
 * Calls onFinish on every countdown listener of the CountFetalService given to the constructor
 * when the request succeeds. A failed request notifies no listener.
 */
package com.dornezo.yunyutong.user.service;

import app.net.HttpCallback;

public final class CountFetalCallback extends HttpCallback {

    public final CountFetalService countFetalService;

    public CountFetalCallback(CountFetalService service) {
        countFetalService = service;
    }

    @Override
    public void onSuccess(String data) {
        for (CountFetalService.CountDownListener listener : countFetalService.countDownListeners) {
            listener.onFinish();
        }
    }

    @Override
    public void onFailure(Throwable t, String strMsg) {
    }
}

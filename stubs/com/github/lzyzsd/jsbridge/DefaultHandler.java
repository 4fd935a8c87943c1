// Stand-in for JsBridge's DefaultHandler (lzyzsd, not served by a registry): answers calls to names nobody
// registered with null, so the page's callback learns that no handler took the call.
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack(null);
        }
    }
}

// Stand-in for JsBridge's BridgeHandler (lzyzsd, not served by a registry): native code a page calls by name.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}

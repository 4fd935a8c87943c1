// Stand-in for JsBridge's CallBackFunction (lzyzsd, not served by a registry): receives the other side's answer.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}

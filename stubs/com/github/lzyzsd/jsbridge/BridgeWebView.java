// Stand-in for JsBridge's BridgeWebView (lzyzsd, not served by a registry). Page and app call each other by
// handler name with a string and get a string answer back:
//   page -> app: WebViewJavascriptBridge.callHandler(name, data, callback) reaches the Java interface
//                "WebViewJavascriptBridgeNative".send(name, data, callbackId); the handler registered under
//                name (else the default handler) runs on the main thread; its answer goes back through
//                WebViewJavascriptBridge._handleResponseFromNative(callbackId, answer).
//   app -> page: callHandler(name, data, callback) runs WebViewJavascriptBridge._handleMessageFromNative(name,
//                data, callbackId) once the bridge is installed (calls made before wait); the page handler's
//                answer comes back through "WebViewJavascriptBridgeNative".response(callbackId, answer).
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeWebView extends WebView {

    /**
     * JsBridge loads its page-side script from a bundled asset file, while this stub injects this
     * inline script instead.
     */
    private static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var n=window.WebViewJavascriptBridgeNative,cbs={},hs={},seq=0;"
            + "function str(d){return d==null||typeof d=='string'?d:JSON.stringify(d);}"
            + "window.WebViewJavascriptBridge={"
            + "callHandler:function(name,data,cb){var id='';if(cb){id='js_'+(++seq);cbs[id]=cb;}n.send(name,str(data),id);},"
            + "registerHandler:function(name,h){hs[name]=h;},"
            + "init:function(h){hs['']=h;},"
            + "_handleResponseFromNative:function(id,data){var cb=cbs[id];delete cbs[id];if(cb)cb(data);},"
            + "_handleMessageFromNative:function(name,data,id){var h=hs[name]||hs[''];"
            + "if(h)h(data,function(r){n.response(id,str(r));});else n.response(id,null);}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "document.dispatchEvent(e);})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler = new DefaultHandler();
    /** Scripts waiting for the bridge to be installed; null once it is. */
    private List<String> pending = new ArrayList<>();
    private long nextId;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeSide(), "WebViewJavascriptBridgeNative");
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /** Handles page calls to names with no registered handler. */
    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void callHandler(final String handlerName, final String data, final CallBackFunction callBack) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String id = "";
                if (callBack != null) {
                    id = "java_" + (++nextId);
                    responseCallbacks.put(id, callBack);
                }
                evaluate("WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(handlerName) + ","
                        + quote(data) + "," + JSONObject.quote(id) + ");");
            }
        });
    }

    private static String quote(String s) {
        return s == null ? "null" : JSONObject.quote(s);
    }

    private void evaluate(String script) {
        if (pending != null) {
            pending.add(script);
        } else {
            evaluateJavascript(script, null);
        }
    }

    void onPageStarted() {
        if (pending == null) {
            pending = new ArrayList<>();
        }
    }

    void injectBridge() {
        evaluateJavascript(BRIDGE_JS, null);
        List<String> waiting = pending;
        pending = null;
        if (waiting != null) {
            for (String script : waiting) {
                evaluateJavascript(script, null);
            }
        }
    }

    /** Called by page JavaScript on a background thread; work is handed to the main thread. */
    public class NativeSide {

        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(handlerName);
                    if (handler == null) {
                        handler = defaultHandler;
                    }
                    if (handler != null) {
                        handler.handler(data, new CallBackFunction() {
                            @Override
                            public void onCallBack(final String answer) {
                                if (callbackId == null || callbackId.isEmpty()) {
                                    return;
                                }
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        evaluateJavascript("WebViewJavascriptBridge._handleResponseFromNative("
                                                + JSONObject.quote(callbackId) + "," + quote(answer) + ");", null);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        public void response(final String callbackId, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CallBackFunction callBack = responseCallbacks.remove(callbackId);
                    if (callBack != null) {
                        callBack.onCallBack(data);
                    }
                }
            });
        }
    }
}

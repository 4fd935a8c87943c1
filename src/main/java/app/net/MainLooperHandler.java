/*
 * Creates a ResponseHandler bound to the main thread's Looper.
 */
package app.net;

import android.os.Looper;

/**
 * 用于在主线程回调处理接口
 * 
 */
public class MainLooperHandler extends ResponseHandler {

    public MainLooperHandler() {
        super(Looper.getMainLooper());
    }

}

// Stand-in for Mob ShareSDK's OnekeyShare: sharing is not available here, so show() reports onError on the main thread.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare {
    private final HashMap<String, Object> params = new HashMap<>();
    private PlatformActionListener callback;

    public void setPlatform(String platform) {
        params.put("platform", platform);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void show(Context context) {
        if (callback != null) {
            Throwable error = new UnsupportedOperationException("sharing is not available here: " + params);
            // ShareSDK passes the failing Platform to onError, while this stub passes null and a
            // fixed ACTION_SHARE, posted to the main looper whether or not a platform was set.
            new Handler(Looper.getMainLooper()).post(() -> callback.onError(null, Platform.ACTION_SHARE, error));
        }
    }
}

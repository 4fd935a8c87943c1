/*
 * Registered on the decor view when constructed. On each global layout it compares the window's
 * visible height with the last stored height. The first layout only records that height as the
 * baseline.
 */
package util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 监听软键盘弹出和收起：窗口可见高度变化超过 200px 视为键盘变化
 */
public class KeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {
    public KeyboardListener listener;
    private final View rootView;
    private int visibleHeight;

    public KeyboardHelper(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        int height = rect.height();
        int change = visibleHeight - height;
        // A change of 200px or less neither notifies the listener nor moves the baseline.
        if (visibleHeight == 0 || Math.abs(change) <= 200) {
            if (visibleHeight == 0) {
                visibleHeight = height;
            }
            return;
        }
        visibleHeight = height;
        if (listener != null) {
            // A shrinking height means the keyboard showed. Going from 1800 to 1100 reports
            // keyBoardShow(700), and growing back reports keyBoardHide(700).
            if (change > 0) {
                listener.keyBoardShow(change);
            } else {
                listener.keyBoardHide(-change);
            }
        }
    }

    public interface KeyboardListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}

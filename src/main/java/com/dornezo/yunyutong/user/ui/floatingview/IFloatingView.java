/*
 * Chainable builder interface for a floating view. Every method except getView returns a
 * FloatingView, so calls such as setting the icon, the listener and the layout params can be
 * chained, then attached to or detached from an Activity or FrameLayout.
 */
package com.dornezo.yunyutong.user.ui.floatingview;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public interface IFloatingView {
    FloatingView icon(int res);

    FloatingView customView(int layoutId);

    FloatingView customView(FloatingMagnetView view);

    FloatingView listener(MagnetViewListener magnetViewListener);

    FloatingView layoutParams(ViewGroup.LayoutParams params);

    FloatingView add();

    FloatingView attach(Activity activity);

    FloatingView detach(Activity activity);

    FloatingView attach(FrameLayout frameLayout);

    FloatingView detach(FrameLayout frameLayout);

    FloatingView remove();

    FloatingMagnetView getView();
}

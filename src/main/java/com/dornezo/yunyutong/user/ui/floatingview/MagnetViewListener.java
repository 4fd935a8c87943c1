/*
 * Callbacks a floating magnet view sends when it is clicked or removed.
 */
package com.dornezo.yunyutong.user.ui.floatingview;

public interface MagnetViewListener {
    /**
     * 点击悬浮窗触发
     */
    void onClick(FloatingMagnetView magnetView);

    /**
     * 移除悬浮窗触发
     */
    void onRemove(FloatingMagnetView magnetView);
}

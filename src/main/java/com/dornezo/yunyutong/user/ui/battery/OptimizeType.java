package com.dornezo.yunyutong.user.ui.battery;

/**
 * Button state of an ItemModel, assigned by ItemModel.convertData.
 */
public enum OptimizeType {
    // 已关闭
    CLOSED,
    // 快速设置
    QUICK_SETTING,
    // 查看说明
    CHECK_TUTORIAL,
    // 已忽略
    IGNORED,
}

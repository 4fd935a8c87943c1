package app.refresh.listener;

import level.LevelInfo;

import refresh.RefreshLayout;

/**
 * Receives both the previous and the replacing LevelInfo on each update.
 */
public interface DataListener {
    /**
     * 数据更新回调
     * @param rl 刷新布局实例
     * @param oldData 旧数据
     * @param newData 新数据
     */
    void onDataUpdated(RefreshLayout rl, LevelInfo oldData, LevelInfo newData);
}

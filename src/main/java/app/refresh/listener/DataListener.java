package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

/**
 * Receives both the previous and the replacing RefreshState on each update.
 */
public interface DataListener {
    /**
     * 数据更新回调
     * @param rl 刷新布局实例
     * @param oldData 旧数据
     * @param newData 新数据
     */
    void onDataUpdated(RefreshLayout rl, RefreshState oldData, RefreshState newData);
}

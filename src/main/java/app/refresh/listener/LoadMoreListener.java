/*
 * Restates the library's load-more callback, which receives the RefreshLayout as its only
 * argument.
 */
package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

public interface LoadMoreListener extends OnLoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}

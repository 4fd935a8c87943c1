package app.refresh.listener;

import refresh.RefreshLayout;

/**
 * Called when a load-more is requested, with the layout that triggered it.
 */
public interface LoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}

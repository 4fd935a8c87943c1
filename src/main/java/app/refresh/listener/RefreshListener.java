package app.refresh.listener;

import refresh.RefreshLayout;

/**
 * Called when a refresh is requested, with the layout that triggered it.
 */
public interface RefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}

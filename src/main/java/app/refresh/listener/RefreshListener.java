/*
 * Restates the library's pull-to-refresh callback, with the same single RefreshLayout parameter
 * and no added members.
 */
package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public interface RefreshListener extends OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}

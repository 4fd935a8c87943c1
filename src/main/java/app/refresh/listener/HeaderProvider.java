/*
 * Returns a RefreshHeader from the smart refresh library when asked.
 */
package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshHeader;

public interface HeaderProvider {
    RefreshHeader getHeader();
}

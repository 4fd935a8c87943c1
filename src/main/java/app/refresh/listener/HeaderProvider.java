package app.refresh.listener;

import refresh.RefreshHeader;

/**
 * Supplies the header that a refresh layout shows for refreshing.
 */
public interface HeaderProvider {
    RefreshHeader getHeader();
}

package app.refresh.listener;

import refresh.RefreshFooter;

/**
 * Supplies the footer that a refresh layout shows for loading more.
 */
public interface FooterProvider{
    RefreshFooter getFooter();
}

/*
 * Returns a RefreshFooter from the smart refresh library when asked.
 */
package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshFooter;

public interface FooterProvider{
    RefreshFooter getFooter();
}

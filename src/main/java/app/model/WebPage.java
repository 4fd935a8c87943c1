/*
 * Plain holder pairing a CustomWebView reference with two int fields.
 */
package app.model;

import com.dornezo.yunyutong.user.widget.CustomWebView;

public final class WebPage {
    public CustomWebView view;
    public int position;
    public int count;
}

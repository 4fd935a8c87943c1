/*
 * A floating magnet view whose content is inflated from a layout, either the default floating
 * layout or one that is passed in, and whose icon image can be replaced.
 */
package com.dornezo.yunyutong.user.ui.floatingview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dornezo.yunyutong.user.R;

public class EnFloatingView extends FloatingMagnetView {

    private final ImageView mIcon;

    public EnFloatingView(Context context) {
        this(context, R.layout.layout_floating_view);
    }

    public EnFloatingView(Context context, int layoutId) {
        super(context, null);
        inflate(context, layoutId, this);
        // The inflated layout needs an ImageView with id icon. Without it mIcon is null and
        // setIconImage throws.
        mIcon = (ImageView) this.findViewById(R.id.icon);
    }

    public void setIconImage(int res) {
        mIcon.setImageResource(res);
    }
}

/*
 * Forwards a view click to one of two targets chosen by type. 0 casts target to
 * BatteryOptimizeActivity and calls onBackClick; any other value casts it to
 * ComboRecycleAdapter.MyViewHolder and calls handleItemClick. The target must match the type, or
 * the cast throws ClassCastException.
 */
package com.dornezo.yunyutong.user.ui.battery;

import android.view.View;

import com.dornezo.yunyutong.user.ui.guardservice.fragment.ComboRecycleAdapter;

public final class OptimizeClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    public OptimizeClickListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                ((BatteryOptimizeActivity) target).onBackClick(view);
                break;
            default:
                ((ComboRecycleAdapter.MyViewHolder) target).handleItemClick(view);
                break;
        }
    }
}

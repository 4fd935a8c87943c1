/*
 * Routes a view click to one of two DashboardFragment static handlers, chosen by kind, passing the
 * fragment and the clicked view.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.view.View;

public final class DashboardFragmentViewClickListener implements android.view.View.OnClickListener {

    public final DashboardFragment fragment;
    public final int kind;

    public DashboardFragmentViewClickListener(DashboardFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 goes to openGuardRecord; every other value goes to openHelp.
        switch(kind) {
            case 0: {
                DashboardFragment.openGuardRecord(fragment, view);
                return;
            }
        }

        DashboardFragment.openHelp(fragment, view);
    }
}

/*
 * Routes a dialog button click to one of three DashboardFragment static handlers, chosen by kind.
 * The fragment, dialog and button index are passed through unchanged.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.content.DialogInterface;

public final class DashboardFragmentClickListener implements android.content.DialogInterface.OnClickListener {

    public final DashboardFragment fragment;
    public final int kind;

    public DashboardFragmentClickListener(DashboardFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 goes to confirmRequestServiceDetail and 1 goes to openAppSettings. Any other
        // value, including 2, falls through to openLocationSettings.
        switch(kind) {
            case 0: {
                DashboardFragment.confirmRequestServiceDetail(fragment, dialog, which);
                return;
            }
            case 1: {
                DashboardFragment.openAppSettings(fragment, dialog, which);
                return;
            }
        }

        DashboardFragment.openLocationSettings(fragment, dialog, which);
    }
}

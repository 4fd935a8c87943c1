/*
 * Shared dialog click handlers with no per-dialog state: one static instance per kind, so many
 * dialogs can reuse the same object. onClick switches on kind. Two kinds close the dialog
 * directly, three forward to DashboardFragment static handlers and two forward to MonitorActivity
 * ones.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.content.DialogInterface;

public final class DialogDispatchClickListener implements android.content.DialogInterface.OnClickListener {

    public static final DialogDispatchClickListener CANCEL_CONNECT;
    public static final DialogDispatchClickListener DISMISS_EXTEND;
    public static final DialogDispatchClickListener CANCEL_PERMISSION;
    public static final DialogDispatchClickListener CANCEL_SERVICE;
    public static final DialogDispatchClickListener CANCEL_LOCATION;
    public static final DialogDispatchClickListener MONITOR_CANCEL;
    public static final DialogDispatchClickListener MONITOR_DISMISS;
    /**
     * Set once at construction and used only to pick the branch in onClick; the constants use the
     * values 0 to 6.
     */
    public final int kind;

    static {
        CANCEL_CONNECT = new DialogDispatchClickListener(0);
        DISMISS_EXTEND = new DialogDispatchClickListener(1);
        CANCEL_PERMISSION = new DialogDispatchClickListener(2);
        CANCEL_SERVICE = new DialogDispatchClickListener(3);
        CANCEL_LOCATION = new DialogDispatchClickListener(4);
        MONITOR_CANCEL = new DialogDispatchClickListener(5);
        MONITOR_DISMISS = new DialogDispatchClickListener(6);
    }

    public DialogDispatchClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(kind) {
            case 0: {
                // cancel() also runs the dialog's cancel listener, which the dismiss() used for
                // kind 1 does not.
                dialog.cancel();
                return;
            }
            case 1: {
                dialog.dismiss();
                return;
            }
            case 2: {
                DashboardFragment.cancelPermissionDialog(dialog, which);
                return;
            }
            case 3: {
                DashboardFragment.cancelServiceDialog(dialog, which);
                return;
            }
            case 4: {
                DashboardFragment.cancelLocationDialog(dialog, which);
                return;
            }
            case 5: {
                MonitorActivity.cancelDialog(dialog, which);
                return;
            }
        }

        // Reached for kind 6 (MONITOR_DISMISS) and for any value outside 0 to 5.
        MonitorActivity.dismissClickDialog(dialog, which);
    }
}

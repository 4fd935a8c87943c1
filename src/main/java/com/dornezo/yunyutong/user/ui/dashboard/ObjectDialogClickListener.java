package com.dornezo.yunyutong.user.ui.dashboard;

import android.content.DialogInterface;

public final class ObjectDialogClickListener implements android.content.DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;

    public ObjectDialogClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The target type is fixed by kind: 1 a DashboardFragment, 0 and any other value a
        // MonitorActivity. A mismatch throws ClassCastException.
        switch(this.kind) {
            case 0: {
                dialog.dismiss();
                ((MonitorActivity)target).reconnect();
                return;
            }
            case 1: {
                DashboardFragment.retryScanDevice(((DashboardFragment)target), dialog, which);
                return;
            }
        }

        ((MonitorActivity)target).confirmReconnect(dialog, which);
    }
}

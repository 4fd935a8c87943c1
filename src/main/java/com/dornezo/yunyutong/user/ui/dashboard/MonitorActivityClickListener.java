/*
 * Sends a dialog click to a MonitorActivity method chosen by kind: 0 goes to confirmBackExit and
 * any other value to confirmStopRecord, with the dialog and button passed through.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.content.DialogInterface;

public final class MonitorActivityClickListener implements android.content.DialogInterface.OnClickListener {

    public final MonitorActivity activity;
    public final int kind;

    public MonitorActivityClickListener(MonitorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(kind) {
            case 0: {
                activity.confirmBackExit(dialog, which);
                return;
            }
        }

        activity.confirmStopRecord(dialog, which);
    }
}

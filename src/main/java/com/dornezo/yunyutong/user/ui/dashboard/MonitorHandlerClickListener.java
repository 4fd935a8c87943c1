/*
 * Carries out one of three dialog button actions on a MonitorActivity, chosen by kind.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.content.DialogInterface;

public final class MonitorHandlerClickListener implements android.content.DialogInterface.OnClickListener {

    public final int kind;
    public final MonitorActivity activity;

    public MonitorHandlerClickListener(MonitorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 stops recording with mode 2 and cancels the dialog. Kind 1 sets extendTime to 5
        // and any other value sets it to 10; both then dismiss.
        switch(kind) {
            case 0: {
                activity.requestStopRecord(2, false);
                dialog.cancel();
                return;
            }
            case 1: {
                activity.extendTime = 5;
                dialog.dismiss();
                return;
            }
        }

        activity.extendTime = 10;
        dialog.dismiss();
    }
}

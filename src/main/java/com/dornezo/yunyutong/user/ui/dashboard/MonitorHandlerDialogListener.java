/*
 * Runs one of two dialog button actions on a MonitorActivity, chosen by kind.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.content.DialogInterface;

public final class MonitorHandlerDialogListener implements android.content.DialogInterface.OnClickListener {

    public final int kind;
    public final MonitorActivity activity;

    public MonitorHandlerDialogListener(MonitorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 dismisses and then reconnects. Any other value stops recording with mode 1 and
        // then cancels the dialog.
        switch(kind) {
            case 0: {
                dialog.dismiss();
                activity.reconnect();
                return;
            }
        }

        activity.requestStopRecord(1, false);
        dialog.cancel();
    }
}

package com.dornezo.yunyutong.user.ui.dashboard;

import android.content.DialogInterface;

public final class MonitorHandlerDialogListener implements android.content.DialogInterface.OnClickListener {

    public final int kind;
    public final MonitorActivity$1 handler;

    public MonitorHandlerDialogListener(MonitorActivity$1 handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 reconnects. Kind 1 and any other value both call requestStopRecord with 1 and
        // cancel the dialog; they serve the one-button and two-button dialogs.
        switch(kind) {
            case 0: {
                MonitorActivity$1.retryScanFlag(handler, dialog, which);
                return;
            }
            case 1: {
                MonitorActivity$1.confirmViewReport(handler, dialog, which);
                return;
            }
        }

        MonitorActivity$1.chooseViewReport(handler, dialog, which);
    }
}

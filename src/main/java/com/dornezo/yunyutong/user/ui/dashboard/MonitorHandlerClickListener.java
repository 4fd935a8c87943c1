package com.dornezo.yunyutong.user.ui.dashboard;

import android.content.DialogInterface;

public final class MonitorHandlerClickListener implements android.content.DialogInterface.OnClickListener {

    public final int kind;
    public final MonitorActivity$1 handler;

    public MonitorHandlerClickListener(MonitorActivity$1 handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 runs the interpret choice (requestStopRecord with 2), 1 sets a 5-minute
        // extension, and any other value sets a 10-minute one.
        switch(kind) {
            case 0: {
                MonitorActivity$1.dispatchRequestStopRecord(handler, dialog, which);
                return;
            }
            case 1: {
                MonitorActivity$1.applyExtendFive(handler, dialog, which);
                return;
            }
        }

        MonitorActivity$1.applyExtendTen(handler, dialog, which);
    }
}

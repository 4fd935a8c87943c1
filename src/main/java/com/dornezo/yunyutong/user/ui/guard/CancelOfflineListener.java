/*
 * Cancels the dialog when its button is pressed. PlayReportCheckHandler passes itself in and uses
 * this as the only button of the used-up dialog when sortIndex is not 0.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.content.DialogInterface;

class CancelOfflineListener implements DialogInterface.OnClickListener {
    public final PlayReportCheckHandler outer;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public CancelOfflineListener(PlayReportCheckHandler handler) {
        this.outer=handler;
    }
}

/*
 * Cancels the dialog when its button is pressed. PlayReportCheckHandler passes itself in and uses
 * this as the cancel button of the used-up dialog when sortIndex is 0.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    public final PlayReportCheckHandler outer;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public CancelListener(PlayReportCheckHandler handler) {
        this.outer=handler;

    }
}

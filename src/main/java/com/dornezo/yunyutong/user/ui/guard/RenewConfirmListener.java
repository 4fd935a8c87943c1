/*
 * Handles the confirm button of the used-up dialog. It starts RenewActivity from the handler's
 * fragment with a new DetailRecord, true and 0, then cancels the dialog.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.content.DialogInterface;

import com.dornezo.yunyutong.user.ui.guardservice.RenewActivity;

import app.model.DetailRecord;

class RenewConfirmListener implements DialogInterface.OnClickListener {
    public final PlayReportCheckHandler outer;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        RenewActivity.launch(outer.fragment.getActivity(), new DetailRecord(), true, 0);
        dialog.cancel();
    }

    public RenewConfirmListener(PlayReportCheckHandler handler) {
        this.outer=handler;
    }
}

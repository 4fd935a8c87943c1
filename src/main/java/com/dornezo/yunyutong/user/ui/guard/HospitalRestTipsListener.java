package com.dornezo.yunyutong.user.ui.guard;

import android.content.DialogInterface;

/**
 * Confirm button of the in-hospital tips dialog (code 2 of the play-report check). It only closes
 * the dialog.
 */
final class HospitalRestTipsListener implements DialogInterface.OnClickListener {
    public static final HospitalRestTipsListener INSTANCE = new HospitalRestTipsListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PlayReportCheckHandler.cancelRestTipsDialog(dialog, which);
    }
}

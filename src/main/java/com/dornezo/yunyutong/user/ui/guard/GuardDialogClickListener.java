/*
 * Handles taps on the guard dialog buttons through two shared instances that differ only by their
 * stored type. For type 0 and every other type alike, onClick cancels the dialog and ignores which
 * button was pressed.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.content.DialogInterface;

public final class GuardDialogClickListener
        implements
        DialogInterface.OnClickListener {

    public static final GuardDialogClickListener CANCEL_LISTENER;
    public static final GuardDialogClickListener CONFIRM_LISTENER;

    static {
        CANCEL_LISTENER = new GuardDialogClickListener(0);
        CONFIRM_LISTENER = new GuardDialogClickListener(1);
    }

    public final int type;

    public GuardDialogClickListener(final int type) {
        this.type = type;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (type) {
            case 0: {
                dialog.cancel();
                break;
            }
            default: {
                dialog.cancel();
                break;
            }
        }
    }
}

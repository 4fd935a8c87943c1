/*
 * A dialog button listener that cancels the dialog whatever its kind. KIND_ZERO and KIND_ONE are
 * shared instances that callers can reuse, and the switch gives both kinds the same behaviour.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.content.DialogInterface;

public final class SwitchClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public SwitchClickListener(int kind){

        this.kind=kind;
    }

    public static final SwitchClickListener KIND_ZERO = new SwitchClickListener( 0);
    public static final SwitchClickListener KIND_ONE = new SwitchClickListener(1);


    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind){
            case 0:
                dialogInterface.cancel();
                break;
            default:
                dialogInterface.cancel();
        }
    }
}

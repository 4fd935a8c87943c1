/*
 * Routes a view click to one of four GuardFragment handlers, chosen by kind, which is fixed at
 * construction. The mapping is 0 service detail, 1 fetal count, 2 renew, and any other value guard
 * record, so one class serves several views.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.view.View;

public final class FragmentViewClickListener implements View.OnClickListener {
    public final GuardFragment fragment;
    public final int kind;

    public FragmentViewClickListener(GuardFragment fragment, int kind){
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind){
            case 0:
                fragment.onServiceDetailClick(view);
                break;
            case 1:
                fragment.onCountFetalClick(view);
                break;
            case 2:
                fragment.onRenewClick(view);
                break;
            default:
                fragment.onGuardRecordClick(view);
                break;
        }
    }
}

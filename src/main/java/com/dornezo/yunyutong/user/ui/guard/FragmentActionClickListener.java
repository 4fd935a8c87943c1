/*
 * Routes a view click to one of four GuardFragment handlers, chosen by kind, which is fixed at
 * construction. The mapping is 0 help, 1 openOrder, 2 special account, and any other value the
 * back handler, so one class serves several buttons.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.view.View;

public final class FragmentActionClickListener implements View.OnClickListener {
    public final GuardFragment fragment;
    public final int kind;

    public FragmentActionClickListener(GuardFragment fragment, int kind){
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind){
            case 0:
                fragment.onHelpClick(view);
                break;
            case 1:
                fragment.openOrder(view);
                break;
            case 2:
                fragment.onSpecialAccountClick(view);
                break;
            default:
                fragment.onBackClick(view);
                break;
        }
    }
}

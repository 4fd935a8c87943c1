/*
 * On click, opens StateActivity for a result with MainActivity.REQUEST_CODE_STATE, starting it
 * from the adapter's context.
 */
package app.model;

import android.app.Activity;
import android.view.View;

import com.dornezo.yunyutong.user.ui.account.StateActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;

public final class StateLaunchListener implements View.OnClickListener {

    public final ItemAdapter adapter;

    public StateLaunchListener(ItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        // The cast needs the adapter's context to be an Activity; any other context throws
        // ClassCastException on click.
        BaseActivity.launch((Activity) this.adapter.context, StateActivity.class, MainActivity.REQUEST_CODE_STATE);
    }
}

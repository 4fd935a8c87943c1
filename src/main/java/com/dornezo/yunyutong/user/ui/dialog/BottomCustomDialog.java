/*
 * Bottom sheet that shows a caller-supplied view in the shared dialog style and opens fully
 * expanded each time it starts, rather than at a partial height.
 */
package com.dornezo.yunyutong.user.ui.dialog;

import android.content.Context;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dornezo.yunyutong.user.R;

public class BottomCustomDialog extends BottomSheetDialog {

    public BottomCustomDialog(Context context, View view) {
        super(context, R.style.base_dialog_style);
        setContentView(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 3: expanded state
        getBehavior().setState(3);
    }
}

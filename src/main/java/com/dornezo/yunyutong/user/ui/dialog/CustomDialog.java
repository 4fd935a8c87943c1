/*
 * Plain dialog in the shared dialog style whose whole content is the view passed by the caller.
 */
package com.dornezo.yunyutong.user.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.dornezo.yunyutong.user.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, View view) {
        super(context, R.style.base_dialog_style);

        setContentView(view);
    }
}

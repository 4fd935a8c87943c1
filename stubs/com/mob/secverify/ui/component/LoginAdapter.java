/*
 * Stand-in for Mob SecVerify's LoginAdapter, the hook into its authorization page. SecVerify's stand-in never
 * shows that page, so no adapter is attached and the page's views are absent (null).
 */
package com.mob.secverify.ui.component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoginAdapter {
    public void onCreate() {
    }

    public void onDestroy() {
    }

    public Activity getActivity() {
        return null;
    }

    public ViewGroup getContainerView() {
        return null;
    }

    public ViewGroup getBodyView() {
        return null;
    }

    public RelativeLayout getTitlelayout() {
        return null;
    }

    public TextView getSecurityPhoneText() {
        return null;
    }

    public CheckBox getAgreementCheckbox() {
        return null;
    }

    public View getLoginBtn() {
        return null;
    }

    public ImageView getLeftCloseImage() {
        return null;
    }

    public TextView getSwitchAccText() {
        return null;
    }
}

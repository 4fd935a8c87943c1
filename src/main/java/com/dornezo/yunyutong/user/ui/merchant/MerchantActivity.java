/*
 * Shows a MerchantFragment with a transparent status bar and its back button turned on, and passes
 * activity results on to that fragment.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import android.content.Intent;
import android.os.Bundle;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;

public class MerchantActivity extends BaseActivity {

    private void initView() {
        setContentView(R.layout.activity_merchant);
        // The fragment is declared in activity_merchant, so it can only be found after
        // setContentView has inflated the layout. The cast requires that fragment to be a
        // MerchantFragment.
        MerchantFragment fragment = (MerchantFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.setShowBack(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MerchantFragment starts the city picker on this activity: hand it the result, as MainActivity does
        getSupportFragmentManager().findFragmentById(R.id.fragment).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTrans();
        initView();
    }
}

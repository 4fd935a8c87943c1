package com.dornezo.yunyutong.user.ui.merchant;

import android.os.Bundle;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;

public class MerchantActivity extends BaseActivity {

    private void initView() {
        setContentView(R.layout.activity_merchant);
        MerchantFragment fragment = (MerchantFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.setShowBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTrans();
        initView();
    }
}

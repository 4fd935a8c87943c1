/*
 * Home screen: onCreate only sets activity_home as the content view, with no further behaviour.
 */
package com.dornezo.yunyutong.user.ui.home;

import android.os.Bundle;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;

public class HomeActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_home);
    }
}

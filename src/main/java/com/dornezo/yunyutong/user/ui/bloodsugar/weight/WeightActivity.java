/*
 * Shows a static weight introduction page. Its title bar back button acts like the system back
 * key, and its start button opens WeightRecordActivity.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.weight;

import android.os.Bundle;
import android.view.View;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.widget.TitleBar;

public class WeightActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        // The layout must be set before the findViewById calls below, because until then those
        // lookups would find nothing.
        setContentView(R.layout.activity_weight);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.tvStartManage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.launch(WeightActivity.this, WeightRecordActivity.class, false);
            }
        });
    }
}

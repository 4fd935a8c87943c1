/*
 * Shows a static help page on weight gain. A title bar back button acts like the system back key,
 * and five headings are drawn in fake bold.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.weight;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.widget.TitleBar;

public class WeightHelpActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        // The layout is set first because every findViewById call below needs it. Each of these
        // ids must exist in activity_weight_help, since the lookups are cast and used directly.
        setContentView(R.layout.activity_weight_help);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tvHowMuchWeightTitleOne)).getPaint().setFakeBoldText(true);
        ((TextView) findViewById(R.id.tvHowMuchWeightTitleTwo)).getPaint().setFakeBoldText(true);

        ((TextView) findViewById(R.id.tvWeightIncreaseNormal)).getPaint().setFakeBoldText(true);
        ((TextView) findViewById(R.id.tvWeightIncreaseFast)).getPaint().setFakeBoldText(true);
        ((TextView) findViewById(R.id.tvWeightIncreaseSlow)).getPaint().setFakeBoldText(true);
    }
}

/*
 * Shows the about page: the title bar's left button closes it, a label shows the app version name
 * prefixed with "V", and tapping the version-description label opens VersionHistoryActivity
 * through this activity's own click handler.
 */
package com.dornezo.yunyutong.user.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

/**
 * @introduction: 关于我们
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvVersion;

    private void initView() {
        setContentView(R.layout.activity_about_us);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvVersion = findViewById(R.id.tvVersion);
        // A version name of 1.4.2 would show as "V1.4.2".
        tvVersion.setText("V" + AppUtils.getVersionName(this));

        findViewById(R.id.tvVersionDesc).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only tvVersionDesc is routed here; a click from any other view falls through and does
        // nothing.
        if (id == R.id.tvVersionDesc) {
            launch(this, VersionHistoryActivity.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }
}

/*
 * Shows one version's name, update date and description on a detail screen. onCreate reads a
 * ReminderInfo parcel from the launching intent under "intent_version_model" and then builds the
 * views from it.
 */
package com.dornezo.yunyutong.user.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.model.ReminderInfo;
import util.TextBuilder;
import util.DateUtils;

/**
 * Detail page for one version. The ReminderInfo's updateDesc field is shown as the update content.
 */
public class VersionDetailActivity extends BaseActivity {

    private ReminderInfo versionModel;
    private TextView tvUpdateTime;
    private TextView tvVersionName;
    private TextView tvUpdateContent;
    private void initView() {
        setContentView(R.layout.activity_version_detail);
        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvVersionName = findViewById(R.id.tvVersionName);
        tvUpdateTime = findViewById(R.id.tvUpdateTime);
        tvUpdateContent = findViewById(R.id.tvUpdateContent);

        // Uses the same "V" prefix and yyyy-MM-dd date format as the list rows in VersionAdapter,
        // so the list and the detail screen match.
        tvVersionName.setText(TextBuilder.newStringBuilder("V").append(versionModel.appVersion).toString());
        tvUpdateTime.setText(TextBuilder.newStringBuilder("更新时间 ").append(DateUtils.formatDateTime(versionModel.updateTime, "yyyy-MM-dd")).toString());
        tvUpdateContent.setText(versionModel.updateDesc);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Must be read before initView, which dereferences versionModel for every label.
        versionModel = intent.getParcelableExtra("intent_version_model");
        initView();
    }
}

/*
 * Hosts GuideTodayFragment from its layout under a title that shows today's date from the device
 * clock. It hands the fragment the doctor model and the from-consult flag that launch put in the
 * intent, and the title bar's right button shows a help alert.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.model.DoctorModel;

import util.DateUtils;

public class GuideTodayActivity extends BaseActivity {
    private static String INTENT_IS_FROM_CONSULT = "intent_is_from_consult";
    private GuideTodayFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_guide_today);
        TitleBar titleBar = findViewById(R.id.title_bar);
        // 标题显示的是当前日期。
        titleBar.setTitleText(getString(R.string.today_guide) + " " + DateUtils.formatDateTime(System.currentTimeMillis(),
                "M月d日"));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//提示
                DialogUtils.showAlertDialog(GuideTodayActivity.this, getString(R.string.blood_help_tips));
            }
        });
        // The fragment is declared in the layout, so it exists after setContentView. The cast
        // fails if that id holds another fragment type.
        fragment = (GuideTodayFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Reads the doctor under the same literal key that launch writes; a missing extra passes
        // null.
        fragment.setOrderValue(true, (DoctorModel) getIntent().getParcelableExtra("intent_doctor_model"));
        fragment.setFromConsult(getIntent().getBooleanExtra(INTENT_IS_FROM_CONSULT, false));
    }

    public static void launch(Context context, DoctorModel model) {
        // Passes false for isFromConsult.
        launch(context, model, false);
    }

    public static void launch(Context context, DoctorModel model, boolean isFromConsult) {
        Intent intent = new Intent();
        intent.putExtra("intent_doctor_model", model);
        intent.putExtra(INTENT_IS_FROM_CONSULT, isFromConsult);
        BaseActivity.launch(context, intent, GuideTodayActivity.class);
    }
}

/*
 * Hosts the user-center fragment from the layout and passes it the user id from the launching
 * intent. The screen is started for a result. On back, it returns the same user id and the
 * fragment's current follow state, so the caller can update that user's follow display.
 */
package com.dornezo.yunyutong.user.ui.moment.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.widget.TitleBar;

public class UserCenterActivity extends BaseActivity {
    public static String INTENT_USER_ID = "intent_user_id";
    public static String INTENT_IS_FOLLOW = "intent_is_follow";

    private UserCenterFragment fragment;

    private void initView() {
        setContentView(R.layout.activity_user_center);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The fragment is declared in the layout, so it exists once setContentView has run. It
        // must be found before back is pressed, because onBackPressed reads it.
        fragment = (UserCenterFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        fragment.setUserId(getIntent().getStringExtra(INTENT_USER_ID));
    }

    public static void launch(Activity activity, String userId, int requestCode) {
        Intent intent = new Intent(activity, UserCenterActivity.class);
        intent.putExtra(INTENT_USER_ID, userId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        // The title bar's back button also comes here, so both ways out return the result.
        Intent data = new Intent();
        data.putExtra(INTENT_USER_ID, getIntent().getStringExtra(INTENT_USER_ID));
        data.putExtra(INTENT_IS_FOLLOW, fragment.isFollow());
        // Set before super.onBackPressed, which finishes the activity. A result set after
        // finishing would not reach the caller.
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }
}

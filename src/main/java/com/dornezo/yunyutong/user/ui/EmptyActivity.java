/*
 * Passes a chosen result code back to the activity that launched it: it sets the code from its
 * launch intent as its own result and finishes at once. A missing extra gives RESULT_CANCELED.
 * FirstActivity uses it with request code 0 so that login outcomes arrive in its onActivityResult.
 */
package com.dornezo.yunyutong.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dornezo.yunyutong.user.ui.base.BaseActivity;

public class EmptyActivity extends BaseActivity {

    private static final String INTENT_RESULT_CODE = "intent_result_code";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(getIntent().getIntExtra(INTENT_RESULT_CODE, RESULT_CANCELED));
        finish();
    }

    public static void launch(Activity context, int resultCode, int requestCode) {
        // Uses finishThis true; BaseActivity.launch decides what that flag does.
        launch(context, resultCode, requestCode, true);
    }

    public static void launch(Activity context, int resultCode, int requestCode, boolean finishThis) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_RESULT_CODE, resultCode);
        BaseActivity.launch(context, intent, EmptyActivity.class, requestCode, finishThis);
    }
}

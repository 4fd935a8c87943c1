/*
 * Hosts a fragment declared in the activity_home layout. onActivityResult passes each result on to
 * the fragment at R.id.fragment, so that fragment receives the results of activities started from
 * this activity.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.content.Intent;
import android.os.Bundle;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;

public class GuardActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		setContentView(R.layout.activity_home);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getSupportFragmentManager().findFragmentById(R.id.fragment).onActivityResult(
				requestCode, resultCode, data);
	}
}

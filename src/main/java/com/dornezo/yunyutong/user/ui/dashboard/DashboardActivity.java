package com.dornezo.yunyutong.user.ui.dashboard;

import android.content.Intent;
import android.os.Bundle;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;

/**
 * Hosts DashboardFragment (layout activity_dashboard, R.id.fragment).
 */
public class DashboardActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment starts the location settings through this activity, so their result is
		// handed on to it.
		getSupportFragmentManager().findFragmentById(R.id.fragment).onActivityResult(
				requestCode, resultCode, data);
	}
}

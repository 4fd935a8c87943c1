/*
 * Base activity that registers each instance with ActivityManager from onCreate until onDestroy,
 * sets TAG to the local class name, and offers helpers for how the status and navigation bars
 * look. Its static launch overloads all funnel into two methods that share one static timestamp.
 * With debounce on, a second launch of either kind within one second of the last started one is
 * dropped. A result for REQUEST_CODE_LOGIN_FROM_HOME is routed to MainActivity.
 */
package com.dornezo.yunyutong.user.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dornezo.yunyutong.user.ui.ActivityManager;
import com.dornezo.yunyutong.user.ui.MainActivity;

public class BaseActivity extends AppCompatActivity {

	public String TAG;

	public static final int REQUEST_CODE_LOGIN_FROM_HOME = 20;


	//Debounce Variable
	public static long lastLaunchTime = 0;
	//Pagination Variable
	public int curPage = 1;
	public int pageSize = 10;

	public static void launch(Context context, Class<?> cls) {
		launch(context, new Intent(context,cls), cls, true);
	}

	/**
	 * Hides both system bars; with immersive sticky they reappear briefly on a swipe and then hide
	 * again.
	 */
	public void hideBottomUIMenu(){
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
		uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
		uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		decorView.setSystemUiVisibility(uiOptions);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On success MainActivity is opened normally. Otherwise it is reopened with the
		// intent_exit_app extra and debounce off, so a launch within the last second cannot drop
		// it.
		if (requestCode == REQUEST_CODE_LOGIN_FROM_HOME) {
			if (resultCode == RESULT_OK) {
				MainActivity.launch(this,"");
			} else {
				Intent intent = new Intent();
				intent.putExtra("intent_exit_app", true);
				BaseActivity.launch(this, intent, MainActivity.class, false);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = getLocalClassName();
		ActivityManager.getManager().addActivity(this);
	}

	@Override
	public void onDestroy() {
		ActivityManager.getManager().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	public void setStatusBarColor(boolean isDarkFont) {
		View decor = getWindow().getDecorView();
		if (isDarkFont) {
			// The light status bar flag exists from API 23, so on older devices a dark-font
			// request leaves the decor unchanged.
			if (Build.VERSION.SDK_INT >= 23) {
				decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		} else {
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
	}

	public void setStatusBarTrans() {
		setStatusBarColor(false);
		Window window = getWindow();
		// The translucent flag is cleared and the window draws the bar backgrounds, which
		// setStatusBarColor needs in order to take effect.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
	}

	public void showNavigationBar() {
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
		decorView.setSystemUiVisibility(uiOptions);
	}

	public static void launch(Context context, Intent intent, Class<?> cls) {
		launch(context, intent, cls, true);
	}

	public static void launch(Context context, Class<?> cls, boolean debounce) {
		launch(context, new Intent(context,cls), cls, debounce);
	}

	/**
	 * Example: after a launch at 5000 ms, a call at 5600 ms returns without starting anything,
	 * while a call at 6000 ms passes because 1000 is not below 1000. The timestamp only moves when
	 * an activity is actually started, so a null context or a debounced call does not extend the
	 * window.
	 */
	public static void launch(Context context, Intent intent, Class<?> cls, boolean debounce) {
		if (debounce && System.currentTimeMillis() - lastLaunchTime < 1000) {
			return;
		}
		if (context == null) {
			return;
		}
		lastLaunchTime = System.currentTimeMillis();
		intent.setClass(context, cls);
		context.startActivity(intent);
	}

	public static void launch(final Activity activity, Intent intent, Class<?> cls, int reqCode) {
		launch(activity, intent, cls, reqCode, true);
	}

	public static void launch(final Activity activity, Class<?> cls, int reqCode) {
		launch(activity, new Intent(activity,cls), cls, reqCode, true);
	}

	public static void launch(final Activity activity, Class<?> cls, int reqCode, boolean debounce) {
		launch(activity, new Intent(activity,cls), cls, reqCode, debounce);
	}

	/**
	 * Uses the same debounce and the same timestamp as the plain launch, shared across both kinds,
	 * but starts the activity for a result delivered to onActivityResult with reqCode.
	 */
	public static void launch(final Activity activity, Intent intent, Class<?> cls, int reqCode, boolean debounce) {
		if (debounce && System.currentTimeMillis() - lastLaunchTime < 1000) {
			return;
		}
		if (activity == null) {
			return;
		}
		lastLaunchTime = System.currentTimeMillis();
		intent.setClass(activity, cls);
		activity.startActivityForResult(intent, reqCode);
	}

}

package com.dornezo.yunyutong.user.ui;

import android.app.Activity;

import java.util.Stack;

/**
 * 界面栈：BaseActivity 创建时入栈、销毁时出栈，栈顶为当前界面。
 */
public class ActivityManager {

	private static final ActivityManager manager = new ActivityManager();

	// Stack is synchronized, so background threads may read the top.
	private final Stack<Activity> activities = new Stack<Activity>();

	public static ActivityManager getManager() {
		return manager;
	}

	public void addActivity(Activity activity) {
		activities.push(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Null when no screen is open.
	 */
	public Activity currentActivity() {
		synchronized (activities) {
			return activities.isEmpty() ? null : activities.peek();
		}
	}
}

package com.dornezo.yunyutong.user.ui.dialog;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts of the order screens, shown through DialogUtils' shared toast.
 */
public class ToastUtils {

	public static void showToast(Context context, int messageId, int duration) {
		DialogUtils.showToast(context, messageId, duration);
	}

	/**
	 * An empty title hides the title line.
	 */
	public static void showMessageDialog(Context context, String title, String message, int duration) {
		DialogUtils.showToast(context, title, message, duration);
	}

	public static void showSuccessMessage(Context context, int messageId, boolean longDuration, String title) {
		DialogUtils.showToast(context, title, context.getString(messageId),
				longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}
}

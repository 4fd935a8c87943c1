/*
 * Static helpers that build and show the app's dialogs and toasts from the caller's Context. One
 * loading dialog is shared through a static field. Every showLoadingDialog overload leads to the
 * four-argument String variant, which creates that dialog once and afterwards only retitles and
 * reshows it. cancelLoadingDialog dismisses it and clears the field, so the next call builds a new
 * one. Toasts reuse a softly held Toast that showToast rebuilds on the main thread, and the
 * service dialogs read contact texts cached in public static fields, fetching them from the
 * disease configuration endpoint when they are empty.
 */
package com.dornezo.yunyutong.user.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.CustomWebView;

import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import api.ApiUrls;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

import util.ThreadHelper;

public class DialogUtils {
	/**
	 * The loading dialog shared by all callers; non-null means one was created and not yet cleared
	 * by cancelLoadingDialog.
	 */
	private static ProgressDialog m_dlgLoading = null;

	/**
	 * Bound to the main looper so the toast work posted from the background thread in showToast
	 * runs on the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The soft reference lets the last Toast be reused across showToast calls while still letting
	 * it be reclaimed under memory pressure, after which a new one is made.
	 */
	private static SoftReference<Toast> wrToast = null;


	/**
	 * Filled from the disease configuration response; while these are empty the dialogs below
	 * request them again. The accompany fields are only read in this class, so they must be set
	 * before showAccompanyServiceDialog.
	 */
	public static String contactMobile;
	public static String contactDesc;
	public static String bloodServiceExpiredTips;
	public static String accompanyServiceMobile;
	public static String accompanyServiceDesc;
	public static String accompanyServiceButton;

	/**
	 * Held while the cached toast is checked, rebuilt and shown, so the check of wrToast and its
	 * use happen together.
	 */
	private static Object synObj = new Object();
	/**
	 * Dismissal errors are swallowed so the field is still cleared if the window is already gone.
	 * Clearing it makes the next showLoadingDialog create a fresh dialog with new cancel settings.
	 */
	public synchronized static void cancelLoadingDialog() {
		if (m_dlgLoading != null) {
			try {
				m_dlgLoading.dismiss();
			} catch (Exception e) {
			}
			m_dlgLoading = null;
		}
	}

	@SuppressLint("ShowToast")
	private static void newToast(Context context, String strTitle, String strMessage, int duration) {
		try {
			Toast toast = Toast.makeText(context, strMessage, duration);
			wrToast = new SoftReference<Toast>(toast);
			refreshToast(context, strTitle, strMessage, duration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates the custom toast layout onto the cached Toast; an empty title hides the title view
	 * instead of leaving a blank line. It needs wrToast to hold a live Toast, which the branches
	 * in showToast arrange.
	 */
	private static void refreshToast(Context context, String strTitle, String strMessage, int duration) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_toast, null);
		TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
		tvMessage.setText(strMessage);
		TextView textView = (TextView)view.findViewById(R.id.tvServiceTitle);
		if (!TextUtils.isEmpty(strTitle)) {
			textView.setText(strTitle);
		} else {
			textView.setVisibility(View.GONE);
		}
		wrToast.get().setView(view);
		wrToast.get().setGravity(Gravity.CENTER, 0, 0);
		wrToast.get().setDuration(duration);
	}

	/**
	 * Resource-id overloads resolve the string and delegate; a null context returns null before
	 * getString is reached.
	 */
	public static ProgressDialog showLoadingDialog(Context context, int loadingMessage) {
		if (context == null) {
			return null;
		}
		return showLoadingDialog(context, context.getString(loadingMessage));
	}

	public static ProgressDialog showLoadingDialog(Context context, int loadingMessage, boolean canncel) {
		if (context == null) {
			return null;
		}
		// The default cancel listener clears the shared field, so a dialog cancelled by back press
		// is not kept and reused later.
		return showLoadingDialog(context, context.getString(loadingMessage), canncel, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelLoadingDialog();
			}
		});
	}

	public static ProgressDialog showLoadingDialog(Context context, int loadingMessage, boolean canncel, DialogInterface.OnCancelListener onCancelListener) {
		if (context == null) {
			return null;
		}
		return showLoadingDialog(context, context.getString(loadingMessage), canncel, onCancelListener);
	}

	/**
	 * Cancelable by default, with the same field-clearing listener.
	 */
	public static ProgressDialog showLoadingDialog(final Context context, String loadingMessage) {
		return showLoadingDialog(context, loadingMessage, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelLoadingDialog();
			}
		});
	}

	public static ProgressDialog showLoadingDialog(Context context, String loadingMessage, boolean canncel) {
		return showLoadingDialog(context, loadingMessage, canncel, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelLoadingDialog();
			}
		});
	}

	/**
	 * When a dialog already exists only its title changes, so the cancelable flag and listener
	 * from the first call stay in effect until cancelLoadingDialog. Example: a cancelable
	 * "Loading" followed by a non-cancelable "Saving" call leaves the dialog cancelable.
	 * Exceptions from show are printed and the dialog is still returned.
	 */
	public static ProgressDialog showLoadingDialog(Context context, String loadingMessage, boolean canncel, DialogInterface.OnCancelListener onCancelListener) {
		if (context == null) {
			return null;
		}
		if (m_dlgLoading == null) {
			m_dlgLoading = new ProgressDialog(context, loadingMessage);
			m_dlgLoading.setCancelable(canncel);
			m_dlgLoading.setOnCancelListener(onCancelListener);
		} else {
			m_dlgLoading.setTitle(loadingMessage);
		}

		try {
			if (m_dlgLoading != null){
				m_dlgLoading.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_dlgLoading;
	}

	/**
	 * Shows the app's AlertDialog and then sets its window to 250dp wide with wrap-content height;
	 * the size is set after show so it applies to the displayed window.
	 */
	public static AlertDialog showAlertDialog(final Context context, String content, String title, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener){
		if (context == null) {
			return null;
		}
		final AlertDialog dialog = new AlertDialog(context);
		dialog.setTitle(title);
		dialog.setContent(content);
		dialog.setPositive(positiveText, positiveListener);
		dialog.setNegative(negativeText, negativeListener);
		dialog.show();
		dialog.getWindow().setLayout(AppUtils.dpToPx(context, 250.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	/**
	 * Each shorter overload fills one missing text with "" or one listener with null and delegates
	 * one level down, ending at the seven-argument version.
	 */
	public static AlertDialog showAlertDialog(final Context context, String content, String title, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText){
		return showAlertDialog(context, content, title, positiveText, positiveListener, negativeText, null);
	}

	public static AlertDialog showAlertDialog(final Context context, String content, String title, String positiveText, DialogInterface.OnClickListener positiveListener){
		return showAlertDialog(context, content, title, positiveText, positiveListener, "");
	}

	public static AlertDialog showAlertDialog(final Context context, String content, String title, String positiveText){
		return showAlertDialog(context, content, title, positiveText, null);
	}

	public static AlertDialog showAlertDialog(final Context context, String content, String title){
		return showAlertDialog(context, content, title, "");
	}

	public static AlertDialog showAlertDialog(final Context context, String content){
		return showAlertDialog(context, content, "");
	}
	/**
	 * 基础弹窗
	 */
	public static BaseDialog showBaseDialog(final Context context, String title, String content, String positive, DialogInterface.OnClickListener positiveListener, String negative, DialogInterface.OnClickListener negativeListener, String extra, DialogInterface.OnClickListener extraListener){
		// Returns null without showing anything when content is null or the context is a
		// BaseActivity that is finishing, because a window cannot be shown for a finishing
		// activity. The dialog is made non-cancelable.
		if (content == null) {
			return null;
		}
		if (context instanceof BaseActivity && ((BaseActivity)context).isFinishing()){
			return null;
		}
		final BaseDialog dialog = new BaseDialog(context);
		dialog.setTitle(title);
		dialog.setContent(content);
		dialog.setPositive(positive);
		dialog.setNegative(negative);
		dialog.setPositiveListener(positiveListener);
		dialog.setNegativeListener(negativeListener);
		dialog.setCancelable(false);
		dialog.setExtra(extra);
		dialog.setExtraListener(extraListener);
		dialog.show();
		return dialog;
	}

	/**
	 * Missing buttons, listeners and the extra entry are passed as null.
	 */
	public static BaseDialog showBaseDialog(final Context context, String title, String content, String positive, DialogInterface.OnClickListener positiveListener, String negative, DialogInterface.OnClickListener negativeListener){
		return showBaseDialog(context, title, content, positive, positiveListener, negative, negativeListener, null, null);
	}

	public static BaseDialog showBaseDialog(final Context context, String title, String content, String positive, DialogInterface.OnClickListener positiveListener){
		return showBaseDialog(context, title, content, positive, positiveListener, null, null);
	}

	public static BaseDialog showBaseDialog(final Context context, String title, String content, String positive){
		return showBaseDialog(context, title, content, positive, null, null, null);
	}


	/**
	 * showCancle goes straight to setMandatory; unlike showBaseDialog, this method has no null or
	 * finishing check.
	 */
	public static UpdateDialog showUpdateDialog(final Context context, String title, String content, boolean showCancle, String positive, DialogInterface.OnClickListener positiveListener, String negative, DialogInterface.OnClickListener negativeListener){
		final UpdateDialog dialog = new UpdateDialog(context);
		dialog.setMandatory(showCancle);
		dialog.setTitle(title);
		dialog.setContent(content);
		dialog.setPositive(positive, positiveListener);
		dialog.setNegative(negative, negativeListener);
		dialog.show();
		return dialog;
	}

	public static UpdateDialog showUpdateDialog(final Context context, String title, String content, boolean showCancle, String positive, DialogInterface.OnClickListener positiveListener){
		return showUpdateDialog(context,title,content,showCancle,positive,positiveListener, null, null);
	}

	public static ShareDialog showShareDialog(final Context context){
		return showShareDialog(context, null, null, null);
	}

	/**
	 * The no-argument overload passes null items and listeners through to ShareDialog unchanged.
	 */
	public static ShareDialog showShareDialog(final Context context, String items[], DialogInterface.OnClickListener firstListener, DialogInterface.OnClickListener secondListener){
		final ShareDialog dialog = new ShareDialog(context, items, firstListener, secondListener);
		dialog.show();
		return dialog;
	}

	/**
	 * 带有传参的Toast
	 * @param strTitle 标题
	 * @param strMessage 弹窗内容
	 * @param duration 弹窗时长
	 */
	public static void showToast(Context context, String strTitle, String strMessage, int duration) {
		if (context == null) {
			return;
		}
		// Copied into final locals so the anonymous runnables can capture them.
		final Context showContext = context;
		final String strInvokeTitle=strTitle;
		final String strInvokeMessage=strMessage;
		final int invokeDuration=duration;
		// Hops to a background thread and then posts to the main-looper handler, so the toast is
		// always built and shown on the UI thread, whichever thread calls this.
		ThreadHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (synObj) {
							// Reuses the cached Toast if it is still reachable and otherwise
							// creates one. In both cases the view is re-inflated with the new
							// title and text before show, so repeated calls update the same Toast
							// object.
							if (wrToast != null) {
								if (wrToast.get() != null) {
									refreshToast(showContext, strInvokeTitle, strInvokeMessage, invokeDuration);
								} else {
									newToast(showContext, strInvokeTitle, strInvokeMessage, invokeDuration);
								}
							} else {
								newToast(showContext, strInvokeTitle, strInvokeMessage, invokeDuration);
							}
							if (wrToast.get() != null) {
								wrToast.get().show();
							}
						}
					}
				});
			}
		});
	}

	/**
	 * 默认Toast
	 */
	public static void showToast(final Context context, String strMessage, int duration) {
		// The empty title makes refreshToast hide the title view.
		showToast(context,"", strMessage, duration);
	}

	/**
	 * 可以传标题的Toast
	 */
	public static void showToast(final Context context, int titleId, int messageId, int duration) {
		if (context == null) {
			return;
		}

		// An id of 0 means no text and maps to "" rather than calling getString, which throws for
		// an unknown id. An empty title then hides the title view.
		String strTitle = titleId == 0 ? "" : context.getString(titleId);
		String strMessage = messageId == 0 ? "" : context.getString(messageId);
		showToast(context, strTitle, strMessage, duration);
	}

	/**
	 * 默认Toast
	 */
	public static void showToast(final Context context, int messageId, int duration) {
		if (context == null) {
			return;
		}
		String strMessage = messageId == 0 ? "" : context.getString(messageId);

		showToast(context, "", strMessage, duration);
	}

	/**
	 * Renders the HTML content in a CustomWebView inside an androidx AlertDialog, with text zoomed
	 * to 70 percent. The positive button runs onNegativeListener and the negative button runs
	 * onOkListener, so callers pass them in that order.
	 */
	public static void showWebViewAlertDialog(Context context, String title, String content, DialogInterface.OnClickListener onNegativeListener, DialogInterface.OnClickListener onOkListener){
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
		builder.setTitle(title);
		WebView webView = new CustomWebView(context);
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		String data = content;
		// Loads the string as UTF-8 HTML with no base URL and no history URL.
		webView.loadDataWithBaseURL(null, data, "text/html; charset=UTF-8", "UTF-8", null);

		webSettings.setTextZoom(70);

		builder.setView(webView);
		builder.setPositiveButton("同意协议", onNegativeListener);
		builder.setNegativeButton("拒绝协议", onOkListener);
		builder.create().show();
	}
	
	
	/**
	 * 血糖服务过期的弹窗
	 */
	public static void showBloodServiceExpiredDialog(final Context context) {
		// With no cached tips, it shows the waiting loader, fetches the config, caches the three
		// strings and then shows the tips in an alert. Later calls show the cached tips
		// immediately with no request.
		if (AppUtils.isEmptyOrNull(bloodServiceExpiredTips)) {
			showLoadingDialog(context, R.string.waiting);
			ApiClient.send(ApiUrls.specialDiseaseConfigGlobalUrl, new MainLooperHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						LenientJsonObject json = new LenientJsonObject(response);
						if (json.optBoolean("success")) {
							JSONObject data = json.optJSONObject("data");
							contactMobile = data.optString("blood_sugar_service_cs_mobile");
							contactDesc = data.optString("blood_sugar_service_cs_description");
							bloodServiceExpiredTips = data.optString("blood_sugar_expired_tips");
							// 弹窗提示
							showAlertDialog(context, bloodServiceExpiredTips);
						} else {
							if (context != null) {
								DialogUtils.showToast(context, R.string.time_out, Toast.LENGTH_SHORT);
							}
						}
					} catch (JSONException e) {
						if (context != null) {
							DialogUtils.showToast(context, R.string.time_out, Toast.LENGTH_SHORT);
						}
					} finally {
						// The finally block dismisses the loader on success, on a server-side
						// failure and on a parse error alike.
						DialogUtils.cancelLoadingDialog();
					}
				}

				@Override
				public void onFailure(Throwable error, String msg) {
					// A network failure also dismisses the loader before the timeout toast.
					DialogUtils.cancelLoadingDialog();
					if (context != null) {
						DialogUtils.showToast(context, R.string.time_out, Toast.LENGTH_SHORT);
					}
				}
			}, new RequestParams().toString(), true);
		} else {
			showAlertDialog(context, bloodServiceExpiredTips);
		}
	}
	
	/**
	 * 联系客服弹窗（用血糖服务）
	 */
	public static void showContactServiceDialog(final Context context) {
		// The dialog is shown at once. When contact data is missing, the response fills the text
		// views later on the main looper, so the dialog can first appear with empty fields, and a
		// failed request leaves them empty with no message.
		View view =  LayoutInflater.from(context).inflate(R.layout.dialog_contact_service, null, false);
		final TextView tvServicePhoneNum = (TextView) view.findViewById(R.id.tvServicePhoneNum);
		final TextView tvServiceDesc = (TextView) view.findViewById(R.id.tvServiceDesc);
		if (AppUtils.isEmptyOrNull(contactMobile) || AppUtils.isEmptyOrNull(contactDesc)) {
			//没有获取到手机号，调用接口
			ApiClient.send(ApiUrls.specialDiseaseConfigGlobalUrl, new MainLooperHandler() {

				@Override
				public void onSuccess(String response) {
					try {
						LenientJsonObject json = new LenientJsonObject(response);
						if (json.optBoolean("success")) {
							JSONObject data = json.optJSONObject("data");
							contactMobile = data.optString("blood_sugar_service_cs_mobile");
							contactDesc = data.optString("app_blood_sugar_service_cs_description");
							bloodServiceExpiredTips = data.optString("blood_sugar_expired_tips");
							tvServicePhoneNum.setText(contactMobile);
							tvServiceDesc.setText(contactDesc);
						}
					} catch (JSONException e) {}
				}

				@Override
				public void onFailure(Throwable error, String msg) {}

			}, new RequestParams().toString(), true);
		} else {
			tvServicePhoneNum.setText(contactMobile);
			tvServiceDesc.setText(contactDesc);
		}

		// Draws the phone number in simulated bold without changing the typeface.
		tvServicePhoneNum.getPaint().setFakeBoldText(true);
		final CustomDialog dialog = new CustomDialog(context, view);
		dialog.show();
		view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		view.findViewById(R.id.tvCallNow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads contactMobile at tap time rather than when the dialog opened, so a number
				// fetched after showing is the one dialled.
				AppUtils.callPhone(context, contactMobile);
			}
		});
	}
	
	/**
	 * 联系陪诊客服弹窗
	 */
	public static void showAccompanyServiceDialog(final Context context) {
		// Reuses the contact layout but fills it only from the accompany fields, including the
		// call button text, without making any request.
		View view =  LayoutInflater.from(context).inflate(R.layout.dialog_contact_service, null, false);

		final TextView tvServicePhoneNum = (TextView) view.findViewById(R.id.tvServicePhoneNum);
		final TextView tvServiceDesc = (TextView) view.findViewById(R.id.tvServiceDesc);
		final TextView tvCallNow = (TextView) view.findViewById(R.id.tvCallNow);
		tvServicePhoneNum.setText(accompanyServiceMobile);
		tvServiceDesc.setText(accompanyServiceDesc);
		tvCallNow.setText(accompanyServiceButton);
		tvServicePhoneNum.getPaint().setFakeBoldText(true);
		final CustomDialog dialog = new CustomDialog(context, view);
		dialog.show();
		view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		tvCallNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.callPhone(context, accompanyServiceMobile);
			}
		});
	}

	public static void showSelectAlertDialog(final Context context,String title, String[] items,DialogInterface.OnClickListener onClickListener){
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
		builder.setTitle(title);
		// A checked index of -1 means nothing is preselected; the listener receives the tapped
		// index.
		builder.setSingleChoiceItems(items, -1, onClickListener);
		builder.create().show();
	}
}

/*
 * Handles the reply to a check on whether a ScheduleItem's report may be played, on behalf of
 * GuardFragment. On success, data.code picks the outcome: opening PlayReportActivity, a used-up
 * dialog, or a hospital notice dialog. Server errors, parse errors and failures show a toast. The
 * dialog buttons are listener objects given this handler, and RenewConfirmListener reaches the
 * fragment through it. Every path that passes the isAdded check cancels the loading dialog.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.report.PlayReportActivity;

import app.model.ScheduleItem;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;

import org.json.JSONException;
import org.json.JSONObject;

class PlayReportCheckHandler extends MainLooperHandler {
    public final GuardFragment fragment;
    public final ScheduleItem model;

    public PlayReportCheckHandler(GuardFragment fragment, ScheduleItem model) {
        this.fragment=fragment;
        this.model=model;

    }

    @Override public void onSuccess(String response) {
        // Replies that arrive after the fragment is detached are dropped, because getContext and
        // getString need an attached fragment.
        if (!fragment.isAdded()) {
            return;
        }
        try {
            JSONObject jsonObject = new LenientJsonObject(response);
            boolean success = jsonObject.optBoolean("success");
            if (!success) {
                String msg = jsonObject.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    DialogUtils.showToast(fragment.getContext(), msg, Toast.LENGTH_SHORT);
                } else {
                    DialogUtils.showToast(fragment.getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                }
            } else {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    // A missing code reads as 0 through optInt, which opens the report. Codes
                    // other than 0, 1 and 2 do nothing.
                    int value =data.optInt("code");
                    //code值: 0 可以播放报告; 1 次数已经用完; 2 住院类
                    if( value == 0){
                        PlayReportActivity.launchLocal(fragment.getActivity(), model);
                    }else if( value == 1) {
                        // sortIndex 0 offers renewal with confirm and cancel buttons. Any other
                        // value shows only a cancel button.
                        if (fragment.serviceModel.sortIndex == 0) {
                            DialogUtils.showBaseDialog(fragment.getContext(), fragment.getString(R.string.tips), fragment.getString(R.string.interpret_times_use_up),
                                    fragment.getString(R.string.confirm), new RenewConfirmListener(this),
                                    fragment.getString(R.string.cancel), new CancelListener(this));
                        } else {
                            DialogUtils.showBaseDialog(fragment.getContext(), fragment.getString(R.string.tips), fragment.getString(R.string.interpret_times_use_up_offline),
                                    fragment.getString(R.string.cancel), new CancelOfflineListener(this));
                        }
                    }else if( value == 2) {
                        // The dialog text comes from the reply's hospital_rest_tips field.
                        DialogUtils.showBaseDialog(fragment.getContext(), fragment.getString(R.string.tips), data.optString("hospital_rest_tips"),
                                fragment.getString(R.string.confirm), HospitalRestTipsListener.INSTANCE);
                    }
                }
            }
        } catch (JSONException e) {
            DialogUtils.showToast(fragment.getContext(), R.string.time_out, Toast.LENGTH_SHORT);
        } finally {
            // Runs on every outcome of onSuccess, including the JSON error path.
            DialogUtils.cancelLoadingDialog();
        }
    }

    @Override public void onFailure(Throwable e, String strMsg) {
        if (!fragment.isAdded()) {
            return;
        }
        DialogUtils.showToast(fragment.getContext(), R.string.time_out, Toast.LENGTH_SHORT);
        DialogUtils.cancelLoadingDialog();
    }

    /**
     * Cancels the given dialog. Its parameters match DialogInterface.OnClickListener, so it can
     * serve as a method reference for a button.
     */
    public static void cancelRestTipsDialog(DialogInterface dialog, int which) {
        dismissRestTipsDialog(dialog, which);
    }

    private static void dismissRestTipsDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

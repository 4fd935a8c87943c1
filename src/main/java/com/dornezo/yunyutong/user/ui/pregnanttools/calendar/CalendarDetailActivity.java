/*
 * Shows one prenatal-check calendar entry. onCreate binds the text views, then requestDetail sends
 * the id from the launching intent to the detail endpoint and fills the views from the response's
 * data object. A loading dialog is shown before the request. While the activity is still open, it
 * is cancelled once the reply or failure has been handled. Other screens open this one through
 * launch, which stores the id under INTENT_CALENDAR_ID.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;

// 产检日历详情
public class CalendarDetailActivity extends BaseActivity {

    /**
     * Extra key shared by launch, which writes the entry id, and requestDetail, which reads it
     * back.
     */
    public static String INTENT_CALENDAR_ID = "intent_calendar_id";

    private TextView tvTitle;
    private TextView tvDesc;

    private TextView tvDate;

    private TextView tvMustCheckTitle;
    private TextView tvMustCheck;

    private TextView tvCheckGuideTitle;
    private TextView tvCheckGuide;

    private TextView tvTipsTitle;
    private TextView tvTips;


    private void initView() {

        setContentView(R.layout.activity_calendar_detail);

        tvTitle = findViewById(R.id.tvTitle);
        tvDesc = findViewById(R.id.tvDesc);

        tvDate = findViewById(R.id.tvDate);

        tvMustCheckTitle = findViewById(R.id.tvMustCheckTitle);
        tvMustCheck = findViewById(R.id.tvMustCheck);

        tvCheckGuideTitle = findViewById(R.id.tvCheckGuideTitle);
        tvCheckGuide = findViewById(R.id.tvCheckGuide);

        tvTipsTitle = findViewById(R.id.tvTipsTitle);
        tvTips = findViewById(R.id.tvTips);

        // Bold is applied through the text paint, so the view's typeface is left unchanged.
        tvTitle.getPaint().setFakeBoldText(true);

        tvMustCheckTitle.getPaint().setFakeBoldText(true);
        tvCheckGuideTitle.getPaint().setFakeBoldText(true);
        tvTipsTitle.getPaint().setFakeBoldText(true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be bound before requestDetail runs, because its callback writes straight
        // into these fields.
        initView();
        requestDetail();
    }

    /**
     * Wraps the id in an intent and hands it to BaseActivity's launch with this class as the
     * target.
     */
    public static void launch(Context context, int id) {

        Intent intent = new Intent();
        intent.putExtra(INTENT_CALENDAR_ID, id);
        launch(context, intent, CalendarDetailActivity.class);

    }

    private void requestDetail() {

        DialogUtils.showLoadingDialog(this, R.string.waiting);
        // The id goes out as calendar_id. An intent without the extra sends 0, the getIntExtra
        // default.
        RequestParams params = new RequestParams(new HttpParam("calendar_id", getIntent().getIntExtra(INTENT_CALENDAR_ID, 0)));
        ApiClient.send(ApiUrls.calendarDetailUrl, new HttpCallback() {
            @Override
            public void onSuccess(String response) {

                // A reply arriving after the activity began finishing is dropped, so no finishing
                // screen is updated.
                if (isFinishing()) {
                    return;
                }

                try {

                    JSONObject json = new LenientJsonObject(response);

                    // When success is false or absent, the server's msg is shown as a toast, or
                    // the time_out string if msg is empty.
                    if (json.optBoolean("success")) {

                        JSONObject dataJson = json.optJSONObject("data");
                        if (dataJson != null) {

                            // Title and times_desc are joined with a single space. A missing key
                            // contributes an empty string from optString.
                            tvTitle.setText(dataJson.optString("title") + " " + dataJson.optString("times_desc"));
                            tvDesc.setText(dataJson.optString("description"));


                            // Both timestamps are formatted with the same pattern, giving "start 至
                            // end". A missing key reads as 0 through optLong.
                            long startTime = dataJson.optLong("start_time");
                            long endTime = dataJson.optLong("end_time");
                            tvDate.setText(DateUtils.formatDateTime(startTime, "yyyy年MM月dd日") + " 至 " +  DateUtils.formatDateTime(endTime, "yyyy年MM月dd日"));

                            tvMustCheck.setText(dataJson.optString("inspection"));
                            tvCheckGuide.setText(dataJson.optString("check_guide"));
                            tvTips.setText(dataJson.optString("tips"));

                        }

                    } else {

                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(CalendarDetailActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(CalendarDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }

                    }

                } catch (JSONException e) {
                    // A reply that fails to parse shows the same time_out toast as a network
                    // failure.
                    DialogUtils.showToast(CalendarDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // The finally block cancels the dialog whether the data was shown, an error
                    // toast was shown, or parsing threw.
                    DialogUtils.cancelLoadingDialog();
                }

            }

            @Override
            public void onFailure(Throwable cause, String error) {

                if (isFinishing()) {
                    return;
                }

                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(CalendarDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);

            }
        }, params.toString(), true);

    }
}

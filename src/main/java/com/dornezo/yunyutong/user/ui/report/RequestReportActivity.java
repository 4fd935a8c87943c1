/*
 * Shows one recorded report's details and lets the user type up to 200 characters and request an
 * interpretation of it. Submitting first calls a validation endpoint. Its code, together with two
 * static fields in DashboardFragment, decides what happens next: the request is sent at once, the
 * user is asked to confirm, a renew or used-up prompt is shown, or a server message appears. Those
 * static fields are filled by requestServiceInfo when payMethod is still -1 at creation. After the
 * interpretation request succeeds and the user confirms, the updated ScheduleItem goes back to the
 * caller through setResult, under the same extra key that launch writes.
 */
package com.dornezo.yunyutong.user.ui.report;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dashboard.DashboardFragment;
import com.dornezo.yunyutong.user.ui.dashboard.Listener;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.RenewActivity;
import com.dornezo.yunyutong.user.widget.FhrDetailView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import util.TextBuilder;

import api.ApiUrls;
import app.model.DetailRecord;
import app.model.ScheduleItem;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import util.DateUtils;
import util.SpanUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestReportActivity extends BaseActivity{

    private EditText etContent;
    private TextView tvReportData,tvWordLimit;
    private FhrDetailView playReportHideV;

    /**
     * Comes only from the launching Intent's intent_report_model extra, and requestReport writes
     * it back into the result Intent under that same key.
     */
    private ScheduleItem reportModel;
    /**
     * Stays null when the Intent carried no _report_datas extra; saveReportImage checks this
     * before sending.
     */
    private Listener.TimeData[] datas;

    /**
     * Calls setContentView first because every findViewById below depends on it; onCreate runs
     * this right after super.onCreate and before requestServiceInfo.
     */
    private void initView(){
        setContentView(R.layout.activity_request_report);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tvSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestValidate();
            }
        });

        etContent = findViewById(R.id.etContent);
        tvReportData = findViewById(R.id.tvReportData);
        tvWordLimit = findViewById(R.id.tvWordLimit);
        playReportHideV = findViewById(R.id.playReportHideView);

        ScheduleItem reportModel = getIntent().getParcelableExtra("intent_report_model");
        this.reportModel = reportModel;
        // The view only receives data when the extra is non-null, so in that case both datas and
        // the view's data stay unset.
        if(getIntent().getSerializableExtra("_report_datas") != null){
            Listener.TimeData[] report_data = (Listener.TimeData[]) getIntent().getSerializableExtra("_report_datas");
            this.datas = report_data;
            playReportHideV.setDatas(report_data);
        }



        // The summary is built from label and value pairs: a plain resource label is followed by a
        // value span coloured with uncheck_order_menu_text. Each later label is prefixed with a
        // newline so that every pair sits on its own line.
        tvReportData.append(getString(R.string.report_code));
        SpannableString rpCodeSpannable = new SpannableString(reportModel.title);
        SpanUtils.setForegroundColor(rpCodeSpannable,getResources().getColor(R.color.uncheck_order_menu_text));
        tvReportData.append(rpCodeSpannable);

        tvReportData.append(TextBuilder.newStringBuilder("\n").append(getString(R.string.gestation_week)).toString());
        // priority is split into whole weeks and leftover days. For example, 263 gives 263 / 7 =
        // 37 and 263 % 7 = 4, which is shown as 37周+4天.
        SpannableString recWeekSpannable = new SpannableString(reportModel.priority / 7 +"周+" + reportModel.priority % 7 + "天");
        SpanUtils.setForegroundColor(recWeekSpannable,getResources().getColor(R.color.uncheck_order_menu_text));
        tvReportData.append(recWeekSpannable);

        tvReportData.append(TextBuilder.newStringBuilder("\n").append(getString(R.string.record_time)).toString());
        SpannableString recTimeSpannable = new SpannableString(DateUtils.formatDateTime(reportModel.updateTime,"yyyy-MM-dd HH:mm:ss"));
        SpanUtils.setForegroundColor(recTimeSpannable,getResources().getColor(R.color.uncheck_order_menu_text));
        tvReportData.append(recTimeSpannable);

        tvReportData.append(TextBuilder.newStringBuilder("\n").append(getString(R.string.record_duration)).toString());
        // startTime goes through the same formatter as updateTime but with the mm:ss pattern,
        // under the record_duration label.
        SpannableString recDurationSpannable = new SpannableString(DateUtils.formatDateTime(reportModel.startTime,"mm:ss"));
        SpanUtils.setForegroundColor(recDurationSpannable,getResources().getColor(R.color.uncheck_order_menu_text));
        tvReportData.append(recDurationSpannable);

        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter is set from the length before truncation. Deleting from the Editable
                // then calls afterTextChanged again with the shorter text, so pasting 205
                // characters first shows 205/200, and the re-entry shows 200/200.
                String str = s.toString();
                tvWordLimit.setText(str.length() + "/200");
                if(str.length() > 200){
                    // Only the text from index 200 onward is removed, so the first 200 characters
                    // are kept.
                    s.delete(200,str.length());
                }
            }
        });

    }

    /**
     * Starts this screen for a result with requestCode. The two extra keys here are the ones
     * initView reads; on success the caller gets RESULT_OK and the updated item under
     * intent_report_model.
     */
    public static void launch(Activity activity, ScheduleItem item, Listener.TimeData[] datas,int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("intent_report_model",item);
        intent.putExtra("_report_datas",datas);
        BaseActivity.launch(activity, intent, RequestReportActivity.class,requestCode);
    }

    /**
     * Sends the report id (reportModel.reportId) and the user's text. The loading dialog from
     * requestValidate is closed on every outcome, and in the finally block on success.
     */
    private void requestReport(){
        // The self_report text is read from etContent when this call is built, so edits made after
        // submitting are not sent.
        ApiClient.send(ApiUrls.interpretApplyUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(RequestReportActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    // When success is false, a non-empty msg from the server is shown; an empty
                    // msg, like unparseable content, falls back to the time_out toast.
                    if(json.optBoolean("success")) {
                        // The result is set and the screen finished only from this dialog's
                        // confirm callback, not directly on success.
                        DialogUtils.showBaseDialog(RequestReportActivity.this,
                                getString(R.string.tips),
                                getString(R.string.request_report_success_tips),
                                getString(R.string.confirm),
                                (dialog,which)->{
                                    // reportModel is changed in place before it is sent back: note
                                    // becomes the entered text, level 0, endTime the current time
                                    // and rank 1. The caller therefore receives these values
                                    // rather than the ones it passed in.
                                    reportModel.note = etContent.getText().toString();
                                    reportModel.level = 0;
                                    reportModel.endTime = System.currentTimeMillis();
                                    reportModel.rank = 1;
                                    Intent intent = new Intent();
                                    intent.putExtra("intent_report_model",reportModel);
                                    setResult(RESULT_OK,intent);
                                    finish();
                                });
                    }else{
                        if(!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(RequestReportActivity.this,json.optString("msg"),Toast.LENGTH_SHORT);
                        }else
                            DialogUtils.showToast(RequestReportActivity.this,R.string.time_out,Toast.LENGTH_SHORT);
                    }
                }catch (JSONException e){
                    DialogUtils.showToast(RequestReportActivity.this,R.string.time_out,Toast.LENGTH_SHORT);
                }finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam[]{
                new HttpParam("report_id",reportModel.reportId),
                new HttpParam("self_report",etContent.getText().toString())}).toString(),true);
    }

    /**
     * First step of submit. It opens the loading dialog, and the handler closes it on failure, on
     * a false success and inside the code branches. In case 0 with a non-zero charge type, the
     * dialog stays open until the user taps confirm or cancel in the prompt.
     */
    private void requestValidate(){
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.interpretUserValidateUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(RequestReportActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if(json.optBoolean("success")){
                        JSONObject data = json.optJSONObject("data");
                        if(data != null){
                            // The code selects the outcome: 0 allows the request, 1 leads to the
                            // used-up prompts, 2 shows the server's hospital_rest_tips text, and
                            // any other value only closes the loading dialog.
                            switch (data.optInt("code")){
                                case 0:
                                    // interpretChargeType is filled by requestServiceInfo. A value
                                    // of 0 sends at once; any other value first asks for
                                    // confirmation with the interpret_offline_pay_tips text, and
                                    // only confirm goes on to requestReport.
                                    if(DashboardFragment.interpretChargeType == 0){
                                        //先服务后付费
                                        DialogUtils.cancelLoadingDialog();
                                        requestReport();
                                    }else{
                                        DialogUtils.showBaseDialog(RequestReportActivity.this,
                                                getString(R.string.tips),getString(R.string.interpret_offline_pay_tips),
                                                getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        DialogUtils.cancelLoadingDialog();
                                                        requestReport();
                                                        dialog.cancel();
                                                    }
                                                }, getString(R.string.cancel),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        DialogUtils.cancelLoadingDialog();
                                                        dialog.cancel();
                                                    }
                                                });
                                    }
                                    break;
                                case 1://剩余次数为0
                                    DialogUtils.cancelLoadingDialog();
                                    // A payMethod of 0 offers a confirm button that opens
                                    // RenewActivity with a new DetailRecord. Any other value,
                                    // including -1 if requestServiceInfo has not answered yet,
                                    // shows only the offline message with a single cancel-labelled
                                    // button.
                                    if(DashboardFragment.payMethod == 0) {
                                        DialogUtils.showBaseDialog(RequestReportActivity.this,
                                                getString(R.string.tips),getString(R.string.interpret_times_use_up),
                                                getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        //to renew
                                                        RenewActivity.launch(RequestReportActivity.this, new DetailRecord(),true,0);
                                                        dialog.cancel();
                                                    }
                                                }, getString(R.string.cancel),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });
                                    }else{
                                        DialogUtils.showBaseDialog(RequestReportActivity.this,
                                                getString(R.string.tips),getString(R.string.interpret_times_use_up_offline),
                                                getString(R.string.cancel),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });
                                    }
                                    break;
                                case 2:
                                    DialogUtils.cancelLoadingDialog();
                                    DialogUtils.showBaseDialog(RequestReportActivity.this,
                                            getString(R.string.tips),data.optString("hospital_rest_tips"),
                                            getString(R.string.confirm),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            },"",null);
                                    break;
                                default:
                                    DialogUtils.cancelLoadingDialog();
                                    break;
                            }
                        }
                    }else {
                        DialogUtils.cancelLoadingDialog();
                        if(!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(RequestReportActivity.this,json.optString("msg"),Toast.LENGTH_SHORT);
                        }else
                            DialogUtils.showToast(RequestReportActivity.this,R.string.time_out,Toast.LENGTH_SHORT);
                    }
                }catch (JSONException e){
                    DialogUtils.showToast(RequestReportActivity.this,R.string.time_out,Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(reportModel.reportId,true).toString(),true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // The shared values are fetched only while payMethod is -1, so once they have been filled
        // this request is skipped. Nothing waits for its answer, so a submit tapped before it
        // returns reads the fields as they currently are.
        if(DashboardFragment.payMethod == -1){
            requestServiceInfo();
        }
    }

    /**
     * Writes hospital_pay_method and hospital_interpret_charge_type into static DashboardFragment
     * fields, which requestValidate reads. A failure, a false success, an absent data object or
     * bad JSON leaves both fields unchanged. A data object that lacks one of the keys sets that
     * field to 0, because optInt returns 0 for a missing key.
     */
    public void requestServiceInfo(){
        ApiClient.send(ApiUrls.serviceUserOpenInfoUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {

            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if(json.optBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");
                        if(data != null){
                            DashboardFragment.payMethod = data.optInt("hospital_pay_method");
                            DashboardFragment.interpretChargeType = data.optInt("hospital_interpret_charge_type");
                        }
                    }
                }catch (JSONException e){}
            }
        }, new RequestParams().toString(),true);
    }

    /**
     * Two guards come first, each showing a toast and returning: one for a null reportModel and
     * one for a null datas array. Past them it calls requestReport directly, skipping
     * requestValidate and the loading dialog that the submit button goes through.
     */
    public void saveReportImage(){
        if (reportModel == null) {
            DialogUtils.showToast(this, "报告不存在", Toast.LENGTH_SHORT);
            return;
        }
        else if (datas == null) {
            DialogUtils.showToast(this, "胎心数据为空", Toast.LENGTH_SHORT);
            return;
        }

        requestReport();
    }
}

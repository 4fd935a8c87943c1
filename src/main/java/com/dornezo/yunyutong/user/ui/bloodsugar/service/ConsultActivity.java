/*
 * Shows the blood-sugar service chat between the user and a doctor. It is opened either with a
 * DoctorModel passed in the intent or with a clinic order id, in which case the order detail is
 * fetched first and the model is built from the response. Either path ends in initFragment, which
 * points the embedded ChatFragment at the chat read, history and send endpoints and sets its
 * topic. Intent flags decide whether the title bar's right button and the guide links go back or
 * open another screen, and activity and permission results are passed to the chat once it exists.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.service;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ChatFragment;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.GuideTodayActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import util.TextBuilder;

import api.ApiUrls;
import app.model.DoctorModel;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * =============================================================
 * Description: 血糖管家-医生咨询
 * =============================================================
 */
public class ConsultActivity extends BaseActivity {

    /**
     * Intent extra keys shared by the launch overloads and the readers in onCreate and the click
     * handlers, so the key strings must match on both sides.
     */
    private static String INTENT_IS_EXPIRED = "intent_is_expired";
    private static String INTENT_CLINIC_ORDER_ID = "intent_clinic_order_id";
    private static String INTENT_IS_NEED_REQUEST = "intent_is_need_request";
    private static String INTENT_IS_FROM_GUIDE = "intent_is_from_guide";
    private static String INTENT_IS_FROM_BLOOD = "intent_is_from_blood";

    private boolean isExpired;
    private ChatFragment chatFragment;
    private DoctorModel doctorModel;
    /**
     * Set to true only after the order detail response yields a data object; it decides whether
     * cancelling the loading dialog closes the screen and whether the chat is set up.
     */
    private boolean loadDetailSuccess = false;

    public static void launch(Activity activity, DoctorModel model){
        // Each shorter overload fills the remaining options with false, and requestCode with 0,
        // before delegating to the full form.
        ConsultActivity.launch(activity,model,false);
    }

    public static void launch(Activity activity, DoctorModel model, boolean isExpired) {
        ConsultActivity.launch(activity,model,isExpired,false);
    }

    public static void launch(Activity activity, DoctorModel model, boolean isExpired, boolean isFromGuide) {
        ConsultActivity.launch(activity,model,isExpired,isFromGuide,false,0);
    }

    public static void launch(Activity activity, DoctorModel model, boolean isExpired, boolean isFromGuide,boolean isFromBlood,int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_IS_EXPIRED, isExpired);
        // Read back in onCreate with the same literal key, so the two must stay in sync.
        intent.putExtra("intent_doctor_model", model);
        intent.putExtra(INTENT_IS_FROM_GUIDE, isFromGuide);
        intent.putExtra(INTENT_IS_FROM_BLOOD, isFromBlood);
        launch(activity, intent, ConsultActivity.class, requestCode);
    }

    public static void launch(Context context, String clinicOrderId) {
        Intent intent = new Intent();
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, which
        // lets this overload be called with any Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_CLINIC_ORDER_ID, clinicOrderId);
        // This flag selects the network path in onCreate; no DoctorModel is put in the intent
        // here, so the model must come from the order detail request.
        intent.putExtra(INTENT_IS_NEED_REQUEST, true);
        launch(context,intent,ConsultActivity.class,false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageSize = 15;
        isExpired = getIntent().getBooleanExtra(INTENT_IS_EXPIRED, false);
        initView();
        // The two paths are exclusive: with the request flag the chat is set up only after a
        // successful response, otherwise it is set up at once from the passed model.
        if(getIntent().getBooleanExtra(INTENT_IS_NEED_REQUEST,false)){
            requestOrderDetail(getIntent().getStringExtra(INTENT_CLINIC_ORDER_ID));
        }else{
            doctorModel = getIntent().getParcelableExtra("intent_doctor_model");
            initFragment();
        }
    }

    private void initView() {
        setContentView(R.layout.activity_consult);

        ((TitleBar)findViewById(R.id.title_bar)).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TitleBar)findViewById(R.id.title_bar)).setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from the blood-sugar screen, the right button returns to it,
                // reporting RESULT_OK only if the guide flag is also set; otherwise it opens the
                // blood-sugar screen as a new page.
                if(getIntent().getBooleanExtra(INTENT_IS_FROM_BLOOD, false)){
                    if(getIntent().getBooleanExtra(INTENT_IS_FROM_GUIDE, false)){
                        setResult(RESULT_OK);
                    }
                    onBackPressed();
                } else {
                    BloodSugarActivity.launch(ConsultActivity.this, true);
                }
            }
        });
        findViewById(R.id.tvGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this screen was reached from the guide, going back returns there instead of
                // opening another guide screen on top.
                if(getIntent().getBooleanExtra(INTENT_IS_FROM_GUIDE,false)){
                    onBackPressed();
                }else{
                    GuideTodayActivity.launch(ConsultActivity.this, doctorModel, true);
                }
            }
        });
    }

    private void initFragment() {
        // The fragment is declared in the layout set by initView, so initView must run before this
        // lookup.
        chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        ArrayList<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("subject_id", doctorModel.orderId));
        params.add(new HttpParam("subject_type", 0));
        // The read endpoint is given the list while it holds only subject_id (the order id) and
        // subject_type 0; dietitian_id is appended afterwards for the history and send calls.
        chatFragment.setReadUrl(ApiUrls.sugarChatReadUrl, params);
        if (!AppUtils.isEmptyOrNull(doctorModel.dietitianId)) {
            params.add(new HttpParam("dietitian_id", doctorModel.dietitianId));
        }
        chatFragment.setHistoryUrl(ApiUrls.sugarChatPageUrl, params);
        chatFragment.setSendUrl(ApiUrls.sugarChatCreateUrl, params);
        // Both the chat id and subject_id come from doctorModel.orderId, so a model without an
        // order id leaves the chat without a subject.
        chatFragment.setId(doctorModel.orderId);
        // 会话主题
        params.clear();
        params.add(new HttpParam("subject_type", 0));
        // The topic ends with the order id, followed by a slash and the dietitian id only when one
        // is set; for order 123 and dietitian 45 the tail is 123/45, and with no dietitian it is
        // just 123.
        chatFragment.setTopic(TextBuilder.newStringBuilder("/yunyutong_special_disease_", "prod", "/0/").append(doctorModel.orderId)
                .append(AppUtils.isEmptyOrNull(doctorModel.dietitianId) ? "" : TextBuilder.newStringBuilder("/").append(doctorModel.dietitianId).toString()).toString());
        chatFragment.setOnItemClickListener(new ChatFragment.OnItemClickListener() {
            @Override
            public void onSendSuccess() {

            }

            @Override
            public void onSendFailed() {
                // A failed send is treated as the blood-sugar service having expired and shows
                // that dialog.
                DialogUtils.showBloodServiceExpiredDialog(ConsultActivity.this);
            }

            @Override
            public void onAvatarClick() {
            }

            @Override
            public void onGuideClick() {
                // Same routing as the tvGuide link in initView.
                if(getIntent().getBooleanExtra(INTENT_IS_FROM_GUIDE,false)){
                    onBackPressed();
                }else {
                    GuideTodayActivity.launch(ConsultActivity.this, doctorModel, true);
                }
            }
        });
    }

    private void requestOrderDetail(String clinicOrderId) {
        // If the user cancels the loading dialog before the detail has loaded, the screen closes,
        // since without a model the chat cannot be set up.
        DialogUtils.showLoadingDialog(ConsultActivity.this, R.string.waiting).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(!loadDetailSuccess){
                    finish();
                }
            }
        });
        ApiClient.send(ApiUrls.specialDiseaseOrderByIdUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jObject = new LenientJsonObject(content);
                    // A response with success but no data object sets nothing and shows no
                    // message, so the chat stays unset and the screen stays open.
                    if (jObject.optBoolean("success")) {
                        JSONObject detailObj = jObject.optJSONObject("data");
                        if(detailObj != null){
                            loadDetailSuccess = true;
                            doctorModel = new DoctorModel();
                            doctorModel.dietitianId = detailObj.optString("dietitian_id");
                            doctorModel.pkgShowType = detailObj.optInt("pkg_show_type");
                            doctorModel.id = detailObj.optInt("doctor_id");
                            doctorModel.userName = detailObj.optString("doctor_name");
                            // The order id is taken from the request argument, not from the
                            // response body.
                            doctorModel.orderId = clinicOrderId;
                        }
                    } else {
                        // The server's msg is shown when present; otherwise the generic time-out
                        // text is used.
                        if(!TextUtils.isEmpty(jObject.optString("msg"))){
                            DialogUtils.showToast(ConsultActivity.this, jObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(ConsultActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(ConsultActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // The dialog is cancelled whether parsing succeeds or fails, before
                    // initFragment runs.
                    DialogUtils.cancelLoadingDialog();
                }
                if(loadDetailSuccess){
                    initFragment();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // On a network failure the screen stays open without a chat; only a toast is
                // shown.
                DialogUtils.showToast(ConsultActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(clinicOrderId, true).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // chatFragment is set only in initFragment, so these forwards are skipped until the chat
        // is set up.
        if (chatFragment != null) {
            chatFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (chatFragment != null) {
            chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

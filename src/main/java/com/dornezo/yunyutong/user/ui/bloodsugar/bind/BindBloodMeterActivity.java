/*
 * Shows whether the user has a blood glucose meter bound, and lets them bind or unbind it.
 * onCreate builds the views and then fires two requests: one for the product image and title, and
 * one for the current binding, whose reply sets isBind, meterId, bindTime and meterCode and then
 * calls refreshView. The two bottom buttons act on isBind at click time. When unbound they open
 * manual code entry or the QR scanner. When bound they unbind or open BindRecordActivity. Manual
 * entry and scanning both end in showConfirmBindDialog, which posts meterCode and, on success,
 * queries the binding again.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.bind;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.zxing.client.android.CaptureActivity;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import util.TextBuilder;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;

import api.ApiUrls;

public class BindBloodMeterActivity extends BaseActivity {

    private SimpleDraweeView ivBloodMeterIcon;
    private TextView tvBloodMeterTitle;
    private TextView tvLeftBtn;
    private TextView tvRightBtn;
    private TextView tvBindStep;
    private TextView tvMeterData;

    /**
     * True when the server reports binding_status 0. It switches both buttons between the bind
     * actions and the unbind/record actions, and is reset to false after a successful unbind.
     */
    private boolean isBind;
    //绑定时间
    private long bindTime;
    //编号
    private String meterId;
    /**
     * The meter code is typed in manually, returned by the scanner, or read from the binding
     * reply. It is what showConfirmBindDialog sends and what refreshView displays.
     */
    private String meterCode;
    /**
     * Product title from the goods config reply. It stays null until that reply arrives, and it is
     * handed to BindRecordActivity for every record row.
     */
    private String meterTitle;

    /**
     * Request codes that route the permission callback and the scanner result back to the scan
     * flow.
     */
    private final int PERMISSION_CODE_CAMERA = 2611;
    private final int REQUEST_CODE_SCAN = 2601;

    /**
     * Opens the manual entry dialog. Close and cancel only dismiss it. Confirm copies the typed
     * text into meterCode and asks for confirmation, passing this dialog along so it is closed
     * only after the bind succeeds.
     */
    private void bindMeter(){
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_manual_bind, null, false);
        final CustomDialog bindDialog = new CustomDialog(this, view);
        TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
        ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);
        TextView tvConfirm = (TextView) view.findViewById(R.id.tvConfirm);
        final EditText etSNCode = (EditText) view.findViewById(R.id.etSNCode);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindDialog.cancel();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindDialog.cancel();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meterCode = etSNCode.getText().toString();
                showConfirmBindDialog(bindDialog);
            }
        });
        bindDialog.show();
    }

    private void initView(){
        setContentView(R.layout.activity_bind_blood_meter);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvBloodMeterTitle = (TextView) findViewById(R.id.tvBloodMeterTitle);
        ivBloodMeterIcon = (SimpleDraweeView) findViewById(R.id.ivBloodMeterIcon);
        tvLeftBtn = (TextView) findViewById(R.id.tvLeftBtn);
        tvRightBtn = (TextView) findViewById(R.id.tvRightBtn);
        tvBindStep = (TextView) findViewById(R.id.tvBindStep);
        tvMeterData = (TextView) findViewById(R.id.tvMeterData);
        tvBloodMeterTitle.getPaint().setFakeBoldText(true);
        // Both buttons read isBind when clicked, so once refreshView relabels them, the same views
        // perform the other pair of actions.
        tvLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBind) {
                    //解除绑定
                    unbindMeter();
                } else {
                    //手动绑定
                    bindMeter();
                }
            }
        });
        tvRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBind) {
                    //绑定记录
                    BindRecordActivity.launch(BindBloodMeterActivity.this, meterTitle);
                } else {
                    //扫描绑定
                    if (AppUtils.checkOrRequestPermissions(BindBloodMeterActivity.this, new String[]{}, PERMISSION_CODE_CAMERA)) {
                        // Reached only when the check returns true. Otherwise the scan is started
                        // from onRequestPermissionsResult once the answer comes back under
                        // PERMISSION_CODE_CAMERA.
                        Intent intent = new Intent(BindBloodMeterActivity.this, CaptureActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_SCAN);
                    }
                }
            }
        });
    }

    /**
     * Redraws the card from isBind. When bound it shows the title from meterTitle, hides the step
     * hint, and shows two lines: the code and the bind time. When unbound it shows the step hint
     * and a generic fast-bind title; the old code and time stay in the hidden view.
     */
    private void refreshView(){
        if (isBind) {
            tvBloodMeterTitle.setText(meterTitle);
            tvBindStep.setVisibility(View.GONE);
            tvMeterData.setVisibility(View.VISIBLE);
            tvMeterData.setText(getString(R.string.meter_code) + this.meterCode);
            // The second line is the bind time label followed by bindTime formatted with the
            // pattern yyyy-MM-dd HH:mm, joined to the first line by the newline.
            tvMeterData.append(TextBuilder.newStringBuilder("\n").append(getString(R.string.bind_time))
                    .append(DateUtils.formatDateTime(bindTime, "yyyy-MM-dd HH:mm")).toString());
            tvLeftBtn.setText(R.string.unbind);
            tvRightBtn.setText(R.string.bind_record);
        }else{
            tvBindStep.setVisibility(View.VISIBLE);
            tvMeterData.setVisibility(View.GONE);
            tvBloodMeterTitle.setText(R.string.fast_bind_blood_meter);
            tvLeftBtn.setText(R.string.manual_bind);
            tvRightBtn.setText(R.string.scan_bind);
        }
    }

    /**
     * Loads the product image and title. The two startup requests may return in either order, so
     * the title is written here only when already bound. If this reply comes second, it fills in
     * the title that refreshView set from a still-null meterTitle. Failures and unparsable replies
     * leave the layout defaults.
     */
    private void requestGoodsInfo(){
        String url = ApiUrls.constantGoodsConfigUrl;
        RequestParams requestParams = new RequestParams();
        MainLooperHandler resultHandler = new MainLooperHandler() {
            @Override
            public void onSuccess(String result) {
                // Replies can arrive while the screen is finishing, so returning early keeps the
                // callback off its views.
                if (isFinishing()) {
                    return;
                }
                try{
                    LenientJsonObject json = new LenientJsonObject(result);
                    if (json.optBoolean("success")){
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            ivBloodMeterIcon.setImageURI(data.optString("meter_goods_binding_image"));
                            meterTitle = data.optString("meter_goods_title");
                            if (isBind) {
                                tvBloodMeterTitle.setText(meterTitle);
                            }
                        }
                    }
                }catch (JSONException ignored){}
            }

            @Override
            public void onFailure(Throwable e, String result) {

            }
        };
        ApiClient.send(url, resultHandler, requestParams.toString(), true);
    }

    /**
     * Fetches the current binding and redraws the card. It runs at startup and again after a
     * successful bind, so the shown state comes from the server rather than from local
     * assumptions.
     */
    private void requestUserBind(){
        String url = ApiUrls.sugarMeterCurrentBindingUrl;
        MainLooperHandler resultHandler = new MainLooperHandler() {
            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }
                try{
                    LenientJsonObject json = new LenientJsonObject(result);
                    if (json.optBoolean("success")){
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            // Status 0 means bound here. optInt yields 0 when the key is absent,
                            // so a data object without binding_status also reads as bound.
                            isBind = data.optInt("binding_status") == 0;
                            //编号
                            meterId = data.optString("");
                            // optLong gives 0 for a missing binding_time, and refreshView formats
                            // that value as it is.
                            bindTime = data.optLong("binding_time");
                            meterCode = data.optString("");
                            refreshView();
                        }
                    }
                }catch (JSONException ignored){}
            }

            @Override
            public void onFailure(Throwable e, String result) {

            }
        };
        ApiClient.send(url, resultHandler, new RequestParams().toString(), true);
    }

    /**
     * Asks the user to confirm meterCode, then posts it. bindDialog is the manual entry dialog, or
     * null when the code came from the scanner.
     */
    private void showConfirmBindDialog(final CustomDialog bindDialog){
        DialogUtils.showBaseDialog(BindBloodMeterActivity.this
                , getString(R.string.bind_tips_title)
                , getString(R.string.bind_tips, meterCode)
                , getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Once past the isFinishing check, the loading dialog is cancelled in finally for
                // any success reply, parsed or not, and in onFailure for network errors.
                DialogUtils.showLoadingDialog(BindBloodMeterActivity.this, R.string.waiting);
                String url = ApiUrls.sugarMeterBindingUrl;
                MainLooperHandler resultHandler = new MainLooperHandler() {
                    @Override
                    public void onSuccess(String result) {
                        if (isFinishing()) {
                            return;
                        }
                        try{
                            LenientJsonObject json = new LenientJsonObject(result);
                            if (json.optBoolean("success")){
                                DialogUtils.showToast(BindBloodMeterActivity.this, R.string.bind_success, Toast.LENGTH_SHORT);
                                // Queries the binding again instead of setting isBind locally, so
                                // meterId, bindTime and the shown code all come from the server's
                                // record.
                                requestUserBind();
                                dialog.cancel();
                                if (bindDialog != null) {
                                    bindDialog.cancel();
                                }
                            }else{
                                // Uses the server message when one is present, otherwise the
                                // generic timeout text. The same fallback covers unparsable
                                // replies and network failure.
                                if (!TextUtils.isEmpty(json.optString("msg"))) {
                                    DialogUtils.showToast(BindBloodMeterActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                                }else{
                                    DialogUtils.showToast(BindBloodMeterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            }
                        }catch (JSONException ignored){
                            DialogUtils.showToast(BindBloodMeterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }finally {
                            DialogUtils.cancelLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String result) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtils.showToast(BindBloodMeterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        DialogUtils.cancelLoadingDialog();
                    }
                };
                // The code is the only parameter in the request body.
                ApiClient.send(url, resultHandler, new RequestParams(new HttpParam("", meterCode)).toString(), true);
            }
        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    /**
     * Asks for confirmation, then posts meterId to unbind. Unlike binding, success updates state
     * locally: isBind becomes false and refreshView shows the unbound card without another
     * request. Past the isFinishing check, the confirmation dialog is cancelled whatever the
     * outcome.
     */
    private void unbindMeter(){
        DialogUtils.showBaseDialog(this
                        , getString(R.string.unbind_dialog_title)
                        , getString(R.string.unbind_dialog_content)
                        , getString(R.string.confirm)
                        , new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        DialogUtils.showLoadingDialog(BindBloodMeterActivity.this, R.string.waiting);
                        String url = ApiUrls.sugarMeterUnbindingUrl;
                        MainLooperHandler resultHandler = new MainLooperHandler() {
                            @Override
                            public void onSuccess(String result) {
                                if (isFinishing()) {
                                    return;
                                }
                                try{
                                    LenientJsonObject json = new LenientJsonObject(result);
                                    if (json.optBoolean("success")) {
                                        DialogUtils.showToast(BindBloodMeterActivity.this, R.string.unbind_success, Toast.LENGTH_SHORT);
                                        isBind = false;
                                        refreshView();
                                    }else{
                                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                                            DialogUtils.showToast(BindBloodMeterActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                                        }else{
                                            DialogUtils.showToast(BindBloodMeterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                        }
                                    }
                                }catch (JSONException ignored){
                                    DialogUtils.showToast(BindBloodMeterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                }finally {
                                    DialogUtils.cancelLoadingDialog();
                                    dialog.cancel();
                                }
                            }

                            @Override
                            public void onFailure(Throwable e, String result) {
                                if (isFinishing()) {
                                    return;
                                }
                                DialogUtils.showToast(BindBloodMeterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                DialogUtils.cancelLoadingDialog();
                                dialog.cancel();
                            }
                        };
                        // meterId is filled only by the binding reply, so unbinding relies on
                        // requestUserBind having succeeded earlier.
                        ApiClient.send(url, resultHandler, new RequestParams(meterId, true).toString(), true);
                    }
                }
                , getString(R.string.cancel)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan returns a different result code and is ignored, so meterCode keeps its
        // previous value.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            //扫码绑定
            meterCode = data.getStringExtra("intent_scan_result_string");
            // Passes null because no manual entry dialog is open on the scan path.
            showConfirmBindDialog(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before the requests, because both reply callbacks write to the views
        // it looks up.
        initView();
        requestGoodsInfo();
        requestUserBind();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE_CAMERA) {
            // The scanner opens only if no entry in grantResults is a denial. An empty
            // grantResults array leaves res true and also opens it.
            boolean res = true;
            for (int re : grantResults) {
                if (re != PackageManager.PERMISSION_GRANTED) {
                    res = false;
                }
            }
            if (res){
                startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_CODE_SCAN);
            }
        }
    }
}

/*
 * Collects identity and contact details for a guard or in-hospital monitoring service and submits
 * them to the server. It can pre-fill the fields from the server, or from an ID-card image read by
 * the server. onCreate reads the DetailRecord and the hospital flag, builds the views, then asks
 * the server for any saved details. The next button checks the ID number and posts the form. In
 * hospital mode a success finishes the screen with RESULT_OK. Otherwise it saves the user, fetches
 * a contract for the user to accept in WebViewActivity, then opens the pay or completion screen
 * and passes its result back.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.imagepicker.provider.ImagePickerProvider;
import com.dornezo.yunyutong.user.ui.WebViewActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DatePickerDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.db.UserDao;
import app.model.DetailRecord;
import app.model.InquiryCart;
import app.model.NameValue;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import com.dornezo.yunyutong.user.imagepicker.AlbumConfig;
import com.dornezo.yunyutong.user.imagepicker.ImagePickerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.StoragePaths;

import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;

/**
 * 租赁信息
 */
public class LeaseInfoActivity extends BaseActivity {

    //intent
    private static final String INTENT_IS_HOSPITAL = "intent_is_hospital";

    /**
     * Read from the launch intent in onCreate; its title is sent as the service identifier in the
     * submit, contract, sign and saved-info requests.
     */
    private DetailRecord serviceModel;
    /**
     * Picks the submit and saved-info endpoints, and whether a successful submit finishes at once
     * or goes on to the contract.
     */
    private boolean isHospital;

    /**
     * Request codes that onActivityResult uses to tell apart the screens this activity starts.
     */
    private final int REQUEST_CODE_WEB = 801;
    private final int REQUEST_CODE_CAMERA = 802;
    private final int REQUEST_CODE_ALBUM = 803;
    private final int REQUEST_CODE_PAY = 804;
    private final int REQUEST_CODE_COMPLETE = 805;

    /**
     * Matched in onRequestPermissionsResult to resume the album flow after a permission prompt.
     */
    private final int PERMISSION_CODE_CAMERA = 811;

    private EditText etRealName;
    private EditText etAddress;
    private EditText etIdCard;
    private EditText etEmergency;

    private TextView tvIdCardPhoto;
    /**
     * Image sent for ID recognition; set before the camera starts or from the album result, and
     * read by requestIdCard.
     */
    private File tempIdCard;
    private TextView tvDueDate;
    /**
     * Due date in milliseconds; 0 means none chosen, and the submit then leaves out expected_date.
     */
    private long tempDate;
    private TextView btnRelation;


    /**
     * Opens the image picker for a single still image, excluding video and GIFs; the chosen path
     * returns in onActivityResult under REQUEST_CODE_ALBUM in the "selectItems" list.
     */
    private void goAlbum() {
        ImagePickerBuilder.getInstance()
                .setTitle("")
                .setShowCamera(true, false)
                .setShowImage(true)
                .setShowVideo(false)
                .filterGif()
                .setMaxCount(1)
                .setAlbumConfig(new AlbumConfig())
                .start(this, REQUEST_CODE_ALBUM);
    }

    private void goCamera() {
        // The file name comes from the current time in milliseconds, so each capture gets a new
        // file; the field must keep it because the camera writes there and requestIdCard reads it
        // back.
        tempIdCard = new File(StoragePaths.imageDir, System.currentTimeMillis() + ".jpg");
        Intent captureCameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        Uri image_uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            image_uri = FileProvider.getUriForFile(LeaseInfoActivity.this, ImagePickerProvider.getAuthority(this), tempIdCard);
        } else {
            image_uri = Uri.fromFile(tempIdCard);
        }
        captureCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);
        startActivityForResult(captureCameraIntent, REQUEST_CODE_CAMERA);
    }

    /**
     * Must run before requestMyInfo, because that request's callback writes into the views found
     * here.
     */
    private void initView() {
        setContentView(R.layout.activity_lease_info);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etRealName = findViewById(R.id.etRealName);
        etAddress = findViewById(R.id.etAddress);
        etIdCard = findViewById(R.id.etIDCard);
        etEmergency = findViewById(R.id.etEmergency);

        tvIdCardPhoto = findViewById(R.id.tvIdCardPhoto);
        tvDueDate = findViewById(R.id.tvDueDate);

        btnRelation = findViewById(R.id.btnRelation);

        //点击选择日期
        tvDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current tempDate; the chosen value is kept in
                // milliseconds and shown as yyyy-MM-dd, for example 2024-03-05.
                DatePickerDialog dpd = new DatePickerDialog(LeaseInfoActivity.this, new DatePickerDialog.OnSelectListener() {
                    @Override
                    public void onSelect(long timestamp) {
                        tempDate = timestamp;
                        tvDueDate.setText(DateUtils.formatDateTime(timestamp, "yyyy-MM-dd"));
                    }
                }, getString(R.string.select_due_date), tempDate, true);
                dpd.show();
            }
        });

        tvIdCardPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes straight to the album only when the check reports the permissions as
                // already held; otherwise onRequestPermissionsResult calls goAlbum later.
                if (AppUtils.checkOrRequestPermissions(LeaseInfoActivity.this, new String[]{}, PERMISSION_CODE_CAMERA)) {
                    goAlbum();
                }
            }
        });

        btnRelation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped index picks the label shown on the button; the submit later sends
                // that text as relation.
                final String[] content = new String[]{"", "", "", "", ""};
                String title = "";
                DialogUtils.showSelectAlertDialog(LeaseInfoActivity.this, title, content, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String relation = content[which];
                        btnRelation.setText(relation);
                    }
                });
            }
        });

        findViewById(R.id.tvNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Address and expected_date are added only when set; real_name and service_id are
                // always sent, even when empty.
                List<HttpParam> params = new ArrayList<>();
                if (!TextUtils.isEmpty(etAddress.getText().toString())) {
                    params.add(new HttpParam("address", etAddress.getText().toString()));
                }
                if (tempDate != 0) {
                    params.add(new HttpParam("expected_date", tempDate));
                }
                params.add(new HttpParam("real_name", etRealName.getText().toString()));
                params.add(new HttpParam("service_id", serviceModel.title));

                //身份证校验
                String idCard = etIdCard.getText().toString();
                // Both ID checks run before anything is sent, so an early return leaves the
                // parameters built so far unused. An empty field shows the field's hint as the
                // toast.
                if (AppUtils.isEmptyOrNull(idCard)) {
                    DialogUtils.showToast(LeaseInfoActivity.this, etIdCard.getHint().toString(), Toast.LENGTH_SHORT);
                    return;
                }
                // The length must be exactly 18; 17 or 19 characters show the error tip and stop
                // the submit.
                if (idCard.length() != 18) {
                    DialogUtils.showToast(LeaseInfoActivity.this, R.string.enter_idcard_error_tips, Toast.LENGTH_SHORT);
                    return;
                }

                params.add(new HttpParam("emergent_contact", etEmergency.getText().toString()));
                params.add(new HttpParam("idcard_no", etIdCard.getText().toString()));
                params.add(new HttpParam("relation", btnRelation.getText().toString()));

                // In the non-hospital path this dialog stays open through requestContract, which
                // closes it.
                DialogUtils.showLoadingDialog(LeaseInfoActivity.this, R.string.waiting);
                String url;
                if (isHospital) {
                    url = ApiUrls.monitorInHospitalImproveUserInfoUrl;
                } else {
                    url = ApiUrls.serviceImproveUserInfoUrl;
                }
                ApiClient.send(url, new MainLooperHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            JSONObject resp = new LenientJsonObject(content);
                            if (resp.optBoolean("success")) {
                                // The hospital path closes the dialog itself; the other branch
                                // leaves it for requestContract.
                                if (isHospital) {
                                    setResult(RESULT_OK);
                                    finish();
                                    DialogUtils.cancelLoadingDialog();
                                } else {
                                    //保存用户信息
                                    UserDao.getInstance().saveUser(UserInfo.getInstance());

                                    // Chained only after a successful submit, so the contract is
                                    // shown only once the details are stored.
                                    requestContract();
                                }
                            } else {
                                DialogUtils.cancelLoadingDialog();
                                if (!TextUtils.isEmpty(resp.optString("msg"))) {
                                    DialogUtils.showToast(LeaseInfoActivity.this, resp.optString("msg"), Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            DialogUtils.cancelLoadingDialog();
                            DialogUtils.showToast(LeaseInfoActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorContent) {
                        DialogUtils.cancelLoadingDialog();
                        // Network failure and the parse error above both show the same time-out
                        // message.
                        DialogUtils.showToast(LeaseInfoActivity.this, 0, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                }, new RequestParams(params).toString(), true);
            }
        });
    }

    /**
     * Defaults to the non-hospital flow.
     */
    public static void launch(Activity from, DetailRecord serviceModel, int requestCode) {
        launch(from, serviceModel, false, requestCode);
    }

    public static void launch(Activity from, DetailRecord serviceModel, boolean isHospital, int requestCode) {
        Intent intent = new Intent();
        // This key must match the one read by getParcelableExtra in onCreate.
        intent.putExtra("intent_service_model", serviceModel);
        intent.putExtra(LeaseInfoActivity.INTENT_IS_HOSPITAL, isHospital);
        BaseActivity.launch(from, intent, LeaseInfoActivity.class, requestCode);
    }

    /**
     * Fetches the contract text for the service and shows it in WebViewActivity with an agree
     * button; accepting returns under REQUEST_CODE_WEB. The finally block and onFailure close the
     * dialog left open by the submit. A reply without success closes it silently.
     */
    private void requestContract() {
        ApiClient.send(ApiUrls.serviceContractContentUrl, new MainLooperHandler() {

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject resp = new LenientJsonObject(content);
                    if (resp.optBoolean("success")) {
                        String contract = resp.optString("data");
                        WebViewActivity.launch(
                                LeaseInfoActivity.this,
                                getString(R.string.use_agreement),
                                contract, getString(R.string.agree_use_agreement),
                                REQUEST_CODE_WEB);
                    }
                } catch (JSONException e) {
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(serviceModel.title, true).toString(), true);
    }

    /**
     * Needs tempIdCard to be set first. The type is the text after the last dot:
     * "1700000000000.jpg" gives "jpg". A name with no dot gives index -1 + 1 = 0, so the whole
     * name is used. The image is sent Base64-encoded.
     */
    private void requestIdCard() {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        String name = tempIdCard.getName();
        String type = name.substring(name.lastIndexOf(".") + 1);
        ApiClient.send(ApiUrls.identityOcrUrl, new MainLooperHandler() {

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject resp = new LenientJsonObject(content);
                    if (resp.optBoolean("success")) {
                        if (etAddress != null) { //return to last, during request address is null
                            // getJSONObject throws JSONException when "data" is missing, which
                            // lands in the catch and shows the send-failure toast.
                            JSONObject resultObject = resp.getJSONObject("data");
                            if (resultObject != null) {
                                etAddress.setText(resultObject.optString("addr"));
                                etIdCard.setText(resultObject.optString(""));
                                etRealName.setText(resultObject.optString("name"));
                            }
                        }
                    } else {
                        DialogUtils.showToast(LeaseInfoActivity.this, getString(R.string.identify_fail), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(LeaseInfoActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
                } finally {
                    // Runs after the success, the rejected reply and the parse error, so the
                    // dialog closes in each case.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                DialogUtils.showToast(LeaseInfoActivity.this, 0, R.string.send_fail, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(new HttpParam("front", "true"), new HttpParam("image", AppUtils.fileToBase64(tempIdCard)), new HttpParam("type", type)).toString(), true);
    }

    /**
     * Hospital mode sends only the service title; otherwise a service_id parameter is sent. A
     * field is filled only when the server value is non-empty, so blank values never clear what is
     * on screen. Some values are also copied into the UserInfo singleton, which the submit path
     * later saves. Failures and parse errors are ignored without any message.
     */
    private void requestMyInfo() {
        List<HttpParam> requestParams = new ArrayList<>();
        String url;
        if (isHospital) {
            url = ApiUrls.monitorInHospitalShowUserInfoUrl;
        } else {
            url = ApiUrls.serviceShowUserInfoUrl;
            requestParams.add(new HttpParam("service_id", serviceModel.title));
        }

        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject resp = new LenientJsonObject(content);
                    if (resp.optBoolean("success")) {
                        // Leaves the views untouched when etIdCard is null.
                        if (etIdCard == null) {
                            return;
                        }
                        JSONObject json = resp.getJSONObject("data");
                        if (json != null) {
                            UserInfo userInfo = UserInfo.getInstance();

                            String idCard = json.optString("idcard_no");
                            if (!AppUtils.isEmptyOrNull(idCard)) {
                                etIdCard.setText(idCard);
                                userInfo.address = idCard;
                            }

                            String address = json.optString("address");
                            if (!AppUtils.isEmptyOrNull(address)) {
                                etAddress.setText(address);
                                userInfo.province = address;
                            }

                            String e = json.optString("emergent_contact");
                            if (!AppUtils.isEmptyOrNull(e)) {
                                etEmergency.setText(e);
                                userInfo.city = e;
                            }

                            // A missing or zero date counts as unset and keeps the current
                            // tempDate.
                            if (json.optLong("expected_date") != 0) {
                                tempDate = json.optLong("expected_date");
                                tvDueDate.setText(DateUtils.formatDateTime(tempDate, "yyyy-MM-dd"));
                            }

                            String realName = json.optString("real_name");
                            if (!AppUtils.isEmptyOrNull(realName)) {
                                etRealName.setText(json.optString("real_name"));
                                userInfo.realName = realName;
                            }

                            String relation = json.optString("relation");
                            if (!AppUtils.isEmptyOrNull(relation)) {
                                btnRelation.setText(relation);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, new RequestParams(isHospital ? serviceModel.title : requestParams, isHospital).toString(), true);
    }

    /**
     * Dispatches on the request code. Contract acceptance leads on to signing and the next step;
     * camera and album results start recognition; pay and completion results are passed back to
     * the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_WEB) {
            if (resultCode == RESULT_OK) {
                // The sign request's reply is ignored, and navigation below goes ahead without
                // waiting for it.
                ApiClient.send(ApiUrls.serviceSignContractUrl, new MainLooperHandler() {

                    @Override
                    public void onSuccess(String content) {

                    }

                    @Override
                    public void onFailure(Throwable e, String content) {

                    }
                }, new RequestParams(serviceModel.title, true).toString(), true);

                if (isHospital) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // sortIndex 0 goes to payment and 1 to the completion screen; any other value
                    // does nothing, and this screen stays open.
                    if (serviceModel.sortIndex == 0) {
                        InquiryCart order = new InquiryCart(0);
                        List<NameValue> items = new ArrayList<>();
                        items.add(new NameValue(getString(R.string.hospital_name), serviceModel.hospitalName + getString(R.string.guard_service)));
                        items.add(new NameValue(getString(R.string.device_code), serviceModel.url));
                        items.add(new NameValue(getString(R.string.service_code), serviceModel.serviceCode));
                        order.items = items;
                        // The order takes its price from ratio and its remark from the service
                        // title.
                        order.price = serviceModel.ratio;
                        order.remark = serviceModel.title;
                        PayActivity.launch(this, order, REQUEST_CODE_PAY);
                    } else if (serviceModel.sortIndex == 1) {
                        CompleteOpenActivity.launch(this, serviceModel, REQUEST_CODE_COMPLETE);
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == RESULT_OK) {
                requestIdCard();
            }
        } else if (requestCode == REQUEST_CODE_ALBUM) {
            if (resultCode == RESULT_OK) {
                // With a maximum of one image, the loop leaves tempIdCard at the last path; an
                // empty list keeps its earlier value.
                ArrayList<String> imagePaths = data.getStringArrayListExtra("selectItems");
                for (String path : imagePaths) {
                    tempIdCard = new File(path);
                }
                requestIdCard();
            }
        } else if (requestCode == REQUEST_CODE_PAY) {
            // Payment and completion results are handled alike: the screen always finishes, and
            // the caller sees RESULT_OK only when the child screen returned it.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            }
            finish();
        } else if (requestCode == REQUEST_CODE_COMPLETE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    /**
     * Reads the extras before initView, because the click handlers and requestMyInfo rely on
     * serviceModel and isHospital.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceModel = getIntent().getParcelableExtra("intent_service_model");
        isHospital = getIntent().getBooleanExtra(INTENT_IS_HOSPITAL, false);

        initView();

        requestMyInfo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues to the album only if no entry in grantResults is denied; an empty array leaves
        // granted true.
        if (requestCode == PERMISSION_CODE_CAMERA) {
            boolean granted = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                goAlbum();
            }
        }
    }
}

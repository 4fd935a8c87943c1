/*
 * Edits the user's profile: avatar, nickname, real name and birthday. Values are read from and
 * written back to the object from UserInfo.getInstance(). The avatar path runs from a permission
 * check to the image picker, then compression, file upload, and an update call with the uploaded
 * value. Nickname and real name are edited in ProfileChangeActivity and redisplayed when it
 * returns OK. A picked birthday is only held locally until back is pressed, which sends it to the
 * server and closes the screen only if that update succeeds.
 */
package com.dornezo.yunyutong.user.ui.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DatePickerDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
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

import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;

public class ProfileActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Request code shared by the nickname and real-name editors, so their results are handled
     * together.
     */
    private final int REQUEST_CODE_SETTING = 1001;
    private final int REQUEST_CODE_ALBUM = 1002;
    private final int PERMISSION_CODE_CAMERA = 1010;
    private UserInfo userInfo;
    private SimpleDraweeView ivAvatar;
    private TextView tvNickName;
    private TextView tvRealName;
    private TextView tvBirthday;
    /**
     * Set when the user cancels the upload dialog, so the failure callback shows "cancelled"
     * instead of a timeout.
     */
    private boolean cancelByUser = false;
    /**
     * Birthday picked on this screen; it differs from userInfo.createTime only until the update
     * succeeds, and 0 means none set.
     */
    private long tempBirthday = 0;

    /**
     * Opens the picker for a single image with the camera option, excluding video and GIFs; the
     * result comes back to onActivityResult under REQUEST_CODE_ALBUM.
     */
    private void goAlbum() {
        ImagePickerBuilder.getInstance().setTitle("").setShowCamera(true, false).setShowImage(true).setShowVideo(false).filterGif()
                .setMaxCount(1)
                .enableMultiSelect()
                .setAlbumConfig(new AlbumConfig())
                .start(this, REQUEST_CODE_ALBUM);

    }

    private void initView() {
        setContentView(R.layout.activity_profile);
        ((TitleBar) findViewById(R.id.title_bar))
                .setLeftClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();

                    }
                });
        findViewById(R.id.tvAvatar).setOnClickListener(this);
        findViewById(R.id.tvChangeNickname).setOnClickListener(this);
        findViewById(R.id.tvChangeTrueName).setOnClickListener(this);
        findViewById(R.id.tvChangeBirth).setOnClickListener(this);
        ivAvatar = findViewById(R.id.ivAvatar);
        // The avatar view shows userInfo.phone, the nickname label userInfo.email, and the
        // real-name label userInfo.avatar; the update and result handlers read and write these
        // same fields.
        ivAvatar.setImageURI(userInfo.phone);
        tvNickName = findViewById(R.id.tvNickname);
        tvNickName.setText(userInfo.email);
        tvRealName = findViewById(R.id.tvRealName);
        tvRealName.setText(userInfo.avatar);
        tvBirthday = findViewById(R.id.tvBirthday);
        tempBirthday = userInfo.createTime;
        // When createTime is 0 the birthday label is left as laid out.
        if (tempBirthday != 0) {
            tvBirthday.setText(DateUtils.formatDateTime(
                    userInfo.createTime, "yyyy-MM-dd"));

        }
    }

    /**
     * Sends one field to the update endpoint. On success a user_icon value is stored and shown,
     * and a birthday value is stored and closes the activity; other names change nothing locally.
     * Failures show the server msg or the time_out text.
     */
    private void updateUserInfo(final HttpParam param,
                                boolean showLoading) {
        if (showLoading) {
            DialogUtils.showLoadingDialog(this,
                    R.string.waiting);
        }
        ApiClient.send(ApiUrls.userInfoUpdateUrl, new MainLooperHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                if (isFinishing()) {
                    return;
                }
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(ProfileActivity.this,
                        R.string.time_out, Toast.LENGTH_SHORT);


            }

            @Override
            public void onSuccess(String content) {

                try {
                    JSONObject object = new LenientJsonObject(content);
                    boolean success = object.optBoolean("success");
                    if (success) {
                        // After an avatar upload this is called with showLoading false, because
                        // the upload's dialog is still open and the finally block below closes it.
                        if (param.getName().equals("user_icon")) {
                            // The stored value is updated before the isFinishing check, so it
                            // changes even if the screen is closing.
                            userInfo.phone = param.getValue();
                            if (isFinishing()) {
                                return;
                            }
                            ivAvatar.setImageURI(userInfo.phone);
                        } else if (param.getName().equals("birthday")) {
                            // The value was built from a long in onBackPressed, so it parses back
                            // to the same millis; finish() is what completes the back press once
                            // the server accepts the date.
                            userInfo.createTime = Long.parseLong(param.getValue());
                            finish();
                        }

                    } else {
                        if (isFinishing()) {
                            return;
                        }
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(ProfileActivity.this,
                                    object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(ProfileActivity.this,
                                    R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }

                } catch (JSONException e) {
                    if (isFinishing()) {
                        return;
                    }
                    DialogUtils.showToast(ProfileActivity.this,
                            R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }

            }
        }, new RequestParams(param).toString(), true);
    }

    /**
     * Uploads one compressed image, with a loading dialog the user can cancel. On success it
     * chains into updateUserInfo with the returned data as user_icon. The file is deleted when the
     * call succeeds or fails.
     */
    private void uploadFile(final File file) {
        cancelByUser = false;
        DialogUtils.showLoadingDialog(this, R.string.waiting, true,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelByUser = true;
                        // The request is cancelled by the file's absolute path, the same string
                        // passed as the last argument to uploadFile below.
                        ApiClient.cancelByUrl(file.getAbsolutePath());


                    }
                });
        ApiClient.uploadFile(ApiUrls.fileUploadUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                file.delete();
                DialogUtils.cancelLoadingDialog();
                if (cancelByUser) {
                    DialogUtils.showToast(ProfileActivity.this,
                            R.string.cancel_update, Toast.LENGTH_SHORT);
                } else {
                    DialogUtils.showToast(ProfileActivity.this,
                            R.string.time_out, Toast.LENGTH_SHORT);
                }

            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject object = new LenientJsonObject(content);
                    boolean success = object.optBoolean("success");
                    if (success) {
                        // The dialog is not closed on this path; updateUserInfo closes it when its
                        // own request ends.
                        updateUserInfo(new HttpParam("user_icon", object.optString("data")),
                                false);
                    } else {
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(ProfileActivity.this,
                                    object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(ProfileActivity.this,
                                    R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        DialogUtils.cancelLoadingDialog();

                    }
                } catch (JSONException e) {
                    DialogUtils.cancelLoadingDialog();
                } finally {
                    // Deletes the compressed file however the response is handled, including bad
                    // JSON.
                    file.delete();
                }

            }
        }, file.getAbsolutePath());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nickname and real name are reread from userInfo after an OK result, so the editor's
        // changes show without a reload.
        if (requestCode == REQUEST_CODE_SETTING) {
            if (resultCode == RESULT_OK) {
                tvNickName.setText(userInfo.email);
                tvRealName.setText(userInfo.avatar);
            }
        } else if (requestCode == REQUEST_CODE_ALBUM) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> list = data
                        .getStringArrayListExtra("selectItems");

                // Each selected path is compressed and uploaded on its own; the picker is limited
                // to one image, so normally this runs once.
                for (String item : list) {
                    uploadFile(AppUtils.getCompressedImageFile(item));

                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // A changed birthday holds the activity open until the update returns: success calls
        // finish(), while failure stays on screen with a toast.
        if( tempBirthday!= userInfo.createTime) {
            updateUserInfo(new HttpParam("birthday", tempBirthday),
                    true);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        if (viewId == R.id.tvAvatar) {
            // Opens the album right away when the check passes; otherwise
            // onRequestPermissionsResult opens it after the user answers.
            if (AppUtils.checkOrRequestPermissions(this,
                    new String[]{}, PERMISSION_CODE_CAMERA)) {
                goAlbum();
            }
        } else if (viewId == R.id.tvChangeNickname) {
            // Launch type 1 edits the nickname and type 2 the real name, each starting from the
            // value currently shown.
            ProfileChangeActivity.launch(this, 1, userInfo.email, REQUEST_CODE_SETTING);


        } else if (viewId == R.id.tvChangeTrueName) {
            ProfileChangeActivity.launch(this, 2, userInfo.avatar, REQUEST_CODE_SETTING);


        } else if (viewId == R.id.tvChangeBirth) {
            new DatePickerDialog(this, new DatePickerDialog.OnSelectListener() {

                @Override
                public void onSelect(long createTime) {
                    // Only updates the local copy and the label; nothing is sent until back is
                    // pressed.
                    tempBirthday = createTime;
                    tvBirthday.setText(DateUtils.formatDateTime(createTime,
                            "yyyy-MM-dd"));
                }
            }, getString(R.string.select_birth_date), tempBirthday)
                    .show();
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userInfo must be set before initView, which reads it to fill the labels.
        userInfo = UserInfo.getInstance();
        initView();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE_CAMERA) {
            boolean granted = true;
            // Any result that is not granted blocks the album; an empty result array leaves
            // granted true, so the album opens.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                goAlbum();
            }
        }
    }
}

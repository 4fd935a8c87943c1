/*
 * Hosts the settings menu: navigation to sub-pages, cache clearing, logout, account deletion,
 * policy pages and app update install. initView wires each row to onClick, which dispatches by
 * view id. The cache size comes from walking the internal cache dir, plus the external one when
 * external storage is mounted, and is then formatted as a unit string. The update path is
 * asynchronous: the download listener stores the apk path in filePath and posts a message to
 * mHandler, which dismisses the dialog and installs. onActivityResult retries the install after
 * the permission screen returns and logs out after a confirmed unregister.
 */
package com.dornezo.yunyutong.user.ui.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.WebViewActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.battery.BatteryOptimizeActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.dialog.ProgressDialog;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.utils.DownloadUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;
import util.Prefs;

import java.io.File;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key set to true in the result intent by logout, so the launching screen can tell a
     * logout happened.
     */
    public static String INTENT_LOGOUT = "intent_logout";
    /**
     * Request code passed to AppUtils.installApk; a RESULT_OK return with this code triggers
     * another install attempt.
     */
    private final int REQUEST_CODE_PERMISSION = 1301;
    /**
     * Request code for ConfirmUnregisterActivity; RESULT_OK with it logs the user out.
     */
    private final int REQUEST_CODE_UNREGISTER = 1302;
    private final int MESSAGE_START_DOWNLOAD = 0X00;
    private final int MESSAGE_DOWNLOADING = 0X01;
    private final int MESSAGE_FINISH_DOWNLOAD = 0X02;
    /**
     * Path of the downloaded or already existing apk, written by the download listener and read on
     * every install attempt.
     */
    private String filePath;
    public ProgressDialog progressDialog;

    private TextView tvCacheSize;

    /**
     * Created while the activity is constructed, so it handles messages on that thread's looper.
     * START creates a progress dialog ranged 0 to 100, DOWNLOADING sets its progress from an
     * Integer in msg.obj, and FINISH dismisses it and installs the apk at filePath.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MESSAGE_START_DOWNLOAD://开始下载
                    // The null check stops a repeated start message from creating a second dialog.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(SettingActivity.this, getString(R.string.downloading));
                        progressDialog.setmMax(100);
                    }
                    break;
                case MESSAGE_DOWNLOADING:
                    if (progressDialog != null) {
                        progressDialog.setmProgress((int) msg.obj);
                    }
                    break;
                case MESSAGE_FINISH_DOWNLOAD://下载完成
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    AppUtils.installApk(SettingActivity.this, filePath, REQUEST_CODE_PERMISSION);
                    break;
            }
        }
    };

    /**
     * After deleting, the size is measured again, so the label shows whatever could not be
     * removed.
     */
    private void clearAllCache() {
        deleteDir(getCacheDir());
        // The external cache is touched only when external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(getExternalCacheDir());
        }
        try {
            tvCacheSize.setText(getTotalCacheSize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        DialogUtils.showToast(this, R.string.clear_success, Toast.LENGTH_SHORT);
    }

    /**
     * Deletes depth-first, because File.delete only removes empty directories, and deletes the
     * directory itself last. It stops at the first child that fails and returns false, leaving the
     * remaining children in place. A plain file skips the loop and is deleted directly.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Sums file lengths recursively. Any exception while listing is caught, so the result is the
     * total counted up to that point rather than an error.
     */
    private long getFolderSize(File file) throws Exception {
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 格式化单位
     */
    private String getFormatSize(double size) {
        // Divides by 1024 at each step and returns in the first unit below 1024, rounded half up
        // to two places. For example, 1536 bytes gives 1.5 and "1.50K", 3145728 bytes gives
        // "3.00M", and anything under 1024 bytes gives "0K".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Double.toString gives BigDecimal the short decimal form, so rounding works on 1.5
            // rather than on the double's binary expansion.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }

    private String getTotalCacheSize() throws Exception {
        // Measures the same directories that clearAllCache deletes.
        long cacheSize = getFolderSize(getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }

    private void initView() {
        setContentView(R.layout.activity_setting);
        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // All rows share this activity as listener; onClick tells them apart by view id.
        findViewById(R.id.about_us).setOnClickListener(this);
        findViewById(R.id.tvVersionUpdate).setOnClickListener(this);
        findViewById(R.id.clear_cache).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        findViewById(R.id.tvModifyPassword).setOnClickListener(this);
        findViewById(R.id.tvNotify).setOnClickListener(this);
        findViewById(R.id.user_agreement).setOnClickListener(this);
        findViewById(R.id.private_policy).setOnClickListener(this);
        findViewById(R.id.tvUnregister).setOnClickListener(this);
        ((TextView)findViewById(R.id.tvBatteryOptimize)).setOnClickListener(this);

        ((TextView) findViewById(R.id.tv_version)).setText("V" + AppUtils.getVersionName(this));
        tvCacheSize = findViewById(R.id.tv_cache_size);
        // If measuring the cache fails, the label keeps its layout text.
        try {
            tvCacheSize.setText(getTotalCacheSize());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls UserInfo.logout, then finishes with RESULT_OK and INTENT_LOGOUT set to true so the
     * launching screen can react.
     */
    private void logout() {
        UserInfo.logout();
        Intent intent = new Intent();
        intent.putExtra(INTENT_LOGOUT, true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Fetches the platform config on every call and opens either the privacy_policy or the
     * user_service_agreement value in WebViewActivity, chosen by isPrivate. A loading dialog
     * covers the request. It is closed in onFailure and in the finally block of onSuccess, so
     * every response path removes it.
     */
    private void requestPlat(final boolean isPrivate) {
        DialogUtils.showLoadingDialog(this, R.string.waiting, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        ApiClient.send(ApiUrls.platConfigUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable throwable, String s) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(SettingActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(s);
                    // When success is false or data is missing, nothing opens and no message is
                    // shown; only the dialog closes.
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String privacyPolicy = data.optString("privacy_policy");
                            String userPolicy = data.optString("user_service_agreement");
                            if (isPrivate) {
                                WebViewActivity.launch(SettingActivity.this, "隐私政策", privacyPolicy);
                            } else {
                                WebViewActivity.launch(SettingActivity.this, "用户协议", userPolicy);
                            }
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(SettingActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams().toString(), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the install permission screen with RESULT_OK retries the install with the
        // same filePath.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (resultCode == RESULT_OK) {
                AppUtils.installApk(this, filePath, REQUEST_CODE_PERMISSION);
            }
        } else if (requestCode == REQUEST_CODE_UNREGISTER) {
            if (resultCode == RESULT_OK) {
                logout();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_us:
                launch(SettingActivity.this, AboutUsActivity.class);
                break;
            case R.id.tvModifyPassword:
                launch(SettingActivity.this, ModifyPasswordActivity.class);
                break;
            case R.id.tvNotify:
                launch(SettingActivity.this, NotificationSettingActivity.class);
                break;
            case R.id.tvVersionUpdate:
                // Finished and onExist both store the apk path and post MESSAGE_FINISH_DOWNLOAD,
                // so the install runs through mHandler. Only Finished also saves the path in Prefs
                // under the key AppUtils.appVersion.
                AppUtils.checkUpdate(this, new DownloadUtils.DownloadListener() {
                    public void onProgress(long l, int i) {
                    }

                    @Override
                    public void onStart(long l) {
                        DialogUtils.showToast(SettingActivity.this, R.string.downloading_in_background, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void Finished(long l, String path) {
                        filePath = path;
                        Prefs.putString(AppUtils.appVersion, filePath);
                        Message msg = new Message();
                        msg.what = MESSAGE_FINISH_DOWNLOAD;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void Canceled(long aLong) {

                    }

                    @Override
                    public void onExist(long l, String path) {
                        filePath = path;
                        Message msg = new Message();
                        msg.what = MESSAGE_FINISH_DOWNLOAD;
                        mHandler.sendMessage(msg);

                    }
                }, true);
                break;
            case R.id.clear_cache:
                clearAllCache();
                break;
            case R.id.btn_logout:
                logout();
                break;
            case R.id.tvUnregister:
                unregister();
                break;
            case R.id.user_agreement:
                requestPlat(false);
                break;
            case R.id.private_policy:
                requestPlat(true);
                break;
            case R.id.tvBatteryOptimize:
                BatteryOptimizeActivity.launchBatteryOptimizeActivity(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending messages so a finished download cannot start an install after the activity
        // is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Launches with a request code so onActivityResult can log out when the confirmation returns
     * RESULT_OK.
     */
    private void unregister() {
        launch(SettingActivity.this, ConfirmUnregisterActivity.class, REQUEST_CODE_UNREGISTER);
    }
}

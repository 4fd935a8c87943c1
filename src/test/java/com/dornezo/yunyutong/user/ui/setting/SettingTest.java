/*
 * Exercises the settings screen and the screens reached from it: clearing the cache, checking for
 * an update and installing it, opening the agreement, logging out, cancelling the account,
 * changing the password, notification switches and version history. setUp logs in a pregnant user.
 * Each test seeds the replies it needs, opens a screen and clicks through helpers that let the
 * main looper and pending requests settle. It then asserts on the request bodies sent, toasts,
 * started intents and the user stored by UserDao.
 */
package com.dornezo.yunyutong.user.ui.setting;

import static com.dornezo.yunyutong.user.ui.login.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.WebViewActivity;
import com.dornezo.yunyutong.user.ui.dialog.UpdateDialog;
import app.db.UserDao;
import app.user.UserInfo;
import crypto.PasswordUtils;
import util.Prefs;
import util.StoragePaths;
import testsupport.AppState;

/** The settings screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppState {
    /**
     * UPDATE offers version 9.9.9 and the download URL that the update tests look for in the
     * dialog title, the download request and the saved package name.
     */
    private static final String COMMON = "api.example/monitor/common/",
            UPDATE = "{\"app_version\":\"9.9.9\",\"download_url\":\"http://cdn.example/app-9.apk\",\"update_desc\":\"修复\"}";
    private Activity setting;

    @Before
    public void setUp() throws Exception {
        logIn(user(",\"pregnant_status\":1"));
    }

    private void openSetting(String... files) throws Exception {
        // The arguments alternate a path and its reply; with none, the screen opens against an
        // empty backend.
        seed(files);
        setting = open(SettingActivity.class);
    }

    /** Taps "update now" in the update dialog the check shows. */
    private void acceptUpdate() {
        // Lets the shadow package manager report that this app may request package installs, so
        // accepting the update goes on to the download or install.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        click(setting, R.id.tvVersionUpdate);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        // The title carries the app_version from the UPDATE reply.
        assertEquals("发现新版本 V9.9.9", dialog.tvTitle.getText().toString());
        dialog.tvPositive.performClick();
    }

    private static void assertInstalls(String path) {
        settle();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Only the file name is compared, because the intent's URI path need not equal the file's
        // own path.
        assertTrue(install.getData().getPath().endsWith(new File(path).getName()));
    }

    @Test
    public void theCacheSizeIsShownAndCleared() throws Exception {
        File cached = new File(app().getCacheDir(), "page.bin");
        // 1536 bytes is 1536 / 1024 = 1.5 KiB, which the screen formats as "1.50K".
        Files.write(cached.toPath(), new byte[1536]);
        openSetting();
        assertEquals("1.50K", text(setting, R.id.tv_cache_size));
        click(setting, R.id.clear_cache);
        assertEquals("0K", text(setting, R.id.tv_cache_size));
        assertEquals("清除成功", toast());
        assertFalse(cached.exists());
    }

    @Test
    public void anUpdateIsDownloadedAndInstalled() throws Exception {
        openSetting(COMMON + "compareAPPVersion.json", UPDATE);
        acceptUpdate();
        assertEquals("正在后台下载", toast());
        DownloadManager dm = app().getSystemService(DownloadManager.class);
        // The download manager holds the one download the update started; its row id leads back to
        // the request the app enqueued.
        Cursor c = dm.query(new DownloadManager.Query());
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("http://cdn.example/app-9.apk", shadowOf(request).getUri().toString());

        String path = shadowOf(request).getDestination().getPath();
        // Marks the download successful and sends the completion broadcast with its id, as the
        // system would, so the app goes on to install the file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        assertInstalls(path);
        // The downloaded path is saved under the version string as key.
        assertEquals("the package is remembered for its version", path, Prefs.getString("9.9.9"));
    }

    @Test
    public void anUpdateAlreadyDownloadedIsInstalledAtOnce() throws Exception {
        // Builds the name the app looks for: the encrypted download URL in upper case plus "_.apk"
        // in the download folder. When that file exists, accepting the update installs it without
        // downloading again.
        File apk = new File(StoragePaths.downloadDir, PasswordUtils.encrypt("http://cdn.example/app-9.apk").toUpperCase() + "_.apk");
        Files.write(apk.toPath(), new byte[]{1});
        openSetting(COMMON + "compareAPPVersion.json", UPDATE);
        acceptUpdate();
        assertInstalls(apk.getPath());
    }

    @Test
    public void theAgreementOpensAsAPage() throws Exception {
        // The platform config supplies both HTML texts; the agreement button must pass the
        // agreement's HTML, not the privacy one, to the web page.
        openSetting(COMMON + "queryPlatConfig.json", "{\"privacy_policy\":\"<p>隐私</p>\",\"user_service_agreement\":\"<p>协议</p>\"}");
        click(setting, R.id.user_agreement);
        Intent page = started(WebViewActivity.class);
        assertEquals("用户协议", page.getStringExtra(WebViewActivity.INTENT_WEB_TITLE));
        assertEquals("<p>协议</p>", page.getStringExtra(WebViewActivity.INTENT_WEB_DATA));
    }

    @Test
    public void loggingOutForgetsTheUser() throws Exception {
        openSetting();
        click(setting, R.id.btn_logout);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertTrue(shadowOf(setting).getResultIntent().getBooleanExtra(SettingActivity.INTENT_LOGOUT, false));
        assertFalse(UserInfo.isLoggedIn());
        // Clearing the cached instance makes the next read come from UserDao, so the check sees
        // what is stored rather than what is in memory.
        UserInfo.instance = null;
        assertFalse("nobody is stored", UserDao.getInstance().getUser().userId.length() > 0);
    }

    @Test
    public void theAccountIsCancelledWithAnSmsCode() throws Exception {
        openSetting();
        click(setting, R.id.tvUnregister);
        // started checks the intent and clears the launch guard; the confirm screen is then opened
        // with that same intent.
        Intent confirmIntent = started(ConfirmUnregisterActivity.class);
        Activity confirm = open(confirmIntent, ConfirmUnregisterActivity.class);
        // The phone number is shown with its middle four digits masked.
        assertTrue(text(confirm, R.id.tvLoginPhone).endsWith("138****0006"));
        click(confirm, R.id.tvSendVerification);
        assertEquals("13800000006", sent("sendValidateCode.do").getString("user_phone"));
        type(confirm, R.id.etVerification, "9753");
        click(confirm, R.id.tvConfirm);
        assertEquals("9753", sent("cancellationAccount.do").getString("mobile_code"));
        assertEquals("注销成功", toast());

        // Handing the confirm screen's result back makes the settings screen log out and set its
        // own logout result.
        returnResult(setting, confirmIntent, confirm);
        assertFalse(UserInfo.isLoggedIn());
        assertTrue(shadowOf(setting).getResultIntent().getBooleanExtra(SettingActivity.INTENT_LOGOUT, false));
    }

    @Test
    public void thePasswordIsChangedWithTheOldOne() throws Exception {
        openSetting();
        click(setting, R.id.tvModifyPassword);
        Activity modify = follow(ModifyPasswordActivity.class);
        // Switches the form to the way that asks for the old password, which makes the
        // old-password field the one that is used.
        click(modify, R.id.tvChangeWay);
        type(modify, R.id.etOldPassword, "old-pass");
        type(modify, R.id.etNewPassword, "new-pass");
        type(modify, R.id.etConfirmPassword, "new-pass");
        click(modify, R.id.tvComplete);
        JSONObject p = sent("updatePassword.do");
        // Both passwords go out as PasswordUtils.encrypt output, never as the typed text.
        assertEquals(PasswordUtils.encrypt("old-pass"), p.getString("old_password"));
        assertEquals(PasswordUtils.encrypt("new-pass"), p.getString("new_password_confirm"));
        assertEquals("密码修改成功", toast());
        assertTrue(modify.isFinishing());
    }

    @Test
    public void notificationSwitchesComeFromTheServerAndGoBackOnLeaving() throws Exception {
        // The server's switches arrive as 1, 0 and 1.
        seed(API + "my/queryAppSetting.json",
                "{\"no_disturb_mode_switch\":1,\"article_new_msg_notify_switch\":0,\"doctor_interpret_notify_switch\":1}");
        Activity notify = open(NotificationSettingActivity.class);
        CheckBox article = notify.findViewById(R.id.cbArticleNotification);
        assertTrue(((CheckBox) notify.findViewById(R.id.cbNoDisturbMode)).isChecked());
        assertFalse(article.isChecked());
        assertFalse("1 means off for interpretations", ((CheckBox) notify.findViewById(R.id.cbInterpretNotification)).isChecked());

        article.setChecked(true);
        // Leaving the screen sends all three switches: the article switch is now 1, and the other
        // two go back as they were received.
        notify.onBackPressed();
        JSONObject p = sent("updateAppSetting.do");
        assertEquals("1", p.getString("article_new_msg_notify_switch"));
        assertEquals("1", p.getString("doctor_interpret_notify_switch"));
        assertEquals("1", p.getString("no_disturb_mode_switch"));
        settle();
        // Drops the cached user so that the check reads the user UserDao stored after the update.
        UserInfo.instance = null;
        assertTrue("stored", UserDao.getInstance().getUser().vip);
    }

    @Test
    public void aboutUsListsTheVersionsAndOpensOne() throws Exception {
        // Two version records, newest first, so position 0 is 1.2.0.
        seed(COMMON + "records.json", "[{\"app_version\":\"1.2.0\",\"update_time\":1700000000000,\"update_desc\":\"新增胎动记录\"},"
                + "{\"app_version\":\"1.1.0\",\"update_time\":1690000000000,\"update_desc\":\"修复\"}]");
        Activity about = open(AboutUsActivity.class);
        assertEquals("V1.0.0", text(about, R.id.tvVersion));
        click(about, R.id.tvVersionDesc);
        Activity history = follow(VersionHistoryActivity.class);
        RecyclerView rv = history.findViewById(R.id.rvVersionHistory);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertTrue(texts(rv).contains("V1.2.0"));

        // Tapping the first row opens the detail for 1.2.0 with its description.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity detail = follow(VersionDetailActivity.class);
        assertEquals("V1.2.0", text(detail, R.id.tvVersionName));
        assertEquals("新增胎动记录", text(detail, R.id.tvUpdateContent));
    }
}

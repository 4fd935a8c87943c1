/*
 * Tests MainActivity's account tab and the profile screens it opens, for a logged-in user with
 * pregnant_status 1. Each test on the tab seeds the nav answer, so that only the mine tab exists,
 * and the profile answer. The tests then click through and check the requests sent and the screens
 * started. Covered are: a share that fails, each row's target screen, the console's production
 * switch, avatar upload, a nickname change, and a birthday sent on leaving.
 */
package com.dornezo.yunyutong.user.ui.account;

import static com.dornezo.yunyutong.user.ui.login.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ConsoleActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.accompany.AccompanyOrderActivity;
import com.dornezo.yunyutong.user.ui.dialog.ShareDialog;
import com.dornezo.yunyutong.user.ui.feedback.FeedbackActivity;
import com.dornezo.yunyutong.user.ui.guardservice.GuardServiceActivity;
import com.dornezo.yunyutong.user.ui.inquiry.MyInquiryActivity;
import com.dornezo.yunyutong.user.ui.order.blood.BloodOrderActivity;
import com.dornezo.yunyutong.user.ui.order.disease.DiseaseOrderActivity;
import com.dornezo.yunyutong.user.ui.order.guard.OrderActivity;
import com.dornezo.yunyutong.user.ui.report.GuardRecordActivity;
import com.dornezo.yunyutong.user.ui.setting.SettingActivity;
import app.user.UserInfo;
import util.DateUtils;
import util.Prefs;
import testsupport.AppState;

/** The account tab (the server's "mine" tab) and the profile screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppState {
    /**
     * NAV and MINE make the server offer only the mine tab. MY_INFO is the profile answer the tab
     * reads.
     */
    private static final String NAV = "portal.example/web/wechat/nav/v2/queryNavList.json",
            MINE = "[{\"name\":\"我的\",\"mark\":\"mine\",\"show_status\":1}]",
            MY_INFO = API + "my/queryMyInfo.json";

    @Before
    public void setUp() throws Exception {
        registerServices();
        logIn(user(",\"pregnant_status\":1"));
    }

    @Test
    public void theTabShowsTheServersProfileSharesNothingHereAndOpensEveryList() throws Exception {
        // queryPlatConfig supplies the share title and link for the share sheet opened below.
        seed(NAV, MINE, MY_INFO, "{\"user_nick\":\"安安\",\"pregnantDay\":120}",
                "api.example/monitor/common/queryPlatConfig.json", "{\"share_title\":\"孕育通\",\"share_url\":\"http://h5.example\"}");
        Activity main = open(MainActivity.class);
        assertEquals("安安", text(main, R.id.tvNickname));
        // The gestation line is the prefix 怀孕 followed by whatever DateUtils.formatPregnantDay
        // returns for 120.
        assertEquals("怀孕" + DateUtils.formatPregnantDay(120), text(main, R.id.tvGestationDays));

        click(main, R.id.ivShare);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog);
        share.findViewById(R.id.tvShareWeChat).performClick();
        // Sharing to WeChat fails in the test run, so the sheet toasts 分享失败 and stays open.
        assertEquals("分享失败", toast());
        assertTrue("the sheet stays for another try", share.isShowing());
        share.findViewById(R.id.tvCancel).performClick();

        // Each row pairs a view id with the activity its click must start. The loop clicks the
        // rows in this order and checks every click with started.
        Object[][] rows = {{R.id.tvNickname, ProfileActivity.class}, {R.id.tvGestationDays, StateActivity.class},
                {R.id.tvGuardOrder, OrderActivity.class}, {R.id.tvMonitorService, GuardServiceActivity.class},
                {R.id.tvGuardRecord, GuardRecordActivity.class}, {R.id.account_feedback, FeedbackActivity.class},
                {R.id.account_setting, SettingActivity.class}, {R.id.tvDiseaseOrder, DiseaseOrderActivity.class},
                {R.id.tvBloodSugarOrder, BloodOrderActivity.class}, {R.id.tvAccompany, AccompanyOrderActivity.class},
                {R.id.tvInquiry, MyInquiryActivity.class}, {R.id.tvConsole, ConsoleActivity.class}};
        for (Object[] row : rows) {
            click(main, (Integer) row[0]);
            started((Class<?>) row[1]);
        }
    }

    @Test
    public void theConsoleShowsTheStoredTestEnvironmentAndCanSwitchBackToProduction() throws Exception {
        // The preference is written before the screen opens, so the console reads false on start.
        // commit writes it synchronously.
        Prefs.preferences.edit().putBoolean("production_env", false).commit();
        seed(NAV, MINE, MY_INFO, "{\"user_nick\":\"安安\"}");
        Activity main = open(MainActivity.class);
        click(main, R.id.tvConsole);
        Activity console = follow(ConsoleActivity.class);
        CheckBox production = console.findViewById(R.id.cbModel);
        assertFalse("the box shows the stored value", production.isChecked());

        // One click sets production_env to true and closes the console.
        production.performClick();
        assertTrue(Prefs.preferences.getBoolean("production_env", false));
        assertTrue(console.isFinishing());
    }

    @Test
    public void aPickedAvatarIsUploadedAndSetOnTheProfile() throws Exception {
        seed(NAV, MINE, MY_INFO, "{\"user_nick\":\"安安\"}");
        Activity main = open(MainActivity.class);
        click(main, R.id.ivAvatar);
        // The avatar click starts a picker for a result. That intent is answered below with a
        // small file from the cache dir.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        File photo = new File(app().getCacheDir(), "avatar.jpg");
        // Three bytes are enough, because only the upload request and its multipart body are
        // checked.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        pickImages(main, picker.intent, photo.getPath());
        // The upload finishes later, so the test waits until UserInfo's phone field holds an http
        // URL. That same value must be the user_icon sent.
        await(() -> UserInfo.getInstance().phone.startsWith("http"));

        assertEquals(UserInfo.getInstance().phone, sent("updateUserInfo.do").getString("user_icon"));
        assertTrue(lastRequest("uploadFile.do").getString("body").startsWith("[multipart"));
    }

    @Test
    public void aNewNicknameIsSentAndShownAndTheSessionStays() throws Exception {
        Activity profile = open(ProfileActivity.class);
        assertEquals("小安", text(profile, R.id.tvNickname));
        click(profile, R.id.tvChangeNickname);
        Intent edit = started(ProfileChangeActivity.class);
        Activity change = open(edit, ProfileChangeActivity.class);
        assertEquals("小安", text(change, R.id.et_content));

        // An empty nickname is refused with a toast, and no update request is sent.
        type(change, R.id.et_content, "");
        click(change, R.id.btn_save);
        assertEquals("请输入昵称", toast());
        assertNull(lastRequest("updateUserInfo.do"));

        type(change, R.id.et_content, "安安");
        click(change, R.id.btn_save);
        assertEquals("安安", sent("updateUserInfo.do").getString("user_nick"));
        // Handing the edit screen's result back to the profile refreshes the nickname shown.
        returnResult(profile, edit, change);
        assertEquals("安安", text(profile, R.id.tvNickname));
        // UserInfo's nickname field is expected to still hold tok-1 after the update.
        assertEquals("the token is kept", "tok-1", UserInfo.getInstance().nickname);
    }

    @Test
    public void aChangedBirthdayIsSentOnLeaving() throws Exception {
        Activity profile = open(ProfileActivity.class);
        click(profile, R.id.tvChangeBirth);
        // Month 6 given to pickDate yields 06 in the date shown.
        pickDate(1995, 6, 18);
        assertEquals("1995-06-18", text(profile, R.id.tvBirthday));
        // The birthday is sent only on back. The request carries milliseconds, which are turned
        // back into yyyy-MM-dd for the check.
        profile.onBackPressed();
        settle();
        String sentDay = sent("updateUserInfo.do").getString("birthday");
        assertEquals("1995-06-18", DateUtils.formatDateTime(Long.parseLong(sentDay), "yyyy-MM-dd"));
        assertTrue(profile.isFinishing());
    }
}

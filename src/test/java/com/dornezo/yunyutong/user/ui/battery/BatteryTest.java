/*
 * Drives the battery-optimization guide from the settings screen against seeded server answers.
 * The user is logged in before each test. openGuide seeds the answers and taps the settings entry,
 * and each test checks either what the guide shows or that it never opens. The first test also
 * follows the system's ignore-optimizations request through to the guide resuming, when the guide
 * reads the result again.
 */
package com.dornezo.yunyutong.user.ui.battery;

import static com.dornezo.yunyutong.user.ui.login.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.WebViewActivity;
import com.dornezo.yunyutong.user.ui.setting.SettingActivity;
import testsupport.AppState;

/** The guide to keeping the app running in the background on this phone, from the settings. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest extends AppState {
    /**
     * Data file that answers the phone-type request; unlike the other endpoints, its path drops
     * the "fhm/" segment of API.
     */
    private static final String STEPS = API.replace("fhm/", "") + "phone/getInfoByPhoneType.json";
    private Activity setting;

    @Before
    public void setUp() throws Exception {
        // The user record gets an extra pregnant_status field of 1.
        logIn(user(",\"pregnant_status\":1"));
    }

    /**
     * Seeding comes first so that the phone-type request made around the tap finds its answer.
     */
    private void openGuide(String... files) throws Exception {
        seed(files);
        setting = open(SettingActivity.class);
        click(setting, R.id.tvBatteryOptimize);
    }

    @Test
    public void theGuideShowsThePhonesStepsAndEachButtonActs() throws Exception {
        openGuide(STEPS, "[{\"title\":\"允许后台运行\",\"des\":\"忽略电池优化\",\"code\":11},"
                + "{\"title\":\"省电模式\",\"des\":\"请关闭\",\"code\":10},"
                + "{\"title\":\"锁屏清理\",\"des\":\"看图操作\",\"code\":1,\"content\":\"<p>教程</p>\"}]");
        // The request names the phone by its lower-cased brand, so the steps depend on the device
        // maker.
        assertEquals(Build.BRAND.toLowerCase(), sent("getInfoByPhoneType.do").getString("system"));
        Activity guide = follow(BatteryOptimizeActivity.class);
        RecyclerView rv = guide.findViewById(R.id.rcyBatteryConfigList);
        Button[] buttons = new Button[3];
        for (int i = 0; i < 3; i++) {
            buttons[i] = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.batteryOptimizeBtn);
        }
        // Each step's code picks its button here: 11 reads as quick setup, 10 as already turned
        // off, and 1 with HTML content as a tutorial link.
        assertEquals("快速设置", buttons[0].getText().toString());
        assertEquals("✔已关闭", buttons[1].getText().toString());
        assertEquals("查看教程", buttons[2].getText().toString());

        // Quick setup asks the system to ignore battery optimizations for this app, and the
        // request is started for a result.
        buttons[0].performClick();
        ShadowActivity.IntentForResult ask = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", ask.intent.getAction());
        buttons[1].performClick();
        assertEquals("您已设置完成", toast());
        buttons[2].performClick();
        Intent page = started(WebViewActivity.class);
        assertEquals("<p>教程</p>", page.getStringExtra(WebViewActivity.INTENT_WEB_DATA));

        // the user allowed it in the system's dialog: back on the guide, the step shows as done
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        // Pausing and resuming makes the guide read the power manager state again, so the first
        // button now reads as ignored.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(guide);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(guide);
        settle();
        assertEquals("✔已忽略", ((Button) rv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.batteryOptimizeBtn)).getText().toString());
    }

    @Test
    public void aPhoneWithoutStepsIsToldSo() throws Exception {
        // With no steps file seeded, the phone gets no steps, so only a toast appears and no guide
        // screen is started.
        openGuide();
        assertEquals("您的设备无需设置优化内容。", toast());
        assertNull(nextStarted());
    }
}

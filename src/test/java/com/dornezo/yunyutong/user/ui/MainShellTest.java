/*
 * Launches MainActivity for a logged-in user and checks the shell around its fragments. The data
 * map holds one test's response bodies. start() seeds them all, then launches the shell with an
 * optional custom string, which carries deep links. Tests change the map or a static URL before
 * start(). Where the shell follows a bound service, the test drives that service through its
 * binder and reads the outcome off the shell's views.
 */
package com.dornezo.yunyutong.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiUrls;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.service.CountFetalService;
import com.dornezo.yunyutong.user.service.MusicService;
import com.dornezo.yunyutong.user.ui.account.AccountFragment;
import com.dornezo.yunyutong.user.ui.countfetal.CountFetalActivity;
import com.dornezo.yunyutong.user.ui.dialog.UpdateDialog;
import com.dornezo.yunyutong.user.ui.guard.GuardFragment;
import com.dornezo.yunyutong.user.ui.pregnanttools.music.MusicModel;
import testsupport.AppState;

/** The main shell: tabs and their fallback, the music mini-player, the fetal-count chip, the update check, deep links. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest extends AppState {

    /**
     * Key of the tab list response; setUp gives it one shown tab, 我的, marked mine.
     */
    static final String NAV = "portal.example/web/wechat/nav/v2/queryNavList.json";
    private Application app;
    private final Map<String, String> data = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        registerServices();
        app = RuntimeEnvironment.getApplication();
        logIn(USER + ",\"user_nick\":\"小安\",\"real_name\":\"安安\"");
        data.put(NAV, "[{\"name\":\"我的\",\"mark\":\"mine\",\"show_status\":1}]");
    }

    /**
     * Seeding happens on every launch, so map changes made after setUp take effect.
     */
    private MainActivity start(String customString) throws Exception {
        seed(data);
        return (MainActivity) launch(new Intent(app, MainActivity.class)
                .putExtra(FirstActivity.INTENT_CUSTOM_STRING, customString));
    }

    @Test
    public void withoutTheServerTheShellFallsBackToMonitorAndMineTabs() throws Exception {
        String url = ApiUrls.wechatNavListUrl;
        // wechatNavListUrl is static. An unreachable host makes the tab request fail outright, and
        // the finally restores the URL for later tests.
        ApiUrls.wechatNavListUrl = "https://unreachable.example/queryNavList.do";
        MainActivity main;
        try {
            main = start(null);
        } finally {
            ApiUrls.wechatNavListUrl = url;
        }
        RadioGroup tabs = main.findViewById(R.id.rgBottomMenu);
        until(() -> tabs.getChildCount() > 0);
        // A failed request, unlike a refused one below, builds two built-in tabs with monitor
        // first and keeps the no-network page hidden.
        assertEquals(2, tabs.getChildCount());
        assertEquals("monitor", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.layoutNoNet).getVisibility());
        ((RadioButton) tabs.getChildAt(1)).performClick();
        settle();
        List<Class<?>> shown = new ArrayList<>();
        main.getSupportFragmentManager().getFragments().forEach(f -> shown.add(f.getClass()));
        assertTrue(shown.contains(GuardFragment.class) && shown.contains(AccountFragment.class));
    }

    @Test
    public void aRefusedNavListShowsTheReloadPageWhichAsksAgain() throws Exception {
        // put returns the one-tab body from setUp, kept for restoring. The new body is an envelope
        // with success false, code 500 and msg busy.
        String tabs = data.put(NAV, "{\"__envelope\":true,\"success\":false,\"code\":500,\"msg\":\"busy\"}");
        MainActivity main = start(null);
        // A refused list leaves the tab bar empty, shows the reload page and toasts the server's
        // msg.
        until(() -> main.findViewById(R.id.layoutNoNet).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RadioGroup) main.findViewById(R.id.rgBottomMenu)).getChildCount());
        assertEquals("busy", toast());

        data.put(NAV, tabs);
        // The restored body must be seeded again before tvReload asks for the list anew.
        seed(data);
        main.findViewById(R.id.tvReload).performClick();
        until(() -> main.findViewById(R.id.layoutNoNet).getVisibility() == View.GONE);
        assertEquals(1, ((RadioGroup) main.findViewById(R.id.rgBottomMenu)).getChildCount());
    }

    @Test
    public void theMiniPlayerShowsThePlayingMusicAndSkipsOrCloses() throws Exception {
        MusicService music = ((MusicService.MusicBinder) binder(MusicService.class)).getService();
        List<MusicModel> list = new ArrayList<>();
        for (String title : new String[]{"摇篮曲", "小夜曲"}) {
            MusicModel m = new MusicModel();
            // Ids run 1 and 2 from the list size. Each URL gets 60 s of media info so the shadow
            // MediaPlayer can prepare it.
            m.setId(list.size() + 1);
            m.setTitle(title);
            m.setUrl("http://music.example/" + m.getId() + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.getUrl()), new ShadowMediaPlayer.MediaInfo(60000, 0));
            list.add(m);
        }
        music.setPlaylist(list);
        // Playback starts before the shell exists, so the mini-player must pick up music already
        // playing.
        music.playCurrent();

        MainActivity main = start(null);
        TextView name = main.findViewById(R.id.tvMusicName);
        until(() -> name.getText().length() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMusicSideMenu).getVisibility());
        assertEquals("摇篮曲", name.getText().toString());

        main.findViewById(R.id.ivNextMusic).performClick();
        assertEquals("小夜曲", name.getText().toString());

        main.findViewById(R.id.ivMusicClose).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layoutMusicSideMenu).getVisibility());
        // Closing also leaves the service not playing.
        assertTrue(!music.playing);
    }

    @Test
    public void aRunningFetalCountShowsItsCountdownChipThatOpensTheCounter() throws Exception {
        CountFetalService counter = ((CountFetalService.CountFetalBinder) binder(CountFetalService.class)).getService();
        seed(data);
        // Built through an ActivityController, unlike start(), so the shell can be paused and
        // resumed.
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        settle();
        // After message 2001 reaches the service's handler, the chip is read only after the shell
        // is paused and resumed. Message 2002 plus another pause and resume hides it.
        counter.handler.sendEmptyMessage(2001);
        settle();
        shell.pause().resume();
        settle();
        TextView chip = shell.get().findViewById(R.id.tvGlobeFetal);
        assertEquals(View.VISIBLE, chip.getVisibility());
        // Accepts the full 60:00 or any time in the first minute, such as 59:58.
        assertTrue(chip.getText().toString(), chip.getText().toString().matches("60:00|59:\\d\\d"));

        chip.performClick();
        assertEquals(CountFetalActivity.class.getName(), nextStarted().getComponent().getClassName());

        counter.handler.sendEmptyMessage(2002);
        settle();
        shell.pause().resume();
        assertEquals(View.GONE, chip.getVisibility());
    }

    @Test
    public void aNewerReleaseOffersTheUpdateAndDownloadsIt() throws Exception {
        // A 9.9.9 release with is_force 0, above the 1.0.0 the app reports elsewhere.
        data.put("api.example/monitor/common/compareAPPVersion.json", "{\"app_version\":\"9.9.9\","
                + "\"download_url\":\"http://cdn.example/app-9.9.9.apk\",\"update_desc\":\"修复问题\",\"is_force\":0}");
        start(null);
        until(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 V9.9.9", dialog.tvTitle.getText().toString());
        assertEquals("修复问题", dialog.tvContent.getText().toString());

        // The positive button queues a DownloadManager request, read back as request 0, for
        // download_url.
        dialog.tvPositive.performClick();
        android.app.DownloadManager dm = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://cdn.example/app-9.9.9.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void deepLinksOpenTheScreenOfTheirActionType() throws Exception {
        String[][] links = {
                {"{\"action_type\":20,\"action_id\":\"77\"}", "com.dornezo.yunyutong.user.ui.inquiry.InquiryChatActivity"},
                {"{\"action_type\":15,\"action_id\":\"88\"}", "com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity"},
                {"{\"action_type\":9,\"action_id\":\"r9\"}", "com.dornezo.yunyutong.user.ui.report.PlayReportActivity"},
        };
        // Each round launches a fresh shell with its string and takes the next started intent.
        for (String[] link : links) {
            start(link[0]);
            Intent next = nextStarted();
            assertEquals(link[1], next.getComponent().getClassName());
        }
        // action_type 8 with no action_id starts nothing.
        start("{\"action_type\":8}");
        assertNull(nextStarted());
    }
}

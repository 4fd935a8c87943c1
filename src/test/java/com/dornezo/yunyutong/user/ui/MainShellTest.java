package com.dornezo.yunyutong.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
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
import org.robolectric.shadows.ShadowToast;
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
import testsupport.Screens;
import testsupport.StandIn;

/** The main shell: tabs and their fallback, the music mini-player, the fetal-count chip, the update check, deep links. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    static final String NAV = "portal.example/web/wechat/nav/v2/queryNavList.json";
    private Application app;
    private final Map<String, String> data = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Screens.registerServices();
        app = RuntimeEnvironment.getApplication();
        ShellTests.logIn();
        data.put(NAV, "[{\"name\":\"我的\",\"mark\":\"mine\",\"show_status\":1}]");
    }

    private MainActivity start(String customString) throws Exception {
        StandIn.seed(data);
        return (MainActivity) Screens.launch(new Intent(app, MainActivity.class)
                .putExtra(FirstActivity.INTENT_CUSTOM_STRING, customString));
    }

    private <T> T bound(Class<?> cls) {
        Object[] got = new Object[1];
        app.bindService(new Intent(app, cls), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                got[0] = service instanceof MusicService.MusicBinder ? ((MusicService.MusicBinder) service).getService()
                        : ((CountFetalService.CountFetalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Screens.settle();
        @SuppressWarnings("unchecked") T t = (T) got[0];
        return t;
    }

    @Test
    public void withoutTheServerTheShellFallsBackToMonitorAndMineTabs() throws Exception {
        String url = ApiUrls.wechatNavListUrl;
        ApiUrls.wechatNavListUrl = "https://unreachable.example/queryNavList.do";
        MainActivity main;
        try {
            main = start(null);
        } finally {
            ApiUrls.wechatNavListUrl = url;
        }
        RadioGroup tabs = main.findViewById(R.id.rgBottomMenu);
        ShellTests.until(() -> tabs.getChildCount() > 0);
        assertEquals(2, tabs.getChildCount());
        assertEquals("monitor", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.layoutNoNet).getVisibility());
        ((RadioButton) tabs.getChildAt(1)).performClick();
        Screens.settle();
        List<Class<?>> shown = new ArrayList<>();
        main.getSupportFragmentManager().getFragments().forEach(f -> shown.add(f.getClass()));
        assertTrue(shown.contains(GuardFragment.class) && shown.contains(AccountFragment.class));
    }

    @Test
    public void aRefusedNavListShowsTheReloadPageWhichAsksAgain() throws Exception {
        String tabs = data.put(NAV, "{\"__envelope\":true,\"success\":false,\"code\":500,\"msg\":\"busy\"}");
        MainActivity main = start(null);
        ShellTests.until(() -> main.findViewById(R.id.layoutNoNet).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RadioGroup) main.findViewById(R.id.rgBottomMenu)).getChildCount());
        assertEquals("busy", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString());

        data.put(NAV, tabs);
        StandIn.seed(data);
        main.findViewById(R.id.tvReload).performClick();
        ShellTests.until(() -> main.findViewById(R.id.layoutNoNet).getVisibility() == View.GONE);
        assertEquals(1, ((RadioGroup) main.findViewById(R.id.rgBottomMenu)).getChildCount());
    }

    @Test
    public void theMiniPlayerShowsThePlayingMusicAndSkipsOrCloses() throws Exception {
        MusicService music = bound(MusicService.class);
        List<MusicModel> list = new ArrayList<>();
        for (String title : new String[]{"摇篮曲", "小夜曲"}) {
            MusicModel m = new MusicModel();
            m.setId(list.size() + 1);
            m.setTitle(title);
            m.setUrl("http://music.example/" + m.getId() + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.getUrl()), new ShadowMediaPlayer.MediaInfo(60000, 0));
            list.add(m);
        }
        music.setPlaylist(list);
        music.playCurrent();

        MainActivity main = start(null);
        TextView name = main.findViewById(R.id.tvMusicName);
        ShellTests.until(() -> name.getText().length() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMusicSideMenu).getVisibility());
        assertEquals("摇篮曲", name.getText().toString());

        main.findViewById(R.id.ivNextMusic).performClick();
        assertEquals("小夜曲", name.getText().toString());

        main.findViewById(R.id.ivMusicClose).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layoutMusicSideMenu).getVisibility());
        assertTrue(!music.playing);
    }

    @Test
    public void aRunningFetalCountShowsItsCountdownChipThatOpensTheCounter() throws Exception {
        CountFetalService counter = bound(CountFetalService.class);
        StandIn.seed(data);
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        Screens.settle();
        counter.handler.sendEmptyMessage(2001);
        Screens.settle();
        shell.pause().resume();
        Screens.settle();
        TextView chip = shell.get().findViewById(R.id.tvGlobeFetal);
        assertEquals(View.VISIBLE, chip.getVisibility());
        assertTrue(chip.getText().toString(), chip.getText().toString().matches("60:00|59:\\d\\d"));

        chip.performClick();
        assertEquals(CountFetalActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        counter.handler.sendEmptyMessage(2002);
        Screens.settle();
        shell.pause().resume();
        assertEquals(View.GONE, chip.getVisibility());
    }

    @Test
    public void aNewerReleaseOffersTheUpdateAndDownloadsIt() throws Exception {
        data.put("api.example/monitor/common/compareAPPVersion.json", "{\"app_version\":\"9.9.9\","
                + "\"download_url\":\"http://cdn.example/app-9.9.9.apk\",\"update_desc\":\"修复问题\",\"is_force\":0}");
        start(null);
        ShellTests.until(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 V9.9.9", dialog.tvTitle.getText().toString());
        assertEquals("修复问题", dialog.tvContent.getText().toString());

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
        for (String[] link : links) {
            start(link[0]);
            Intent next = Screens.nextStarted();
            assertEquals(link[1], next.getComponent().getClassName());
        }
        start("{\"action_type\":8}");
        assertNull(Screens.nextStarted());
    }
}

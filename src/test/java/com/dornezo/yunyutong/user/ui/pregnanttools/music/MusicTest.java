/*
 * Robolectric tests for the music screen and playback in MusicService, which the tests reach
 * through its binder. track() registers 180000 ms of media for each track's URL with
 * ShadowMediaPlayer, so the shadow player can prepare and play it, and returns that track's JSON.
 * Before each test the hot list and the main list are seeded. One test plays from both lists, then
 * checks the service's playlist and playing state and the play bars on the music and main screens.
 * The other tests cover favourites and search, which open further MusicActivity instances, and
 * removing from the playlist and clearing it, which stops playback.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.service.MusicService;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.ToolsTestBase;

/** Prenatal music: the hot list and the music list play in MusicService, favourites, search and the playlist. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest extends ToolsTestBase {

    private static String track(int id, String title) {
        // Media info is registered for the track's URL; without it the shadow player has nothing
        // to prepare for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/" + id + ".mp3"),
                new ShadowMediaPlayer.MediaInfo(180000, 0));
        // A browse_count of 12000 is what the hot row shows as 1.2万.
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"category_name\":\"胎教\",\"browse_count\":12000,"
                + "\"url\":\"https://media.example/" + id + ".mp3\"}";
    }

    @Before
    public void seedMusic() {
        // The hot list is a plain array with track 1; the main list has tracks 11 and 12, ids the
        // playlist requests are checked against.
        data.put(P + "pregnanttools/music/queryDaJiaTing.json", "[" + track(1, "摇篮曲") + "]");
        data.put(P + "pregnanttools/music/records.json", "[" + track(11, "月光") + "," + track(12, "小星星") + "]");
    }

    private static MusicService service() {
        // The service is reached through its own binder, so the tests read its mediaPlayer,
        // playlist and playing fields directly.
        return ((MusicService.MusicBinder) binder(MusicService.class)).getService();
    }

    /** The title on the play bar at the bottom. */
    private static String playing(Activity a) {
        return ((TextView) a.findViewById(R.id.layoutMusicMenu).findViewById(R.id.tvMusicName)).getText().toString();
    }

    private static View row(Activity a, int list, int index) {
        return ((RecyclerView) a.findViewById(list)).getChildAt(index);
    }

    @Test
    public void hotAndListedMusicPlayInTheBackgroundAndShowOnTheMainScreen() throws Exception {
        // The main screen opens first. After the music screen is left, its pause and resume must
        // show the side play bar with the track still playing.
        ActivityController<MainActivity> main = openMain();
        Activity a = open(new Intent(), MusicActivity.class);
        assertEquals("胎教音乐", text(a, R.id.tb_title));
        // A hot row shows exactly title, category name and browse count, in that order.
        assertEquals(List.of("摇篮曲", "胎教", "1.2万"), texts(a.findViewById(R.id.rvHotMusic)));
        assertTrue(texts(a.findViewById(R.id.rvMusic)).containsAll(List.of("月光", "小星星")));

        row(a, R.id.rvHotMusic, 0).performClick();
        settle();
        // Playing a hot track sends its id in an addToPlayList param array, shows its title on the
        // bar and plays it in the service.
        assertEquals(1, body("addToPlayList.do").getJSONArray("param").getInt(0));
        assertEquals("摇篮曲", playing(a));
        assertTrue(service().mediaPlayer.isPlaying());

        // Playing a main list row adds a second track, so the playlist holds 2 and the list
        // dialog's heading counts 2.
        row(a, R.id.rvMusic, 1).findViewById(R.id.ivPlay).performClick();
        settle();
        assertEquals("小星星", playing(a));
        assertEquals(2, service().playlist.size());
        click(a, R.id.ivMusicList);
        assertEquals("当前播放（2）", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvCurPlayCount)).getText().toString());
        tapDialog(R.id.tvClose);

        // Leaving the music screen does not stop the service, which is still playing 小星星 when main
        // resumes.
        a.onBackPressed();
        main.pause().resume();
        settle();
        View bar = main.get().findViewById(R.id.layoutMusicSideMenu);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("小星星", ((TextView) bar.findViewById(R.id.tvMusicName)).getText().toString());
        assertTrue(service().mediaPlayer.isPlaying());
    }

    @Test
    public void collectedMusicIsListedInFavouritesAndSearchSendsTheTitle() throws Exception {
        Activity a = open(new Intent(), MusicActivity.class);
        // The more button first asks whether track 11 is marked, as a string music_id. Collecting
        // then sends markMusic with 11 in a param array.
        row(a, R.id.rvMusic, 0).findViewById(R.id.ivMusicMore).performClick();
        settle();
        assertEquals("11", sent("queryMusicIsMark.do").getString("music_id"));
        tapDialog(R.id.tvCollect);
        assertEquals("收藏成功", toast());
        assertEquals(11, body("markMusic.do").getJSONArray("param").getInt(0));

        // Favourites is seeded just before it opens, with track 11.
        data.put(P + "pregnanttools/music/queryMarkPage.json", "{\"pages\":1,\"records\":[" + track(11, "月光") + "]}");
        // The toolbar's right button starts another MusicActivity that titles itself as favourites
        // and shows Play All.
        click(a, R.id.tb_right);
        Activity favourites = open(started(MusicActivity.class), MusicActivity.class);
        assertEquals("收藏", text(favourites, R.id.tb_title));
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.tvPlayAll).getVisibility());
        assertTrue(texts(favourites.findViewById(R.id.rvMusic)).contains("月光"));

        // The search button starts a third instance; its own search button sends the typed text as
        // title to music/queryPage.
        click(a, R.id.tvSearch);
        Activity search = open(started(MusicActivity.class), MusicActivity.class);
        ((EditText) search.findViewById(R.id.etSearch)).setText("星");
        click(search, R.id.tvSearch);
        assertEquals("星", sent("music/queryPage.do").getString("title"));
    }

    @Test
    public void removingFromThePlaylistAndClearingItStopsPlayback() throws Exception {
        Activity a = open(new Intent(), MusicActivity.class);
        // Both rows are played in turn, so 12 is the playing track when the test goes on.
        row(a, R.id.rvMusic, 0).findViewById(R.id.ivPlay).performClick();
        row(a, R.id.rvMusic, 1).findViewById(R.id.ivPlay).performClick();
        settle();
        MusicService service = service();
        assertEquals(2, service.playlist.size());

        // the playing track taken off the list: the other one stays, playback stops
        row(a, R.id.rvMusic, 1).findViewById(R.id.ivMusicMore).performClick();
        settle();
        TextView addOrRemove = ShadowDialog.getLatestDialog().findViewById(R.id.tvAddToList);
        // For a track already on the playlist, the dialog's add item reads as remove.
        assertEquals("移出列表", addOrRemove.getText().toString());
        addOrRemove.performClick();
        assertEquals("移除成功", toast());
        assertEquals(12, body("deletePlayListMusic.do").getJSONArray("param").getInt(0));
        assertEquals(1, service.playlist.size());
        // Removing the playing track 12 stops playback but keeps 11 on the list and on the bar.
        assertFalse(service.playing);
        assertEquals("月光", playing(a));

        click(a, R.id.ivMusicList);
        // Delete in the playlist dialog asks first; confirming removes the last track, 11, empties
        // the playlist and hides the play bar.
        tapDialog(R.id.ivDelete);
        tapDialog(R.id.tvPositive);
        assertEquals(11, body("deletePlayListMusic.do").getJSONArray("param").getInt(0));
        assertEquals(0, service.playlist.size());
        assertEquals(View.GONE, a.findViewById(R.id.layoutMusicMenu).getVisibility());
    }
}

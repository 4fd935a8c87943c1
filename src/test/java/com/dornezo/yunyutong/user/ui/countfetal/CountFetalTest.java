/*
 * Tests fetal-movement counting. CountFetalActivity starts a session kept in CountFetalService,
 * shows its countdown and the actual and valid tap counts, and on finishing posts the record and
 * shows today's result. Valid taps follow a five-minute rule read from the service's
 * lastValidClickTime, and moving startTime back by COUNT_DURATION makes the service end the
 * session and post by itself. While a session runs, MainActivity shows a countdown chip that leads
 * back to the counting screen.
 */
package com.dornezo.yunyutong.user.ui.countfetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.ToolsTestBase;
import com.dornezo.yunyutong.user.service.CountFetalService;
import com.dornezo.yunyutong.user.service.MusicService;

/** Counting fetal movements: a timed session in CountFetalService, the valid-tap rule, today's result, MainActivity's chip. */
@RunWith(RobolectricTestRunner.class)
public class CountFetalTest extends ToolsTestBase {

    private Activity startSession() throws Exception {
        // The screen asks for a random track on open, and the media-player shadow needs that URL's
        // info, here 60 seconds long, before it can play it.
        data.put(P + "fetal/move/record/queryRandomMusic.json",
                "[{\"id\":5,\"title\":\"月光\",\"category_name\":\"古典\",\"url\":\"https://media.example/5.mp3\"}]");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/5.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity a = open(new Intent(), CountFetalActivity.class);
        assertEquals("月光", text(a, R.id.tvMusicName));
        click(a, R.id.tvStartFetal);
        return a;
    }

    @Test
    public void sessionCountsTapsAndTodaysResultShowsWhatWasPosted() throws Exception {
        Activity a = startSession();
        click(a, R.id.ivMusicPlay);
        assertTrue("the random music plays meanwhile",
                ((MusicService.MusicBinder) binder(MusicService.class)).getService().mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvCountDown).getVisibility());
        // Just after the start the countdown reads 59:5x, one hour less the few seconds already
        // gone.
        assertTrue(text(a, R.id.tvCountDown), text(a, R.id.tvCountDown).startsWith("59:5"));

        // Three quick taps give three actual movements but one valid one, since the second and
        // third fall within five minutes of the first valid tap.
        for (int i = 0; i < 3; i++) click(a, R.id.layoutClickFetal);
        assertEquals("3", text(a, R.id.tvActualCount));
        assertEquals("1", text(a, R.id.tvValidCount));

        click(a, R.id.tvFinish);
        // The negative button of the finish dialog ends the session and posts it.
        tapDialog(R.id.tvNegative);

        JSONObject posted = sent("fetal/move/record/create.do");
        assertEquals("3", posted.getString("click_count"));
        assertEquals("1", posted.getString("valid_count"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvStartFetal).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutRecord).getVisibility());
        assertEquals("3", text(a, R.id.tvRecordActualCount));
        assertEquals("1", text(a, R.id.tvRecordValidCount));
        // The session lasted under a minute, so it shows 0 minutes.
        assertEquals("0分钟", text(a, R.id.tvDuration));
        click(a, R.id.tvAllRecord);
        started(FetalRecordActivity.class);
        click(a, R.id.tb_right);
        started(FetalAlarmActivity.class);
    }

    @Test
    public void theServiceKeepsTheCountsAndEndsTheSessionAfterAnHour() throws Exception {
        Activity a = startSession();
        click(a, R.id.tvFinish);
        // The positive button keeps the session running, so nothing is posted.
        tapDialog(R.id.tvPositive);
        assertNull("holding on keeps counting", lastRequest("fetal/move/record/create.do"));

        click(a, R.id.layoutClickFetal);
        CountFetalService service = ((CountFetalService.CountFetalBinder) binder(CountFetalService.class)).getService();
        // five minutes after the last valid tap, a tap counts as valid again
        service.lastValidClickTime -= 300001;
        click(a, R.id.layoutClickFetal);
        click(a, R.id.layoutClickFetal);
        assertEquals("3", text(a, R.id.tvActualCount));
        assertEquals("2", text(a, R.id.tvValidCount));

        // Moving the start back by a full session length lets the service find the time up and end
        // the session itself.
        service.startTime -= CountFetalService.COUNT_DURATION;
        settle();

        assertEquals("3", sent("fetal/move/record/create.do").getString("click_count"));
        assertFalse(service.isRunning);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvStartFetal).getVisibility());
        // After the automatic end, the live count resets to "-" and the start button returns.
        assertEquals("-", text(a, R.id.tvActualCount));
    }

    @Test
    public void runningSessionShowsAsMainActivitysChip() throws Exception {
        ActivityController<MainActivity> main = openMain();
        View chip = main.get().findViewById(R.id.tvGlobeFetal);
        assertEquals(View.GONE, chip.getVisibility());

        startSession();
        // Pausing and resuming MainActivity makes it look at the running session again before the
        // chip is checked.
        main.pause().resume();
        settle();

        assertEquals(View.VISIBLE, chip.getVisibility());
        assertTrue(((TextView) chip).getText().toString(), ((TextView) chip).getText().toString().startsWith("59:"));
        chip.performClick();
        started(CountFetalActivity.class);
    }
}

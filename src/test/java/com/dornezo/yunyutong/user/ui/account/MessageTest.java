/*
 * Tests the system message list and the read marking around it. The seeded page holds message 5,
 * which is unread and points at a report, and message 4, which is read and has no target. The
 * first test checks each row's unread tag and detail link, and that the detail opens the report
 * player. The refresh test loses both answers and checks that the spinner still stops. The last
 * test shows the unread tag on the monitor tab, then checks that after a visit to the list only
 * message 5 is marked read.
 */
package com.dornezo.yunyutong.user.ui.account;

import static com.dornezo.yunyutong.user.ui.login.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.report.PlayReportActivity;
import testsupport.AppState;

/** System messages: the list with its unread marks, a report opened from one, the unread count and marking read. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends AppState {

    /**
     * Only message 5 has read_status 0, page_mark report and a target id. Message 4 has none of
     * these.
     */
    private static final String PAGE = "api.example/monitor/user/app/message/queryPage.json", MESSAGES = "{\"pages\":1,"
            + "\"records\":[{\"message_id\":5,\"message_title\":\"报告已解读\",\"message_type\":2,\"read_status\":0,"
            + "\"time_text\":\"今天\",\"page_mark\":\"report\",\"target_id\":\"r-1\"},"
            + "{\"message_id\":4,\"message_title\":\"服务已开通\",\"message_type\":0,\"read_status\":1}]}";

    @Before
    public void setUp() throws Exception {
        logIn(user(",\"pregnant_status\":1"));
    }

    @Test
    public void unreadMessagesAreMarkedAndAReportOpensFromOne() throws Exception {
        seed(PAGE, MESSAGES);
        Activity messages = open(MessageActivity.class);
        RecyclerView rv = messages.findViewById(R.id.rvMessage);
        // Rows are taken by adapter position, so 0 and 1 follow the order of records.
        View unread = rv.findViewHolderForAdapterPosition(0).itemView, read = rv.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(texts(unread).contains("报告已解读"));
        assertEquals(View.VISIBLE, unread.findViewById(R.id.ivUnreadTag).getVisibility());
        assertEquals(View.GONE, read.findViewById(R.id.ivUnreadTag).getVisibility());
        // Message 4 shows neither the unread tag nor a detail link.
        assertEquals(View.GONE, read.findViewById(R.id.layoutViewDetail).getVisibility());

        unread.findViewById(R.id.layoutViewDetail).performClick();
        started(PlayReportActivity.class);
    }

    @Test
    public void aRefreshWhoseAnswersAreLostReloadsAndStopsTheSpinner() throws Exception {
        seed(PAGE, MESSAGES);
        Activity messages = open(MessageActivity.class);
        RefreshLayout layout = messages.findViewById(R.id.refreshLayout);
        // message 5 is unread: the refresh marks it read first, then reloads the list
        answersLost("message/readMessage.do", "message/queryPage.do");
        layout.autoRefresh();
        // A second queryPage after the one made at open shows the reload was tried despite the
        // lost read answer.
        until(() -> count("queryPage.do") == 2);
        settle();
        assertEquals(RefreshState.None, layout.getState());
    }

    @Test
    public void theMonitorTabShowsTheUnreadCountAndMarksTheSeenOnesRead() throws Exception {
        registerServices();
        seed(PAGE, MESSAGES, "portal.example/web/wechat/nav/v2/queryNavList.json",
                "[{\"name\":\"监护\",\"mark\":\"monitor\",\"show_status\":1}]",
                "api.example/monitor/user/app/message/countUnreadMessage.json", "1");
        Activity main = open(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivUnreadTag).getVisibility());
        click(main, R.id.ivMessage);
        Intent list = started(MessageActivity.class);
        Activity messages = open(list, MessageActivity.class);
        messages.onBackPressed();
        returnResult(main, list, messages);
        // The read request lists only the unread message 5, not the read message 4.
        JSONArray ids = body("/readMessage.do").getJSONArray("param");
        assertEquals(1, ids.length());
        assertEquals(5, ids.getInt(0));
    }
}

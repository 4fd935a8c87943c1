/*
 * Drives the main screen's community tab against seeded replies for logged-in user 42. Each test
 * opens the tab through a navigation reply that turns the circle tab on. The tests check the
 * followed-circle feed and its like, follow and open actions, and the forced circle picking when
 * nothing is followed. They also check the circle page with its categories, the private-message
 * list, and the "mine" page. Steps that finish asynchronously are awaited with until before
 * asserting. Several checks read the last request sent to an endpoint, so each assertion follows
 * the click that caused it.
 */
package com.dornezo.yunyutong.user.ui.moment;

import static com.dornezo.yunyutong.user.ui.moment.Community.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.moment.dynamic.SelectMomentActivity;
import testsupport.AppState;

/** The community tab of the main screen: the feed, picking circles at the first entry, the circle page, private messages. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTabTest extends AppState {

    /**
     * A full path containing ".example/", so Community.start keeps it as is instead of prefixing
     * the circle base path.
     */
    private static final String NAV = "portal.example/web/wechat/nav/v2/queryNavList.json";
    /**
     * A navigation list with one entry marked circle and show_status 1, so the main screen shows
     * the community tab.
     */
    private static final String CIRCLE_TAB = "[{\"name\":\"孕圈\",\"mark\":\"circle\",\"show_status\":1}]";
    /**
     * Paired path and reply: the followed-circle query answering with the single circle 7.
     */
    private static final String FOLLOWED = "dynamic/queryUserFollowCircle.json",
            ONE_CIRCLE = "{\"total\":1,\"records\":[{\"circle_id\":7,\"circle_name\":\"孕早期\"}]}";
    private static final String FEED = "dynamic/queryPostNotSkipAttention.json";
    /**
     * Set by openTab and used by every later step of the same test.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Runs before each test, ahead of any seeding or screen launch.
        registerServices();
    }

    /**
     * Appends the navigation pair to the caller's path/reply pairs, so every test gets the circle
     * tab. Arrays.copyOf pads the copy with two nulls that the next lines fill; for example, 4
     * pairs become 6 entries. Callers must pass pairs, since start reads them two at a time.
     */
    private void openTab(String... pairs) throws Exception {
        String[] all = Arrays.copyOf(pairs, pairs.length + 2);
        all[pairs.length] = NAV;
        all[pairs.length + 1] = CIRCLE_TAB;
        start(all);
        main = open(MainActivity.class);
    }

    /** Shows page i of the community tab (feed, circles, messages, mine). */
    private void page(int i) {
        // Children of the radio group are the pages in order: feed, circles, messages, mine.
        // Clicking child i switches pages, and settle lets the switch and its loading run.
        RadioGroup menu = main.findViewById(R.id.rgMomentMenu);
        menu.getChildAt(i).performClick();
        settle();
    }

    @Test
    public void theFeedShowsTheFollowedCirclesAndTheirPosts() throws Exception {
        // One post, id 5, by user 9, with the like count of 3 that post() builds in. The unread
        // count of 2 should show the unread mark.
        openTab(FOLLOWED, ONE_CIRCLE, FEED, "{\"pages\":1,\"records\":[" + post(5, "9", "小美", "今天产检") + "]}",
                "dynamic/message/countUnReadMessageCount.json", "2");
        RecyclerView posts = main.findViewById(R.id.rvUserFollowDynamic);
        until(() -> posts.getAdapter().getItemCount() == 1);
        View first = row(posts, 0);
        // The circle name appears with a leading "#", and "3" is the post's like count.
        assertTrue(texts(first).containsAll(List.of("小美", "今天产检", "#孕早期", "3")));
        // Row 0 of the followed-circle strip is the add entry, so followed circle 7 sits at row 1.
        assertTrue(texts(row(main.findViewById(R.id.rvUserFollowMoment), 1)).contains("孕早期"));
        until(() -> main.findViewById(R.id.ivUnreadTag).getVisibility() == View.VISIBLE);

        TextView like = first.findViewById(R.id.tvLike);
        like.performClick();
        // The like request sends the post id alone as its param, and the shown count must move
        // from 3 to 4.
        assertEquals("5", body("likePost.do").getString("param"));
        until(() -> like.getText().toString().equals("4"));

        TextView follow = first.findViewById(R.id.tvFollow);
        follow.performClick();
        assertEquals("9", sent("followUser.do").getString("follow_user_id"));
        // The row is looked up again on each check instead of reusing the held view, so the label
        // is read from whatever view is bound now.
        until(() -> ((TextView) row(posts, 0).findViewById(R.id.tvFollow)).getText().toString().equals("已关注"));

        Intent detail = clicked(row(posts, 0));
        // Opening a post passes its id as the string extra "intent_post_id".
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5", detail.getStringExtra("intent_post_id"));

        // The add entry at row 0 switches the community pager to page 1, the circle page.
        row(main.findViewById(R.id.rvUserFollowMoment), 0).performClick();
        assertEquals("the add entry opens the circle page", 1,
                ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.vpMoment)).getCurrentItem());
    }

    @Test
    public void withoutFollowedCirclesTheUserPicksAtLeastFourFirst() throws Exception {
        // No followed circles (total 0), plus two hot circles (1, 2) and two suggested ones (3, 4)
        // for the picker.
        openTab(FOLLOWED, "{\"total\":0,\"records\":[]}",
                "dynamic/queryIndexHotFollow.json", "[{\"circle_id\":1,\"circle_name\":\"备孕\"},{\"circle_id\":2,\"circle_name\":\"孕早期\"}]",
                "dynamic/queryIndexGuessYouLike.json", "[{\"circle_id\":3,\"circle_name\":\"孕中期\"},{\"circle_id\":4,\"circle_name\":\"孕晚期\"}]");
        // Started intents are read one by one until the circle picker appears. The one-element
        // array lets the lambda keep the match.
        Intent[] started = new Intent[1];
        until(() -> (started[0] = nextStarted()) != null
                && started[0].getComponent().getClassName().equals(SelectMomentActivity.class.getName()));
        Intent select = started[0];
        Activity picker = launch(select);
        RecyclerView hot = picker.findViewById(R.id.rvHotFollow), guess = picker.findViewById(R.id.rvGuessYouLike);
        // Hot circles are checked through their checkbox and suggested circles by clicking the
        // row; three are chosen here.
        row(hot, 0).findViewById(R.id.cbName).performClick();
        row(hot, 1).findViewById(R.id.cbName).performClick();
        row(guess, 0).performClick();
        TextView finish = picker.findViewById(R.id.tvSelectFinish);
        assertEquals("请至少选择4个", finish.getText().toString());
        finish.performClick();
        settle();
        // With three chosen, the finish button sends no follow request.
        assertNull("three circles are not enough", lastRequest("userFollowCircleBatch.do"));

        row(guess, 1).performClick();
        assertEquals("选好了", finish.getText().toString());
        finish.performClick();
        // The fourth pick changes the label, and the batch request carries the ids in the order
        // picked: [1,2,3,4].
        assertEquals("[1,2,3,4]", sent("userFollowCircleBatch.do").getJSONArray("ids").toString());
        until(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Reseeds so that the reload after the picker finds circle 7 followed and one post in the
        // feed.
        seed(Map.of(PC + FOLLOWED, ONE_CIRCLE, PC + FEED, "{\"pages\":1,\"records\":[" + post(5, "9", "小美", "今天产检") + "]}"));
        // Delivers the picker's OK result to the main screen, which must then load the feed.
        shadowOf(main).receiveResult(select, Activity.RESULT_OK, null);
        RecyclerView posts = main.findViewById(R.id.rvUserFollowDynamic);
        until(() -> posts.getAdapter().getItemCount() == 1);
    }

    @Test
    public void theCirclePageListsCategoriesAndFollowsACircle() throws Exception {
        openTab(FOLLOWED, ONE_CIRCLE, "dynamic/userQueryCircleCategoryList.json", "[{\"circle_category_id\":3,\"name\":\"孕期\"}]",
                "dynamic/userQueryCircleList.json", "[{\"circle_id\":8,\"circle_name\":\"孕晚期\",\"post_count\":30}]");
        page(1);
        // The circle page first asks for the recommended list, with is_recommend set to "1".
        assertEquals("1", sent("userQueryCircleList.do").getString("is_recommend"));
        RecyclerView categories = main.findViewById(R.id.rvCategory), circles = main.findViewById(R.id.rvMoment);
        // A recommended entry comes first, so the seeded category 3 is row 1.
        assertEquals("推荐", ((TextView) row(categories, 0).findViewById(R.id.tvName)).getText().toString());
        row(categories, 1).performClick();
        // Waits for a request that carries circle_category_id, since the earlier recommended
        // request went to the same endpoint.
        assertEquals("3", param("userQueryCircleList.do", "circle_category_id").getString("circle_category_id"));
        // Waits for the loading dialog of the category switch to close before reading the circle
        // list.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());

        View circle = row(circles, 0);
        assertTrue(texts(circle).contains("孕晚期"));
        TextView follow = circle.findViewById(R.id.tvFollow);
        assertEquals("+ 关注", follow.getText().toString());
        follow.performClick();
        // Following one circle reuses the batch endpoint with a one-id array.
        assertEquals("[8]", sent("userFollowCircleBatch.do").getJSONArray("ids").toString());
        until(() -> follow.getText().toString().equals("已关注"));

        // Counts the followed-circle requests so far; returning to the feed page must send a new
        // one.
        long before = count("queryUserFollowCircle.do");
        page(0);
        until(() -> count("queryUserFollowCircle.do") > before);
    }

    @Test
    public void theMessagePageListsConversationsThatOpenTheChat() throws Exception {
        // The second conversation has an empty nick and message_type 1.
        openTab(FOLLOWED, ONE_CIRCLE, "personalmsg/queryMyPrivateMsgList.json", "{\"pages\":1,\"records\":[{\"user_nick\":\"小美\","
                + "\"content\":\"你好\",\"message_type\":0,\"read_status\":0,\"to_user_id\":\"9\",\"msg_time_text\":\"10:00\"},"
                + "{\"user_nick\":\"\",\"message_type\":1,\"read_status\":1,\"to_user_id\":\"8\"}]}");
        page(2);
        RecyclerView list = main.findViewById(R.id.rvMessage);
        assertTrue(texts(row(list, 0)).containsAll(List.of("小美", "你好", "10:00")));
        // An empty nick shows as "-", and message_type 1 shows as a picture marker instead of
        // content.
        assertTrue(texts(row(list, 1)).containsAll(List.of("-", "[图片]")));
        Intent chat = clicked(row(list, 0));
        // The chat page URL carries the other user (9) and the logged-in user (42).
        assertTrue(chat.getStringExtra("intent_url").endsWith("/circle/chat?to_user_id=9&userId=42&closeWindow=true"));
    }

    @Test
    public void theMinePageShowsInteractionMessagesAndMarksTheSeenOnesRead() throws Exception {
        // Two interaction messages: 31 unread and 32 already read. The unread count of 1 should
        // raise the unread mark.
        openTab(FOLLOWED, ONE_CIRCLE, "dynamic/message/countUnReadMessageCount.json", "1",
                "user/homepage/queryMyDetail.json", "{\"nick_name\":\"小安\"}", "user/homepage/queryMyPost.json", "{\"total\":0}",
                "dynamic/message/queryMessageList.json", "{\"total\":2,\"pages\":1,\"records\":[{\"message_id\":31,"
                        + "\"message_type\":0,\"read_status\":0,\"interact_user_nick\":\"小丽\",\"post_type\":0,\"post_content\":\"今天产检\","
                        + "\"post_id\":5},{\"message_id\":32,\"message_type\":1,\"read_status\":1,\"interact_user_nick\":\"小美\","
                        + "\"post_comment_content\":\"加油\",\"post_comment_status\":1,\"post_id\":5}]}");
        until(() -> main.findViewById(R.id.ivUnreadTag).getVisibility() == View.VISIBLE);
        page(3);
        until(() -> text(main, R.id.tvUserName).equals("小安"));
        main.findViewById(R.id.rbMessageList).performClick();
        RecyclerView messages = main.findViewById(R.id.rvDynamicMessage);
        assertTrue(texts(row(messages, 0)).containsAll(List.of("小丽", "今天产检")));
        assertTrue(texts(row(messages, 1)).containsAll(List.of("小美", "加油")));
        // Showing the message list hides the unread mark.
        assertEquals("the unread one is seen now", View.INVISIBLE, main.findViewById(R.id.ivUnreadTag).getVisibility());
        // Clicking an interaction opens its post (id 5) as a web page.
        assertTrue(clicked(row(messages, 0)).getStringExtra("intent_url").endsWith("/circle/article?post_id=5&closeWindow=true"));

        main.findViewById(R.id.rbTagDynamic).performClick();
        // Leaving the message list marks read only the messages that were unread: 31, not 32.
        assertEquals("[31]", body("readMessage.do").getJSONArray("param").toString());
    }
}

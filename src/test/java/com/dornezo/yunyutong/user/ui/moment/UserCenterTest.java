/*
 * Opens the user centre through UserCenterActivity.launch and checks what it shows and sends for
 * another user, id 9, and for the current user, id 42, against stubbed homepage responses. centre
 * waits for the profile name, because the profile arrives after launch. The tests then follow
 * links out of the centre: the follow button, the chat link, the post menu, and the count that
 * opens MyCircleActivity. There, page finds the list of whichever tab fragment is resumed, so tab
 * switches are checked by polling until the new page's list holds the expected row.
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.moment.mycircle.MyCircleActivity;
import com.dornezo.yunyutong.user.ui.moment.usercenter.UserCenterActivity;
import testsupport.AppState;

/** The user centre, mine or another user's: profile, posts, interaction messages, follow; my circles, fans, follows, friends. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest extends AppState {

    private static final String HOME = "user/homepage/";
    /**
     * One profile serves every test: is_Follow 0 starts the follow button unfollowed, and
     * user_type 1 is what followUser.do must send back.
     */
    private static final String PROFILE = "{\"nick_name\":\"小美\",\"sign\":\"第一胎\",\"circle_count\":3,\"fans_count\":12,"
            + "\"follow_count\":5,\"friend_count\":2,\"is_Follow\":0,\"user_type\":1}";

    private static Activity centre(String userId) throws Exception {
        Activity centre = launch(launchedBy(UserCenterActivity.class, host -> UserCenterActivity.launch(host, userId, 37)));
        // The profile request completes after the activity is created, so the test waits for a
        // non-empty name before reading any field.
        until(() -> ((TextView) centre.findViewById(R.id.tvUserName)).getText().length() > 0);
        return centre;
    }

    @Test
    public void anotherUsersCentreShowsTheProfileAndPostsAndFollowsThem() throws Exception {
        start(HOME + "queryOtherDetail.json", PROFILE,
                HOME + "queryOtherPost.json", "{\"total\":1,\"pages\":1,\"records\":[" + post(5, "9", "小美", "今天产检") + "]}");
        Activity centre = centre("9");
        // For id 9 the screen asks for another user's detail, passing the id as other_user_id; for
        // id 42 the next tests stub the my-* endpoints instead.
        assertEquals("9", sent("queryOtherDetail.do").getString("other_user_id"));
        assertEquals("第一胎", text(centre, R.id.tvDesc));
        assertEquals("12", text(centre, R.id.tvFansCount));
        // The interaction-messages tab is hidden on someone else's centre.
        assertEquals(View.GONE, centre.findViewById(R.id.rbMessageList).getVisibility());
        RecyclerView posts = centre.findViewById(R.id.rvMoment);
        assertTrue(texts(row(posts, 0)).contains("今天产检"));

        centre.findViewById(R.id.tvFansCount).performClick();
        // The fans count opens nothing on another user's centre; on mine the same tap opens
        // MyCircleActivity.
        assertNull("another user's fans are not listed", nextStarted());
        // The second item opens a web chat whose URL names this user as to_user_id.
        assertTrue(clicked(centre.findViewById(R.id.layoutItem2)).getStringExtra("intent_url").contains("/circle/chat?to_user_id=9"));

        centre.findViewById(R.id.tvItem1).performClick();
        JSONObject follow = sent("followUser.do");
        assertEquals("9", follow.getString("follow_user_id"));
        assertEquals("1", follow.getString("user_type"));
        // The label changes only after followUser.do answers, hence the wait.
        until(() -> text(centre, R.id.tvItem1).equals("已关注"));
        centre.onBackPressed();
        Intent back = shadowOf(centre).getResultIntent();
        assertEquals("9", back.getStringExtra(UserCenterActivity.INTENT_USER_ID));
        assertTrue(back.getBooleanExtra(UserCenterActivity.INTENT_IS_FOLLOW, false));
    }

    @Test
    public void myCentreListsMyPostsWhichICanDelete() throws Exception {
        start(HOME + "queryMyDetail.json", PROFILE.replace("小美", "小安"),
                HOME + "queryMyPost.json", "{\"total\":1,\"pages\":1,\"records\":[" + post(5, "42", "小安", "我的第一帖") + "]}");
        Activity centre = centre("42");
        assertEquals("编辑资料", text(centre, R.id.tvItem1));
        RecyclerView posts = centre.findViewById(R.id.rvMoment);
        View mine = row(posts, 0);
        // My own posts hide the follow button.
        assertEquals(View.GONE, mine.findViewById(R.id.tvFollow).getVisibility());
        mine.findViewById(R.id.ivMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
        // Deleting sends the post id inside a JSON array under param, here ["5"] for post 5.
        assertEquals("[\"5\"]", body("deleteMyPost.do").getJSONArray("param").toString());
        until(() -> posts.getAdapter().getItemCount() == 0);
        // Once the only post is removed, the list's empty view becomes visible.
        assertEquals(View.VISIBLE, centre.findViewById(R.id.tvMomentNull).getVisibility());
    }

    @Test
    public void myCirclesFansFollowsAndFriendsOpenFromTheCounts() throws Exception {
        // queryMyPost.json answers {"total":0}, so the centre starts with no posts; the three page
        // stubs feed the fans, friends and circles tabs.
        start(HOME + "queryMyDetail.json", PROFILE, HOME + "queryMyPost.json", "{\"total\":0}",
                HOME + "queryMyFansPage.json", "{\"pages\":1,\"records\":[{\"user_id\":\"8\",\"nick_name\":\"小丽\",\"this_follow_current_id\":3}]}",
                HOME + "queryMyFriendPage.json", "{\"pages\":1,\"records\":[{\"user_id\":\"9\",\"nick_name\":\"小美\"}]}",
                HOME + "queryUserFollowCirclePage.json", "{\"pages\":1,\"records\":[{\"circle_id\":7,\"circle_name\":\"孕早期\"}]}");
        Activity centre = centre("42");
        Intent fans = clicked(centre.findViewById(R.id.tvFansCount));
        assertEquals(MyCircleActivity.class.getName(), fans.getComponent().getClassName());
        androidx.fragment.app.FragmentActivity lists = (androidx.fragment.app.FragmentActivity) launch(fans);
        View fan = row(page(lists), 0);
        assertEquals("小丽", ((TextView) fan.findViewById(R.id.tvUserName)).getText().toString());
        TextView follow = fan.findViewById(R.id.tvFollow);
        // Fan 8 is not yet followed back, so the button offers + 关注; after followUser.do succeeds
        // it reads 互相关注.
        assertEquals("+ 关注", follow.getText().toString());
        follow.performClick();
        assertEquals("8", sent("followUser.do").getString("follow_user_id"));
        until(() -> follow.getText().toString().equals("互相关注"));

        RadioGroup tabs = lists.findViewById(R.id.rgTopMenu);
        // Tab index 3 shows the friend page and index 0 the circle page, as the expected rows (小美,
        // then 孕早期) show.
        tabs.getChildAt(3).performClick();
        until(() -> page(lists) != null && page(lists).getAdapter().getItemCount() == 1
                && texts(row(page(lists), 0)).containsAll(List.of("小美", "互相关注")));
        tabs.getChildAt(0).performClick();
        until(() -> page(lists) != null && page(lists).getAdapter().getItemCount() == 1
                && texts(row(page(lists), 0)).containsAll(List.of("孕早期", "已关注")));
    }

    /** The list of the page MyCircleActivity shows. */
    private static RecyclerView page(androidx.fragment.app.FragmentActivity lists) {
        // Settles first so that pending fragment transactions and layout finish; until then the
        // new tab's fragment may not be resumed, which is why callers allow null.
        settle();
        for (androidx.fragment.app.Fragment f : lists.getSupportFragmentManager().getFragments()) {
            // Only the resumed fragment with a view counts as the visible tab; the other fragments
            // in the manager are skipped.
            if (f.isResumed() && f.getView() != null) return f.getView().findViewById(R.id.rvDataList);
        }
        return null;
    }
}

/*
 * Opens a post's detail screen for user 42 against seeded replies for post 5, with one root
 * comment (11) and its one reply (12). The tests check the content shown for a post and an
 * article, and that liking, commenting and following reach the server. They also check that back
 * press returns the updated post to the caller, and the reply dialog with its comment likes. The
 * menu is checked both ways: reporting and forwarding on another user's post, and the private and
 * delete options on one's own. The author id passed to openPost decides which menu appears, by
 * matching the logged-in user or not.
 */
package com.dornezo.yunyutong.user.ui.moment;

import static com.dornezo.yunyutong.user.ui.moment.Community.*;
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
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentDetailModel;
import testsupport.AppState;

/** Reading a post: like, comment, reply, like comments, follow the author, report, my own post's menu, forward. */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest extends AppState {

    private static final String DETAIL = "post/queryPostDetail.json";
    /**
     * One root comment, id 11, with one like and one reply.
     */
    private static final String COMMENTS = "comment/queryPostRootComment.json", ONE_COMMENT = "{\"pages\":1,\"records\":[{"
            + "\"root_comment_id\":\"11\",\"user_nick\":\"小丽\",\"user_icon\":\"\",\"root_comment_content\":\"加油\","
            + "\"root_like_count\":1,\"count_reback\":1,\"time_text\":\"1分钟前\"}]}";

    /**
     * Builds on Community.post, swapping in the post type (0 for a post, 1 for an article). Extra
     * fields are added by cutting the closing brace and writing it again after them, for example
     * "...\"刚刚\"}" becomes "...\"刚刚\",\"user_type\":1,...}". It also adds one recommended post, id
     * 6.
     */
    private static String detail(String author, int type) {
        String post = post(5, author, "小美", "今天产检").replace("\"post_type\":0", "\"post_type\":" + type);
        return post.substring(0, post.length() - 1) + ",\"user_type\":1,\"post_comment_count\":1,\"post_title\":\"产检记\","
                + "\"recommend_article_post_list\":[{\"post_id\":\"6\",\"user_nick\":\"王医生\",\"post_title\":\"孕期饮食\"}]}";
    }

    private static Activity openPost(String author) throws Exception {
        return openPost(author, 0);
    }

    /**
     * The seeded reply for comment 11 holds comment 12, whose pre_vo points back at comment 11.
     */
    private static Activity openPost(String author, int type) throws Exception {
        start(DETAIL, detail(author, type), COMMENTS, ONE_COMMENT, "comment/queryPostRootCommentAllReply.json",
                "{\"page\":{\"pages\":1,\"records\":[{\"comment_id\":\"12\",\"user_nick\":\"小美\",\"user_icon\":\"\","
                        + "\"comment_content\":\"谢谢\",\"pre_vo\":{\"comment_id\":\"11\",\"user_nick\":\"小丽\",\"comment_content\":\"加油\"}}]}}");
        Activity detail = launch(launchedBy(PostDetailActivity.class, host -> PostDetailActivity.launch(host, "5", 3102)));
        // The author name is filled only once the detail reply is bound, so the test waits for it
        // before any step.
        until(() -> ((TextView) detail.findViewById(R.id.tvUserName)).getText().length() > 0);
        return detail;
    }

    @Test
    public void aPostShowsItsContentCommentsAndRecommendedPosts() throws Exception {
        Activity detail = openPost("9");
        assertTrue(texts(detail.findViewById(R.id.layoutDynamic)).contains("今天产检"));
        // A type 0 post shows the dynamic layout and hides the article layout.
        assertEquals(View.GONE, detail.findViewById(R.id.layoutArticle).getVisibility());
        assertEquals("#孕早期", text(detail, R.id.tvCircleName));
        // The author (9) is not the logged-in user (42), so a follow button is offered.
        assertEquals("+ 关注", text(detail, R.id.tvFollow));
        // Opening a post sends its id to raise the browse count.
        assertEquals("the browse count goes up", "5", body("incrPostBrowseCount.do").getString("param"));
        assertTrue(texts(row(detail.findViewById(R.id.rvComment), 0)).contains("加油"));
    }

    @Test
    public void anArticleShowsItsRecommendedArticlesWhichOpenInTurn() throws Exception {
        Activity detail = openPost("9", 1);
        assertEquals("产检记", text(detail, R.id.tvArticleTitle));
        // A recommended article opens another detail screen, with its own id 6.
        Intent recommended = clicked(row(detail.findViewById(R.id.rvRecommendArticle), 0));
        assertEquals(PostDetailActivity.class.getName(), recommended.getComponent().getClassName());
        assertEquals("6", recommended.getStringExtra("intent_post_id"));
    }

    @Test
    public void likingCommentingAndFollowingTheAuthorGoToTheServer() throws Exception {
        Activity detail = openPost("9");
        TextView like = detail.findViewById(R.id.tvLike);
        like.performClick();
        // The like count goes from the seeded 3 to 4.
        until(() -> like.getText().toString().equals("4"));
        assertEquals("5", body("likePost.do").getString("param"));

        EditText box = detail.findViewById(R.id.etContent);
        detail.findViewById(R.id.tvRelease).performClick();
        until(() -> toast().equals("请输入评价内容"));
        // An empty box stops at the toast, with no comment request.
        assertNull("an empty comment is not sent", lastRequest("doComment.do"));
        box.setText("一起加油");
        detail.findViewById(R.id.tvRelease).performClick();
        JSONObject comment = sent("doComment.do");
        assertEquals("一起加油", comment.getString("content"));
        // A comment on the post itself is sent with root_comment_id "-1".
        assertEquals("-1", comment.getString("root_comment_id"));
        // The box is cleared once the comment succeeds.
        until(() -> box.getText().length() == 0);

        TextView follow = detail.findViewById(R.id.tvFollow);
        follow.performClick();
        assertEquals("9", sent("followUser.do").getString("follow_user_id"));
        until(() -> follow.getText().toString().equals("已关注"));

        detail.onBackPressed();
        // Back press puts the changed post into the result intent, so the caller can update its
        // row without reloading.
        MomentDetailModel back = shadowOf(detail).getResultIntent().getParcelableExtra(MomentDetailModel.INTENT_MOMENT_DETAIL);
        assertTrue("the caller gets the liked, followed post back", back.isLike() && back.isFollow());
        assertEquals(4, back.getLikeCount());
    }

    @Test
    public void aCommentOpensItsRepliesToAnswerAndLike() throws Exception {
        Activity detail = openPost("9");
        View comment = row(detail.findViewById(R.id.rvComment), 0);
        comment.findViewById(R.id.tvLike).performClick();
        JSONObject liked = sent("likeComment.do");
        assertEquals("11", liked.getString("comment_id"));
        // Liking comment 11 sends its id and moves its count from 1 to 2.
        until(() -> ((TextView) comment.findViewById(R.id.tvLike)).getText().toString().equals("2"));

        // Clicking a comment opens a dialog that loads all replies under that root comment.
        comment.performClick();
        Dialog replies = ShadowDialog.getLatestDialog();
        RecyclerView list = replies.findViewById(R.id.rvComment);
        assertEquals("11", sent("queryPostRootCommentAllReply.do").getString("root_comment_id"));
        View reply = row(list, 0);
        // A reply shows its own content, then "@", the previous comment's nick, a full-width
        // colon, and that comment's content.
        assertTrue(texts(reply).toString(), ((TextView) reply.findViewById(R.id.tvContent)).getText().toString().equals("谢谢 @小丽：加油"));
        // Clicking reply 12 makes it the target, so the next comment carries root 11 and previous
        // 12.
        reply.performClick();
        ((EditText) replies.findViewById(R.id.etContent)).setText("不客气");
        replies.findViewById(R.id.tvRelease).performClick();
        JSONObject sent = sent("doComment.do");
        assertEquals("不客气", sent.getString("content"));
        assertEquals("11", sent.getString("root_comment_id"));
        assertEquals("12", sent.getString("previous_comment_id"));
    }

    @Test
    public void anotherUsersPostCanBeReportedAndForwarded() throws Exception {
        Activity detail = openPost("9");
        detail.findViewById(R.id.tb_right).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // For another user's post, the menu lists report reasons, and the clicked reason's text is
        // sent as the reason.
        TextView reason = menu.findViewById(R.id.tvIllegalInfo);
        reason.performClick();
        JSONObject report = sent("reportPost.do");
        assertEquals("5", report.getString("post_id"));
        assertEquals(reason.getText().toString(), report.getString("reason"));
        until(() -> toast().equals("举报成功"));

        Intent forward = clicked(detail.findViewById(R.id.ivForward));
        Activity screen = launch(forward);
        assertTrue(texts(screen.findViewById(android.R.id.content)).containsAll(List.of("@小美", "产检记")));
        ((EditText) screen.findViewById(R.id.etContent)).setText("推荐给大家");
        screen.findViewById(R.id.tvSend).performClick();
        JSONObject sent = sent("forwardPost.do");
        assertEquals("5", sent.getString("post_id"));
        // The forward carries the post's circle 7, from Community.post.
        assertEquals("7", sent.getString("circle_id"));
        assertEquals("推荐给大家", sent.getString("content"));
        until(screen::isFinishing);
    }

    @Test
    public void myOwnPostCanBeMadePrivateOrDeleted() throws Exception {
        // Author 42 is the logged-in user, so the follow button is hidden and the menu offers the
        // own-post options.
        Activity detail = openPost("42");
        assertEquals("no follow button on my own post", View.GONE, detail.findViewById(R.id.tvFollow).getVisibility());
        detail.findViewById(R.id.tb_right).performClick();
        TextView self = ShadowDialog.getLatestDialog().findViewById(R.id.tvSetSelfView);
        assertEquals("设为仅自己可见", self.getText().toString());
        self.performClick();
        assertEquals("5", body("setPostMySelf.do").getString("param"));
        until(() -> toast().equals("设置成功"));
        // Reopening the menu after success shows the opposite option, so the label follows the
        // post's current visibility.
        detail.findViewById(R.id.tb_right).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals("设为所有人可见", ((TextView) menu.findViewById(R.id.tvSetSelfView)).getText().toString());

        menu.findViewById(R.id.tvDelete).performClick();
        // The delete request sends the id inside a string array, and the menu closes.
        assertEquals("[\"5\"]", body("deleteMyPost.do").getJSONArray("param").toString());
        assertFalse(menu.isShowing());
    }
}

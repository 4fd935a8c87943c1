package com.dornezo.yunyutong.user.ui.feedback;

import static com.dornezo.yunyutong.user.ui.login.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import com.dornezo.yunyutong.user.R;
import testsupport.AppState;

/** Feedback with pictures, and its history with the replies. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppState {
    private Activity feedback;

    @Before
    public void setUp() throws Exception {
        // The user is logged in with pregnant_status 1 before each test.
        logIn(user(",\"pregnant_status\":1"));
    }

    /**
     * Scrolls to position first, so the holder exists when it is looked up.
     */
    private View item(int list, int position) {
        RecyclerView rv = feedback.findViewById(list);
        rv.scrollToPosition(position);
        settle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the "add picture" tile (the last one) and answers the gallery with a picture file. */
    private void addPicture(int tile) throws Exception {
        // Tapping the add tile should start ACTION_PICK for a result; the test answers it with a
        // 3-byte file in the cache directory.
        item(R.id.rvImage, tile).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The file name includes the tile index, so several pictures do not overwrite one another.
        File photo = new File(app().getCacheDir(), "shot" + tile + ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();
    }

    @Test
    public void feedbackWithAPictureIsUploadedAndSent() throws Exception {
        feedback = open(FeedbackActivity.class);
        addPicture(0);
        // The counter reads pictures added out of the limit of five.
        assertEquals("1/5", text(feedback, R.id.tvImageLimit));
        // The category at position 2 is sent as feedback_type "2".
        item(R.id.rvFeedbackStyle, 2).findViewById(R.id.cbFeedbackName).performClick();
        type(feedback, R.id.etFeedbackContent, "打不开");
        click(feedback, R.id.tvSubmitFeedback);

        JSONObject p = sent("createFeedback.do");
        assertEquals("2", p.getString("feedback_type"));
        assertEquals("打不开", p.getString("content"));
        // The picture is sent as an http URL, not as the local file, so it is uploaded before the
        // form is sent.
        assertTrue(p.getJSONArray("image_list").getString(0).startsWith("http"));
        assertEquals("提交成功", toast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void theOthersCategoryNeedsAText() throws Exception {
        feedback = open(FeedbackActivity.class);
        // The category at position 4 needs a text: submitting without one toasts the field's hint
        // and sends nothing.
        item(R.id.rvFeedbackStyle, 4).findViewById(R.id.cbFeedbackName).performClick();
        click(feedback, R.id.tvSubmitFeedback);
        assertEquals(((TextView) feedback.findViewById(R.id.etFeedbackContent)).getHint().toString(), toast());
        assertNull(lastRequest("createFeedback.do"));
    }

    @Test
    public void noMoreThanFivePicturesAndATappedOneIsRemoved() throws Exception {
        feedback = open(FeedbackActivity.class);
        for (int i = 0; i < 5; i++) addPicture(i);
        assertEquals("5/5", text(feedback, R.id.tvImageLimit));
        // With five pictures the add tile is at position 5; tapping it toasts the limit and opens
        // no gallery.
        item(R.id.rvImage, 5).performClick();
        assertEquals("最多上传5张图片", toast());
        assertNull("no gallery opens", shadowOf(feedback).getNextStartedActivityForResult());

        // Deleting the first picture brings the counter back to 4/5.
        item(R.id.rvImage, 0).findViewById(R.id.ivDelete).performClick();
        assertEquals("4/5", text(feedback, R.id.tvImageLimit));
    }

    @Test
    public void theHistoryShowsEachFeedbackWithItsReply() throws Exception {
        // One answered feedback of type 2 with one picture and a reply.
        seed(API + "feedback/queryPage.json", "{\"pages\":1,\"records\":[{\"content\":\"打不开\",\"create_time\":1700000000000,"
                + "\"feedback_type\":2,\"image_list\":[\"http://cdn.example/f1.jpg\"],\"reply_status\":1,"
                + "\"reply_content\":\"已修复，请更新\",\"reply_time\":1700003600000}]}");
        feedback = open(FeedbackActivity.class);
        click(feedback, R.id.tvHistory);
        feedback = follow(FeedbackHistoryActivity.class);
        RecyclerView rv = feedback.findViewById(R.id.rvHistory);
        // The feedback and its reply are two rows: 0 is the feedback with its category prefix and
        // picture, 1 is the reply.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertTrue(texts(item(R.id.rvHistory, 0)).contains("系统故障：打不开"));
        assertEquals(1, ((RecyclerView) item(R.id.rvHistory, 0).findViewById(R.id.rvImage)).getAdapter().getItemCount());
        assertTrue(texts(item(R.id.rvHistory, 1)).contains("已修复，请更新"));
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, item(R.id.rvHistory, i).findViewById(R.id.ivVoice).getVisibility());
        }
    }

    @Test
    public void aFeedbackWithoutPicturesIsListedAndAnAnswerWithoutDataShowsNone() throws Exception {
        // A successful envelope with no data: the history opens with no rows.
        seed(API + "feedback/queryPage.json", "{\"__envelope\":true,\"success\":true,\"code\":200}");
        feedback = open(FeedbackHistoryActivity.class);
        assertEquals(0, ((RecyclerView) feedback.findViewById(R.id.rvHistory)).getAdapter().getItemCount());

        // A record without image_list is still listed with its category prefix.
        seed(API + "feedback/queryPage.json", "{\"pages\":1,\"records\":[{\"content\":\"闪退\",\"create_time\":1700000000000,\"feedback_type\":2}]}");
        feedback = open(FeedbackHistoryActivity.class);
        assertTrue(texts(item(R.id.rvHistory, 0)).contains("系统故障：闪退"));
    }
}

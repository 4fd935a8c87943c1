package com.dornezo.yunyutong.user.ui.moment;

import static com.dornezo.yunyutong.user.ui.moment.Community.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.imagepicker.activity.ImagePickerActivity;
import com.dornezo.yunyutong.user.ui.VideoActivity;
import testsupport.AppState;

/**
 * Writing a post in a circle: text and pictures, or a video. Nothing in the app opens this screen (no caller of its
 * launch helper), so the tests start it where its own code starts, SendPostActivity.launch.
 */
@RunWith(RobolectricTestRunner.class)
public class SendPostTest extends AppState {

    private Activity send;

    @Before
    public void setUp() throws Exception {
        // Stubs the circle categories and the followed circles; the single circle, id 7 named 孕早期,
        // is the one pickCircle chooses and the one the post's circle_id must carry.
        start("dynamic/userQueryFollowCircleCategoryList.json", "[{\"circle_category_id\":3,\"name\":\"孕期\"}]",
                "post/queryUserFollowCircleListFilter.json", "[{\"circle_id\":7,\"circle_name\":\"孕早期\"}]");
    }

    private void open(String title) throws Exception {
        // The title is the only launch argument that differs between the picture tests and the
        // video tests; the last argument stays 1.
        send = launch(launchedBy(SendPostActivity.class, host -> SendPostActivity.launch(host, title, 1)));
    }

    private void pickCircle() throws Exception {
        TextView circle = send.findViewById(R.id.tvSelectMoment);
        circle.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Opening the circle dialog queries the followed circles with is_recommend set to 1.
        assertEquals("1", param("queryUserFollowCircleListFilter.do", "is_recommend").getString("is_recommend"));
        row(dialog.findViewById(R.id.rvMoment), 0).performClick();
        assertEquals("孕早期", circle.getText().toString());
    }

    /** Taps the "+" cell and answers the image picker with these files. */
    private void pick(String... paths) throws Exception {
        RecyclerView media = send.findViewById(R.id.rvImage);
        // The "+" cell is the adapter's last row, so its index is the item count minus one; once
        // two pictures are picked the count is 3 and the cell sits at index 2.
        row(media, media.getAdapter().getItemCount() - 1).performClick();
        Intent picker = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        pickImages(send, picker, paths);
    }

    private static String file(String name, boolean image) throws Exception {
        File f = new File(send().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Pictures are real 40×30 PNGs so they decode; a video is 2048 zero bytes, readable
            // only through metadata a test registers with ShadowMediaMetadataRetriever, which is
            // how the last test gets an unreadable video.
            if (image) Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write(new byte[2048]);
        }
        return f.getAbsolutePath();
    }

    private static android.content.Context send() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void textAndPicturesArePostedToTheChosenCircle() throws Exception {
        open(send().getString(R.string.send_dynamic));
        send.findViewById(R.id.tvSend).performClick();
        // With no circle chosen, tapping send only shows a toast and sends no request.
        until(() -> toast().equals("请选择圈子"));
        assertNull("nothing is sent without a circle", lastRequest("createDynamicPost.do"));

        pickCircle();
        pick(file("a.png", true), file("b.png", true));
        RecyclerView media = send.findViewById(R.id.rvImage);
        assertEquals("two pictures and the + cell", 3, media.getAdapter().getItemCount());
        ((EditText) send.findViewById(R.id.etContent)).setText("今天去产检");
        // The counter shows characters typed out of 500: 今天去产检 is 5 characters, hence 5/500.
        assertEquals("5/500", text(send, R.id.tvWordLimit));
        send.findViewById(R.id.tvSend).performClick();

        JSONObject post = sent("createDynamicPost.do");
        assertEquals("7", post.getString("circle_id"));
        assertEquals("今天去产检", post.getString("content"));
        // Post type 0 marks a text-and-picture post; the video test expects 2.
        assertEquals("0", post.getString("post_type"));
        assertEquals(2, post.getJSONArray("pic_url_list").length());
        assertTrue(post.getJSONArray("pic_url_list").getString(0).contains("/__files/"));
        until(send::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
    }

    @Test
    public void aVideoIsUploadedWithItsCoverAndNeedsATitleOfTenCharacters() throws Exception {
        open("发表视频");
        pickCircle();
        String video = file("v.mp4", false);
        // Metadata and one frame are registered against the file's path before picking, so the
        // screen reads a 65000 ms, 1280×720 video with a 16×9 cover frame.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addFrame(video, 1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        pick(video);
        assertEquals(View.VISIBLE, send.findViewById(R.id.layoutVideo).getVisibility());
        // 65000 ms is 65 seconds, shown as 01:05.
        assertEquals("01:05", text(send, R.id.tvDuration));
        // The upload finishes after the pick returns, so the test waits for the status label
        // before tapping anything that needs the uploaded file.
        until(() -> text(send, R.id.tvSendStatus).equals("上传成功"));

        Intent play = clicked(send.findViewById(R.id.ivVideo));
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1280, play.getIntExtra("intent_video_width", 0));
        assertTrue(!launch(play).isFinishing());

        EditText title = send.findViewById(R.id.etContent);
        title.setText("第一次胎动");
        send.findViewById(R.id.tvSend).performClick();
        // 第一次胎动 is 5 characters, under the 10 a title needs, so only a toast appears and nothing
        // is sent; the second title has 11.
        until(() -> toast().equals("视频标题不能少于10个字"));
        assertNull(lastRequest("createVideoPost.do"));
        title.setText("第一次感觉到宝宝的胎动");
        send.findViewById(R.id.tvSend).performClick();
        JSONObject post = sent("createVideoPost.do");
        assertEquals("第一次感觉到宝宝的胎动", post.getString("title"));
        assertEquals("2", post.getString("post_type"));
        // Duration and width go to the server as the raw metadata values, milliseconds and pixels.
        assertEquals("65000", post.getString("video_duration"));
        assertEquals("1280", post.getString("video_width"));
        assertTrue(post.getString("video_url").endsWith("v.mp4"));
        assertTrue(post.getString("video_cover_image").endsWith(".png"));
        until(send::isFinishing);
    }

    @Test
    public void aVideoWhoseDetailsCannotBeReadIsRefused() throws Exception {
        open("发表视频");
        // No metadata is registered for this file, so the screen cannot read its duration or size.
        pick(file("broken.mp4", false));
        assertEquals("视频无效", toast());
        assertEquals(View.GONE, send.findViewById(R.id.layoutVideo).getVisibility());
        // The refusal comes before any upload, so uploadFile.do is never requested.
        assertEquals(0, count("uploadFile.do"));
    }
}

/*
 * Runs the merchant detail screen for merchant 7 against seeded JSON replies and checks what it
 * shows. It also checks that the locate icon opens a web page aimed at the merchant's coordinates,
 * and that writing a comment uploads its picture before the comment is created. The comment
 * screen's result is then handed back to the detail screen, which must query the comment page
 * again for merchant 7. A second test checks that a comment with no text stops at a toast and
 * sends nothing.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.imagepicker.activity.ImagePickerActivity;
import com.dornezo.yunyutong.user.ui.WebViewActivity;
import com.dornezo.yunyutong.user.ui.accompany.AccompanyTestBase;

/** A merchant's detail (pictures, address, map link, comments) and writing a comment with a picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAMapLocationClient.class, instrumentedPackages = "com.amap.api.location")
public class MerchantDetailTest extends AccompanyTestBase {

    /**
     * Seeds the detail and comment replies, then opens the screen through the app's own launch
     * helper so the intent carries merchant id 7 exactly as callers build it.
     */
    private Activity openDetail() throws Exception {
        data.put(P + "merchant/queryMerchantDetail.json", "{\"\":[\"http://cdn.example/m1.png\",\"http://cdn.example/m3.png\"],"
                + "\"name\":\"爱婴月子\",\"address\":\"解放路8号\",\"comment_score\":4.5,\"distance\":1200,\"latitude\":30.25,"
                + "\"longitude\":120.15,\"features\":[\"可停车\"],\"detail_list\":[{\"content\":\"<p>环境优雅</p>\"}]}");
        // The second record belongs to merchant 8, so the detail screen must leave it out of
        // merchant 7's comment list.
        data.put(P + "merchant/comment/records.json", "[{\"merchant_id\":7,\"user_nick\":\"小王\",\"content\":\"月嫂很专业\","
                + "\"score\":5,\"time_text\":\"3天前\",\"is_anonymous\":0,\"user_icon\":\"http://cdn.example/u.png\","
                + "\"\":[\"http://cdn.example/c1.png\"]},{\"merchant_id\":8,\"content\":\"别家的评价\"}]");
        return open(launchedBy(MerchantDetailActivity.class, host -> MerchantDetailActivity.launch(host, 7)));
    }

    @Test
    public void detailShowsTheMerchantItsCommentsAndWritingACommentWithAPictureReloadsThem() throws Exception {
        Activity detail = openDetail();
        // The comment query must carry the id given to launch, sent as the string "7".
        assertEquals("7", sent("queryCommentPage.do").getString("merchant_id"));
        assertEquals("爱婴月子", text(detail, R.id.tvTitle));
        assertEquals("解放路8号", text(detail, R.id.tvLocation));
        // The seeded distance of 1200 is shown divided by 1000, as "1.2".
        assertEquals("1.2", text(detail, R.id.tvDistance));
        // One page per seeded picture address, so two.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.vpImages)).getAdapter().getCount());
        List<String> comments = texts(detail.findViewById(R.id.vpBottomMenu));
        // The comment text list is passed as the failure message, so a failing run shows what the
        // page actually held.
        assertTrue(comments.toString(), comments.contains("月嫂很专业") && !comments.contains("别家的评价"));

        click(detail, R.id.ivLocate);
        Intent map = started(WebViewActivity.class);
        // The map link puts longitude before latitude: longitude 120.15 and latitude 30.25 become
        // "dest=120.15,30.25".
        assertTrue(String.valueOf(map.getExtras()), map.getExtras().toString().contains("dest=120.15,30.25"));

        click(detail, R.id.ivSendComment);
        Intent toComment = started(MerchantCommentActivity.class);
        Activity write = open(toComment);
        assertEquals("爱婴月子", text(write, R.id.tvMerchantName));
        RecyclerView pictures = write.findViewById(R.id.rvImage);
        // Before any picture is picked, the only cell is the add cell; clicking it must start the
        // image picker.
        pictures.getChildAt(0).performClick();
        Intent picker = started(ImagePickerActivity.class);
        pickImages(write, picker, png(40, 30).getAbsolutePath());
        assertEquals("the picture and the add cell", 2, pictures.getAdapter().getItemCount());

        ((EditText) write.findViewById(R.id.etContent)).setText("环境很好");
        click(write, R.id.tvSubmit);
        // Submitting runs the upload and then the create request off the click, so the test waits
        // for the screen to finish rather than asserting at once.
        await(() -> write.isFinishing());
        assertEquals("评价成功", toast());
        JSONObject sent = sent("comment/createComment.do");
        assertEquals("环境很好", sent.getString("content"));
        // The picture is uploaded first and the address returned for it is what the comment
        // request carries, not the local file path.
        assertTrue("the uploaded picture's address goes with it", sent.getJSONArray("").getString(0).contains("/__files/"));
        assertTrue(lastRequest("uploadFile.do") != null);

        // Hands the comment screen's own result code back to the detail screen, the way the
        // framework would on return.
        shadowOf(detail).receiveResult(toComment, shadowOf(write).getResultCode(), null);
        settle();
        // The detail screen must reload the comments for the same merchant after a comment is
        // written.
        assertEquals("7", sent("queryCommentPage.do").getString("merchant_id"));
    }

    @Test
    public void aCommentWithoutTextIsNotSent() throws Exception {
        Activity detail = openDetail();
        click(detail, R.id.ivSendComment);
        Activity write = open(started(MerchantCommentActivity.class));
        click(write, R.id.tvSubmit);
        // An empty text box stops at this toast before any request is made.
        assertEquals("请输入评价内容", toast());
        assertNull(lastRequest("comment/createComment.do"));
    }
}

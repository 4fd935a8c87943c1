/*
 * Robolectric tests for the baby growth diary, answering each endpoint from JSON seeded in data.
 * With no baby seeded, opening the diary first asks for a birth date, and finishing that dialog
 * creates the baby. Then one entry with text and one picked photo is saved: the photo is uploaded,
 * the entry is posted, and once the create screen's result reaches the diary the entry is listed.
 * The other tests delete the first of two seeded entries and show that an entry with no text is
 * refused.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.growth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.imagepicker.activity.ImagePickerActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.ToolsTestBase;

/** The baby growth diary: create the baby, write an entry with a photo, delete an entry. */
@RunWith(RobolectricTestRunner.class)
public class GrowthDiaryTest extends ToolsTestBase {

    /**
     * Path prefix of the diary's seeded responses, used by the delete test.
     */
    private static final String G = P + "pregnanttools/growthDiary/";

    @Test
    public void firstTheBabyThenAnEntryWithAPhotoThatTheDiaryLists() throws Exception {
        Activity diary = open(new Intent(), GrowthDiaryActivity.class);
        // no baby yet: the birth date is asked for first
        tapDialog(R.id.finish);
        // Only the type of createBaby's param is checked: a number, whatever date it holds.
        assertTrue(body("baby/createBaby.do").opt("param") instanceof Number);

        click(diary, R.id.ivCamera);
        Intent createIntent = started(CreateDiaryActivity.class);
        Activity create = launch(createIntent);
        RecyclerView media = create.findViewById(R.id.rvImage);
        // Clicking the first media cell starts ImagePickerActivity. One picked 40 by 30 PNG then
        // brings the adapter to two items.
        media.getChildAt(0).performClick();
        Intent pickIntent = started(ImagePickerActivity.class);
        pickImages(create, pickIntent, png(40, 30).getPath());
        assertEquals(2, media.getAdapter().getItemCount());

        ((EditText) create.findViewById(R.id.etContent)).setText("第一次翻身");
        click(create, R.id.tb_right);
        // Saving runs the upload and the create request before the screen finishes, so the
        // requests are read only after finishing.
        await(() -> create.isFinishing());
        // The upload body must begin with the ten characters "[multipart", so the photo went up as
        // a multipart request.
        assertEquals("[multipart", lastRequest("uploadFile.do").getString("body").substring(0, 10));
        JSONObject entry = sent("growthDiary/create.do");
        assertEquals("第一次翻身", entry.getString("content"));
        // The entry's first image must be a location containing /__files/ rather than the picked
        // file's path.
        assertTrue(entry.getJSONArray("images").getString(0).contains("/__files/"));

        // The create screen's result is passed to the diary by hand, with that screen's result
        // code. After that the diary lists the new text.
        shadowOf(diary).receiveResult(createIntent, shadowOf(create).getResultCode(), null);
        settle();
        assertTrue(texts(diary.findViewById(R.id.rvMessage)).contains("第一次翻身"));
    }

    @Test
    public void anEntryIsDeletedFromTheDiary() throws Exception {
        // A baby record is seeded so no birth date dialog appears. The two entries have ids 5 and
        // 6.
        data.put(G + "baby/selectByUserId.json", "{\"id\":1,\"birthday\":1700000000000}");
        data.put(G + "records.json", "[{\"id\":5,\"content\":\"满月\"},{\"id\":6,\"content\":\"百天\"}]");
        Activity diary = open(new Intent(), GrowthDiaryActivity.class);
        RecyclerView rows = diary.findViewById(R.id.rvMessage);
        assertTrue(texts(rows).containsAll(List.of("满月", "百天")));

        rows.getChildAt(0).findViewById(R.id.ivMore).performClick();
        tapDialog(R.id.tvDelete);

        // Deleting the first row must send its id 5 as the param and leave only the second entry's
        // text.
        assertEquals(5, body("growthDiary/delete.do").opt("param"));
        List<String> left = texts(rows);
        assertTrue(left.toString(), left.contains("百天") && !left.contains("满月"));
    }

    @Test
    public void anEntryNeedsSomeText() throws Exception {
        // The create screen opens with no extras, and submitting it empty must toast, send no
        // create request and stay open.
        Activity create = open(new Intent(), CreateDiaryActivity.class);
        click(create, R.id.tb_right);

        assertEquals("请输入评价内容", toast());
        assertNull(lastRequest("growthDiary/create.do"));
        assertFalse(create.isFinishing());
    }
}

/*
 * Drives SearchActivity under Robolectric against canned backend replies for the combined search
 * and the doctor list. Each test logs in, seeds the replies and opens the screen. It types into
 * the search box and fires the keyboard's search action, or picks a tab. It then reads the page
 * the ViewPager currently shows, through shown(), and checks the request bodies the app sent, the
 * rows the lists render and the screens that clicks start.
 */
package com.dornezo.yunyutong.user.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import testsupport.AppState;

/** Global search: one keyword over every kind, a result opens its page, "more" and the tabs search one kind. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends AppState {

    /**
     * One doctor record used in both seeded replies, so the same name shows on the all-kinds page
     * and in the doctor tab.
     */
    private static final String DOCTOR = "{\"id\":11,\"user_name\":\"王医生\",\"hospital_name\":\"一院\",\"text_inquiry_switch\":0}";
    private SearchActivity search;
    private EditText box;

    @Before
    public void setUp() throws Exception {
        logIn(USER + ",\"user_nick\":\"小安\",\"real_name\":\"安安\"");
        Map<String, String> data = new HashMap<>();
        // The combined reply has one module and one doctor, so the all-kinds list holds two
        // section rows, which is the count the tests wait for.
        data.put("portal.example/web/wechat/search/multipleSearch.json", "{\"module_list\":[{\"id\":1,\"name\":\"疫苗助手\","
                + "\"mark\":\"vaccine\"}],\"doctor_list\":[" + DOCTOR + "]}");
        data.put("portal.example/web/wechat/doctor/queryInquiryDoctorList.json", "{\"records\":[" + DOCTOR + "],\"pages\":1}");
        seed(data);
        search = open(SearchActivity.class);
        box = search.findViewById(R.id.etSearch);
    }

    /** The page the search screen shows (Robolectric draws no frames: the pager's scroll ends as on a frame). */
    private View shown() {
        // The visible page is found by position rather than by index, because the pager's child
        // order need not follow its item order.
        ViewPager pager = search.findViewById(R.id.vpSearch);
        pager.computeScroll();
        pager.computeScroll();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A child counts as shown when its left edge equals the pager's scroll offset; if none
            // matches, as while a scroll is unfinished, the result is null, which the waits below
            // check first.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aKeywordSearchesEveryKindAndAResultOpensItsPage() throws Exception {
        box.setText("疫苗");
        // Calling onEditorAction with IME_ACTION_SEARCH stands for the search key on the keyboard;
        // setting the text alone starts no search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("疫苗", sent("multipleSearch.do").getString("keyword"));

        RecyclerView all = shown().findViewById(R.id.rvSearch);
        until(() -> all.getChildCount() == 2);
        assertTrue(texts(all).contains("疫苗助手"));
        assertTrue(texts(all).contains("王医生"));

        // Row 0 is the module section and row 1 the doctor section, each with its own nested list;
        // clicked clears the launch guard and returns the intent the tap started.
        RecyclerView modules = all.getChildAt(0).findViewById(R.id.rvModule);
        assertEquals(".ui.pregnanttools.vaccine.VaccineActivity", clicked(modules.getChildAt(0)).getComponent().getShortClassName());
        RecyclerView doctors = all.getChildAt(1).findViewById(R.id.rvDoctor);
        assertEquals(".ui.inquiry.ExpertDetailActivity", clicked(doctors.getChildAt(0)).getComponent().getShortClassName());
    }

    @Test
    public void moreOnASectionSearchesThatKindInItsTab() throws Exception {
        box.setText("王");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView all = shown().findViewById(R.id.rvSearch);
        until(() -> all.getChildCount() == 2);
        // Pressing "more" on the doctor section (row 1) should switch the pager to that kind's tab
        // and search it with the same keyword.
        all.getChildAt(1).findViewById(R.id.tvMore).performClick();
        until(() -> shown() != null && ((RecyclerView) shown().findViewById(R.id.rvSearch)).getAdapter() instanceof DoctorAdapter
                && texts(shown()).contains("王医生"));

        // Item 5 is the tab that the doctor section's "more" leads to.
        assertEquals(5, ((ViewPager) search.findViewById(R.id.vpSearch)).getCurrentItem());
        JSONObject sent = sent("queryInquiryDoctorList.do");
        assertEquals("王", sent.getString("keywords"));
        // The flag is sent as the string "true", not as a JSON boolean.
        assertEquals("true", sent.getString("common_search"));
        assertEquals(View.GONE, shown().findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void aTabWithAnEmptyBoxSearchesNothingUntilAKeywordIsTyped() throws Exception {
        // The radio group's children map to tabs by index; child 6 is the tab whose search goes to
        // userQueryUserPage.do.
        RadioGroup types = search.findViewById(R.id.rgSearchType);
        ((RadioButton) types.getChildAt(6)).performClick();
        settle();
        // With an empty box, picking the tab must send no request at all.
        assertNull(lastRequest("userQueryUserPage.do"));

        // Tab 6 is already checked, and a RadioGroup fires no change for a button that is already
        // checked, so the test moves to tab 5 and back to make the tab search again with the new
        // keyword.
        box.setText("小安");
        ((RadioButton) types.getChildAt(5)).performClick();
        ((RadioButton) types.getChildAt(6)).performClick();
        assertEquals("小安", sent("userQueryUserPage.do").getString("user_nick"));
        // No user reply is seeded, so the list hides and only the empty text remains.
        until(() -> shown() != null && shown().findViewById(R.id.rvSearch).getVisibility() == View.GONE);
        assertEquals("no users: the empty text shows", View.VISIBLE, shown().findViewById(R.id.tvEmpty).getVisibility());
    }
}

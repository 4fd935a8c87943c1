/*
 * Checks the home tab of MainActivity against one index reply holding eight components, one of
 * which has show_status 0 and must not appear. setUp registers services, logs a user in and seeds
 * replies for the nav list, domain info, index and hot cities. It then opens MainActivity and
 * waits until the home list has items and the static H5_PAGE_URL is set, because the module and
 * school links are checked against that base. item scrolls the home list so a row's view holder
 * exists, and firstItem lays out a nested list so its first child can be clicked.
 */
package com.dornezo.yunyutong.user.ui.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.search.SelectCityActivity;
import com.dornezo.yunyutong.user.widget.ExViewPager;
import testsupport.AppState;

/** The home tab: the server's components, the module grid by mark, the other sections' links, the city. */
@RunWith(RobolectricTestRunner.class)
public class HostFragmentTest extends AppState {

    /**
     * Type 7 has show_status 0, so seven of these eight entries are expected on screen. Module 4
     * has a relative url, which the quiz check expects to be joined to the front-page URL.
     */
    private static final String INDEX = "{\"list\":["
            + "{\"component_type\":8,\"show_status\":1,\"use_type\":2},"
            + "{\"component_type\":1,\"show_status\":1,\"use_type\":2,\"dataList\":["
            + "{\"id\":1,\"name\":\"控糖\",\"mark\":\"bloodsugar\"},{\"id\":2,\"name\":\"胎教\",\"mark\":\"fetal-music\"},"
            + "{\"id\":3,\"name\":\"百科\",\"mark\":\"health\"},{\"id\":4,\"name\":\"测一测\",\"mark\":\"quiz\",\"url\":\"/tools/quiz\"},"
            + "{\"id\":5,\"name\":\"疫苗\",\"mark\":\"vaccine\"}]},"
            + "{\"component_type\":7,\"show_status\":0,\"use_type\":2,\"dataList\":[]},"
            + "{\"component_type\":3,\"show_status\":1,\"use_type\":2,\"detailList\":[{\"title\":\"明星专家\",\"page_size\":2}],"
            + "\"dataList\":{\"records\":[{\"id\":11,\"user_name\":\"王医生\",\"dept_name\":\"产科\",\"hospital_name\":\"一院\"}]}},"
            + "{\"component_type\":5,\"show_status\":1,\"use_type\":2,\"dataList\":[{\"redirect_url\":\"http://h5.example/banner\",\"mark\":\"ad\"}]},"
            + "{\"component_type\":9,\"show_status\":1,\"use_type\":2,\"detailList\":[{\"title\":\"好店\"}],\"dataList\":{\"records\":["
            + "{\"id\":21,\"name\":\"母婴店\",\"is_brand\":1,\"comment_score\":4,\"pic_list\":[\"http://cdn.example/m.png\"]}]}},"
            + "{\"component_type\":10,\"show_status\":1,\"use_type\":2,\"dataList\":{\"hospital_id\":5,\"hospital_name\":\"市妇幼\"}},"
            + "{\"component_type\":11,\"show_status\":1,\"use_type\":2,\"title\":\"准妈学堂\",\"dataList\":{\"hospital_id\":5},"
            + "\"detailList\":[{\"url\":\"http://h5.example/school\"}]}]}";

    /**
     * The activity and its home list, shared by the helpers and set anew before each test.
     */
    private MainActivity main;
    private RecyclerView home;

    @Before
    public void setUp() throws Exception {
        registerServices();
        logIn(USER + ",\"user_nick\":\"小安\",\"real_name\":\"安安\"");
        // Replies are keyed by host and path; the index key answers with INDEX.
        Map<String, String> data = new HashMap<>();
        data.put("portal.example/web/wechat/nav/v2/queryNavList.json",
                "[{\"name\":\"首页\",\"mark\":\"index\"},{\"name\":\"百科\",\"mark\":\"health\"}]");
        data.put("api.example/monitor/common/queryDomainInfo.json", "{\"userFrontPageUrl\":\"http://h5.example/user\"}");
        data.put("portal.example/web/wechat/index/component/v3/queryIndexInfo.json", INDEX);
        data.put("portal.example/web/wechat/area/queryHotCity.json", "[{\"full_name\":\"杭州\",\"code\":\"330100\"}]");
        seed(data);
        main = open(MainActivity.class);
        home = main.findViewById(R.id.rvHost);
        // Both conditions are needed: the list can fill before the static H5_PAGE_URL is known,
        // and the H5 link checks depend on it.
        until(() -> home.getAdapter().getItemCount() > 0 && MainActivity.H5_PAGE_URL != null);
    }

    private View item(int position) {
        // A row off screen has no view holder; scrolling and then idling the main looper for 100
        // ms lets the list bind the row before findViewHolderForAdapterPosition.
        home.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return home.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View firstItem(View section, int listId) {
        RecyclerView list = section.findViewById(listId);
        // A nested list inside a row may not be laid out yet; an explicit measure and a 1000 by
        // 1000 layout create its children so getChildAt(0) returns the first item.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(0);
    }

    @Test
    public void homeShowsTheEnabledComponentsInTheServersOrder() throws Exception {
        // The index request is tagged with the home tab's nav mark, index.
        assertEquals("index", sent("queryIndexInfo.do").getString("tag"));
        // The server's order with the hidden type 7 removed.
        int[] types = {8, 1, 3, 5, 9, 10, 11};
        assertEquals(types.length, home.getAdapter().getItemCount());
        for (int i = 0; i < types.length; i++) assertEquals(types[i], home.getAdapter().getItemViewType(i));

        ExViewPager modules = item(1).findViewById(R.id.vpModule);
        assertEquals("5 modules make two pages of 4", 2, modules.viewPager.getAdapter().getCount());
        // Only the first four names are checked, the ones on the pager's first page.
        assertTrue(texts(modules).containsAll(List.of("控糖", "胎教", "百科", "测一测")));
        assertTrue(texts(item(2)).containsAll(List.of("明星专家", "王医生", "产科", "一院")));
        assertTrue(texts(item(4)).contains("母婴店"));
        // The hospital component's title is the hospital name, while the school's title is the
        // component's own title.
        assertEquals("市妇幼", ((TextView) item(5).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("准妈学堂", ((TextView) item(6).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void eachModuleOpensItsToolByMark() throws Exception {
        // The first pager page holds the grid of the first four modules, in server order.
        ViewGroup page = (ViewGroup) ((ExViewPager) item(1).findViewById(R.id.vpModule)).viewPager.getChildAt(0);
        RecyclerView grid = page.findViewById(R.id.rvModule);
        assertEquals(".ui.bloodsugar.BloodSugarActivity", clicked(grid.getChildAt(0)).getComponent().getShortClassName());
        assertEquals(".ui.pregnanttools.music.MusicActivity", clicked(grid.getChildAt(1)).getComponent().getShortClassName());
        // The quiz module opens an H5 page: its relative url follows the front-page URL and #,
        // with closeWindow=true appended.
        assertTrue(clicked(grid.getChildAt(3)).getStringExtra("intent_url").startsWith("http://h5.example/user/#/tools/quiz?closeWindow=true"));

        // The health module switches tabs instead of starting an activity, so it is clicked
        // directly rather than through clicked.
        grid.getChildAt(2).performClick();
        settle();
        assertEquals("the health module switches to the health tab", 1,
                ((ViewPager) main.findViewById(R.id.vpHostFragment)).getCurrentItem());
    }

    @Test
    public void doctorsBannersMerchantsAndTheSchoolOpenTheirPages() throws Exception {
        assertEquals(".ui.inquiry.ExpertDetailActivity", clicked(firstItem(item(2), R.id.rvDoctor)).getComponent().getShortClassName());
        ViewPager banner = item(3).findViewById(R.id.vpBanner);
        // The banner image opens the banner's redirect_url, passed as intent_url.
        assertTrue(clicked(banner.getChildAt(0).findViewById(R.id.ivImage)).getStringExtra("intent_url").startsWith("http://h5.example/banner"));
        assertEquals(".ui.merchant.MerchantDetailActivity", clicked(firstItem(item(4), R.id.rvMerchant)).getComponent().getShortClassName());
        // The school link adds set_hp_id with the component's hospital_id 5, then
        // closeWindow=true.
        assertTrue(clicked(firstItem(item(6), R.id.rvSchool)).getStringExtra("intent_url")
                .startsWith("http://h5.example/school?set_hp_id=5&closeWindow=true"));
    }

    @Test
    public void theSearchBarOpensSearchAndACityPickedReloadsTheHome() throws Exception {
        View search = item(0);
        // The test waits one second of real time before each tap on the search bar and depends on
        // that gap.
        Thread.sleep(1000);
        long now = SystemClock.uptimeMillis();
        // The search field reacts to an ACTION_UP touch rather than a click, and it starts
        // SearchActivity for a result with REQUEST_CODE_SEARCH.
        search.findViewById(R.id.etSearch).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(".ui.search.SearchActivity", started.intent.getComponent().getShortClassName());
        assertEquals(MainActivity.REQUEST_CODE_SEARCH, started.requestCode);

        Thread.sleep(1000);
        search.findViewById(R.id.tvCity).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The city picker is launched from the exact intent MainActivity started, so the later
        // receiveResult matches that request.
        Activity picker = launch(pick);
        RecyclerView hot = picker.findViewById(R.id.rvHotCity);
        until(() -> hot.getChildCount() > 0);
        // The first hot city, 杭州 with code 330100, is picked, which must set RESULT_OK on the
        // picker.
        hot.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result data is null, yet the next index request is expected to carry 330100, so the
        // chosen city does not travel in this intent's extras.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        // The reload is asynchronous, so the test waits for an index request containing the code
        // before reading it.
        until(() -> String.valueOf(lastRequest("queryIndexInfo.do")).contains("330100"));
        assertEquals("330100", sent("queryIndexInfo.do").getString("city_code"));
        assertTrue(texts(item(0)).contains("杭州"));
        assertEquals(SelectCityActivity.class.getName(), pick.getComponent().getClassName());
    }
}

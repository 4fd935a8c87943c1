/*
 * Tests the local merchant screens: the category grid and merchant list of the chosen city,
 * changing the city, recovering from a failed load by refreshing, and searching by category and
 * name. seed() fills data with two categories, two merchants in different city codes and one hot
 * city. Each test opens MerchantActivity from that data. The search test follows a tapped category
 * into MerchantSearchActivity and checks the category id list and the name it sends, also after
 * the category list is bound again. The configuration runs on a 1600dp-high screen with a shadow
 * for the location client.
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.accompany.AccompanyTestBase;
import com.dornezo.yunyutong.user.ui.search.SelectCityActivity;
import testsupport.StandIn;

/**
 * Local merchants: the categories and the recommended merchants of the chosen city, searching by category and name.
 * The app reads a merchant's id and pictures under an empty key (""), so the seeded records carry them there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp", shadows = ShadowAMapLocationClient.class, instrumentedPackages = "com.amap.api.location")
public class MerchantBrowseTest extends AccompanyTestBase {

    /**
     * The merchants sit in city codes 330100 and 310100, and only the first has a comment score;
     * the second is expected to show 暂无评分.
     */
    private static final String MERCHANTS = "[{\"\":[\"http://cdn.example/m1.png\"],\"name\":\"爱婴月子\",\"address\":\"解放路8号\","
            + "\"comment_score\":4.5,\"distance\":1200,\"features\":[\"可停车\"],\"city_code\":\"330100\"},"
            + "{\"\":[\"http://cdn.example/m2.png\"],\"name\":\"小脚丫摄影\",\"distance\":300,\"features\":[],\"city_code\":\"310100\"}]";

    /**
     * Category 孕妇摄影 carries id 4, the id the search test expects in its filter, and the only hot
     * city is 310100.
     */
    private void seed() {
        data.put(P + "merchant/queryMerchantCategoryList.json", "[{\"\":3,\"name\":\"月子中心\",\"image_url\":\"http://cdn.example/c1.png\"},"
                + "{\"\":4,\"name\":\"孕妇摄影\",\"image_url\":\"http://cdn.example/c2.png\"}]");
        data.put(P + "merchant/records.json", MERCHANTS);
        data.put(P + "area/queryHotCity.json", "[{\"full_name\":\"上海市\",\"code\":\"310100\"}]");
    }

    @Test
    public void categoriesAndTheMerchantsOfTheChosenCityAreShown() throws Exception {
        seed();
        Activity a = open(new Intent(app(), MerchantActivity.class));
        List<String> shown = texts(a.findViewById(R.id.refreshLayout));
        assertTrue(shown.toString(), shown.contains("月子中心") && shown.contains("孕妇摄影") && shown.contains("爱婴月子")
                && shown.contains("小脚丫摄影") && shown.contains("暂无评分") && shown.contains("可停车"));

        click(a, R.id.tvCity);
        Intent pick = started(SelectCityActivity.class);
        // The picker is opened from the intent the merchant screen started, and its first hot city
        // is tapped.
        Activity cities = open(pick);
        ((RecyclerView) cities.findViewById(R.id.rvHotCity)).getChildAt(0).performClick();
        // Only the picker's result code is passed on, without data, and that alone must switch the
        // screen to 上海市.
        shadowOf(a).receiveResult(pick, shadowOf(cities).getResultCode(), null);
        settle();

        assertEquals("上海市", text(a, R.id.tvCity));
        // The reload sends the new city code, and only 小脚丫摄影, in 310100, may remain in the list.
        assertEquals("310100", sent("queryMerchantPage.do").getString("city_code"));
        shown = texts(a.findViewById(R.id.rvMerchant));
        assertTrue(shown.toString(), shown.contains("小脚丫摄影") && !shown.contains("爱婴月子"));
    }

    @Test
    public void aRefreshThatLoadsAfterAFailedLoadShowsNoError() throws Exception {
        seed();
        // The category list fails on open, so its message must appear as a toast.
        data.put(P + "merchant/queryMerchantCategoryList.json", "{\"__envelope\":true,\"success\":false,\"msg\":\"服务繁忙\"}");
        Activity a = open(new Intent(app(), MerchantActivity.class));
        assertEquals("服务繁忙", toast());
        // seed() puts the good replies back in data, and StandIn.seed hands them over directly
        // because no new screen is opened; the toast is reset so that only later toasts count.
        seed();
        StandIn.seed(data);
        ShadowToast.reset();
        ((RefreshLayout) a.findViewById(R.id.refreshLayout)).autoRefresh();
        // The refresh must ask for both lists; after settling, no new toast may appear.
        until(() -> count("queryMerchantCategoryList.do") == 1 && count("queryMerchantPage.do") == 1);
        settle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aCategoryOpensTheSearchWhichFiltersByItAndByName() throws Exception {
        seed();
        Activity a = open(new Intent(app(), MerchantActivity.class));
        RecyclerView categories = a.findViewById(R.id.rvMerchantCategory);
        categories.getChildAt(1).findViewById(R.id.tvName).performClick();
        Intent toSearch = started(MerchantSearchActivity.class);
        // The search screen receives every category, with the tapped one at index 1 checked and
        // the other not.
        List<MerchantCategoryModel> chosen = toSearch.getParcelableArrayListExtra("intent_category_list");
        assertEquals("孕妇摄影", chosen.get(1).getName());
        assertTrue(chosen.get(1).isChecked() && !chosen.get(0).isChecked());
        Activity search = open(toSearch);

        // The search reply is seeded directly and holds only 小脚丫摄影.
        StandIn.seed(Map.of(P + "merchant/queryMerchantPage.json", "{\"pages\":1,\"records\":["
                + "{\"\":[\"http://cdn.example/m2.png\"],\"name\":\"小脚丫摄影\",\"distance\":300}]}"));
        EditText name = search.findViewById(R.id.etContent);
        name.setText("小脚丫");
        // The search key on the name field sends the typed name together with the checked category
        // id 4.
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        JSONObject asked = sent("queryMerchantPage.do");
        assertEquals("小脚丫", asked.getString("name"));
        assertEquals("[4]", asked.get("merchant_category_id_list").toString());
        // the chosen category bound again, as scrolling does, stays in the filter once
        ((RecyclerView) search.findViewById(R.id.rvCategory)).getAdapter().notifyDataSetChanged();
        settle();
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // After the rebind the filter must still list id 4 exactly once.
        assertEquals("[4]", sent("queryMerchantPage.do").get("merchant_category_id_list").toString());
        assertTrue(texts(search.findViewById(R.id.rvMerchant)).contains("小脚丫摄影"));

        ((RecyclerView) search.findViewById(R.id.rvMerchant)).getChildAt(0).performClick();
        // A tap on a result row must start the merchant detail screen.
        started(MerchantDetailActivity.class);
    }
}

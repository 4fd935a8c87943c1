/*
 * Checks SelectCityActivity against seeded hot-city and letter-grouped city replies. It confirms
 * the hot list, the flattened A-Z list with a header row before each letter's cities, and the
 * letter index. It then checks that tapping a city stores its name, code and pinyin in the
 * CitySelection singleton and finishes the screen with RESULT_OK.
 */
package com.dornezo.yunyutong.user.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import app.city.CitySelection;
import com.dornezo.yunyutong.user.R;
import testsupport.AppState;

/** Picking a city: hot cities and the A-Z list from the server; a pick becomes the current city. */
@RunWith(RobolectricTestRunner.class)
public class SelectCityActivityTest extends AppState {

    @Test
    public void aCityFromTheLetterListBecomesTheCurrentCity() throws Exception {
        logIn(USER + ",\"user_nick\":\"小安\",\"real_name\":\"安安\"");
        // Group A holds one city and group H holds two, so the full list renders two headers plus
        // three cities, five rows in all.
        seed(Map.of("portal.example/web/wechat/area/queryHotCity.json", "[{\"full_name\":\"北京\",\"code\":\"110100\"}]",
                "portal.example/web/wechat/area/queryAllCityGroupByLetter.json", "[{\"first_letter\":\"A\",\"city_list\":["
                        + "{\"full_name\":\"安庆\",\"code\":\"340800\",\"pinyin\":\"anqing\"}]},{\"first_letter\":\"H\",\"city_list\":["
                        + "{\"full_name\":\"杭州\",\"code\":\"330100\",\"pinyin\":\"hangzhou\"},"
                        + "{\"full_name\":\"合肥\",\"code\":\"340100\",\"pinyin\":\"hefei\"}]}]"));
        Activity picker = open(SelectCityActivity.class);

        RecyclerView all = picker.findViewById(R.id.rvAllCity);
        // Both lists fill in asynchronously from separate requests, so the wait covers the five
        // all-city rows and the single hot city together.
        until(() -> all.getChildCount() == 5 && texts(picker.findViewById(R.id.rvHotCity)).size() == 1);
        // Under Robolectric no location is available, so the located-city row is hidden.
        assertEquals("no location here: the located city is hidden", View.GONE, picker.findViewById(R.id.tvLocalCityName).getVisibility());
        assertEquals(List.of("北京"), texts(picker.findViewById(R.id.rvHotCity)));
        assertEquals(List.of("A", "安庆", "H", "杭州", "合肥"), texts(all));
        assertEquals(List.of("A", "H"), texts(picker.findViewById(R.id.rvLetter)));

        // Row 4 is the last one, 合肥, after the rows A, 安庆, H and 杭州.
        all.getChildAt(4).performClick();
        assertEquals("合肥", CitySelection.getInstance().cityName);
        assertEquals("340100", CitySelection.getInstance().cityCode);
        assertEquals("hefei", CitySelection.getInstance().pinyin);
        // The picker returns RESULT_OK and finishes right after the tap.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }
}

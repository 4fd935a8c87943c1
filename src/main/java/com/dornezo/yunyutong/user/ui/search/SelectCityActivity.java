/*
 * Shows a city picker with three parts: the device's current city, a three-column grid of hot
 * cities, and a full list grouped by first letter with a tappable letter index beside it. onCreate
 * builds the views and then fires three independent requests, and each response handler fills its
 * own adapter or views when it arrives. The current-city path chains a location fix into a second
 * request that turns coordinates into a city name and code. That code is stored in curCityCode,
 * and refreshLocalCity reads it to show or hide the current-city row. Tapping that row writes the
 * name and code into the shared CitySelection singleton and finishes with RESULT_OK, while grid
 * and list taps only set RESULT_OK and finish.
 */
package com.dornezo.yunyutong.user.ui.search;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.FlickScrollView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.city.CitySelection;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

public class SelectCityActivity extends BaseActivity {

    /**
     * rvLetter shows the index letters, and rvAllCity holds letter header items mixed with the
     * city items that follow each of them.
     */
    private RecyclerView rvHotCity, rvAllCity, rvLetter;

    private TextView tvLocalCity;

    private TextView tvLocalCityName;

    private FlickScrollView svCity;

    /**
     * Letters in server order, filled by requestAllCity; it backs the index adapter and is
     * compared against the header items in cityAdapter when a letter is tapped.
     */
    private List<String> listLetter = new ArrayList<>();

    private HotCityAdapter hotCityAdapter;
    private CityAdapter cityAdapter;

    /**
     * City code from the location lookup; while it is null or empty, refreshLocalCity keeps the
     * current-city label and name hidden.
     */
    private String curCityCode = null;

    /**
     * Request code passed to checkOrRequestPermissions and matched in onRequestPermissionsResult
     * to retry the location lookup.
     */
    private static int PERMISSION_CODE_LOCATION = 3301;

    /**
     * Must run first in onCreate, because it sets the content view and creates both adapters that
     * the request handlers later fill.
     */
    private void initView() {
        setContentView(R.layout.activity_select_city);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        rvHotCity = findViewById(R.id.rvHotCity);
        tvLocalCity = findViewById(R.id.tvLocalCity);
        tvLocalCityName = findViewById(R.id.tvLocalCityName);
        rvAllCity = findViewById(R.id.rvAllCity);
        rvLetter = findViewById(R.id.rvLetter);
        svCity = findViewById(R.id.svCity);
        ViewUtils.setupLinearLayoutManager(1, false, rvLetter);
        rvLetter.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every index letter except the first gets 6dp above it, so the spacing falls only
                // between letters and not above the top one.
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.top = AppUtils.dpToPx(SelectCityActivity.this, 6);
                }
            }
        });
        hotCityAdapter = new HotCityAdapter(this);
        cityAdapter = new CityAdapter(this);
        rvHotCity.setAdapter(hotCityAdapter);
        // Three columns; hot cities fill rows left to right.
        rvHotCity.setLayoutManager(new GridLayoutManager(
                this, 3, OrientationHelper.VERTICAL, false));
        rvHotCity.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every grid cell gets 10dp on its left and top, including cells in the first row
                // and column.
                outRect.left = AppUtils.dpToPx(SelectCityActivity.this, 10);
                outRect.top = AppUtils.dpToPx(SelectCityActivity.this, 10);
            }
        });

        hotCityAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                setResult(RESULT_OK);
                finish();
            }
        });

        cityAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                setResult(RESULT_OK);
                finish();
            }
        });

        tvLocalCityName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this tap records the choice in CitySelection; the name text was set by the
                // location response together with curCityCode, so the two belong together.
                CitySelection citySelection = CitySelection.getInstance();
                citySelection.setCityName(tvLocalCityName.getText().toString());
                citySelection.setCityCode(curCityCode);
                setResult(RESULT_OK);
                finish();
            }
        });

        rvAllCity.setAdapter(cityAdapter);
        ViewUtils.setupLinearLayoutManager(1, false, rvAllCity);
    }

    /**
     * Shows the label and name together only once a city code exists. It runs right after the
     * location request starts and again in the lookup handler's finally block, so the row follows
     * each response even when parsing throws.
     */
    private void refreshLocalCity() {
        if (AppUtils.isEmptyOrNull(curCityCode)) {
            tvLocalCity.setVisibility(View.GONE);
            tvLocalCityName.setVisibility(View.GONE);
        } else {
            tvLocalCity.setVisibility(View.VISIBLE);
            tvLocalCityName.setVisibility(View.VISIBLE);
        }
    }

    private void requestAllCity() {
        // Failures and JSON errors are ignored, and the list and index then stay empty.
        ApiClient.send(ApiUrls.areaCityGroupByLetterUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String response) {
            }

            @Override
            public void onSuccess(String resString) {
                try {
                    JSONObject object = new LenientJsonObject(resString);
                    if (object.optBoolean("success")) {
                        JSONArray array = object.optJSONArray("data");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject letterObject = array.optJSONObject(i);
                                // Each group adds its letter as a header item before its cities,
                                // so for data A:[a1,a2], B:[b1] cityAdapter holds A, a1, a2, B,
                                // b1, and listLetter gets A, B for the index.
                                cityAdapter.add(letterObject.optString("first_letter"));
                                listLetter.add(letterObject.optString("first_letter"));
                                JSONArray listArray = letterObject.optJSONArray("city_list");
                                if (listArray != null) {
                                    List<CityModel> subList = new ArrayList<>();
                                    for (int j = 0; j < listArray.length(); j++) {
                                        JSONObject jsonObject = listArray.optJSONObject(j);
                                        CityModel cityModel = new CityModel();
                                        cityModel.setName(jsonObject.optString("full_name"));
                                        cityModel.setCode(jsonObject.optString("code"));
                                        cityModel.setPinyin(jsonObject.optString("pinyin"));
                                        // Here i is the group index, not the city index, so every
                                        // city in the first group is built with
                                        // setHasDivider(false).
                                        if (i == 0) {
                                            cityModel.setHasDivider(false);
                                        }
                                        subList.add(cityModel);
                                    }
                                    cityAdapter.addAll(subList);
                                }
                            }
                            // The index adapter is created only after the loop has filled
                            // listLetter, so its item count matches the number of groups parsed.
                            rvLetter.setAdapter(new RecyclerView.Adapter() {
                                @Override
                                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                                    TextView tvLetter = new TextView(SelectCityActivity.this);
                                    tvLetter.getPaint().setTextSize(AppUtils.dpToPx(SelectCityActivity.this, 12));
                                    return new RecyclerView.ViewHolder(tvLetter) {
                                    };
                                }

                                @Override
                                public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                                    ((TextView) holder.itemView).setText(listLetter.get(position));
                                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Scroll the outer scroll view to the header of the tapped letter
                                            for (int i = 0; i < cityAdapter.getItemCount(); i++) {
                                                // Finds the header item whose text equals the tapped
                                                // letter and scrolls the outer svCity to it. The
                                                // target is the header's top inside the list plus
                                                // the list's top inside the scroll content, e.g. 400
                                                // + 300 scrolls to y 700. The loop does not stop at
                                                // a match, so with a duplicate letter the last match
                                                // wins.
                                                if (cityAdapter.getItemViewType(i) == cityAdapter.TYPE_LETTER
                                                        && cityAdapter.getItem(i).equals(listLetter.get(position))) {
                                                    View itemView = rvAllCity.getLayoutManager()
                                                            .findViewByPosition(i);
                                                    svCity.scrollTo(0,
                                                            itemView.getTop() + rvAllCity.getTop());
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public int getItemCount() {
                                    return listLetter.size();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }, new RequestParams().toString(), true);
    }

    private void requestCurCity() {
        // When this returns false the location step is skipped, and onRequestPermissionsResult
        // calls requestCurCity again under the same request code.
        boolean hasPermission = AppUtils.checkOrRequestPermissions(this,
                new String[]{}, PERMISSION_CODE_LOCATION);
        if (hasPermission) {
            AppUtils.startLocation(getApplicationContext(), new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // A null location or any nonzero error code leaves the row unchanged.
                    if (aMapLocation == null) {
                        return;
                    }
                    if (aMapLocation.getErrorCode() == 0) {
                        double latitude = aMapLocation.getLatitude();
                        double longitude = aMapLocation.getLongitude();

                        // Sends the fix's latitude and longitude and expects a city name and
                        // city_code under data.
                        ApiClient.send(ApiUrls.areaLocationQueryUrl,
                                new MainLooperHandler() {
                                    @Override
                                    public void onFailure(Throwable error, String response) {
                                    }

                                    @Override
                                    public void onSuccess(String resString) {
                                        try {
                                            JSONObject jsonObject = new LenientJsonObject(resString);
                                            if (jsonObject.optBoolean("success")) {
                                                JSONObject dataObject = jsonObject.optJSONObject("data");
                                                if (dataObject != null) {
                                                    // Name and code are set together, so the text that
                                                    // the row tap reads always matches curCityCode.
                                                    tvLocalCityName.setText(dataObject.optString("city"));
                                                    curCityCode = dataObject.optString("city_code");
                                                }
                                            }
                                        } catch (JSONException e) {

                                        } finally {
                                            refreshLocalCity();
                                        }
                                    }
                                }, new RequestParams(new HttpParam("latitude", latitude),
                                        new HttpParam("longitude", longitude)).toString(), true);
                    }
                }
            });
        }
        // Runs before any location answer arrives, so on the first pass the row is hidden while
        // curCityCode is still null.
        refreshLocalCity();
    }

    private void requestHotCity() {
        ApiClient.send(ApiUrls.areaHotCityUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String response) {
            }

            @Override
            public void onSuccess(String resString) {
                try {
                    JSONObject object = new LenientJsonObject(resString);
                    // A response whose success flag is not true, or that has no data array, leaves
                    // the grid as it was.
                    if (object.optBoolean("success")) {
                        JSONArray array = object.optJSONArray("data");
                        if (array != null) {
                            List<CityModel> cityList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.optJSONObject(i);
                                CityModel cityModel = new CityModel();
                                cityModel.setName(jsonObject.optString("full_name"));
                                cityModel.setCode(jsonObject.optString("code"));
                                cityModel.setParentCode(jsonObject.optString("parent_code"));
                                cityModel.setPinyin(jsonObject.optString("pinyin"));
                                cityList.add(cityModel);
                            }
                            // The whole parsed list goes to the adapter in one reset call rather
                            // than item by item.
                            hotCityAdapter.reset(cityList);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }, new RequestParams().toString(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        requestCurCity();
        requestHotCity();
        requestAllCity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE_LOCATION) {
            boolean isAllGranted = true;

            // Any denied entry blocks the retry; an empty grantResults array leaves isAllGranted
            // true, so the location lookup is retried.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                }
            }

            if (isAllGranted) {
                requestCurCity();
            }
        }
    }
}

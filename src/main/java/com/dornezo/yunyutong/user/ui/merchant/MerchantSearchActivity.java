/*
 * Runs a merchant search screen with a keyword box, a row of category chips, three drop-down
 * filter panels (sort order, distance, rating) and a two-column result grid with pull-to-refresh
 * and load-more. Every trigger sets isAdd and then calls requestMerchant, which gets a location
 * when it is permitted and passes the coordinates, or (0, 0), to doRequestMerchant. That method
 * builds the query from the shared filter fields and the typed keyword, and posts it. On success
 * it either replaces or appends the grid rows, depending on isAdd, and advances curPage. onCreate
 * must read the category list from the intent before initView, because initView fills the chip
 * adapter from it.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.host.MerchantModel;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import util.ViewUtils;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.HttpParam;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import app.city.CitySelection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter state lives in fields that doRequestMerchant reads at send time, so a changed filter
 * takes effect only on the next request.
 */
public class MerchantSearchActivity extends BaseActivity {
    /**
     * Extra key that launch and onCreate share for the parcelable category list.
     */
    private static String INTENT_CATEGORY_LIST = "intent_category_list";
    private EditText etContent;
    private ImageView ivEmpty;
    private RecyclerView rvCategory, rvMerchant;
    private RadioButton rbDistanceFirst, rbHotFirst, rbScoreFirst, rb5km, rb1km, rb500m, rbScore5, rbScore4, rbScore3;
    private RadioGroup rgComplexSort, rgDistance, rgCommentRating;//综合排序，距离筛选，评价筛选
    private TextView tvComplexScore, tvDistance, tvCommentRating;
    private LinearLayout layoutDialog;
    private RefreshLayout refreshLayout;
    //取分类的活动
    private ArrayList<MerchantCategoryModel> listCategory;
    private MerchantSearchAdapter merchantAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * True for a load-more page that appends to the grid; false for a fresh search that resets
     * curPage to 1 and replaces the rows. Each caller sets it just before calling requestMerchant.
     */
    private boolean isAdd;
    private int PERMISSION_CODE_LOCATION = 7501;
    /**
     * Which filter panel is open: 0 sort, 1 distance, 2 rating, -1 none. showFilterDialog compares
     * it with the tapped tab so that tapping the open panel's tab again closes it.
     */
    private int curFilterTag = -1;
    /**
     * Starts at distance-first, only rgComplexSort changes it, and every request sends it as
     * sort_type.
     */
    private int sortType = 1;//1:距离 2:热度 3:评价
    /**
     * Radius chosen in the distance panel: 5000, 1000 or 500. A value of 0 means no radius, and
     * the distance parameter is left out of the request.
     */
    private int distance = 0;
    /**
     * Rating bounds from the rating panel: 4 to 5, 3 to 4, or 0 to 3. A maxScore of 0 means no
     * rating filter, and both bounds are left out.
     */
    private float maxScore = 0, minScore = 0;
    /**
     * Ids of the checked category chips, kept in step by CategoryAdapter and sent as
     * merchant_category_id_list even when the list is empty.
     */
    private List<Integer> listCategoryId = new ArrayList<>();

    /**
     * Builds the search query from the current filter fields and posts it. A latitude of 0 is the
     * no-location signal that every fallback path passes in.
     */
    private void doRequestMerchant(final double latitude, final double longitude) {
        // A fresh search restarts at page 1; a load-more keeps the curPage that the previous
        // success already advanced.
        if (!isAdd) curPage = 1;
        ArrayList<HttpParam> listParams = new ArrayList<>();
        listParams.add(new HttpParam("sort_type", sortType));
        listParams.add(new HttpParam("page", curPage));
        listParams.add(new HttpParam("pageSize", pageSize));
        CitySelection citySelection = CitySelection.getInstance();
        // Falls back to the city code when no province code is set.
        listParams.add(new HttpParam("province_code", AppUtils.isEmptyOrNull(citySelection.provinceCode) ? citySelection.cityCode : citySelection.provinceCode));
        listParams.add(new HttpParam("city_code", CitySelection.getInstance().cityCode));
        listParams.add(new HttpParam("merchant_category_id_list", listCategoryId));
        // The keyword is read at send time, so refresh, load-more and filter changes all reuse
        // whatever is currently typed.
        if (!TextUtils.isEmpty(etContent.getText().toString()))
            listParams.add(new HttpParam("name", etContent.getText().toString()));
        // Only maxScore is tested, so the 0-to-3 rating choice (minScore 0, maxScore 3) still
        // sends both bounds.
        if (maxScore != 0) {
            listParams.add(new HttpParam("comment_score_min", minScore));
            listParams.add(new HttpParam("comment_score_max", maxScore));
        }
        if (distance != 0)
            listParams.add(new HttpParam("distance", distance));
        // Only latitude is tested, so the (0, 0) fallback from requestMerchant or a denied
        // permission sends no coordinates at all.
        if (latitude != 0) {
            listParams.add(new HttpParam("user_latitude", latitude));
            listParams.add(new HttpParam("user_longitude", longitude));
        }
        String url = ApiUrls.merchantPageUrl;
        ApiClient.send(url, new MainLooperHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            LenientJsonObject json = new LenientJsonObject(content);
                            // A false success flag goes to the else branch, which toasts the
                            // server msg (or the timeout text) and marks both refresh and
                            // load-more as failed.
                            if (json.optBoolean("success")) {
                                JSONObject data = json.optJSONObject("data");
                                JSONArray records = data.optJSONArray("records");
                                // With no records array the adapter is left unchanged, but the
                                // page bookkeeping below still runs.
                                if (records != null) {
                                    ArrayList<MerchantModel> listMerchant = new ArrayList<>();
                                    int size = records.length();
                                    for (int i = 0; i < size; i++) {
                                        JSONObject object = records.optJSONObject(i);
                                        MerchantModel model = new MerchantModel();
                                        model.setId(object.optInt(""));
                                        model.setName(object.optString("name"));//name
                                        model.setAddress(object.optString("address"));//address
                                        model.setBrand(object.optInt("is_brand") == 1);//is_brand
                                        // A missing comment_score becomes -1.
                                        model.setScore((float) object.optDouble("comment_score", -1));
                                        // A missing distance becomes 0.
                                        model.setDistance(object.optLong("distance"));
                                        JSONArray listImages = object.optJSONArray("");
                                        if (listImages != null) {
                                            ArrayList<String> listString = new ArrayList<>();
                                            int size2 = listImages.length();
                                            for (int i2 = 0; i2 < size2; i2++) {
                                                listString.add(listImages.optString(i2));
                                            }
                                            model.setImages(listString);
                                        }
                                        JSONArray listFeatures = object.optJSONArray("features");
                                        if (listFeatures != null) {
                                            ArrayList<String> listString = new ArrayList<>();
                                            int size2 = listFeatures.length();
                                            for (int i2 = 0; i2 < size2; i2++) {
                                                listString.add(listFeatures.optString(i2));
                                            }
                                            model.setFeatures(listString);
                                        }
                                        listMerchant.add(model);
                                    }
                                    // A load-more appends the page; a fresh search replaces all
                                    // rows.
                                    if (isAdd) {
                                        merchantAdapter.addAll(listMerchant);
                                    } else {
                                        merchantAdapter.reset(listMerchant);
                                    }
                                }
                                // Example: after loading page 3 of pages = 3, curPage 3 >= 3 sets
                                // no-more-data, and curPage then becomes 4 for any later
                                // load-more. A fresh search resets it to 1.
                                if (curPage >= data.optInt("pages")) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                curPage++;
                                // An empty result hides the grid, shows the empty image and turns
                                // load-more off. Any rows turn load-more back on.
                                if (merchantAdapter.getItemCount() == 0) {
                                    rvMerchant.setVisibility(View.GONE);
                                    ivEmpty.setVisibility(View.VISIBLE);
                                    refreshLayout.setEnableLoadMore(false);
                                } else {
                                    rvMerchant.setVisibility(View.VISIBLE);
                                    ivEmpty.setVisibility(View.GONE);
                                    refreshLayout.setEnableLoadMore(true);
                                }
                                // Both finish calls run, because the same handler serves
                                // pull-to-refresh and load-more.
                                refreshLayout.finishRefresh();
                                refreshLayout.finishLoadMore();
                            } else {
                                if (!AppUtils.isEmptyOrNull(json.optString("msg")))
                                    DialogUtils.showToast(MerchantSearchActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                                else
                                    DialogUtils.showToast(MerchantSearchActivity.this, getString(R.string.time_out), Toast.LENGTH_SHORT);
                                refreshLayout.finishRefresh(false);
                                refreshLayout.finishLoadMore(false);
                            }
                        } catch (JSONException e) {
                            // A parse error in the response is reported with the same timeout text
                            // as a network failure.
                            DialogUtils.showToast(MerchantSearchActivity.this, getString(R.string.time_out), Toast.LENGTH_SHORT);
                            refreshLayout.finishRefresh(false);
                            refreshLayout.finishLoadMore(false);
                        } finally {
                            // The loading dialog is cancelled on every success path, including
                            // refresh and load-more requests that never showed one.
                            DialogUtils.cancelLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Network failures also report the timeout text and mark both refresh and
                        // load-more as failed.
                        DialogUtils.showToast(MerchantSearchActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        DialogUtils.cancelLoadingDialog();
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                }, new RequestParams(listParams).toString(), true);
    }

    /**
     * Closes the filter overlay, clears the open-panel tag and removes the bold from all three tab
     * titles.
     */
    private void hideDialog() {
        curFilterTag = -1;
        layoutDialog.setVisibility(View.GONE);
        tvComplexScore.getPaint().setFakeBoldText(false);
        tvDistance.getPaint().setFakeBoldText(false);
        tvCommentRating.getPaint().setFakeBoldText(false);
    }

    /**
     * Binds the views and wires every control. Each filter listener sets isAdd false, refetches
     * and closes the overlay.
     */
    private void initView() {
        setContentView(R.layout.activity_merchant_search);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        etContent = (EditText) findViewById(R.id.etContent);
        ivEmpty = (ImageView) findViewById(R.id.ivEmpty);
        rvMerchant = (RecyclerView) findViewById(R.id.rvMerchant);
        rbDistanceFirst = (RadioButton) findViewById(R.id.rbDistanceFirst);
        rbHotFirst = (RadioButton) findViewById(R.id.rbHotFirst);
        rbScoreFirst = (RadioButton) findViewById(R.id.rbScoreFirst);
        rb5km = (RadioButton) findViewById(R.id.rb5km);
        rb1km = (RadioButton) findViewById(R.id.rb1km);
        rb500m = (RadioButton) findViewById(R.id.rb500m);
        rbScore5 = (RadioButton) findViewById(R.id.rbScore5);
        rbScore4 = (RadioButton) findViewById(R.id.rbScore4);
        rbScore3 = (RadioButton) findViewById(R.id.rbScore3);
        rgComplexSort = (RadioGroup) findViewById(R.id.rgComplexSort);
        rgDistance = (RadioGroup) findViewById(R.id.rgDistance);
        rgCommentRating = (RadioGroup) findViewById(R.id.rgCommentRating);
        rvCategory = (RecyclerView) findViewById(R.id.rvCategory);
        tvComplexScore = (TextView) findViewById(R.id.tvComplexScore);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvCommentRating = (TextView) findViewById(R.id.tvCommentRating);
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard search action starts a fresh search. Returning false leaves
                // the editor's default handling in place.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    DialogUtils.showLoadingDialog(MerchantSearchActivity.this, R.string.waiting);
                    isAdd = false;
                    requestMerchant(false);
                }
                return false;
            }
        });

        categoryAdapter = new CategoryAdapter();
        rvCategory.setAdapter(categoryAdapter);
        ViewUtils.setupLinearLayoutManager(0, false, rvCategory);
        // Gives each chip 10dp on its right and only the first chip 10dp on its left, so the row
        // has even gaps and padding at both ends.
        rvCategory.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.right = AppUtils.dpToPx(MerchantSearchActivity.this, 10);
                if (rvCategory.getChildAdapterPosition(view) == 0) {
                    outRect.left = AppUtils.dpToPx(MerchantSearchActivity.this, 10);
                }
            }
        });
        categoryAdapter.addAll(listCategory);
        // Chip clicks are handled per item in CategoryAdapter.onBindViewHolder, not by the
        // listener set here.
        categoryAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
            }
        });
        // The three tabs open panel 0, 1 or 2 through showFilterDialog.
        tvComplexScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog(0);
            }
        });
        tvDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog(1);
            }
        });
        tvCommentRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog(2);
            }
        });
        // Tapping the overlay only hides it and leaves curFilterTag set. Because showFilterDialog
        // also checks visibility, the next tab tap still reopens a panel.
        layoutDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutDialog.setVisibility(View.GONE);
            }
        });
        // Clears the check icon from all three sort buttons, then marks the chosen one and sets
        // sortType. An id that matches none of them leaves sortType unchanged.
        rgComplexSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                rbDistanceFirst.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                rbHotFirst.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                rbScoreFirst.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (i == R.id.rbDistanceFirst) {
                    rbDistanceFirst.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_right, 0);
                    sortType = 1;
                } else if (i == R.id.rbHotFirst) {
                    rbHotFirst.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_right, 0);
                    sortType = 2;
                } else if (i == R.id.rbScoreFirst) {
                    rbScoreFirst.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_right, 0);
                    sortType = 3;
                }
                // Any sort change starts a fresh search and closes the overlay.
                DialogUtils.showLoadingDialog(MerchantSearchActivity.this, R.string.waiting);
                isAdd = false;
                requestMerchant(false);
                layoutDialog.setVisibility(View.GONE);
            }
        });
        rgDistance.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                rb500m.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                rb5km.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                rb1km.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // Reset first, so a cleared group (checked id -1 after clearCheck) removes the
                // radius filter.
                distance = 0;
                if (i == R.id.rb5km) {
                    rb5km.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_right, 0);
                    distance = 5000;
                } else if (i == R.id.rb1km) {
                    rb1km.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_right, 0);
                    distance = 1000;
                } else if (i == R.id.rb500m) {
                    rb500m.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_right, 0);
                    distance = 500;
                }
                DialogUtils.showLoadingDialog(MerchantSearchActivity.this, R.string.waiting);
                isAdd = false;
                requestMerchant(false);
                layoutDialog.setVisibility(View.GONE);
            }
        });
        rgCommentRating.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                rbScore5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                rbScore4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                rbScore3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // Both bounds are reset first, so clearing the group drops the rating filter
                // entirely.
                maxScore = 0;
                minScore = 0;
                if (i == R.id.rbScore5) {
                    maxScore = 5;
                    minScore = 4;
                    rbScore5.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_right, 0);
                } else if (i == R.id.rbScore4) {
                    maxScore = 4;
                    minScore = 3;
                    rbScore4.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_right, 0);
                } else if (i == R.id.rbScore3) {
                    maxScore = 3;
                    minScore = 0;
                    rbScore3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_right, 0);
                }
                isAdd = false;
                DialogUtils.showLoadingDialog(MerchantSearchActivity.this, R.string.waiting);
                requestMerchant(false);
                layoutDialog.setVisibility(View.GONE);
            }
        });
        // Distance and rating buttons can be unchecked by tapping them again. Sort buttons get no
        // such handler, so a chosen sort order cannot be cleared by a tap.
        checkClick(rb5km, rgDistance);
        checkClick(rb1km, rgDistance);
        checkClick(rb500m, rgDistance);
        checkClick(rbScore5, rgCommentRating);
        checkClick(rbScore4, rgCommentRating);
        checkClick(rbScore3, rgCommentRating);

        // Pull-to-refresh starts again from page 1 without showing the loading dialog; load-more
        // appends the next page.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                isAdd = false;
                requestMerchant(false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                isAdd = true;
                requestMerchant(false);
            }
        });
        // Each square image is half of the screen width minus 45dp. For example, a 1080px screen
        // with dpToPx(45) = 135 gives (1080 - 135) / 2 = 472px.
        int imageSize = (getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(this, 45)) / 2;
        merchantAdapter = new MerchantSearchAdapter(this);
        merchantAdapter.setImageSize(imageSize, imageSize);
        rvMerchant.setAdapter(merchantAdapter);
        rvMerchant.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));
        rvMerchant.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adapter positions 0 and 1 divided by 2 give 0, so only the first grid row gets a
                // 15dp top gap. Every item gets a 15dp bottom gap.
                if (rvMerchant.getChildAdapterPosition(view) / 2 == 0) {
                    outRect.top = AppUtils.dpToPx(MerchantSearchActivity.this, 15);
                }
                outRect.bottom = AppUtils.dpToPx(MerchantSearchActivity.this, 15);
            }
        });
    }

    /**
     * Starts the screen with the category chips to show, passing the list as a parcelable extra
     * under INTENT_CATEGORY_LIST.
     */
    public static void launch(Context context, ArrayList<MerchantCategoryModel> listCategory) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(INTENT_CATEGORY_LIST, listCategory);
        BaseActivity.launch(context, intent, MerchantSearchActivity.class);
    }

    /**
     * When showDialog is true, permission is checked and may be requested. When it is false,
     * location is used only if fine and coarse location are already granted; otherwise the search
     * runs at once with (0, 0).
     */
    private void requestMerchant(boolean showDialog) {
        if (showDialog) {
            // On a false result this returns without sending; onRequestPermissionsResult continues
            // the search for PERMISSION_CODE_LOCATION.
            if (!AppUtils.checkOrRequestPermissions(this, new String[]{}, PERMISSION_CODE_LOCATION)) {
                return;
            }
            AppUtils.startLocation(this, new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // A null fix or a non-zero error code falls back to a search without
                    // coordinates.
                    if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                        double latitude = aMapLocation.getLatitude();
                        double longitude = aMapLocation.getLongitude();
                        doRequestMerchant(latitude, longitude);
                    } else {
                        doRequestMerchant(0, 0);
                    }
                }
            });
            return;
        }
        // Both fine and coarse location must already be granted for this path to use location.
        if (AppUtils.hasPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        })) {
            AppUtils.startLocation(this, new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                        double latitude = aMapLocation.getLatitude();
                        double longitude = aMapLocation.getLongitude();
                        doRequestMerchant(latitude, longitude);
                    } else {
                        doRequestMerchant(0, 0);
                    }
                }
            });
        } else {
            doRequestMerchant(0, 0);
        }
    }

    /**
     * Opens the panel for tag 0, 1 or 2, makes its tab bold and shows only its radio group. The
     * same tag while the overlay is visible closes it through hideDialog instead.
     */
    private void showFilterDialog(int tag) {
        if (layoutDialog.getVisibility() == View.VISIBLE && curFilterTag == tag) {
            hideDialog();
            return;
        }
        curFilterTag = tag;
        layoutDialog.setVisibility(View.VISIBLE);
        if (tag == 0) {
            tvComplexScore.getPaint().setFakeBoldText(true);
            tvDistance.getPaint().setFakeBoldText(false);
            tvCommentRating.getPaint().setFakeBoldText(false);
            rgComplexSort.setVisibility(View.VISIBLE);
            rgDistance.setVisibility(View.GONE);
            rgCommentRating.setVisibility(View.GONE);
        } else if (tag == 1) {
            tvComplexScore.getPaint().setFakeBoldText(false);
            tvDistance.getPaint().setFakeBoldText(true);
            tvCommentRating.getPaint().setFakeBoldText(false);
            rgComplexSort.setVisibility(View.GONE);
            rgDistance.setVisibility(View.VISIBLE);
            rgCommentRating.setVisibility(View.GONE);
        } else if (tag == 2) {
            tvComplexScore.getPaint().setFakeBoldText(false);
            tvDistance.getPaint().setFakeBoldText(false);
            tvCommentRating.getPaint().setFakeBoldText(true);
            rgComplexSort.setVisibility(View.GONE);
            rgDistance.setVisibility(View.GONE);
            rgCommentRating.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the page size before the first request reads it.
        pageSize = 20;
        // Read before initView, which fills the chip adapter from this list.
        listCategory = getIntent().getParcelableArrayListExtra(INTENT_CATEGORY_LIST);
        initView();
        isAdd = false;
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        // The first load passes true, the only path that may ask for location permission.
        requestMerchant(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults leaves allow true. requestMerchant(false) then checks the
        // permissions itself and falls back to (0, 0) if they are missing.
        if (requestCode == PERMISSION_CODE_LOCATION) {
            boolean allow = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED)
                    allow = false;
            }
            if (allow) {
                requestMerchant(false);
            } else {
                doRequestMerchant(0, 0);
            }
        }
    }

    /**
     * Replaces the button's normal click with a toggle. A release inside the button's bounds
     * unchecks the whole group if this button is checked, and checks it otherwise. clearCheck
     * makes the group listener run with -1, which resets that filter and refetches. Returning true
     * consumes every touch event, so the default press handling never runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void checkClick(final RadioButton radioButton, final RadioGroup radioGroup) {

        radioButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Rect rect = new Rect();
                    radioButton.getDrawingRect(rect);
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        if (radioButton.isChecked()) {
                            radioGroup.clearCheck();
                        } else {
                            radioButton.toggle();
                        }
                    }
                }
                return true;
            }
        });

    }

    /**
     * Adapter for the category chips. It keeps listCategoryId in step with each model's checked
     * flag, both when a chip is bound and when it is clicked.
     */
    public class CategoryAdapter extends BaseAdapter<CategoryHolder> {

        private CategoryAdapter() {
        }

        @Override
        public void onBindViewHolder(final CategoryHolder holder, final int position) {

            final MerchantCategoryModel model = (MerchantCategoryModel) getItem(position);
            holder.tvName.setText(model.getName());
            // Binding syncs the id list: a checked chip's id is added once, and an unchecked chip
            // has every copy of its id removed.
            if (model.isChecked()) {
                if (!listCategoryId.contains(model.getId()))
                    listCategoryId.add(model.getId());
                holder.tvName.setTextColor(getResources().getColor(R.color.pink));
                holder.tvName.setBackgroundResource(R.drawable.shape_lite_pink_corner);
            } else {
                holder.tvName.setTextColor(getResources().getColor(R.color.colorFirstTitle));
                holder.tvName.setBackgroundResource(0);
                for (int i = 0; i < listCategoryId.size(); i++) {
                    if (listCategoryId.get(i) == model.getId()) {
                        // The i-- keeps the index on the element that slid into the removed slot,
                        // so adjacent duplicates are also removed.
                        listCategoryId.remove(i--);
                    }
                }
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the chip, updates its colours and the id list, then starts a fresh
                    // search with the new category set.
                    model.setChecked(!model.isChecked());
                    if (model.isChecked()) {
                        listCategoryId.add(model.getId());
                        holder.tvName.setTextColor(getResources().getColor(R.color.pink));
                        holder.tvName.setBackgroundResource(R.drawable.shape_lite_pink_corner);
                    } else {
                        holder.tvName.setTextColor(getResources().getColor(R.color.colorFirstTitle));
                        holder.tvName.setBackgroundResource(0);
                        for (int i = 0; i < listCategoryId.size(); i++) {
                            if (listCategoryId.get(i) == model.getId()) {
                                listCategoryId.remove(i--);
                            }
                        }
                    }
                    DialogUtils.showLoadingDialog(MerchantSearchActivity.this, R.string.waiting);
                    isAdd = false;
                    requestMerchant(false);
                }
            });
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new CategoryHolder(LayoutInflater.from(MerchantSearchActivity.this).inflate(R.layout.item_merchant_checkbox, parent, false));
        }
    }

    /**
     * Holds the chip's single text view, which shows the category name and carries the checked
     * colour and background.
     */
    public class CategoryHolder extends RecyclerView.ViewHolder {
        public TextView tvName;

        public CategoryHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
        }
    }
}

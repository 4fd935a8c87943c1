/*
 * Shows a merchant home screen: a five-column grid of merchant categories above a list of
 * recommended merchants, both loaded from the server. Loading runs as a pair.
 * requestMerchantCategory resets the shared loadCount and errorMsg. requestMerchant then tries to
 * get a device location, and doRequestMerchant posts the paging, city and coordinate parameters.
 * Each network callback bumps loadCount, and only the second completion shows any stored error,
 * ends the pull-to-refresh and closes the loading dialog. Taps open H5 pages in JSWebViewActivity,
 * the search and city screens, or MerchantSearchActivity with the category list, and the current
 * city always comes from the CitySelection singleton.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiUrls;
import app.city.CitySelection;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import app.user.UserInfo;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.host.MerchantModel;
import com.dornezo.yunyutong.user.ui.search.SearchActivity;
import com.dornezo.yunyutong.user.ui.search.SelectCityActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that keeps its inflated view across onCreateView calls and drives two paired server
 * requests whose completions are counted together.
 */
public class MerchantFragment extends BaseFragment {
    private View rootView;
    private TextView tvCity;
    private TitleBar titleBar;
    private EditText etSearch;
    private ConstraintLayout layoutSearch;
    private NoScrollRecyclerView rvMerchantCategory;
    private NoScrollRecyclerView rvMerchant;
    private MerchantCategoryAdapter categoryAdapter;
    private MerchantAdapter merchantAdapter;
    private RefreshLayout refreshLayout;

    /**
     * Request code passed to AppUtils.checkOrRequestPermissions and matched again in
     * onRequestPermissionsResult to resume merchant loading.
     */
    private int PERMISSION_CODE_LOCATION = 5501;
    /**
     * Id of the merchant last tapped in the list, passed on to goMerchant.
     */
    private int curMerchantId;
    /**
     * Counts finished category and merchant requests since the last reset in
     * requestMerchantCategory; the value 2 means both have answered.
     */
    private int loadCount = 0;
    /**
     * First error text stored by either request callback, shown only once both requests have
     * finished.
     */
    private String errorMsg;
    private boolean showBack = false;
    private ImageView ivback;
    private ImageView ivEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the cached view so views, adapters and listeners are built only once per
        // fragment instance, even when the fragment's view is recreated.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_merchant, container, false);
        tvCity = rootView.findViewById(R.id.tvCity);
        titleBar = rootView.findViewById(R.id.title_bar);
        etSearch = rootView.findViewById(R.id.etSearch);
        layoutSearch = rootView.findViewById(R.id.layoutSearch);
        ivEmpty = rootView.findViewById(R.id.ivEmpty);
        ivback = rootView.findViewById(R.id.ivBack);
        // Gives focus to the search container rather than to etSearch, so the text field is not
        // the focused view when the screen appears.
        layoutSearch.requestFocus();

        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reacts only when the finger lifts, so one tap opens SearchActivity once rather
                // than on every touch event.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    BaseActivity.launch(getActivity(), SearchActivity.class, MainActivity.REQUEST_CODE_SEARCH);
                    etSearch.clearFocus();
                }
                // Returning false leaves the touch unconsumed, so the EditText still receives its
                // normal touch handling.
                return false;
            }
        });

        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
        rvMerchantCategory = rootView.findViewById(R.id.rvMerchantCategory);
        rvMerchant = rootView.findViewById(R.id.rvMerchant);

        categoryAdapter = new MerchantCategoryAdapter(getContext());
        merchantAdapter = new MerchantAdapter(getContext());

        rvMerchantCategory.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // Builds a list of every category in the adapter and marks the tapped one checked;
                // the other models keep whatever checked state they already hold.
                ArrayList<MerchantCategoryModel> arrayList = new ArrayList<>();
                for (int i = 0; i < categoryAdapter.getItemCount(); i++) {
                    MerchantCategoryModel model = (MerchantCategoryModel) categoryAdapter.getItem(i);
                    if (i == position) {
                        model.setChecked(true);
                    }
                    arrayList.add(model);
                }
                // The full list goes to MerchantSearchActivity, so that screen can show all
                // categories with the tapped one preselected.
                MerchantSearchActivity.launch(getContext(), arrayList);
            }
        });
        // Five columns; the item decoration below relies on this same count to work out each
        // item's row.
        rvMerchantCategory.setLayoutManager(new GridLayoutManager(getContext(), 5, RecyclerView.VERTICAL, false));
        rvMerchantCategory.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Integer division turns an adapter position into a row index, e.g. position 7 / 5
                // = row 1, while positions 0 to 4 give row 0.
                int position = parent.getChildAdapterPosition(view) / 5;
                if (position == 0) { // 第一行
                    // Only the first row gets 20dp of top space, and every item gets 20dp below,
                    // so rows sit 20dp apart.
                    outRect.top = AppUtils.dpToPx(getContext(), 20);
                }
                outRect.bottom = AppUtils.dpToPx(getContext(), 20);
            }
        });

        rvMerchant.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        rvMerchant.setAdapter(merchantAdapter);
        rvMerchant.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // Only the first merchant card gets 10dp above it, and each card gets 10dp below,
                // so cards are spaced 10dp apart.
                if (position == 0) {
                    outRect.top = AppUtils.dpToPx(getContext(), 10);
                }
                outRect.bottom = AppUtils.dpToPx(getContext(), 10);
            }
        });
        merchantAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // Reads the model at the tapped position and remembers its id before opening the
                // merchant page.
                MerchantModel model = (MerchantModel) merchantAdapter.getItem(position);
                curMerchantId = model.getId();
                goMerchant(curMerchantId);
            }
        });

        TextView tvRecommendMerchant = rootView.findViewById(R.id.tvRecommendMerchant);
        TextPaint tp = tvRecommendMerchant.getPaint();
        tp.setFakeBoldText(true); // 设置加粗。

        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Category is requested first because it resets loadCount and errorMsg, and the
                // merchant request's callback depends on that reset. No loading dialog is shown,
                // since the refresh header already shows progress.
                requestMerchantCategory(false);
                requestMerchant();
            }
        });

        rootView.findViewById(R.id.tvMerchantSettleIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the merchant settle-in H5 page; the title bar's right button below opens
                // the same address.
                JSWebViewActivity.launch(getContext(), MainActivity.H5_PAGE_URL + "/surround-shop/settled?closeWindow=true");
            }
        });
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSWebViewActivity.launch(getContext(), MainActivity.H5_PAGE_URL + "/surround-shop/settled?closeWindow=true");
            }
        });
        rootView.findViewById(R.id.tvMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full store list H5 page instead of the recommended subset shown here.
                JSWebViewActivity.launch(getContext(), MainActivity.H5_PAGE_URL + "/surround-shop/all-store?closeWindow=true");
            }
        });
        tvCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts city selection through the host activity using REQUEST_CODE_SELECT_CITY,
                // the same code that onActivityResult checks.
                BaseActivity.launch(getActivity(), SelectCityActivity.class, MainActivity.REQUEST_CODE_SELECT_CITY);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited page size, which doRequestMerchant sends as the pageSize parameter.
        pageSize = 15;
    }

    @Override
    public void firstInit() {
        // Logged-in users get both lists loaded with a blocking loading dialog. Otherwise nothing
        // is requested and isFirst is cleared.
        if (UserInfo.isLoggedIn()) {
            requestMerchantCategory(true);
            requestMerchant();
        } else {
            isFirst = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MainActivity.REQUEST_CODE_SELECT_CITY && resultCode == Activity.RESULT_OK) {
            // 要跳过首次触发选择地址的操作
            if (!isFirst) {
                // Shows the newly chosen city and reloads only the merchant list, because
                // categories do not depend on the city.
                tvCity.setText(CitySelection.getInstance().cityName);
                requestMerchant();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores permission replies for any other request code.
        if (requestCode == PERMISSION_CODE_LOCATION) {
            // 如果请求被取消，则结果数组为空
            boolean allow = true;
            // One result that is not granted makes allow false. An empty array leaves allow true,
            // so requestMerchant runs again.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                }
            }
            if (allow) {
                // Retries the full path, which checks permissions again and then starts a location
                // fix.
                requestMerchant();
            }else{
                // Without the permission, merchants are still loaded, but with no coordinates (0,
                // 0 means "no location" to doRequestMerchant).
                doRequestMerchant(0,0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates the city label from the shared CitySelection each time the fragment resumes, so
        // a city chosen elsewhere shows up here.
        if (tvCity != null) {
            tvCity.setText(CitySelection.getInstance().cityName);
        }
        if (layoutSearch != null) {
            layoutSearch.requestFocus();
        }
    }

    public void setShowBack(boolean showBack) {
        // Stores the flag and applies the back icon's visibility at once if the view exists; GONE
        // also removes its layout space.
        this.showBack = showBack;
        if (ivback != null) {
            ivback.setVisibility(showBack ? View.VISIBLE : View.GONE);
        }
    }

    private void requestMerchant() {
        // If the permission check fails, returns without any request; the reply arrives in
        // onRequestPermissionsResult under PERMISSION_CODE_LOCATION.
        if (!AppUtils.checkOrRequestPermissions(getContext(), new String[]{},
                PERMISSION_CODE_LOCATION)) {
            return;
        }
        // Either way, the location callback issues exactly one merchant request per fix it
        // delivers.
        AppUtils.startLocation(getContext(), new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A null result or any nonzero error code counts as no location, so merchants are
                // still loaded, just without distance data.
                if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
                    doRequestMerchant(0, 0);
                } else {
                    doRequestMerchant(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                }
            }
        });
    }
    /**
     * Posts one page of recommended merchants for the selected city, with user coordinates when
     * known, and parses the records into merchantAdapter.
     */
    private void doRequestMerchant(double latitude, double longitude) {
        ArrayList<HttpParam> params = new ArrayList<>();
        params.add(new HttpParam("sort_type", 0));
        params.add(new HttpParam("is_recommend", 1));
        params.add(new HttpParam("page", curPage));
        params.add(new HttpParam("pageSize", pageSize));
        // Falls back to the city code when the province code is empty or null, so province_code is
        // always sent.
        params.add(new HttpParam("province_code", AppUtils.isEmptyOrNull(CitySelection.getInstance().provinceCode) ? CitySelection.getInstance().cityCode : CitySelection.getInstance().provinceCode));
        params.add(new HttpParam("city_code", CitySelection.getInstance().cityCode));
        // A latitude of 0 is the "no location" signal from the callers; in that case both
        // coordinate parameters are left out. For example, a failed fix calls doRequestMerchant(0,
        // 0), which sends only the paging and city fields.
        if (latitude != 0) {
            params.add(new HttpParam("user_latitude", latitude));
            params.add(new HttpParam("user_longitude", longitude));
        }

        ApiClient.send(ApiUrls.merchantPageUrl, new MainLooperHandler() {

            @Override
            public void onSuccess(String responseBody) {
                try {
                    // Incremented before parsing, so the request still counts as finished when the
                    // body fails to parse.
                    loadCount++;
                    JSONObject jsonObject = new LenientJsonObject(responseBody);
                    // A response without success true skips parsing and records the server's msg,
                    // or the time-out text when msg is empty.
                    if (jsonObject.optBoolean("success")) {
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        JSONArray recordsArray = dataObj.optJSONArray("records");
                        // A missing records array leaves the current list untouched and records no
                        // error.
                        if (recordsArray != null) {
                            ArrayList<MerchantModel> list = new ArrayList<>();
                            MerchantModel item;
                            for (int i = 0; i < recordsArray.length(); i++) {
                                JSONObject obj = recordsArray.optJSONObject(i);
                                item = new MerchantModel();
                                item.setId(obj.optInt(""));
                                item.setName(obj.optString("name"));
                                item.setAddress(obj.optString("address"));
                                // Brand flag is true only when is_brand equals exactly 1.
                                item.setBrand(obj.optInt("is_brand") == 1);
                                // Missing or non-numeric comment_score becomes -1.
                                item.setScore((float) obj.optDouble("comment_score", -1));
                                item.setDistance(obj.optLong("distance"));
                                JSONArray imagesArray = obj.optJSONArray("");
                                if (imagesArray != null) {
                                    ArrayList<String> images = new ArrayList<>();
                                    for (int j = 0; j < imagesArray.length(); j++) {
                                        images.add(imagesArray.optString(j));
                                    }
                                    item.setImages(images);
                                }
                                // Features are copied as strings in order; without a features
                                // array, setFeatures is never called for the item.
                                JSONArray featureArray = obj.optJSONArray("features");
                                if (featureArray != null) {
                                    ArrayList<String> features = new ArrayList<>();
                                    for (int j = 0; j < featureArray.length(); j++) {
                                        features.add(featureArray.optString(j));
                                    }
                                    item.setFeatures(features);
                                }

                                list.add(item);
                            }
                            // Hands the whole parsed page to the adapter at once, after every
                            // record has been built.
                            merchantAdapter.reset(list);
                        }
                    } else {
                        // optString gives an empty string when msg is absent, which the empty
                        // check turns into the time-out fallback.
                        if (!AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            errorMsg = jsonObject.optString("msg");
                        } else {
                            errorMsg = getString(R.string.time_out);
                        }
                    }
                } catch (JSONException ex) {
                    // Any malformed body is reported to the user as a time-out.
                    errorMsg = getString(R.string.time_out);
                } finally {
                    // Only the later of the two paired callbacks finishes the refresh. For
                    // example, if categories load first (count 1) and merchants then fail (count
                    // 2), this block shows the error and ends the refresh as failed.
                    if (loadCount == 2) {
                        if (!AppUtils.isEmptyOrNull(errorMsg)) {
                            DialogUtils.showToast(getContext(), errorMsg, Toast.LENGTH_SHORT);
                            if (refreshLayout != null) {
                                refreshLayout.finishRefresh(false);
                            }
                        } else {
                            if (refreshLayout != null) {
                                refreshLayout.finishRefresh();
                            }
                        }
                        DialogUtils.cancelLoadingDialog();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Network failure counts toward the pair too. The time-out toast is shown
                // directly, without writing errorMsg.
                loadCount++;
                if (loadCount == 2) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                    if (refreshLayout != null) {
                        refreshLayout.finishRefresh(false);
                    }
                }
            }
        }, new RequestParams(params).toString(), true);
    }

    /**
     * Starts a paired load cycle: clears the shared counter and error, optionally shows the
     * loading dialog, then requests the category list.
     */
    private void requestMerchantCategory(boolean isShowDialog) {
        // Must run before requestMerchant is called, or an earlier cycle's count would carry over
        // into this one.
        loadCount = 0;
        errorMsg = null;
        // Shown only on first load; refreshes pass false and rely on the refresh header instead.
        if (isShowDialog) {
            DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        }

        ApiClient.send(ApiUrls.merchantCategoryListUrl, new MainLooperHandler() {

            @Override
            public void onSuccess(String responseBody) {
                try {
                    loadCount++;
                    JSONObject jsonObject = new LenientJsonObject(responseBody);
                    // Same success, msg and time-out handling as the merchant callback, applied to
                    // a plain data array.
                    if (jsonObject.optBoolean("success")) {
                        JSONArray dataArray = jsonObject.optJSONArray("data");
                        if (dataArray != null) {
                            ArrayList<MerchantCategoryModel> categories = new ArrayList<>();
                            MerchantCategoryModel item;
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.optJSONObject(i);
                                item = new MerchantCategoryModel();
                                item.setId(obj.optInt(""));
                                item.setImage(obj.optString("image_url"));
                                item.setName(obj.optString("name"));

                                categories.add(item);
                            }
                            // Replaces the category grid with the parsed list; with no data array,
                            // the grid keeps its old items.
                            categoryAdapter.reset(categories);
                        }
                    } else {
                        if (!AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            errorMsg = jsonObject.optString("msg");
                        } else {
                            errorMsg = getString(R.string.time_out);
                        }
                    }
                } catch (JSONException ex) {
                    errorMsg = getString(R.string.time_out);
                } finally {
                    // Whichever of the two requests finishes second shows the stored error and
                    // completes the refresh and the dialog.
                    if (loadCount == 2) {
                        if (!AppUtils.isEmptyOrNull(errorMsg)) {
                            DialogUtils.showToast(getContext(), errorMsg, Toast.LENGTH_SHORT);
                            if (refreshLayout != null) {
                                refreshLayout.finishRefresh(false);
                            }
                        } else {
                            if (refreshLayout != null) {
                                refreshLayout.finishRefresh();
                            }
                        }
                        DialogUtils.cancelLoadingDialog();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                loadCount++;
                // Unlike the merchant failure path, stores the time-out text, so a merchant
                // success that finishes second still shows the error.
                errorMsg = getString(R.string.time_out);
                if (loadCount == 2) {
                    DialogUtils.showToast(getContext(), errorMsg, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                    if (refreshLayout != null) {
                        refreshLayout.finishRefresh(false);
                    }
                }
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Tries for a location before opening the store H5 page, so the page can receive the user's
     * coordinates along with the merchant id.
     */
    private void goMerchant(int merchantId) {
        AppUtils.startLocation(getContext(), new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Without a usable fix the URL carries only the id, e.g. merchant 12 gives
                // "/surround-shop/store?merchant_id=12&closeWindow=true"; otherwise latitude and
                // longitude are inserted before closeWindow.
                if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
                    JSWebViewActivity.launch(getContext(), MainActivity.H5_PAGE_URL + "/surround-shop/store?merchant_id=" + merchantId + "&closeWindow=true");
                } else {
                    JSWebViewActivity.launch(getContext(), MainActivity.H5_PAGE_URL + "/surround-shop/store?merchant_id=" + merchantId
                            + "&user_latitude=" + aMapLocation.getLatitude() + "&user_longitude=" + aMapLocation.getLongitude()+ "&closeWindow=true");
                }
            }
        });
    }
}

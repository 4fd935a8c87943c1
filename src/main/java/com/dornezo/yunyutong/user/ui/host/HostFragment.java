/*
 * Shows the home screen as a pull-to-refresh list of components that the server defines.
 * requestIndex gathers the stored city code, the tag and, when location is allowed, the user's
 * coordinates, and requestHost posts them and turns each shown component of the reply into a
 * HostBaseModel that the adapter displays in the reply's order. requestCurCity separately turns
 * the device location into a city, stores it in the CitySelection singleton and redraws the city
 * items. The title and tag come from setTag and survive state saves, while city, hospital and
 * permission results come back through onActivityResult and onRequestPermissionsResult, which
 * redraw or reload the list.
 */
package com.dornezo.yunyutong.user.ui.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.accompany.AccompanyActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.hospital.HospitalModel;
import com.dornezo.yunyutong.user.ui.hospital.SelectHospitalActivity;
import com.dornezo.yunyutong.user.ui.search.SelectCityActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.model.DoctorModel;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import app.city.CitySelection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home tab fragment; the view and adapter are built once in onCreateView, and the network
 * callbacks then update them, so most fields stay null until that first call.
 */
public class HostFragment extends BaseFragment {
    /**
     * Null before onCreateView. The city lookup and the index reply both write to it, and
     * onActivityResult checks it for null before using it.
     */
    private HostAdapter hostAdapter;
    /**
     * Null until the view is inflated. Every network path checks it before calling finishRefresh,
     * so a reply that arrives early does not fail on it.
     */
    private RefreshLayout refreshLayout;
    private View rootView;
    private RecyclerView rvHost;
    /**
     * Sent as the "tag" parameter of every index request. It is set through setTag and restored in
     * onViewStateRestored.
     */
    private String tag;
    /**
     * Shown in the title bar when the view is built, and shown again after a state restore.
     */
    private String title;
    private TitleBar titleBar;

    /**
     * Resolves the device position to a city. The coordinates are posted to the area lookup, and
     * the reply's city and city_code go into CitySelection, which later index requests read.
     */
    private void requestCurCity() {
        // Without location permission nothing happens, and CitySelection keeps whatever city it
        // already holds.
        if (!AppUtils.hasPermissions(getContext(), new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})) {
            return;
        }
        AppUtils.startLocation(getContext(), new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation == null) {
                    return;
                }
                // Any error code other than LOCATION_SUCCESS means the coordinates are not
                // usable, so no lookup is sent.
                if (aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                    return;
                }
                ApiClient.send(ApiUrls.areaLocationQueryUrl, new MainLooperHandler() {
                    @Override
                    public void onSuccess(String str) {
                        try {
                            JSONObject data;
                            // The reply must carry success true and a data object. Otherwise the
                            // stored city stays unchanged and nothing is redrawn.
                            JSONObject lenientJsonObject = new LenientJsonObject(str);
                            if (lenientJsonObject.optBoolean("success") && (data = lenientJsonObject.optJSONObject("data")) != null) {
                                CitySelection citySelection = CitySelection.getInstance();
                                // Missing keys are stored as empty strings, because optString
                                // falls back to "". An empty city code is then left out of the
                                // next index request by the check in requestIndex.
                                citySelection.setCityName(data.optString("city"));
                                citySelection.setCityCode(data.optString("city_code"));
                                // An empty adapter means the index has not been rendered yet, so
                                // only the stored city changes. The next render reads it from
                                // there.
                                if (HostFragment.this.hostAdapter.getItemCount() <= 0) {
                                    return;
                                }
                                // Refresh the city item so it shows the located city
                                for (int i = 0; i < HostFragment.this.hostAdapter.getItemCount(); i++) {
                                    // More than one item can have view type 8, so every position
                                    // is checked and each match is redrawn on its own.
                                    if (HostFragment.this.hostAdapter.getItemViewType(i) == 8) {
                                        HostFragment.this.hostAdapter.notifyItemChanged(i);
                                    }
                                }
                            }
                        } catch (JSONException unused) {
                        }
                    }

                    // A failed lookup is ignored, and the previously stored city stays in use.
                    @Override
                    public void onFailure(Throwable th, String str) {
                    }
                }, new RequestParams(new HttpParam[]{new HttpParam("latitude", Double.valueOf(aMapLocation.getLatitude())), new HttpParam("longitude", Double.valueOf(aMapLocation.getLongitude()))}).toString(), true);
            }
        });
    }

    /**
     * Posts the index request with the given parameters and rebuilds the whole adapter from the
     * reply. It also ends the pull-to-refresh and the loading dialog on every outcome.
     */
    private void requestHost(List<HttpParam> list) {
        ApiClient.send(ApiUrls.componentV3IndexInfoUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String str) {
                try {
                    JSONObject lenientJsonObject = new LenientJsonObject(str);
                    // A reply without success true ends the refresh as failed and keeps the
                    // current items on screen. The finally block below still closes the loading
                    // dialog after these returns.
                    if (!lenientJsonObject.optBoolean("success")) {
                        if (HostFragment.this.refreshLayout != null) {
                            HostFragment.this.refreshLayout.finishRefresh(false);
                        }
                        // The server's msg is shown when present. A missing or empty msg falls
                        // back to the generic time_out text.
                        if (AppUtils.isEmptyOrNull(lenientJsonObject.optString("msg"))) {
                            DialogUtils.showToast(HostFragment.this.getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                            return;
                        } else {
                            DialogUtils.showToast(HostFragment.this.getContext(), lenientJsonObject.optString("msg"), Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    JSONObject data = lenientJsonObject.optJSONObject("data");
                    // When data or its list is missing, reset is skipped and the old items stay.
                    // The refresh still finishes as a success further down.
                    JSONArray components = data != null ? data.optJSONArray("list") : null;
                    if (components != null) {
                        ArrayList items = new ArrayList();
                        for (int i = 0; i < components.length(); i++) {
                            JSONObject component = components.optJSONObject(i);
                            // A missing component_type reads as 0, which matches no branch below.
                            // Such a component is dropped even when it is marked as shown.
                            int componentType = component.optInt("component_type");
                            HostBaseModel hostBaseModel = new HostBaseModel();
                            hostBaseModel.setComponentType(componentType);
                            // A component is shown only when enabled and not of use type 1
                            boolean shown = false;
                            // use_type defaults to 1 when the key is absent, so a component needs
                            // an explicit use_type to appear. For example, show_status 1 with
                            // use_type 2 is shown, show_status 1 with no use_type is hidden, and
                            // show_status 0 is always hidden.
                            if (component.optInt("show_status") == 1 && component.optInt("use_type", 1) != 1) {
                                shown = true;
                            }
                            hostBaseModel.setShow(shown);
                            // Only the types handled below are added, each at most once per
                            // component and in reply order. Any other type is skipped.
                            if (hostBaseModel.isShow()) {
                                // Type 8 carries no data of its own. It is the item that the city
                                // lookup and onActivityResult redraw by view type.
                                if (8 == componentType) {
                                    items.add(hostBaseModel);
                                } else if (1 == componentType) {
                                    // For type 1, dataList is an array of modules. When it is
                                    // missing, the component is still added with no list data.
                                    JSONArray dataList = component.optJSONArray("dataList");
                                    if (dataList != null) {
                                        ArrayList modules = new ArrayList();
                                        for (int j = 0; j < dataList.length(); j++) {
                                            JSONObject moduleObject = dataList.optJSONObject(j);
                                            ModuleModel moduleModel = new ModuleModel();
                                            moduleModel.setId(moduleObject.optInt("id"));
                                            moduleModel.setName(moduleObject.optString("name"));
                                            moduleModel.setImage(moduleObject.optString("image"));
                                            moduleModel.setMark(moduleObject.optString("mark"));
                                            moduleModel.setUrl(moduleObject.optString("url"));
                                            modules.add(moduleModel);
                                        }
                                        hostBaseModel.setListData(modules);
                                    }
                                    items.add(hostBaseModel);
                                } else if (3 == componentType) {
                                    // Type 3 takes its heading and page_size from the first
                                    // detailList entry only. An empty detailList returns null
                                    // here, so those stay unset.
                                    JSONArray detailList = component.optJSONArray("detailList");
                                    if (detailList != null && detailList.optJSONObject(0) != null) {
                                        JSONObject detail = detailList.optJSONObject(0);
                                        hostBaseModel.setTitle(detail.optString("title"));
                                        hostBaseModel.setPageSize(detail.optInt("page_size"));
                                    }
                                    // Here dataList is an object, and its records array holds the
                                    // doctors. A missing records array gives an empty doctor list,
                                    // not a null one.
                                    JSONObject dataList = component.optJSONObject("dataList");
                                    if (dataList != null) {
                                        JSONArray records = dataList.optJSONArray("records");
                                        ArrayList doctors = new ArrayList();
                                        for (int j = 0; records != null && j < records.length(); j++) {
                                            JSONObject doctorObject = records.optJSONObject(j);
                                            DoctorModel doctorModel = new DoctorModel();
                                            doctorModel.id = doctorObject.optInt("id");
                                            doctorModel.userName = doctorObject.optString("user_name");
                                            doctorModel.userIcon = doctorObject.optString("user_icon");
                                            doctorModel.deptName = doctorObject.optString("dept_name");
                                            doctorModel.hospitalName = doctorObject.optString("hospital_name");
                                            doctorModel.labelNames = doctorObject.optString("label_names");
                                            doctorModel.skills = doctorObject.optString("skills");
                                            doctors.add(doctorModel);
                                        }
                                        hostBaseModel.setListData(doctors);
                                    }
                                    items.add(hostBaseModel);
                                } else if (7 == componentType) {
                                    // Type 7 uses other keys for the same ModuleModel fields:
                                    // title becomes the name and image_url becomes the image. No
                                    // id is read.
                                    JSONArray dataList = component.optJSONArray("dataList");
                                    if (dataList != null) {
                                        ArrayList modules = new ArrayList();
                                        for (int j = 0; j < dataList.length(); j++) {
                                            JSONObject moduleObject = dataList.optJSONObject(j);
                                            ModuleModel moduleModel = new ModuleModel();
                                            moduleModel.setName(moduleObject.optString("title"));
                                            moduleModel.setImage(moduleObject.optString("image_url"));
                                            moduleModel.setUrl(moduleObject.optString("url"));
                                            moduleModel.setMark(moduleObject.optString("mark"));
                                            modules.add(moduleModel);
                                        }
                                        hostBaseModel.setListData(modules);
                                    }
                                    items.add(hostBaseModel);
                                } else if (5 == componentType) {
                                    // Type 5 entries fill only the image, url and mark, using
                                    // pic_url and redirect_url. Name and id are not set.
                                    JSONArray dataList = component.optJSONArray("dataList");
                                    if (dataList != null) {
                                        ArrayList modules = new ArrayList();
                                        for (int j = 0; j < dataList.length(); j++) {
                                            JSONObject moduleObject = dataList.optJSONObject(j);
                                            ModuleModel moduleModel = new ModuleModel();
                                            moduleModel.setImage(moduleObject.optString("pic_url"));
                                            moduleModel.setUrl(moduleObject.optString("redirect_url"));
                                            moduleModel.setMark(moduleObject.optString("mark"));
                                            modules.add(moduleModel);
                                        }
                                        hostBaseModel.setListData(modules);
                                    }
                                    items.add(hostBaseModel);
                                } else if (6 == componentType) {
                                    // Type 6 is added as a bare shown item with no title or data.
                                    items.add(hostBaseModel);
                                } else if (9 == componentType) {
                                    // Type 9 reads its heading from the first detailList entry and
                                    // its merchants from dataList.records, as type 3 does.
                                    JSONArray detailList = component.optJSONArray("detailList");
                                    if (detailList != null && detailList.optJSONObject(0) != null) {
                                        hostBaseModel.setTitle(detailList.optJSONObject(0).optString("title"));
                                    }
                                    JSONObject dataList = component.optJSONObject("dataList");
                                    if (dataList != null) {
                                        JSONArray records = dataList.optJSONArray("records");
                                        ArrayList merchants = new ArrayList();
                                        for (int j = 0; records != null && j < records.length(); j++) {
                                            JSONObject merchantObject = records.optJSONObject(j);
                                            MerchantModel merchantModel = new MerchantModel();
                                            merchantModel.setId(merchantObject.optInt("id"));
                                            merchantModel.setName(merchantObject.optString("name"));
                                            merchantModel.setAddress(merchantObject.optString("address"));
                                            // Only an is_brand of exactly 1 marks a brand. A
                                            // missing key reads as 0 and gives false.
                                            merchantModel.setBrand(merchantObject.optInt("is_brand") == 1);
                                            // A missing comment_score becomes -1, so a score of
                                            // -1f marks "no score", not a real rating.
                                            merchantModel.setScore((float) merchantObject.optDouble("comment_score", -1.0d));
                                            JSONArray picList = merchantObject.optJSONArray("pic_list");
                                            // Without pic_list, the merchant's images are never
                                            // set. An empty pic_list sets an empty list instead.
                                            if (picList != null) {
                                                ArrayList<String> images = new ArrayList<>();
                                                for (int k = 0; k < picList.length(); k++) {
                                                    images.add(picList.optString(k));
                                                }
                                                merchantModel.setImages(images);
                                            }
                                            merchants.add(merchantModel);
                                        }
                                        hostBaseModel.setListData(merchants);
                                    }
                                    items.add(hostBaseModel);
                                } else if (10 == componentType) {
                                    // Type 10 holds one hospital object. It goes into setData, not
                                    // into the list data that the other types use.
                                    JSONObject hospitalObject = component.optJSONObject("dataList");
                                    if (hospitalObject != null) {
                                        HostHospitalModel hostHospitalModel = new HostHospitalModel();
                                        hostHospitalModel.setId(hospitalObject.optInt("hospital_id"));
                                        hostHospitalModel.setName(hospitalObject.optString("hospital_name"));
                                        hostHospitalModel.setLogo(hospitalObject.optString("hospital_logo"));
                                        hostBaseModel.setData(hostHospitalModel);
                                    }
                                    items.add(hostBaseModel);
                                } else if (11 == componentType) {
                                    // Unlike types 3, 9 and 12, type 11 reads its title directly
                                    // from the component.
                                    hostBaseModel.setTitle(component.optString("title"));
                                    JSONObject dataList = component.optJSONObject("dataList");
                                    // -1 means no specific hospital
                                    int hospitalId = -1;
                                    // A total_switch of 1, or a missing dataList, keeps hospitalId
                                    // at -1. Any other switch value takes hospital_id, which reads
                                    // as 0 when absent. For example,
                                    // {"total_switch":0,"hospital_id":12} gives 12 to every school
                                    // entry.
                                    if (dataList != null && dataList.optInt("total_switch") != 1) {
                                        hospitalId = dataList.optInt("hospital_id");
                                    }
                                    JSONArray detailList = component.optJSONArray("detailList");
                                    if (detailList != null) {
                                        ArrayList schools = new ArrayList();
                                        // Every school entry gets the same hospitalId worked out
                                        // above, together with its own pic and url.
                                        for (int j = 0; j < detailList.length(); j++) {
                                            JSONObject schoolObject = detailList.optJSONObject(j);
                                            PregnantSchoolModel pregnantSchoolModel = new PregnantSchoolModel();
                                            pregnantSchoolModel.setImage(schoolObject.optString("pic"));
                                            pregnantSchoolModel.setUrl(schoolObject.optString("url"));
                                            pregnantSchoolModel.setHospitalId(hospitalId);
                                            schools.add(pregnantSchoolModel);
                                        }
                                        hostBaseModel.setListData(schools);
                                    }
                                    items.add(hostBaseModel);
                                } else if (12 == componentType) {
                                    // Type 12 builds modules with the same keys as type 1. It
                                    // takes them from dataList.records, not from a top-level
                                    // array, and its title comes from the first detailList entry.
                                    JSONArray detailList = component.optJSONArray("detailList");
                                    if (detailList != null && detailList.optJSONObject(0) != null) {
                                        hostBaseModel.setTitle(detailList.optJSONObject(0).optString("title"));
                                    }
                                    JSONObject dataList = component.optJSONObject("dataList");
                                    if (dataList != null) {
                                        JSONArray records = dataList.optJSONArray("records");
                                        ArrayList modules = new ArrayList();
                                        for (int j = 0; records != null && j < records.length(); j++) {
                                            JSONObject moduleObject = records.optJSONObject(j);
                                            ModuleModel moduleModel = new ModuleModel();
                                            moduleModel.setId(moduleObject.optInt("id"));
                                            moduleModel.setName(moduleObject.optString("name"));
                                            moduleModel.setImage(moduleObject.optString("image"));
                                            moduleModel.setMark(moduleObject.optString("mark"));
                                            moduleModel.setUrl(moduleObject.optString("url"));
                                            modules.add(moduleModel);
                                        }
                                        hostBaseModel.setListData(modules);
                                    }
                                    items.add(hostBaseModel);
                                }
                            }
                        }
                        // The adapter's contents are replaced as a whole, so items hidden or
                        // dropped in this reply disappear from the screen.
                        HostFragment.this.hostAdapter.reset(items);
                    }
                    if (HostFragment.this.refreshLayout == null) {
                        return;
                    }
                    // The refresh finishes as successful even when the list was missing and
                    // nothing was reset.
                    HostFragment.this.refreshLayout.finishRefresh();
                } catch (JSONException unused) {
                    // A reply that cannot be parsed is reported with the generic time_out text and
                    // ends the refresh as failed.
                    DialogUtils.showToast(HostFragment.this.getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    if (HostFragment.this.refreshLayout == null) {
                        return;
                    }
                    HostFragment.this.refreshLayout.finishRefresh(false);
                } finally {
                    // This runs after every return in the try block, so the dialog opened by
                    // requestIndex(true) is always closed.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable th, String str) {
                // A network failure closes the dialog here, because the finally block above only
                // covers onSuccess.
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(HostFragment.this.getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                if (HostFragment.this.refreshLayout == null) {
                    return;
                }
                HostFragment.this.refreshLayout.finishRefresh(false);
            }
        }, new RequestParams(list).toString(), true);
    }

    /**
     * Loads the index for the stored city code and tag. showLoading only controls the loading
     * dialog; pull-to-refresh and a city change pass false.
     */
    private void requestIndex(boolean showLoading) {
        // Only firstInit and the permission result pass true. All other reloads rely on the
        // pull-to-refresh spinner or show no indicator.
        if (showLoading) {
            DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        }
        // The list is final so the location callback can append to it before sending.
        final List<HttpParam> list = new ArrayList<>();
        // city_code is read from CitySelection right now. A city stored later by requestCurCity
        // only affects later requests.
        if (!TextUtils.isEmpty(CitySelection.getInstance().cityCode)) {
            list.add(new HttpParam("city_code", CitySelection.getInstance().cityCode));
        }
        list.add(new HttpParam("tag", this.tag));
        // With location permission, the request is sent from inside the location callback, so it
        // waits for a position. A failed or null location still sends the request, just without
        // user_latitude and user_longitude.
        if (AppUtils.hasPermissions(getContext(), new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})) {
            // Add the user's position when available, then request either way
            AppUtils.startLocation(getContext(), new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    if (aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                        list.add(new HttpParam("user_latitude", Double.valueOf(aMapLocation.getLatitude())));
                        list.add(new HttpParam("user_longitude", Double.valueOf(aMapLocation.getLongitude())));
                    }
                    HostFragment.this.requestHost(list);
                }
            });
        } else {
            // Without location permission, the request goes out at once with only the city code
            // and tag.
            requestHost(list);
        }
    }

    @Override
    public void firstInit() {
        // Both calls start together. The index request does not wait for the city lookup, so it
        // uses the city already stored.
        requestCurCity();
        requestIndex(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE_SELECT_CITY is the request code used by onSelectCity. The city items are
        // redrawn first, then the index is reloaded for the new city code without a dialog.
        if (requestCode == MainActivity.REQUEST_CODE_SELECT_CITY) {
            // A cancelled city picker leaves the list and the stored city as they are.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // When no view has been built yet, there is nothing to redraw or reload.
            if (this.hostAdapter == null) {
                return;
            }
            for (int i = 0; i < this.hostAdapter.getItemCount(); i++) {
                if (this.hostAdapter.getItemViewType(i) == 8) {
                    this.hostAdapter.notifyItemChanged(i);
                }
            }
            requestIndex(false);
        } else if (requestCode == 21) {
            // Request code 21 repeats the full first load, with the city lookup and a dialog, but
            // only when isFirst is false.
            if (this.isFirst) {
                return;
            }
            firstInit();
        } else if (requestCode == MainActivity.REQUEST_CODE_SELECT_ACCOMPANY_HOSPITAL && resultCode == Activity.RESULT_OK) {
            // The chosen hospital comes back as a parcelable under "intent_hospital_model", and
            // its id opens the accompany screen.
            HospitalModel hospitalModel = (HospitalModel) data.getParcelableExtra("intent_hospital_model");
            AccompanyActivity.launch(getContext(), hospitalModel.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflated view is kept and returned again on later calls, so the listeners, adapter
        // and layout manager are attached only once per fragment instance.
        if (this.rootView == null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_host, viewGroup, false);
            TitleBar titleBar = (TitleBar) this.rootView.findViewById(R.id.title_bar);
            this.titleBar = titleBar;
            // The title must be set through setTag before this point to show. Otherwise
            // onViewStateRestored supplies it after a restore.
            titleBar.setTitleText(this.title);
            this.refreshLayout = (RefreshLayout) this.rootView.findViewById(R.id.refreshLayout);
            this.refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    // Pull-to-refresh reloads without the dialog. requestHost's handlers call
                    // finishRefresh to stop the spinner.
                    HostFragment.this.requestIndex(false);
                }
            });
            this.rvHost = (RecyclerView) this.rootView.findViewById(R.id.rvHost);
            Context context = getContext();
            HostAdapter hostAdapter = new HostAdapter(context);
            this.hostAdapter = hostAdapter;
            hostAdapter.setOnMoreItemClickedListener(new HostAdapter.OnMoreItemClickedListener() {
                @Override
                public void onSelectAccompanyHospital() {
                    // Both handlers below close this dialog, on failure and on every success path.
                    DialogUtils.showLoadingDialog(HostFragment.this.getContext(), R.string.waiting);
                    ApiClient.send(ApiUrls.accompanyHospitalUserBindingUrl, new MainLooperHandler() {
                        @Override
                        public void onFailure(Throwable th, String str) {
                            DialogUtils.cancelLoadingDialog();
                            DialogUtils.showToast(HostFragment.this.getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onSuccess(String str) {
                            try {
                                JSONObject lenientJsonObject = new LenientJsonObject(str);
                                if (lenientJsonObject.optBoolean("success")) {
                                    JSONObject data = lenientJsonObject.optJSONObject("data");
                                    if (data != null) {
                                        // The bound hospital id is stored in the static
                                        // MainActivity.hospitalId, which other code can read. A
                                        // reply without hospital_id stores 0, which opens the
                                        // accompany screen with 0 and, not being -1, skips the
                                        // picker.
                                        MainActivity.hospitalId = data.optInt("hospital_id");
                                        AccompanyActivity.launch(HostFragment.this.getContext(), MainActivity.hospitalId);
                                    }
                                }
                            } catch (JSONException unused) {
                                DialogUtils.cancelLoadingDialog();
                                // After a parse error, the picker opens only when no hospital id
                                // has been stored yet.
                                if (MainActivity.hospitalId != -1) {
                                    return;
                                }
                                SelectHospitalActivity.launch(HostFragment.this.getActivity(), SelectHospitalActivity.HOSPITAL_TYPE_ACCOMPANY, MainActivity.REQUEST_CODE_SELECT_ACCOMPANY_HOSPITAL);
                                return;
                            } catch (Throwable th) {
                                DialogUtils.cancelLoadingDialog();
                                // This path runs for any other error. It closes the dialog and may
                                // open the picker before the error is rethrown.
                                if (MainActivity.hospitalId == -1) {
                                    SelectHospitalActivity.launch(HostFragment.this.getActivity(), SelectHospitalActivity.HOSPITAL_TYPE_ACCOMPANY, MainActivity.REQUEST_CODE_SELECT_ACCOMPANY_HOSPITAL);
                                }
                                throw th;
                            }
                            // This is reached when success is false, when data is missing, or
                            // after a successful launch. Only a hospitalId still at -1 goes on to
                            // the picker.
                            DialogUtils.cancelLoadingDialog();
                            // No bound hospital yet: let the user pick one
                            if (MainActivity.hospitalId != -1) {
                                return;
                            }
                            // The picker returns with REQUEST_CODE_SELECT_ACCOMPANY_HOSPITAL, which
                            // onActivityResult turns into an accompany launch. A hospital id left
                            // from an earlier binding also skips the picker.
                            SelectHospitalActivity.launch(HostFragment.this.getActivity(), SelectHospitalActivity.HOSPITAL_TYPE_ACCOMPANY, MainActivity.REQUEST_CODE_SELECT_ACCOMPANY_HOSPITAL);
                        }
                    }, new RequestParams().toString(), true);
                }

                @Override
                public void onSelectCity() {
                    // The picker is started from the host activity with REQUEST_CODE_SELECT_CITY,
                    // the code that onActivityResult matches to redraw and reload.
                    BaseActivity.launch(HostFragment.this.getActivity(), SelectCityActivity.class, MainActivity.REQUEST_CODE_SELECT_CITY);
                }

                @Override
                public void onSwitchFragment(String str) {
                    ((MainActivity) HostFragment.this.getActivity()).setCurrentItem(str);
                }
            });
            this.rvHost.setAdapter(this.hostAdapter);
            // Vertical orientation, not reversed.
            this.rvHost.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            return this.rootView;
        }
        return this.rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only PERMISSION_CODE_LOCATION is handled here.
        if (requestCode != MainActivity.PERMISSION_CODE_LOCATION) {
            return;
        }
        int length = grantResults.length;
        int i = 0;
        // All results must be PERMISSION_GRANTED. An empty result array counts as all granted.
        while (true) {
            if (i >= length) {
                allGranted = true;
                break;
            } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            } else {
                i++;
            }
        }
        // A denied permission leaves the list as it is. A full grant reloads with a dialog, but
        // only when isFirst is false, so the location can now be included.
        if (!allGranted || this.isFirst) {
            return;
        }
        requestIndex(true);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys must match those read in onViewStateRestored, or the title and tag are lost
        // after recreation.
        bundle.putString("title", this.title);
        bundle.putString("tag", this.tag);
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        // On a first creation the bundle is null, and the values from setTag stay in place.
        if (bundle != null) {
            this.title = bundle.getString("title");
            this.tag = bundle.getString("tag");
            // The title bar exists only once onCreateView has run. Before that, the restored title
            // is applied when the view is built.
            if (this.titleBar != null) {
                this.titleBar.setTitleText(this.title);
            }
        }
    }

    /**
     * Must be called before the view is created for the title to show, and before any load for the
     * tag to be sent. The values are kept across recreation through the saved state.
     */
    public void setTag(String title, String tag) {
        this.title = title;
        this.tag = tag;
    }
}

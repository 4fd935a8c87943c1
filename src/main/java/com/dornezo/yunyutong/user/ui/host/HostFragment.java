package com.dornezo.yunyutong.user.ui.host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class HostFragment extends BaseFragment {
    private HostAdapter hostAdapter;
    private RefreshLayout refreshLayout;
    private View rootView;
    private RecyclerView rvHost;
    private String tag;
    private String title;
    private TitleBar titleBar;

    /**
     * Looks up the city for the device position and stores it in CitySelection. Without location
     * permission it returns at once and the stored city is left as it is. Nothing here reloads the
     * index, so a city found here only affects later requestIndex calls and the city item's
     * display.
     */
    private void requestCurCity() {
        if (!AppUtils.hasPermissions(getContext(), new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})) {
            return;
        }
        AppUtils.startLocation(getContext(), new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation == null) {
                    return;
                }
                // An error code of 0 is the AMap success value. Any other code means the
                // coordinates are not usable, so no lookup is sent.
                if (aMapLocation.getErrorCode() != 0) {
                    return;
                }
                ApiClient.send(ApiUrls.areaLocationQueryUrl, new MainLooperHandler() {
                    @Override
                    public void onSuccess(String str) {
                        try {
                            JSONObject optJSONObject;
                            JSONObject lenientJsonObject = new LenientJsonObject(str);
                            // The city is stored only when success is true and a data object is
                            // present. A failed lookup or an unparsable body leaves the previous
                            // city and code in place.
                            if (lenientJsonObject.optBoolean("success") && (optJSONObject = lenientJsonObject.optJSONObject("data")) != null) {
                                CitySelection e = CitySelection.getInstance();
                                e.setCityName(optJSONObject.optString("city"));
                                e.setCityCode(optJSONObject.optString("city_code"));
                                if (HostFragment.this.hostAdapter.getItemCount() <= 0) {
                                    return;
                                }
                                // Refresh the city item so it shows the located city
                                for (int i = 0; i < HostFragment.this.hostAdapter.getItemCount(); i++) {
                                    if (HostFragment.this.hostAdapter.getItemViewType(i) == 8) {
                                        HostFragment.this.hostAdapter.notifyItemChanged(i);
                                    }
                                }
                            }
                        } catch (JSONException unused) {
                        }
                    }

                    @Override
                    public void onFailure(Throwable th, String str) {
                    }
                }, new RequestParams(new HttpParam[]{new HttpParam("latitude", Double.valueOf(aMapLocation.getLatitude())), new HttpParam("longitude", Double.valueOf(aMapLocation.getLongitude()))}).toString(), true);
            }
        });
    }

    /**
     * Builds the home page from the component list and replaces the adapter contents with it.
     * Every path ends the refresh: finishRefresh() on success and finishRefresh(false) on failure.
     * The finally block closes the loading dialog even on the early returns.
     */
    private void requestHost(List<HttpParam> list) {
        ApiClient.send(ApiUrls.componentV3IndexInfoUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String str) {
                try {
                    JSONObject lenientJsonObject = new LenientJsonObject(str);
                    // On a failure reply the server's msg is shown if present, otherwise the
                    // generic time_out text.
                    if (!lenientJsonObject.optBoolean("success")) {
                        if (HostFragment.this.refreshLayout != null) {
                            HostFragment.this.refreshLayout.finishRefresh(false);
                        }
                        if (AppUtils.isEmptyOrNull(lenientJsonObject.optString("msg"))) {
                            DialogUtils.showToast(HostFragment.this.getContext(), R.string.time_out, 0);
                            return;
                        } else {
                            DialogUtils.showToast(HostFragment.this.getContext(), lenientJsonObject.optString("msg"), 0);
                            return;
                        }
                    }
                    JSONObject optJSONObject = lenientJsonObject.optJSONObject("data");
                    JSONArray optJSONArray = optJSONObject != null ? optJSONObject.optJSONArray("list") : null;
                    // The adapter is reset only when data.list exists. A successful reply without
                    // it keeps the old items but still ends the refresh as successful.
                    if (optJSONArray != null) {
                        ArrayList arrayList = new ArrayList();
                        for (int i = 0; i < optJSONArray.length(); i++) {
                            JSONObject optJSONObject2 = optJSONArray.optJSONObject(i);
                            // Items keep the server's order. Component types not matched below are
                            // dropped.
                            int optInt = optJSONObject2.optInt("component_type");
                            HostBaseModel hostBaseModel = new HostBaseModel();
                            hostBaseModel.setComponentType(optInt);
                            // A component is shown only when enabled and not of use type 1
                            boolean z = false;
                            // use_type defaults to 1 when missing, so a component without it is
                            // hidden. For example, show_status 1 with use_type 2 is shown, while
                            // show_status 1 with no use_type is not.
                            if (optJSONObject2.optInt("show_status") == 1 && optJSONObject2.optInt("use_type", 1) != 1) {
                                z = true;
                            }
                            hostBaseModel.setShow(z);
                            if (hostBaseModel.isShow()) {
                                // Type 8 carries no payload and is added so its place in the list
                                // is kept. Its view type is also 8, which is what the city refresh
                                // loops search for.
                                if (8 == optInt) {
                                    arrayList.add(hostBaseModel);
                                } else if (1 == optInt) {
                                    // Types 1, 7 and 5 read dataList as an array. They all fill
                                    // ModuleModel, but each type uses different JSON keys for it.
                                    JSONArray optJSONArray2 = optJSONObject2.optJSONArray("dataList");
                                    if (optJSONArray2 != null) {
                                        ArrayList arrayList2 = new ArrayList();
                                        for (int i3 = 0; i3 < optJSONArray2.length(); i3++) {
                                            JSONObject optJSONObject3 = optJSONArray2.optJSONObject(i3);
                                            ModuleModel moduleModel = new ModuleModel();
                                            moduleModel.setId(optJSONObject3.optInt("id"));
                                            moduleModel.setName(optJSONObject3.optString("name"));
                                            moduleModel.setImage(optJSONObject3.optString("image"));
                                            moduleModel.setMark(optJSONObject3.optString("mark"));
                                            moduleModel.setUrl(optJSONObject3.optString("url"));
                                            arrayList2.add(moduleModel);
                                        }
                                        hostBaseModel.setListData(arrayList2);
                                    }
                                    arrayList.add(hostBaseModel);
                                } else if (3 == optInt) {
                                    // Types 3, 9 and 12 read dataList as an object with a records
                                    // array. The section title and, for type 3, page_size come
                                    // from the first detailList entry.
                                    JSONArray optJSONArray3 = optJSONObject2.optJSONArray("detailList");
                                    if (optJSONArray3 != null && optJSONArray3.optJSONObject(0) != null) {
                                        JSONObject optJSONObject4 = optJSONArray3.optJSONObject(0);
                                        hostBaseModel.setTitle(optJSONObject4.optString("title"));
                                        hostBaseModel.setPageSize(optJSONObject4.optInt("page_size"));
                                    }
                                    JSONObject optJSONObject5 = optJSONObject2.optJSONObject("dataList");
                                    if (optJSONObject5 != null) {
                                        JSONArray optJSONArray4 = optJSONObject5.optJSONArray("records");
                                        ArrayList arrayList3 = new ArrayList();
                                        for (int i4 = 0; optJSONArray4 != null && i4 < optJSONArray4.length(); i4++) {
                                            JSONObject optJSONObject6 = optJSONArray4.optJSONObject(i4);
                                            DoctorModel doctorModel = new DoctorModel();
                                            doctorModel.id = optJSONObject6.optInt("id");
                                            doctorModel.userName = optJSONObject6.optString("user_name");
                                            doctorModel.userIcon = optJSONObject6.optString("user_icon");
                                            doctorModel.deptName = optJSONObject6.optString("dept_name");
                                            doctorModel.hospitalName = optJSONObject6.optString("hospital_name");
                                            doctorModel.labelNames = optJSONObject6.optString("label_names");
                                            doctorModel.skills = optJSONObject6.optString("skills");
                                            arrayList3.add(doctorModel);
                                        }
                                        hostBaseModel.setListData(arrayList3);
                                    }
                                    arrayList.add(hostBaseModel);
                                } else if (7 == optInt) {
                                    JSONArray optJSONArray5 = optJSONObject2.optJSONArray("dataList");
                                    if (optJSONArray5 != null) {
                                        ArrayList arrayList4 = new ArrayList();
                                        for (int i5 = 0; i5 < optJSONArray5.length(); i5++) {
                                            JSONObject optJSONObject7 = optJSONArray5.optJSONObject(i5);
                                            ModuleModel moduleModel2 = new ModuleModel();
                                            moduleModel2.setName(optJSONObject7.optString("title"));
                                            moduleModel2.setImage(optJSONObject7.optString("image_url"));
                                            moduleModel2.setUrl(optJSONObject7.optString("url"));
                                            moduleModel2.setMark(optJSONObject7.optString("mark"));
                                            arrayList4.add(moduleModel2);
                                        }
                                        hostBaseModel.setListData(arrayList4);
                                    }
                                    arrayList.add(hostBaseModel);
                                } else if (5 == optInt) {
                                    JSONArray optJSONArray6 = optJSONObject2.optJSONArray("dataList");
                                    if (optJSONArray6 != null) {
                                        ArrayList arrayList5 = new ArrayList();
                                        for (int i6 = 0; i6 < optJSONArray6.length(); i6++) {
                                            JSONObject optJSONObject8 = optJSONArray6.optJSONObject(i6);
                                            ModuleModel moduleModel3 = new ModuleModel();
                                            moduleModel3.setImage(optJSONObject8.optString("pic_url"));
                                            moduleModel3.setUrl(optJSONObject8.optString("redirect_url"));
                                            moduleModel3.setMark(optJSONObject8.optString("mark"));
                                            arrayList5.add(moduleModel3);
                                        }
                                        hostBaseModel.setListData(arrayList5);
                                    }
                                    arrayList.add(hostBaseModel);
                                } else if (6 == optInt) {
                                    // Type 6 has no payload; it is added only so its section
                                    // appears.
                                    arrayList.add(hostBaseModel);
                                } else if (9 == optInt) {
                                    JSONArray optJSONArray7 = optJSONObject2.optJSONArray("detailList");
                                    if (optJSONArray7 != null && optJSONArray7.optJSONObject(0) != null) {
                                        hostBaseModel.setTitle(optJSONArray7.optJSONObject(0).optString("title"));
                                    }
                                    JSONObject optJSONObject9 = optJSONObject2.optJSONObject("dataList");
                                    if (optJSONObject9 != null) {
                                        JSONArray optJSONArray8 = optJSONObject9.optJSONArray("records");
                                        ArrayList arrayList6 = new ArrayList();
                                        for (int i7 = 0; optJSONArray8 != null && i7 < optJSONArray8.length(); i7++) {
                                            JSONObject optJSONObject10 = optJSONArray8.optJSONObject(i7);
                                            MerchantModel merchantModel = new MerchantModel();
                                            merchantModel.setId(optJSONObject10.optInt("id"));
                                            merchantModel.setName(optJSONObject10.optString("name"));
                                            merchantModel.setAddress(optJSONObject10.optString("address"));
                                            merchantModel.setBrand(optJSONObject10.optInt("is_brand") == 1);
                                            // A missing comment_score becomes -1, so a merchant
                                            // without a score can be told apart from a score of 0.
                                            merchantModel.setScore((float) optJSONObject10.optDouble("comment_score", -1.0d));
                                            JSONArray optJSONArray9 = optJSONObject10.optJSONArray("pic_list");
                                            if (optJSONArray9 != null) {
                                                ArrayList<String> arrayList7 = new ArrayList<>();
                                                for (int i8 = 0; i8 < optJSONArray9.length(); i8++) {
                                                    arrayList7.add(optJSONArray9.optString(i8));
                                                }
                                                merchantModel.setImages(arrayList7);
                                            }
                                            arrayList6.add(merchantModel);
                                        }
                                        hostBaseModel.setListData(arrayList6);
                                    }
                                    arrayList.add(hostBaseModel);
                                } else if (10 == optInt) {
                                    // Type 10 reads dataList as one hospital object rather than a
                                    // list. The item is still added when that object is missing,
                                    // with no data set.
                                    JSONObject hospitalObject = optJSONObject2.optJSONObject("dataList");
                                    if (hospitalObject != null) {
                                        HostHospitalModel hostHospitalModel = new HostHospitalModel();
                                        hostHospitalModel.setId(hospitalObject.optInt("hospital_id"));
                                        hostHospitalModel.setName(hospitalObject.optString("hospital_name"));
                                        hostHospitalModel.setLogo(hospitalObject.optString("hospital_logo"));
                                        hostBaseModel.setData(hostHospitalModel);
                                    }
                                    arrayList.add(hostBaseModel);
                                } else if (11 == optInt) {
                                    hostBaseModel.setTitle(optJSONObject2.optString("title"));
                                    JSONObject optJSONObject11 = optJSONObject2.optJSONObject("dataList");
                                    // -1 means no specific hospital
                                    int hospitalId = -1;
                                    // With total_switch 1, or no dataList at all, the id stays -1.
                                    // Otherwise hospital_id is used, for example 12 when
                                    // total_switch is 0 and hospital_id is 12. Every school entry
                                    // of this component gets the same id.
                                    if (optJSONObject11 != null && optJSONObject11.optInt("total_switch") != 1) {
                                        hospitalId = optJSONObject11.optInt("hospital_id");
                                    }
                                    JSONArray optJSONArray10 = optJSONObject2.optJSONArray("detailList");
                                    if (optJSONArray10 != null) {
                                        ArrayList arrayList8 = new ArrayList();
                                        for (int i9 = 0; i9 < optJSONArray10.length(); i9++) {
                                            JSONObject optJSONObject12 = optJSONArray10.optJSONObject(i9);
                                            PregnantSchoolModel pregnantSchoolModel = new PregnantSchoolModel();
                                            pregnantSchoolModel.setImage(optJSONObject12.optString("pic"));
                                            pregnantSchoolModel.setUrl(optJSONObject12.optString("url"));
                                            pregnantSchoolModel.setHospitalId(hospitalId);
                                            arrayList8.add(pregnantSchoolModel);
                                        }
                                        hostBaseModel.setListData(arrayList8);
                                    }
                                    arrayList.add(hostBaseModel);
                                } else if (12 == optInt) {
                                    JSONArray optJSONArray11 = optJSONObject2.optJSONArray("detailList");
                                    if (optJSONArray11 != null && optJSONArray11.optJSONObject(0) != null) {
                                        hostBaseModel.setTitle(optJSONArray11.optJSONObject(0).optString("title"));
                                    }
                                    JSONObject optJSONObject13 = optJSONObject2.optJSONObject("dataList");
                                    if (optJSONObject13 != null) {
                                        JSONArray optJSONArray12 = optJSONObject13.optJSONArray("records");
                                        ArrayList arrayList9 = new ArrayList();
                                        for (int i10 = 0; optJSONArray12 != null && i10 < optJSONArray12.length(); i10++) {
                                            JSONObject optJSONObject14 = optJSONArray12.optJSONObject(i10);
                                            ModuleModel moduleModel4 = new ModuleModel();
                                            moduleModel4.setId(optJSONObject14.optInt("id"));
                                            moduleModel4.setName(optJSONObject14.optString("name"));
                                            moduleModel4.setImage(optJSONObject14.optString("image"));
                                            moduleModel4.setMark(optJSONObject14.optString("mark"));
                                            moduleModel4.setUrl(optJSONObject14.optString("url"));
                                            arrayList9.add(moduleModel4);
                                        }
                                        hostBaseModel.setListData(arrayList9);
                                    }
                                    arrayList.add(hostBaseModel);
                                }
                            }
                        }
                        // Replaces all items at once, so sections dropped by the server disappear
                        // on refresh.
                        HostFragment.this.hostAdapter.reset(arrayList);
                    }
                    if (HostFragment.this.refreshLayout == null) {
                        return;
                    }
                    HostFragment.this.refreshLayout.finishRefresh();
                } catch (JSONException unused) {
                    DialogUtils.showToast(HostFragment.this.getContext(), R.string.time_out, 0);
                    if (HostFragment.this.refreshLayout == null) {
                        return;
                    }
                    HostFragment.this.refreshLayout.finishRefresh(false);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable th, String str) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(HostFragment.this.getContext(), R.string.time_out, 0);
                if (HostFragment.this.refreshLayout == null) {
                    return;
                }
                HostFragment.this.refreshLayout.finishRefresh(false);
            }
        }, new RequestParams(list).toString(), true);
    }

    /**
     * Loads the index for the stored city code and tag. z only controls the loading dialog;
     * pull-to-refresh and a city change pass false.
     */
    private void requestIndex(boolean z) {
        if (z) {
            DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        }
        ArrayList<HttpParam> arrayList = new ArrayList<>();
        // This is the same list under a final name so the location callback can append to it
        // before sending.
        final List<HttpParam> list = arrayList;
        if (!TextUtils.isEmpty((String) CitySelection.getInstance().cityCode)) {
            list.add(new HttpParam("city_code", (String) CitySelection.getInstance().cityCode));
        }
        list.add(new HttpParam("tag", this.tag));
        // With permission, the request is sent only from inside the location callback, after any
        // coordinates have been added. Without permission it is sent at once without coordinates.
        if (AppUtils.hasPermissions(getContext(), new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})) {
            // Add the user's position when available, then request either way
            AppUtils.startLocation(getContext(), new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                        list.add(new HttpParam("user_latitude", Double.valueOf(aMapLocation.getLatitude())));
                        list.add(new HttpParam("user_longitude", Double.valueOf(aMapLocation.getLongitude())));
                    }
                    HostFragment.this.requestHost(list);
                }
            });
        } else {
            requestHost(list);
        }
    }

    @Override
    public void firstInit() {
        requestCurCity();
        requestIndex(true);
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // 34 is the request code used by onSelectCity, and -1 is RESULT_OK. The city items are
        // redrawn first, then the index is reloaded for the new city code without a dialog.
        if (i == 34) {
            if (i2 != -1) {
                return;
            }
            if (this.hostAdapter == null) {
                return;
            }
            for (int i3 = 0; i3 < this.hostAdapter.getItemCount(); i3++) {
                if (this.hostAdapter.getItemViewType(i3) == 8) {
                    this.hostAdapter.notifyItemChanged(i3);
                }
            }
            requestIndex(false);
        } else if (i == 21) {
            // Runs firstInit on this result unless isFirst is set.
            if (this.isFirst) {
                return;
            }
            firstInit();
        } else if (i == 50 && i2 == -1) {
            HospitalModel hospitalModel = (HospitalModel) intent.getParcelableExtra("intent_hospital_model");
            AccompanyActivity.launch(getContext(), hospitalModel.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflated view is cached, so a second onCreateView returns the same view, adapter and
        // loaded items without reloading.
        View view = this.rootView;
        if (view == null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_host, viewGroup, false);
            TitleBar titleBar = (TitleBar) this.rootView.findViewById(R.id.title_bar);
            this.titleBar = titleBar;
            // The title is read only on this first inflation, so setTag must run before the view
            // is created for the title to show.
            titleBar.setTitleText(this.title);
            this.refreshLayout = (RefreshLayout) this.rootView.findViewById(R.id.refreshLayout);
            this.refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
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
                    DialogUtils.showLoadingDialog(HostFragment.this.getContext(), R.string.waiting);
                    // Looks up the user's bound accompany hospital. On success with data, its id
                    // is stored in MainActivity.hospitalId and the accompany screen opens.
                    ApiClient.send(ApiUrls.accompanyHospitalUserBindingUrl, new MainLooperHandler() {
                        @Override
                        public void onFailure(Throwable th, String str) {
                            DialogUtils.cancelLoadingDialog();
                            DialogUtils.showToast(HostFragment.this.getContext(), R.string.time_out, 0);
                        }

                        @Override
                        public void onSuccess(String str) {
                            try {
                                JSONObject lenientJsonObject = new LenientJsonObject(str);
                                if (lenientJsonObject.optBoolean("success")) {
                                    JSONObject optJSONObject = lenientJsonObject.optJSONObject("data");
                                    if (optJSONObject != null) {
                                        MainActivity.hospitalId = optJSONObject.optInt("hospital_id");
                                        AccompanyActivity.launch(HostFragment.this.getContext(), MainActivity.hospitalId);
                                    }
                                }
                            } catch (JSONException unused) {
                                DialogUtils.cancelLoadingDialog();
                                if (MainActivity.hospitalId != -1) {
                                    return;
                                }
                                SelectHospitalActivity.launch(HostFragment.this.getActivity(), SelectHospitalActivity.HOSPITAL_TYPE_ACCOMPANY, 50);
                                return;
                            } catch (Throwable th) {
                                DialogUtils.cancelLoadingDialog();
                                if (MainActivity.hospitalId == -1) {
                                    SelectHospitalActivity.launch(HostFragment.this.getActivity(), SelectHospitalActivity.HOSPITAL_TYPE_ACCOMPANY, 50);
                                }
                                throw th;
                            }
                            DialogUtils.cancelLoadingDialog();
                            // No bound hospital yet: let the user pick one
                            if (MainActivity.hospitalId != -1) {
                                return;
                            }
                            // The picker returns with request code 50, which onActivityResult
                            // turns into an accompany launch. A hospital id left from an earlier
                            // binding also skips the picker.
                            SelectHospitalActivity.launch(HostFragment.this.getActivity(), SelectHospitalActivity.HOSPITAL_TYPE_ACCOMPANY, 50);
                        }
                    }, new RequestParams().toString(), true);
                }

                @Override
                public void onSelectCity() {
                    BaseActivity.launch(HostFragment.this.getActivity(), SelectCityActivity.class, 34);
                }

                @Override
                public void onSwitchFragment(String str) {
                    ((MainActivity) HostFragment.this.getActivity()).setCurrentItem(str);
                }
            });
            this.rvHost.setAdapter(this.hostAdapter);
            // 1 is vertical orientation, not reversed.
            this.rvHost.setLayoutManager(new LinearLayoutManager(context, 1, false));
            return this.rootView;
        }
        return view;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        boolean z;
        super.onRequestPermissionsResult(i, strArr, iArr);
        // Only request code 42 is handled here.
        if (i != 42) {
            return;
        }
        int length = iArr.length;
        int i2 = 0;
        // All results must be 0, the granted value. An empty result array counts as all granted.
        while (true) {
            if (i2 >= length) {
                z = true;
                break;
            } else if (iArr[i2] != 0) {
                z = false;
                break;
            } else {
                i2++;
            }
        }
        // The reload with a dialog is skipped when isFirst is set.
        if (!z || this.isFirst) {
            return;
        }
        requestIndex(true);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("title", this.title);
        bundle.putString("tag", this.tag);
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        if (bundle != null) {
            this.title = bundle.getString("title");
            this.tag = bundle.getString("tag");
            if (this.titleBar != null) {
                this.titleBar.setTitleText(this.title);
            }
        }
    }

    /**
     * Sets the title shown in the title bar and the tag sent as the "tag" request parameter.
     */
    public void setTag(String title, String tag) {
        this.title = title;
        this.tag = tag;
    }
}

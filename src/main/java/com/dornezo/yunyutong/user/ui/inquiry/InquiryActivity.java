/*
 * Shows the inquiry home screen: a banner, shortcut tiles, and a horizontally paged list of
 * doctors for each department of the current hospital. On creation it requests the default
 * hospital info, adding the device location when it can, and a banner. The hospital reply builds
 * the department list, led by a synthetic entry of id 0. refreshDepart then creates one radio
 * button, one page view and one InquiryDoctorAdapter per department, and the first page is
 * fetched. The radio group, the ViewPager and the chip grid in layoutMore stay in step. listView,
 * listAdapter, listCurPage, listNoMoreData and the department list share one index, so they are
 * rebuilt together, and one refresh layout serves whichever page is current.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.hospital.HospitalModel;
import com.dornezo.yunyutong.user.ui.hospital.SelectHospitalActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.CustomHeightViewPager;
import com.dornezo.yunyutong.user.widget.ExtRadioButton;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;

import api.ApiUrls;
import app.model.DoctorModel;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.net.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InquiryActivity extends BaseActivity {

    private ConstraintLayout layoutFastInquiry;
    private ConstraintLayout layoutMyInquiry;
    private ConstraintLayout layoutFollowDoctor;
    /**
     * Page views handed to DoctorPager, one per department in department order; each holds the
     * rvData list and the tvDataNull empty-state text that doDoctorListRequest looks up again.
     */
    private List<View> listView;
    /**
     * Doctor adapters parallel to listView; index i serves the department at index i of the
     * hospital model's department list.
     */
    private List<InquiryDoctorAdapter> listAdapter;
    private CustomHeightViewPager vpDoctor;
    private ImageView ivBack;
    private TextView tvTitle;
    private RadioGroup rgDepartment;
    private RefreshLayout refreshLayout;
    /**
     * Overlay panel holding the department chip grid; a tab change, a chip tap or a touch on its
     * own background hides it.
     */
    private LinearLayout layoutMore;
    private ImageView ivMoreDepartment;
    private RecyclerView rvDept;
    private DeptAdapter deptAdapter;
    /**
     * Horizontal strip hosting rgDepartment, scrolled by the check listener so the checked tab
     * stays in view.
     */
    private HorizontalScrollView hsvDepartment;
    private ImageView ivSelectHospital;
    /**
     * Request code passed to SelectHospitalActivity; onActivityResult only reacts to results
     * carrying this code together with RESULT_OK.
     */
    private int REQUEST_CODE_SELECT_HOSPITAL = 4001;
    /**
     * Current hospital, replaced by a selection result and filled in by doHospitalRequest's reply;
     * its id is sent as hospital_id only when it is non-zero.
     */
    private HospitalModel mHospitalModel;
    /**
     * Written by a failed doctor-list reply and read by requestFinish; an empty value means the
     * last request succeeded.
     */
    private String errorMsg = "";
    /**
     * Next page to request for each department; reset to 1 on refresh or first load and
     * incremented after each successful reply, so after page 1 arrives it holds 2.
     */
    private int[] listCurPage = new int[]{};
    /**
     * Sized together with listCurPage. Each slot remembers whether that department reached its
     * last page, so the shared refresh layout can be restored when its tab is shown again.
     */
    private boolean[] listNoMoreData = new boolean[]{};
    private SimpleDraweeView ivBanner;
    /**
     * Cached location, where a latitude of 0 serves as the not-yet-known marker: requests then
     * start a location lookup instead of sending coordinates. Only latitude is tested.
     */
    private double latitude = 0;
    private double longitude = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView has to run first, because it inflates the layout and creates deptAdapter, which
        // refreshDepart clears once the hospital reply arrives.
        initView();
        // An empty model is in place before any reply, since doHospitalRequest reads its id and
        // fills its fields on success.
        mHospitalModel = new HospitalModel();

        // The banner request runs alongside the hospital request; neither waits on the other.
        requestHospital();
        requestBanner();
    }

    /**
     * Builds the tab and page for one department: an inflated radio button with a 27dp left margin
     * appended to rgDepartment, and a page view whose rvData list is bound to a new
     * InquiryDoctorAdapter. refreshDepart must already have sized listCurPage and created listView
     * and listAdapter. Calls must come in ascending position order so the appended entries line up
     * with department indexes.
     */
    private void initFragment(int position) {
        ExtRadioButton rbNear = (ExtRadioButton) LayoutInflater.from(this).inflate(R.layout.rb_department, rgDepartment, false);
        LinearLayout.LayoutParams rbParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rbParams.leftMargin = AppUtils.dpToPx(this, 27.0f);
        rbNear.setLayoutParams(rbParams);

        // The counter starts at 1 so the first fetch for this department asks for page 1.
        listCurPage[position] = 1;
        rbNear.setText(mHospitalModel.getListDept().get(position).getName());
        rgDepartment.addView(rbNear);

        View view = LayoutInflater.from(this).inflate(R.layout.fragment_no_refresh_data, null, false);
        InquiryDoctorAdapter adapter = new InquiryDoctorAdapter(this);
        adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // Inside this listener position is the tapped row, not the department; that row's
                // DoctorModel id opens the expert detail screen.
                DoctorModel doctorModel = (DoctorModel) adapter.getItem(position);
                ExpertDetailActivity.launch(InquiryActivity.this, doctorModel.id);
            }
        });
        listAdapter.add(adapter);

        // The page layout must contain a NoScrollRecyclerView with id rvData, or this cast throws.
        RecyclerView rvData = (NoScrollRecyclerView) view.findViewById(R.id.rvData);
        rvData.setAdapter(adapter);
        rvData.setLayoutManager(new LinearLayoutManager(this, LinearLayout.VERTICAL, false));
        listView.add(view);
    }

    private void initView() {
        setContentView(R.layout.activity_inquiry);

        layoutFastInquiry = (ConstraintLayout) findViewById(R.id.layoutFastInquiry);
        layoutMyInquiry = (ConstraintLayout) findViewById(R.id.layoutMyInquiry);
        layoutFollowDoctor = (ConstraintLayout) findViewById(R.id.layoutFollowDoctor);
        vpDoctor = (CustomHeightViewPager) findViewById(R.id.vpDoctor);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        rgDepartment = (RadioGroup) findViewById(R.id.rgDepartment);
        refreshLayout = findViewById(R.id.refreshLayout);
        layoutMore = (LinearLayout) findViewById(R.id.layoutMore);
        ivMoreDepartment = (ImageView) findViewById(R.id.ivMoreDepartment);
        rvDept = (RecyclerView) findViewById(R.id.rvDept);
        hsvDepartment = (HorizontalScrollView) findViewById(R.id.hsvDepartment);
        ivSelectHospital = (ImageView) findViewById(R.id.ivSelectHospital);
        ivBanner = (SimpleDraweeView) findViewById(R.id.ivBanner);

        deptAdapter = new DeptAdapter();
        rvDept.setAdapter(deptAdapter);

        // Department chips in the more panel sit four to a row, each pushed 16dp down from the row
        // above.
        rvDept.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        rvDept.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = AppUtils.dpToPx(InquiryActivity.this, 16.0f);
            }
        });

        layoutFastInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InquiryDoctorListActivity.launch(InquiryActivity.this, InquiryDoctorListActivity.DOCTOR_TYPE_FAST_INQUIRY, mHospitalModel);
            }
        });

        layoutMyInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InquiryActivity.launch(InquiryActivity.this, MyInquiryActivity.class);
            }
        });

        layoutFollowDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InquiryDoctorListActivity.launch(InquiryActivity.this, InquiryDoctorListActivity.DOCTOR_TYPE_FOLLOW, mHospitalModel);
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Fires whenever a tab becomes checked, whether the user tapped it or onPageSelected and
        // refreshDepart toggled it. It closes the more panel, then scrolls the strip so the
        // checked button is fully visible. A button whose left edge is off to the left is scrolled
        // to its left minus the 27dp margin. One whose right edge passes the strip width is
        // scrolled by the overflow: a button at window x 300 and 120px wide in a 360px strip moves
        // by 60px.
        rgDepartment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                layoutMore.setVisibility(View.GONE);
                for (int i = 0; i < rgDepartment.getChildCount(); i++) {
                    RadioButton rb = (RadioButton) rgDepartment.getChildAt(i);
                    if (rb.isChecked()) {
                        int[] location = new int[2];
                        rb.getLocationInWindow(location);
                        if (location[0] < 0) {
                            hsvDepartment.scrollTo(rb.getLeft() - AppUtils.dpToPx(InquiryActivity.this, 27.0f), 0);
                        } else if (location[0] + rb.getWidth() > hsvDepartment.getWidth()) {
                            hsvDepartment.scrollBy(location[0] + rb.getWidth() - hsvDepartment.getWidth(), 0);
                        }
                        // Moving the pager fires onPageSelected, which toggles this same button;
                        // toggle on an already checked RadioButton leaves it checked, so the two
                        // listeners do not loop.
                        vpDoctor.setCurrentItem(i);
                    }
                }
            }
        });

        vpDoctor.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ((RadioButton) rgDepartment.getChildAt(position)).toggle();
                // Highlights the matching chip in the more panel's grid.
                deptAdapter.setCurIndex(position);

                if (!mHospitalModel.getListDept().get(position).isLoad()) {
                    requestDoctorList(position, true, false);
                } else {
                    vpDoctor.setCurView(listView.get(position));
                    refreshLayout.setNoMoreData(listNoMoreData[position]);
                    refreshLayout.setEnableLoadMore(listAdapter.get(position).getItemCount() > 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Pull-to-refresh and load-more both act on whichever page is current; refresh restarts
        // that page at 1, load-more asks for its next page, and neither shows the loading dialog.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                requestDoctorList(vpDoctor.getCurrentItem(), false, false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                requestDoctorList(vpDoctor.getCurrentItem(), false, true);
            }
        });

        ivMoreDepartment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutMore.getVisibility() == View.VISIBLE) {
                    layoutMore.setVisibility(View.GONE);
                } else {
                    layoutMore.setVisibility(View.VISIBLE);
                }
            }
        });

        // Touches that reach the panel itself rather than a chip close it on the down event;
        // returning false lets the event continue to the click listener below.
        layoutMore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    layoutMore.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // The empty click listener makes the panel clickable, so it consumes taps instead of
        // letting them reach the views behind it.
        layoutMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ivSelectHospital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectHospitalActivity.launch(InquiryActivity.this, SelectHospitalActivity.HOSPITAL_TYPE_INQUIRY, REQUEST_CODE_SELECT_HOSPITAL);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SELECT_HOSPITAL && resultCode == Activity.RESULT_OK) {
            // The chosen hospital arrives in the intent_hospital_model extra; its name is shown at
            // once, before the reply below refreshes the rest.
            mHospitalModel = data.getParcelableExtra("intent_hospital_model");
            tvTitle.setText(mHospitalModel.getHospitalName());
            // Its id is now non-zero, so the request asks for this hospital's info and
            // departments, and the reply rebuilds every tab.
            requestHospital();
        }
    }

    /**
     * Rebuilds all per-department state from the hospital model. It makes fresh view and adapter
     * lists and page and no-more-data arrays sized to the department count. It refills the radio
     * group and sets a new DoctorPager. The chip names gain a trailing "更多..." entry that
     * DeptAdapter treats as open-full-list. Example: departments 全部, A, B give 3 pages and 4
     * chips. The first tab is selected at the end; its data is requested separately by the
     * hospital reply.
     */
    private void refreshDepart() {
        listView = new ArrayList<>();
        listAdapter = new ArrayList<>();
        deptAdapter.clear();

        List<HospitalModel.Department> listDepartment = mHospitalModel.getListDept();
        List<String> listName = new ArrayList<>();

        // Both arrays must exist before initFragment writes listCurPage[i]; replacing them also
        // drops the page state of the previous hospital.
        listCurPage = new int[listDepartment.size()];
        listNoMoreData = new boolean[listDepartment.size()];

        rgDepartment.removeAllViews();
        for (int i = 0; i < listDepartment.size(); i++) {
            initFragment(i);

            listName.add(listDepartment.get(i).getName());
        }

        listName.add("更多...");
        vpDoctor.setAdapter(new DoctorPager(listView));
        vpDoctor.setCurrentItem(0);
        deptAdapter.reset(listName);
        deptAdapter.setCurIndex(0);

        ((RadioButton) rgDepartment.getChildAt(0)).toggle();
    }

    /**
     * Chip grid for the more panel. curIndex marks the chip of the current page, drawn pink, and
     * the other chips use the plain style. The last chip, the "更多..." entry, opens the full doctor
     * list of the hospital, and every other chip moves the pager to its position. Either tap
     * closes the panel.
     */
    public class DeptAdapter extends BaseAdapter<DeptHolder> {
        private int curIndex;

        private DeptAdapter() {
        }

        public void setCurIndex(int curIndex) {
            this.curIndex = curIndex;
            // Redraws every chip, since both the previously highlighted chip and the new one
            // change.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull DeptHolder holder, final int position) {
            holder.tvName.setText((String) getItem(position));

            if (position == curIndex) {
                holder.tvName.setTextColor(getResources().getColor(R.color.pink));
                holder.tvName.setBackgroundResource(R.drawable.shape_pink_trans_corner);
            } else {
                holder.tvName.setTextColor(getResources().getColor(R.color.colorFirstTitleTrans80));
                holder.tvName.setBackgroundResource(R.drawable.shape_edit_bg_corner);
            }

            holder.tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == (getItemCount() - 1)) {
                        InquiryDoctorListActivity.launch(InquiryActivity.this, InquiryDoctorListActivity.DOCTOR_TYPE_ALL, mHospitalModel);
                    } else {
                        vpDoctor.setCurrentItem(position);
                    }

                    layoutMore.setVisibility(View.GONE);
                }
            });
        }

        @NonNull
        @Override
        public DeptHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DeptHolder(LayoutInflater.from(InquiryActivity.this).inflate(R.layout.item_dept, parent, false));
        }
    }

    public class DeptHolder extends RecyclerView.ViewHolder {
        public TextView tvName;

        public DeptHolder(View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.tvName);
        }
    }

    /**
     * Serves pre-built views rather than fragments: each page is the view at that index, added on
     * instantiate and removed on destroy, and the view itself is the page key, so isViewFromObject
     * compares identity.
     */
    public class DoctorPager extends PagerAdapter {
        private List<View> listView;

        public DoctorPager(List<View> listView) {
            this.listView = listView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listView.get(position));

            return listView.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(listView.get(position));
        }

        @Override
        public int getCount() {
            return listView.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * With location permission granted, a cached fix is sent at once. Otherwise a location lookup
     * runs and the request is sent from its callback, carrying coordinates only if the lookup
     * reported error code 0. Without permission the request goes out with no coordinates.
     */
    private void requestHospital() {
        List<HttpParam> listValue = new ArrayList<>();
        if (AppUtils.hasPermissions(InquiryActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})) {
            if (latitude != 0) {
                listValue.add(new HttpParam("latitude", latitude));
                listValue.add(new HttpParam("longitude", longitude));
                doHospitalRequest(listValue);
            } else {
                // The request is sent from the callback even when the fix fails, so the screen
                // still loads, only without coordinates.
                AppUtils.startLocation(this, new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                            latitude = aMapLocation.getLatitude();
                            longitude = aMapLocation.getLongitude();

                            listValue.add(new HttpParam("latitude", latitude));
                            listValue.add(new HttpParam("longitude", longitude));
                        }
                        doHospitalRequest(listValue);
                    }
                });
            }
        } else {
            doHospitalRequest(listValue);
        }
    }

    /**
     * Posts to the default-hospital endpoint behind a loading dialog. A successful reply copies
     * the hospital fields and decides whether the title and picker icon open hospital selection.
     * It builds the department list, rebuilds the tabs and requests page 1 of the first tab, whose
     * reply closes the dialog. Here the dialog is closed only on the failure paths.
     */
    private void doHospitalRequest(List<HttpParam> listValue) {
        if (mHospitalModel != null && mHospitalModel.getId() != 0) {
            listValue.add(new HttpParam("hospital_id", mHospitalModel.getId()));
        }

        DialogUtils.showLoadingDialog(InquiryActivity.this, R.string.waiting);
        ApiClient.send(ApiUrls.doctorUserDefaultHospitalInfoUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                // Replies that arrive while the activity is finishing are dropped so no views of a
                // closing screen are touched.
                if (isFinishing()) {
                    return;
                }
                try {
                    JSONObject jobj = new LenientJsonObject(content);

                    if (jobj.optBoolean("success")) {
                        JSONObject object = jobj.optJSONObject("data");
                        if (object != null) {
                            JSONObject hospitalObj = object.optJSONObject("hospital");
                            if (hospitalObj != null) {
                                mHospitalModel.setId(hospitalObj.optInt("id"));
                                mHospitalModel.setHospitalName(hospitalObj.optString("name"));
                                mHospitalModel.setAddress(hospitalObj.optString("address"));
                                mHospitalModel.setHospitalLogo(hospitalObj.optString("logo"));
                                mHospitalModel.setHospitalLevel(hospitalObj.optInt("level"));
                                tvTitle.setText(mHospitalModel.getHospitalName());
                            }

                            JSONObject inquiryInfoObj = object.optJSONObject("hospitalInquiryInfo");

                            if (inquiryInfoObj != null) {
                                // A can_switch_hospital_switch of 0 allows switching; any other
                                // value hides the picker icon and removes the title's click
                                // action.
                                mHospitalModel.setCanSwitch(inquiryInfoObj.optInt("can_switch_hospital_switch") == 0);

                                if (mHospitalModel.isCanSwitch()) {
                                    ivSelectHospital.setVisibility(View.VISIBLE);

                                    tvTitle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            SelectHospitalActivity.launch(InquiryActivity.this, SelectHospitalActivity.HOSPITAL_TYPE_INQUIRY, REQUEST_CODE_SELECT_HOSPITAL);
                                        }
                                    });
                                } else {
                                    ivSelectHospital.setVisibility(View.GONE);

                                    tvTitle.setOnClickListener(null);
                                }
                            }

                            // Index 0 is a synthetic department with id 0 so the first tab covers
                            // all departments; doDoctorListRequest leaves out inquiry_cln_id for
                            // position 0 for this reason.
                            List<HospitalModel.Department> listDepartment = new ArrayList<>();
                            HospitalModel.Department departmentModel = new HospitalModel.Department();
                            departmentModel.setId(0);
                            departmentModel.setName("全部");
                            departmentModel.setShow(true);
                            listDepartment.add(departmentModel);

                            JSONArray array = object.optJSONArray("clnList");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    // object is reused for each array element; the outer data
                                    // object is not read again after this loop.
                                    object = array.optJSONObject(i);
                                    departmentModel = new HospitalModel.Department();
                                    departmentModel.setId(object.optInt("id"));
                                    departmentModel.setName(object.optString("name"));
                                    //0未关闭  1已关闭
                                    departmentModel.setShow(object.optInt("show_status") == 0);
                                    // A fast_inquiry value of 1 marks the department as offering
                                    // fast inquiry; any other value clears it.
                                    departmentModel.setFastInquiry(object.optInt("fast_inquiry") == 1);
                                    listDepartment.add(departmentModel);
                                }
                            }

                            mHospitalModel.setListDept(listDepartment);
                        }

                        // Tabs are rebuilt before the first page is requested, because
                        // requestDoctorList reads listView, listAdapter and listCurPage at index
                        // 0.
                        refreshDepart();

                        // The loading dialog opened above is still up; this call shows it again
                        // and requestFinish closes it when the doctor list answers.
                        requestDoctorList(0, true, false);
                    } else {
                        if (!TextUtils.isEmpty(jobj.optString("msg"))) {
                            DialogUtils.showToast(InquiryActivity.this, jobj.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(InquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        DialogUtils.cancelLoadingDialog();
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(InquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                if (isFinishing()) {
                    return;
                }
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(InquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(listValue).toString(), true);
    }

    /**
     * Uses the same location handling as requestHospital, then hands off to doDoctorListRequest.
     * isProgress shows the loading dialog, used for a page's first load. loadMore makes the reply
     * append the next page rather than replace the list from page 1.
     */
    private void requestDoctorList(final int position, boolean isProgress, final boolean loadMore) {
        if (isProgress) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }

        List<HttpParam> listValue = new ArrayList<>();
        if (AppUtils.hasPermissions(InquiryActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})) {
            if (latitude != 0) {
                listValue.add(new HttpParam("latitude", latitude));
                listValue.add(new HttpParam("longitude", longitude));
                doDoctorListRequest(position, listValue, loadMore);
            } else {
                AppUtils.startLocation(this, new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                            latitude = aMapLocation.getLatitude();
                            longitude = aMapLocation.getLongitude();

                            listValue.add(new HttpParam("latitude", latitude));
                            listValue.add(new HttpParam("longitude", longitude));
                        }
                        doDoctorListRequest(position, listValue, loadMore);
                    }
                });
            }
        } else {
            doDoctorListRequest(position, listValue, loadMore);
        }
    }

    /**
     * Fetches one department's doctors. Example: a refresh of position 2 sends page 1 with that
     * department's inquiry_cln_id; on success the counter becomes 2, so the next load-more asks
     * for page 2. The reply replaces or appends rows, stores the last-page flag, marks the
     * department loaded, and switches between the list and the empty text.
     */
    private void doDoctorListRequest(final int position, List<HttpParam> listValue, final boolean loadMore) {
        // Refresh and first load restart at page 1; load-more keeps the counter left by the
        // previous successful reply.
        if (!loadMore) {
            listCurPage[position] = 1;
        }
        if (mHospitalModel != null && mHospitalModel.getId() != 0) {
            listValue.add(new HttpParam("hospital_id", mHospitalModel.getId()));
        }

        listValue.add(new HttpParam("page", listCurPage[position]));
        listValue.add(new HttpParam("pageSize", pageSize));
        if (position != 0) {
            listValue.add(new HttpParam("inquiry_cln_id", mHospitalModel.getListDept().get(position).getId()));
        }
        View view = listView.get(position);

        // Views and adapter are taken for this position before sending, so the callback fills this
        // department's page even if the user has moved to another tab meanwhile.
        final RecyclerView rvData = (RecyclerView) view.findViewById(R.id.rvData);
        final TextView tvDataNull = (TextView) view.findViewById(R.id.tvDataNull);
        final InquiryDoctorAdapter adapter = listAdapter.get(position);
        ApiClient.send(ApiUrls.doctorInquiryListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                if (isFinishing()) {
                    return;
                }
                try {
                    JSONObject obj = new LenientJsonObject(content);
                    if (obj.optBoolean("success")) {
                        JSONObject jobj = obj.optJSONObject("data");
                        if (jobj != null) {
                            JSONArray array = jobj.optJSONArray("records");

                            List<DoctorModel> listData = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject doctorObj = array.optJSONObject(i);
                                DoctorModel doctor = new DoctorModel();
                                doctor.id = doctorObj.optInt("id");
                                doctor.userIcon = doctorObj.optString("user_icon");
                                doctor.userName = doctorObj.optString("user_name");
                                doctor.deptName = doctorObj.optString("dept_name");
                                doctor.labelNames = doctorObj.optString("label_names");
                                doctor.hospitalName = doctorObj.optString("hospital_name");
                                doctor.skills = doctorObj.optString("skills");
                                // A missing comment_score parses as NaN, the optDouble default,
                                // before the cast to float.
                                doctor.commentScore = (float) doctorObj.optDouble("comment_score");
                                doctor.telInquirySwitch = doctorObj.optInt("tel_inquiry_switch", 1) == 0;//电话 是否开启咨询 0是1否
                                doctor.textInquirySwitch = doctorObj.optInt("text_inquiry_switch", 1) == 0;//图文 是否开启咨询 0是1否
                                doctor.videoInquirySwitch = doctorObj.optInt("video_inquiry_switch", 1) == 0;//视频 是否开启咨询 0是1否
                                doctor.online = doctorObj.optInt("online_switch", 1) == 0;//在线 是否开启咨询 0是1否
                                doctor.rest = doctorObj.optBoolean("rest");//是否在出诊时间内 1非出诊时间 0出诊时间
                                doctor.restTimeCanInquirySwitch = doctorObj.optInt("doctor_rest_time_can_inquiry_switch") == 0;//医生非出诊时间 是否可咨询 0是1否

                                doctor.inquiryStartTime = doctorObj.optString("inquiry_start_time");
                                doctor.inquiryEndTime = doctorObj.optString("inquiry_end_time");
                                listData.add(doctor);
                            }

                            // Load-more appends the new rows; a refresh or first load replaces the
                            // list.
                            if (loadMore) {
                                adapter.addAll(listData);
                            } else {
                                adapter.reset(listData);
                            }
                        }

                        // The last page is reached when data is missing or the counter is at or
                        // past the server's page count. With pages 3, a counter of 3 sets
                        // no-more-data and 2 leaves load-more open. A missing pages value reads as
                        // 0, so any counter counts as last.
                        if (jobj == null || listCurPage[position] >= jobj.optInt("pages")) {
                            //最后一页
                            listNoMoreData[position] = true;
                            refreshLayout.setNoMoreData(true);
                        } else {
                            listNoMoreData[position] = false;
                            refreshLayout.setNoMoreData(false);
                        }

                        // The counter advances after each successful reply, refreshes included, so
                        // it names the next page to request.
                        listCurPage[position]++;

                        // Marked loaded so onPageSelected restores this page from memory instead
                        // of fetching it again.
                        mHospitalModel.getListDept().get(position).setLoad(true);

                        // Emptiness is judged on the adapter's total rows, so an empty load-more
                        // page after earlier rows keeps the list shown.
                        if (adapter.getItemCount() == 0) {
                            rvData.setVisibility(View.GONE);
                            tvDataNull.setVisibility(View.VISIBLE);
                            refreshLayout.setEnableLoadMore(false);
                        } else {
                            rvData.setVisibility(View.VISIBLE);
                            tvDataNull.setVisibility(View.GONE);
                            refreshLayout.setEnableLoadMore(true);
                        }
                    } else {
                        // An unsuccessful reply leaves the current rows and page counter untouched
                        // and only records the message for requestFinish.
                        if (!TextUtils.isEmpty(obj.optString("msg"))) {
                            errorMsg = obj.optString("msg");
                        } else {
                            errorMsg = getString(R.string.time_out);
                        }
                    }
                } catch (JSONException e) {
                    errorMsg = getString(R.string.time_out);
                }

                // Closes the dialog and ends the refresh or load-more animation, reporting
                // errorMsg if one was set.
                requestFinish();

                // The page view is passed on after its rows change, as onPageSelected does when it
                // restores a loaded page.
                vpDoctor.setCurView(listView.get(position));
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                if (isFinishing()) {
                    return;
                }
                errorMsg = getString(R.string.time_out);
                // On a network failure the department is not marked loaded and its counter is not
                // advanced.
                requestFinish();
            }
        }, new RequestParams(listValue).toString(), true);
    }

    /**
     * Fetches the banners for the page label given in RequestParams and binds each to the single
     * ivBanner. With several entries each one replaces the previous controller and click target,
     * so the last entry is the one left on screen.
     */
    private void requestBanner() {
        ApiClient.send(ApiUrls.bannerByLabelUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.optJSONObject(i);

                                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(object.optString("img_url"));
                                controllerBuilder.setControllerListener(new ControllerListener<ImageInfo>() {
                                    @Override
                                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                                        // Sets the banner height from the screen width so the
                                        // image keeps its aspect ratio; a 750x300 image on a
                                        // 1080px-wide screen gives 1080*300/750 = 432px.
                                        ViewGroup.LayoutParams params = ivBanner.getLayoutParams();
                                        int screenWidth = getResources().getDisplayMetrics().widthPixels;

                                        params.height = (screenWidth * imageInfo.getHeight()) / imageInfo.getWidth();
                                        ivBanner.setLayoutParams(params);
                                    }

                                    @Override
                                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                                    }

                                    @Override
                                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                                    }

                                    @Override
                                    public void onFailure(String id, Throwable throwable) {
                                    }

                                    @Override
                                    public void onRelease(String id) {
                                    }

                                    @Override
                                    public void onSubmit(String id, Object callerContext) {
                                    }
                                });

                                DraweeController draweeController = controllerBuilder.build();
                                ivBanner.setController(draweeController);
                                ivBanner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // object is captured per loop pass, so the link opened in
                                        // the in-app web view is that banner's link_url.
                                        JSWebViewActivity.launch(InquiryActivity.this, object.optString("link_url"));
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {

            }
        }, new RequestParams("user_wechat_inquiry_page", true).toString(), true);
    }

    /**
     * Ends a doctor-list request: closes the loading dialog and finishes both the refresh and
     * load-more animations, as successful when errorMsg is empty, otherwise as failed after
     * showing the message in a toast.
     */
    private void requestFinish() {
        DialogUtils.cancelLoadingDialog();
        if (AppUtils.isEmptyOrNull(errorMsg)) {
            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        } else {
            DialogUtils.showToast(InquiryActivity.this, errorMsg, Toast.LENGTH_SHORT);
            // the error has been shown; clear it so later successful requests are not reported as failed
            errorMsg = "";
            if (refreshLayout != null) {
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        }
    }
}

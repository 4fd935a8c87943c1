/*
 * Shows a paged list of doctors in one of three modes chosen by an intent extra: every doctor of a
 * hospital, split into one ViewPager page per department, or followed doctors, or fast-inquiry
 * doctors, the last two on a single page. initView builds the pages through initFragment, which
 * fills three parallel per-page structures (listView, listAdapter, listCurPage) indexed by pager
 * position. Loads go through requestDoctorList, which may first wait for a location fix, and then
 * doDoctorListRequest, which posts page-numbered parameters and fills that page's adapter from the
 * returned JSON records. Department tabs, the grid panel of department names and the pager are
 * kept in step through their listeners, and a department page is loaded the first time it is
 * selected.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.hospital.HospitalModel;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.ExtRadioButton;
import com.dornezo.yunyutong.user.widget.TitleBar;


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

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import app.model.DoctorModel;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import api.ApiUrls;
import util.ViewUtils;

public class InquiryDoctorListActivity extends BaseActivity {
    /**
     * Mode values read from the intent in onCreate; any other value builds no pages and sends no
     * request.
     */
    public static int DOCTOR_TYPE_ALL = 1;//全部医生
    public static int DOCTOR_TYPE_FOLLOW = 2;//关注的医生
    public static int DOCTOR_TYPE_FAST_INQUIRY = 3;//快速问诊医生
    /**
     * Key for the mode extra; the hospital model travels under the literal key
     * "intent_hospital_model", which launch and onCreate must spell the same way.
     */
    private static String INTENT_DOCTOR_TYPE = "intent_doctor_type";



    private HorizontalScrollView hsvDepartment;
    private RadioGroup rgDepartment;
    private ConstraintLayout layoutSearch;
    private EditText etSearch;
    private TextView tvSearch;
    private ViewPager vpDoctor;
    private TitleBar titleBar;
    private int doctorType;//1全部医生，2关注的医生，3快速问诊医生

    private ImageView ivMoreDepartment;
    private LinearLayout layoutMore;
    private RecyclerView rvDept;
    private DeptAdapter deptAdapter;

    /**
     * listView, listAdapter and listCurPage are parallel: entry i of each belongs to pager page i,
     * and all three are recreated together before initFragment fills them.
     */
    private List<View> listView = null;//Viewpager视图集合
    private List<InquiryDoctorAdapter> listAdapter;//每个科室的医生列表adapter
    /**
     * Next page number to request for each pager page; it starts at 1, is reset to 1 on every
     * non-append load and goes up by one after each successful response.
     */
    private int[] listCurPage = new int[0];//每个科室的医生列表加载更多所需的page
    private HospitalModel mHospitalModel;
    /**
     * A latitude of 0 means no location fix yet: requests then carry no coordinates, and
     * requestDoctorList asks for a fix before loading.
     */
    private double latitude = 0, longitude = 0;

    /**
     * Appends page i at the end of every per-page list, so i must equal the number of pages
     * already built and listCurPage must already have room for it. It reads department i's name,
     * so the follow and fast-inquiry modes also need at least one department in the hospital
     * model.
     */
    private void initFragment(int i) {//初始化 rgDepartment 的按钮和 vp的每个科室的页面
        ExtRadioButton rb = (ExtRadioButton) LayoutInflater.from(InquiryDoctorListActivity.this).inflate(R.layout.rb_department, rgDepartment, false);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = AppUtils.dpToPx(InquiryDoctorListActivity.this, 27);
        rb.setLayoutParams(params);
        // Each page starts paging from 1.
        listCurPage[i] = 1;
        rb.setText(mHospitalModel.getListDept().get(i).getName());
        rgDepartment.addView(rb);
        View view = LayoutInflater.from(InquiryDoctorListActivity.this).inflate(R.layout.fragment_message, null, false);
        InquiryDoctorAdapter adapter = new InquiryDoctorAdapter(InquiryDoctorListActivity.this);
        adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                DoctorModel doctorModel = (DoctorModel) adapter.getItem(position);
                // Opens the expert detail screen for the tapped doctor's id.
                ExpertDetailActivity.launch(InquiryDoctorListActivity.this, doctorModel.id);
            }
        });
        listAdapter.add(adapter);
        RecyclerView rvList = view.findViewById(R.id.rvMessage);
        RefreshLayout refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh reloads from page 1 (isMore false) without the loading dialog;
                // in the all-doctors mode it targets the visible page, which is the one being
                // pulled, with the current search text.
                if (doctorType == DOCTOR_TYPE_ALL) {
                    requestDoctorList(vpDoctor.getCurrentItem(), etSearch.getText().toString(), false, false);
                } else
                    if (doctorType == DOCTOR_TYPE_FOLLOW) {
                    // Followed doctors skip requestDoctorList, so no location fix is fetched for
                    // them.
                    doDoctorListRequest(false, false);
                } else if (doctorType == DOCTOR_TYPE_FAST_INQUIRY) {
                    requestDoctorList(0, "", false, false);
                }
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                if (doctorType == DOCTOR_TYPE_ALL) {
                    // Load more keeps the stored page number, so it fetches the page after the
                    // last one received.
                    requestDoctorList(vpDoctor.getCurrentItem(), etSearch.getText().toString(), false, true);
                } else
                        if (doctorType == DOCTOR_TYPE_FOLLOW) {
                    doDoctorListRequest(false, true);
                } else if (doctorType == DOCTOR_TYPE_FAST_INQUIRY) {
                    requestDoctorList(0, "", false, true);
                }
            }
        });
        rvList.setAdapter(adapter);
        ViewUtils.setupLinearLayoutManager(1, false, rvList);
        listView.add(view);
    }

    /**
     * Must run after doctorType and mHospitalModel are set, since the mode decides which widgets
     * show and how many pages are built.
     */
    private void initView() {
        setContentView(R.layout.activity_inquiry_doctor_list);
        layoutSearch = findViewById(R.id.layoutSearch);
        etSearch = findViewById(R.id.etSearch);
        tvSearch = findViewById(R.id.tvSearch);
        rgDepartment = findViewById(R.id.rgDepartment);
        vpDoctor = findViewById(R.id.vpDoctor);
        hsvDepartment = findViewById(R.id.hsvDepartment);
        ivMoreDepartment = findViewById(R.id.ivMoreDepartment);
        layoutMore = findViewById(R.id.layoutMore);
        rvDept = findViewById(R.id.rvDept);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rgDepartment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                layoutMore.setVisibility(View.GONE);
                // Tab position equals pager position, so the checked button's child index is the
                // page to show.
                for (int i = 0; i < rgDepartment.getChildCount(); i++) {
                    RadioButton rb = (RadioButton) rgDepartment.getChildAt(i);
                    if (rb.isChecked()) {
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

                // RadioButton.toggle only checks a button and never unchecks it, so a swipe checks
                // the matching tab; the grid highlight follows the same index.
                RadioButton rb = (RadioButton) rgDepartment.getChildAt(position);
                rb.toggle();
                deptAdapter.setCurIndex(position);
                // A department loads once; isLoad is set only after a successful response, so a
                // failed load is retried the next time the page is selected.
                if (!mHospitalModel.getListDept().get(position).isLoad())
                    requestDoctorList(position, etSearch.getText().toString(), true, false);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        deptAdapter = new DeptAdapter();
        rvDept.setAdapter(deptAdapter);
        // Four department names per row, each with 16dp of space above it.
        rvDept.setLayoutManager(new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false));
        rvDept.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = AppUtils.dpToPx(InquiryDoctorListActivity.this, 16);
            }
        });
        ivMoreDepartment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more-departments button opens or closes the panel.
                if (layoutMore.getVisibility() == View.VISIBLE)
                    layoutMore.setVisibility(View.GONE);
                else
                    layoutMore.setVisibility(View.VISIBLE);
            }
        });
        layoutMore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press that reaches the panel itself, not a department name, closes it;
                // returning false lets the event go on to the view's own handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    layoutMore.setVisibility(View.GONE);
                }
                return false;
            }
        });
        // The empty click listener makes the panel clickable, so it consumes touches instead of
        // passing them to the pager beneath.
        layoutMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key reloads only the visible page from page 1 with the
                // entered text; other pages already loaded keep their earlier results until they
                // are refreshed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = etSearch.getText().toString();
                    requestDoctorList(vpDoctor.getCurrentItem(), key, true, false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = etSearch.getText().toString();
                // Same search as the keyboard action, but the keyboard stays open.
                requestDoctorList(vpDoctor.getCurrentItem(), key, true, false);

            }
        });


        // Only the all-doctors mode shows the tab strip, the department button and the search bar,
        // and builds one page per department.
        if (doctorType == DOCTOR_TYPE_ALL) {
            titleBar.setTitleText(getString(R.string.all_doctor));
            hsvDepartment.setVisibility(View.VISIBLE);
            ivMoreDepartment.setVisibility(View.VISIBLE);
            layoutSearch.setVisibility(View.VISIBLE);
            refreshDepart();
        } else if (doctorType == DOCTOR_TYPE_FOLLOW) {
            titleBar.setTitleText(getString(R.string.follow_doctor));
            // The single-page modes build page 0 alone, using department 0's name for its tab.
            listView = new ArrayList<>();
            listAdapter = new ArrayList<>();
            listCurPage = new int[1];
            initFragment(0);
            vpDoctor.setAdapter(new DoctorPager());
        } else if (doctorType == DOCTOR_TYPE_FAST_INQUIRY) {
            titleBar.setTitleText(getString(R.string.fast_inquiry));
            listView = new ArrayList<>();
            listAdapter = new ArrayList<>();
            listCurPage = new int[1];
            initFragment(0);
            vpDoctor.setAdapter(new DoctorPager());
        }

    }

    /**
     * hospitalModel is required: onCreate reads its department list without a null check.
     */
    public static void launch(Context context, int doctorType, HospitalModel hospitalModel) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_DOCTOR_TYPE, doctorType);
        intent.putExtra("intent_hospital_model", hospitalModel);
        BaseActivity.launch(context, intent, InquiryDoctorListActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which matches no mode.
        doctorType = getIntent().getIntExtra(INTENT_DOCTOR_TYPE, 0);
        mHospitalModel = getIntent().getParcelableExtra("intent_hospital_model");
        // Clears every department's load flag so each page loads on its first visit in this
        // screen.
        if (!mHospitalModel.getListDept().isEmpty()) {
            for (HospitalModel.Department department : mHospitalModel.getListDept()) {
                department.setLoad(false);
            }
        }
        initView();
        // Initial load shows the loading dialog; the all-doctors and fast-inquiry modes may wait
        // for a location fix, the follow mode never does.
        if (doctorType == DOCTOR_TYPE_ALL) {
            requestDoctorList(0, "", true, false);
        } else if (doctorType == DOCTOR_TYPE_FOLLOW) {
            doDoctorListRequest(true, false);
        } else if (doctorType == DOCTOR_TYPE_FAST_INQUIRY) {
            requestDoctorList(0, "", true, false);
        }
    }

    private void doDoctorListRequest(boolean showDialog, final boolean isMore) {
        // Followed-doctor loads always use page 0 with no keyword.
        doDoctorListRequest(0, "", showDialog, isMore);
    }

    /**
     * Serves the prebuilt views from listView; destroyItem only detaches a view, so each page
     * keeps its adapter and contents when it comes back. isViewFromObject can compare identity
     * because instantiateItem returns the view itself.
     */
    public class DoctorPager extends PagerAdapter {
        private DoctorPager() {
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(listView.get(position));
            return listView.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(listView.get(position));
        }

        @Override
        public int getCount() {
            return listView.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    public class DeptHolder extends RecyclerView.ViewHolder {
        public TextView tvName;

        public DeptHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
        }
    }

    /**
     * Department names in the grid panel, with the entry at curIndex drawn highlighted; curIndex
     * is kept equal to the pager position by onPageSelected and refreshDepart.
     */
    public class DeptAdapter extends BaseAdapter<DeptHolder> {
        private int curIndex;

        private DeptAdapter() {
        }

        public void setCurIndex(int curIndex) {
            this.curIndex = curIndex;
            // Rebinds every item so the old highlight is cleared along with the new one drawn.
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
                    // Tapping a name moves the pager; when the page differs from the current one,
                    // onPageSelected then checks the tab and loads the department, and the panel
                    // closes.
                    vpDoctor.setCurrentItem(position);
                    layoutMore.setVisibility(View.GONE);
                }
            });

        }

        @NonNull
        @Override
        public DeptHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DeptHolder(LayoutInflater.from(InquiryDoctorListActivity.this).inflate(R.layout.item_dept, parent, false));
        }

    }

    /**
     * Rebuilds every department page from scratch: the three parallel lists are recreated and
     * listCurPage sized to the department count so initFragment can index it. Removing the old
     * tabs first keeps tab positions equal to pager positions.
     */
    private void refreshDepart() {
        listView = new ArrayList<>();
        listAdapter = new ArrayList<>();
        List<HospitalModel.Department> listDept = mHospitalModel.getListDept();
        listCurPage = new int[listDept.size()];
        rgDepartment.removeAllViews();
        List<String> listTopString = new ArrayList<>();
        for (int i = 0; i < listDept.size(); i++) {
            initFragment(i);
            listTopString.add(listDept.get(i).getName());
        }
        vpDoctor.setAdapter(new DoctorPager());
        vpDoctor.setCurrentItem(0);
        deptAdapter.reset(listTopString);
        deptAdapter.setCurIndex(0);
        // Checks the first tab to match page 0; this needs at least one department.
        RadioButton rb = (RadioButton) rgDepartment.getChildAt(0);
        rb.toggle();

    }

    // 有定位权限时先取得位置再请求医生列表
    private void requestDoctorList(int index, String key, boolean showDialog, final boolean isMore) {
        // The dialog is shown before any location wait, so the user sees progress while the fix is
        // obtained.
        if (showDialog) DialogUtils.showLoadingDialog(this, R.string.waiting);
        if (AppUtils.hasPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})) {
            // A stored fix is reused, so only loads made before a successful fix wait for
            // location.
            if (latitude != 0) {
                doDoctorListRequest(index, key, showDialog, isMore);
            } else {
                AppUtils.startLocation(this, new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        // On a null result or an error code the coordinates stay 0, and the
                        // request still goes out, without position parameters.
                        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                            latitude = aMapLocation.getLatitude();
                            longitude = aMapLocation.getLongitude();
                        }
                        doDoctorListRequest(index, key, showDialog, isMore);
                    }
                });
            }
        } else {
            // Without location permission the list loads at once, without coordinates.
            doDoctorListRequest(index, key, showDialog, isMore);
        }
    }

    /**
     * Requests one page of doctors for pager page index and fills that page's views and adapter;
     * index picks the entry in all three parallel lists, so it must be a page that has been built.
     */
    private void doDoctorListRequest(int index, String key, boolean showDialog, final boolean isMore) {
        if (showDialog) DialogUtils.showLoadingDialog(this, R.string.waiting);
        String url = "";
        // A fresh load starts over at page 1, while an append sends the stored next-page number.
        if (!isMore)
            listCurPage[index] = 1;
        List<HttpParam> params = new ArrayList<>();
        params.add(new HttpParam("page", listCurPage[index]));
        params.add(new HttpParam("pageSize", pageSize));
        // In the all-doctors mode the keyword, coordinates and hospital id are added only when
        // set; page 0 sends no inquiry_cln_id, while page 3 sends department 3's id.
        if (doctorType == DOCTOR_TYPE_ALL) {
            url = ApiUrls.doctorInquiryListUrl;
            if (!AppUtils.isEmptyOrNull(key))
                params.add(new HttpParam("keywords", key));
            if (latitude != 0) {
                params.add(new HttpParam("latitude", latitude));
                params.add(new HttpParam("longitude", longitude));
            }
            if (mHospitalModel != null && mHospitalModel.getId() != 0) {
                params.add(new HttpParam("hospital_id", mHospitalModel.getId()));
            }
            if (index != 0) {
                params.add(new HttpParam("inquiry_cln_id", mHospitalModel.getListDept().get(index).getId()));
            }
        } else
                if (doctorType == DOCTOR_TYPE_FOLLOW) {
                // Followed doctors are queried with paging parameters only.
                url = ApiUrls.doctorInquirySubscribeQueryUrl;
            } else if (doctorType == DOCTOR_TYPE_FAST_INQUIRY) {
                url = ApiUrls.doctorFastInquiryListUrl;
                if (latitude != 0) {
                    params.add(new HttpParam("latitude", latitude));
                    params.add(new HttpParam("longitude", longitude));
                }
                if (mHospitalModel != null && mHospitalModel.getId() != 0) {
                    params.add(new HttpParam("hospital_id", mHospitalModel.getId()));
                }
            }
        // The page's views and adapter are captured now, so the callback updates the requested
        // page even if the user has switched pages by then.
        View view = listView.get(index);
        RecyclerView rvList = view.findViewById(R.id.rvMessage);
        TextView tvListNull = view.findViewById(R.id.tvMessageNull);
        RefreshLayout refreshLayout = view.findViewById(R.id.refreshLayout);
        InquiryDoctorAdapter adapter = listAdapter.get(index);
        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                // Responses that arrive once the activity is finishing are dropped, so no toast or
                // view update reaches a closing screen.
                if (isFinishing()){
                    return;
                }
                DialogUtils.showToast(InquiryDoctorListActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                // A failure leaves listCurPage unchanged, so the next load more asks for the same
                // page again.
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }

            @Override
            public void onSuccess(String content) {
                if (isFinishing()){
                    return;
                }
                try {
                    JSONObject resObj = new LenientJsonObject(content);
                    if (resObj.optBoolean("success")) {
                        JSONObject dataObj = resObj.optJSONObject("data");
                        if (dataObj != null) {
                            JSONArray listArr = dataObj.optJSONArray("records");
                            List<DoctorModel> listDoctor = new ArrayList<>();
                            for (int i = 0; i < listArr.length(); i++) {
                                JSONObject obj = listArr.optJSONObject(i);
                                DoctorModel item = new DoctorModel();
                                item.id = obj.optInt("id");
                                item.userIcon = obj.optString("user_icon");
                                item.userName = obj.optString("user_name");
                                item.deptName = obj.optString("dept_name");
                                item.labelNames = obj.optString("label_names");
                                item.hospitalName = obj.optString("hospital_name");
                                item.skills = obj.optString("skills");
                                // JSONObject.optDouble gives NaN for a missing field, so a doctor
                                // without comment_score gets NaN.
                                item.commentScore = (float) obj.optDouble("comment_score");
                                // These switches use 0 for on: a value of 0 gives true, and a
                                // missing field falls back to 1 and so gives false.
                                item.telInquirySwitch = (obj.optInt("tel_inquiry_switch", 1) == 0);
                                item.textInquirySwitch = (obj.optInt("text_inquiry_switch", 1) == 0);
                                item.videoInquirySwitch = (obj.optInt("video_inquiry_switch", 1) == 0);
                                item.online = (obj.optInt("online_switch", 1) == 0);
                                item.rest = obj.optBoolean("rest");
                                item.inquiryStartTime = obj.optString("inquiry_start_time");
                                item.inquiryEndTime = obj.optString("inquiry_end_time");
                                // This field has no explicit fallback, so a missing value reads as
                                // 0 and gives true.
                                item.restTimeCanInquirySwitch = (obj.optInt("doctor_rest_time_can_inquiry_switch") == 0);
                                listDoctor.add(item);
                            }
                            // Load more appends to the list; any other load replaces it.
                            if (isMore)
                                adapter.addAll(listDoctor);
                            else adapter.reset(listDoctor);
                        }
                        // listCurPage still holds the page just fetched: with pages = 3, pages 1
                        // and 2 leave more data allowed and page 3 marks the end; a null data
                        // object also ends paging.
                        if (dataObj == null || listCurPage[index] >= dataObj.optInt("pages")) {
                            refreshLayout.setNoMoreData(true);
                        } else {
                            refreshLayout.setNoMoreData(false);
                        }
                        // Advances only after a successful response, ready for the next load more.
                        listCurPage[index]++;
                        // Marks the department as loaded so onPageSelected skips it later; in the
                        // single-page modes this flags department 0.
                        mHospitalModel.getListDept().get(index).setLoad(true);
                        // With no doctors the empty text replaces the list and load more is
                        // switched off.
                        if (adapter.getItemCount() == 0) {
                            rvList.setVisibility(View.GONE);
                            tvListNull.setVisibility(View.VISIBLE);
                            refreshLayout.setEnableLoadMore(false);
                        } else {
                            rvList.setVisibility(View.VISIBLE);
                            tvListNull.setVisibility(View.GONE);
                            refreshLayout.setEnableLoadMore(true);
                        }
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    } else {
                        // A server message is shown when there is one, otherwise the generic
                        // timeout text.
                        if (!TextUtils.isEmpty(resObj.optString("msg"))) {
                            DialogUtils.showToast(InquiryDoctorListActivity.this, resObj.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(InquiryDoctorListActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    // A parse error is reported like a timeout, and both refresh indicators stop.
                    DialogUtils.showToast(InquiryDoctorListActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                }
                // Reached after every success-path branch, so the loading dialog closes whether
                // the data was used or not.
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(params).toString(), true);
    }

}

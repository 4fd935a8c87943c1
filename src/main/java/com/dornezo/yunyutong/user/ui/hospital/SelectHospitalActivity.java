/*
 * Lets the user pick a hospital from a paged, searchable list whose endpoint, request fields and
 * response mapping depend on a hospital type passed in the launching intent. onCreate reads the
 * type, builds the views and loads page 1. Pull-to-refresh, load-more, the search key, the filter
 * panel and the city picker all funnel into requestHospital, which shares curPage, curAreaCode and
 * the filter adapters' selections. For the recording type, a sort/area/filter panel adds extra
 * request fields, and tapping a hospital opens its detail screen. For the other types, a confirmed
 * tap calls requestBind and returns the chosen model as the activity result.
 */
package com.dornezo.yunyutong.user.ui.hospital;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.pregnanttools.recording.RecordingActivity;
import com.dornezo.yunyutong.user.ui.search.SelectCityActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.AutoLineLayoutManager;
import com.dornezo.yunyutong.user.widget.ExtRadioButton;
import com.dornezo.yunyutong.user.widget.MaxHeightLayout;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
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
import util.ViewUtils;

/**
 * The paging fields pageSize and curPage used below are not declared in this class and come from
 * BaseActivity.
 */
public class SelectHospitalActivity extends BaseActivity {

    private RecyclerView rvHospital;
    private RecyclerView rvLevel;
    private RecyclerView rvRecordCycle;
    private RecyclerView rvRecordCondition;
    private RecyclerView rvRoom;
    private TextView tvReset;
    private TextView tvComplete;
    private HospitalAdapter hospitalAdapter;
    private HospitalFilterAdapter levelAdapter;
    private HospitalFilterAdapter cycleAdapter;
    private HospitalFilterAdapter conditionAdapter;
    private HospitalFilterAdapter roomAdapter;

    private ImageView ivEmpty;
    private TextView tvLocation;
    private EditText etSearch;
    private RadioGroup rgSort;
    private RadioGroup rgArea;
    private MaxHeightLayout layoutArea;
    private MaxHeightLayout layoutFilter;
    private LinearLayout layoutDialog;
    private ConstraintLayout layoutSelection;
    private TextView tvSort;
    private TextView tvArea;
    private TextView tvFilter;
    private RefreshLayout refreshLayout;
    /**
     * District models kept in the same order as the radio buttons in rgArea. The area listener
     * maps a checked child index straight to an entry here, so both must be rebuilt together, as
     * requestArea does. It is created only in recording mode.
     */
    private List<AreaModel> listArea;
    /**
     * Code of the chosen district, sent as district_code. Null or empty means no area filter. It
     * is set by the rgArea listener and cleared on a re-tap of the checked district or on a city
     * change.
     */
    private String curAreaCode;

    /**
     * Hospital type values carried in the intent. Each one selects the list and bind endpoints and
     * the JSON field names used in requestHospital and requestBind.
     */
    public static int HOSPITAL_TYPE_BLOOD_SUGAR = 0;
    public static int HOSPITAL_TYPE_INQUIRY = 1;
    public static int HOSPITAL_TYPE_ACCOMPANY = 2;
    public static int HOSPITAL_TYPE_RECORDING = 3;
    /**
     * Intent key under which launch stores the hospital type and onCreate reads it back.
     */
    private static String INTENT_HOSPITAL_TYPE = "intent_hospital_type";

    /**
     * Request code that onActivityResult matches to recognise a result from the city picker.
     */
    private int REQUEST_CODE_SELECT_CITY = 0x0a29;

    /**
     * Starts this screen for a result, with the type stored in the intent. The caller receives
     * RESULT_OK with the picked model only after a bind succeeds.
     */
    public static void launch(Activity activity, int hospitalType, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_HOSPITAL_TYPE, hospitalType);
        launch(activity, intent, SelectHospitalActivity.class, requestCode);
    }

    /**
     * Read once in onCreate. A missing extra yields 0, the blood-sugar type.
     */
    private int hospitalType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hospitalType = getIntent().getIntExtra(INTENT_HOSPITAL_TYPE, 0);
        // Set before the first request so every page asks the server for 20 hospitals.
        pageSize = 20;
        initView();
        // First load: no name filter, loading dialog shown, curPage reset to 1 and the list
        // replaced.
        requestHospital(null, true, false);
    }

    private void initView() {
        setContentView(R.layout.activity_select_hospital);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvReset = findViewById(R.id.tvReset);
        tvComplete = findViewById(R.id.tvComplete);
        rvRoom = findViewById(R.id.rvRoom);
        rvRecordCondition = findViewById(R.id.rvRecordCondition);
        rvRecordCycle = findViewById(R.id.rvRecordCycle);
        rvLevel = findViewById(R.id.rvLevel);
        rgSort = findViewById(R.id.rgSort);
        rgArea = findViewById(R.id.rgArea);
        layoutArea = findViewById(R.id.layoutArea);
        layoutFilter = findViewById(R.id.layoutFilter);
        layoutDialog = findViewById(R.id.layoutDialog);
        layoutSelection = findViewById(R.id.layoutSelection);
        tvSort = findViewById(R.id.tvSort);
        tvArea = findViewById(R.id.tvArea);
        tvFilter = findViewById(R.id.tvFilter);
        ivEmpty = findViewById(R.id.ivEmpty);
        tvLocation = findViewById(R.id.tvLocation);
        etSearch = findViewById(R.id.etSearch);
        rvHospital = findViewById(R.id.rvHospital);
        refreshLayout = findViewById(R.id.refreshLayout);

        hospitalAdapter = new HospitalAdapter(this, hospitalType);
        rvHospital.setAdapter(hospitalAdapter);
        ViewUtils.setupLinearLayoutManager(RecyclerView.VERTICAL, false, rvHospital);
        hospitalAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(final int position) {
                // Recording mode only browses. The tap opens the detail screen with the model at
                // that position, and nothing is bound here.
                if (hospitalType == HOSPITAL_TYPE_RECORDING) {
                    HospitalDetailActivity.launch(SelectHospitalActivity.this, (HospitalModel) hospitalAdapter.getItem(position));
                } else {
                    // The other types ask for confirmation first. On confirm, the model is looked
                    // up again by the captured position and passed to requestBind. The dialog is
                    // cancelled on either button.
                    DialogUtils.showBaseDialog(SelectHospitalActivity.this, getString(R.string.tips),
                            getString(R.string.select_hospital_tips), getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HospitalModel hospitalModel = (HospitalModel) hospitalAdapter.getItem(position);
                                    requestBind(hospitalModel);
                                    dialog.cancel();
                                }
                            }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                }
            }
        });

        // Shows the second half of the current city pair. The first half is the code that
        // requestHospital sends as city_code.
        tvLocation.setText(CitySelection.getCurrentCity().second);
        tvLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In recording mode, any open filter panel is closed before leaving for the city
                // picker, so the panel is not still open on return.
                if (hospitalType == HOSPITAL_TYPE_RECORDING) {
                    hideDialog();
                }
                launch(SelectHospitalActivity.this, SelectCityActivity.class, REQUEST_CODE_SELECT_CITY);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load-more passes isAddAll true, so curPage is kept. The previous successful
                // response already advanced it to the next page, and the results are appended.
                requestHospital(etSearch.getText().toString(), false, true);
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh keeps the typed search text, resets to page 1 and replaces the
                // list, without the blocking loading dialog.
                requestHospital(etSearch.getText().toString(), false, false);
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action triggers a fresh page-1 query and hides the keyboard, and
                // returning true consumes it. Other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchContent = SelectHospitalActivity.this.etSearch.getText().toString();
                    requestHospital(searchContent, true, false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });

        // Everything in this block runs only in recording mode. Otherwise levelAdapter and the
        // other filter adapters stay null, which is why requestHospital reads them only inside its
        // recording branch.
        if (hospitalType == HOSPITAL_TYPE_RECORDING) {
            listArea = new ArrayList<>();

            layoutSelection.setVisibility(View.VISIBLE);

            tvSort.setOnClickListener(sortClick);
            tvArea.setOnClickListener(areaClick);
            tvFilter.setOnClickListener(filterClick);
            // A tap that reaches layoutDialog itself closes the open panel.
            layoutDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideDialog();
                }
            });

            rgArea.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Finds the checked child by index rather than by checkedId and copies the
                    // district code at that index. When the group is cleared, no child is checked
                    // and curAreaCode keeps its old value, so code that clears the group must
                    // reset it itself.
                    for (int i = 0; i < group.getChildCount(); i++) {
                        RadioButton radioButton = (RadioButton) group.getChildAt(i);
                        if (radioButton.isChecked()) {
                            curAreaCode = listArea.get(i).getCode();
                        }
                    }
                }
            });
            rgSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any change of sort option closes the panel and reloads page 1.
                    // requestHospital then reads the checked button to choose order_by.
                    hideDialog();
                    requestHospital(etSearch.getText().toString(), true, false);
                }
            });

            tvReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checks index 0 in all four filter adapters, which is the leading entry
                    // each adapter was filled with. Sort and area are untouched, and this listener
                    // sends no request itself; Complete applies the choices.
                    levelAdapter.setCheck(0);
                    cycleAdapter.setCheck(0);
                    conditionAdapter.setCheck(0);
                    roomAdapter.setCheck(0);
                }
            });
            tvComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Applies the panel's current selections by reloading page 1, then closes the
                    // panel.
                    requestHospital(etSearch.getText().toString(), true, false);
                    hideDialog();
                }
            });

            // One decoration shared by all four filter grids: 10dp above every item and 5dp on
            // each side.
            RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.top = AppUtils.dpToPx(SelectHospitalActivity.this, 10.0f);
                    outRect.right = AppUtils.dpToPx(SelectHospitalActivity.this, 5.0f);
                    outRect.left = AppUtils.dpToPx(SelectHospitalActivity.this, 5.0f);
                }
            };

            RecyclerView.LayoutManager levelLayoutManager = new AutoLineLayoutManager();
            levelLayoutManager.setAutoMeasureEnabled(true);
            levelAdapter = new HospitalFilterAdapter(this);
            rvLevel.setAdapter(levelAdapter);
            rvLevel.setLayoutManager(levelLayoutManager);
            rvLevel.addItemDecoration(itemDecoration);

            RecyclerView.LayoutManager recordCycleLayoutManager = new AutoLineLayoutManager();
            recordCycleLayoutManager.setAutoMeasureEnabled(true);
            cycleAdapter = new HospitalFilterAdapter(this);
            rvRecordCycle.setAdapter(cycleAdapter);
            rvRecordCycle.setLayoutManager(recordCycleLayoutManager);
            rvRecordCycle.addItemDecoration(itemDecoration);
            // The cycle, condition and room options come from static arrays on RecordingActivity.
            // When an array is null, that grid stays empty. Otherwise a pre-checked first entry is
            // inserted ahead of the options; this is the index 0 that Reset re-checks.
            if (RecordingActivity.recordingCycle != null) {
                HospitalFilterModel hospitalFilterModel = new HospitalFilterModel();
                hospitalFilterModel.setName("不限");
                hospitalFilterModel.setChecked(true);
                cycleAdapter.add(hospitalFilterModel);
                for (String recordingCycle : RecordingActivity.recordingCycle) {
                    hospitalFilterModel = new HospitalFilterModel();
                    hospitalFilterModel.setName(recordingCycle);
                    cycleAdapter.add(hospitalFilterModel);
                }
            }

            RecyclerView.LayoutManager recordConditionLayoutManager = new AutoLineLayoutManager();
            recordConditionLayoutManager.setAutoMeasureEnabled(true);
            conditionAdapter = new HospitalFilterAdapter(this);
            // Conditions and rooms are switched to multiple selection and sent as lists. Cycle is
            // sent as a single string.
            conditionAdapter.setMultiple(true);
            rvRecordCondition.setAdapter(conditionAdapter);
            rvRecordCondition.setLayoutManager(recordConditionLayoutManager);
            rvRecordCondition.addItemDecoration(itemDecoration);
            if (RecordingActivity.recordingCondition != null) {
                HospitalFilterModel hospitalFilterModel = new HospitalFilterModel();
                hospitalFilterModel.setName("不限");
                hospitalFilterModel.setChecked(true);
                conditionAdapter.add(hospitalFilterModel);
                for (String recordingCondition : RecordingActivity.recordingCondition) {
                    hospitalFilterModel = new HospitalFilterModel();
                    hospitalFilterModel.setName(recordingCondition);
                    conditionAdapter.add(hospitalFilterModel);
                }
            }

            RecyclerView.LayoutManager roomLayoutManager = new AutoLineLayoutManager();
            roomLayoutManager.setAutoMeasureEnabled(true);
            roomAdapter = new HospitalFilterAdapter(this);
            roomAdapter.setMultiple(true);
            rvRoom.setAdapter(roomAdapter);
            rvRoom.setLayoutManager(roomLayoutManager);
            rvRoom.addItemDecoration(itemDecoration);
            if (RecordingActivity.hospitalRoom != null) {
                HospitalFilterModel hospitalFilterModel = new HospitalFilterModel();
                hospitalFilterModel.setName("不限");
                hospitalFilterModel.setChecked(true);
                roomAdapter.add(hospitalFilterModel);
                for (String hospitalRoom : RecordingActivity.hospitalRoom) {
                    hospitalFilterModel = new HospitalFilterModel();
                    hospitalFilterModel.setName(hospitalRoom);
                    roomAdapter.add(hospitalFilterModel);
                }
            }

            // Level options and the district list load asynchronously. Until they arrive, the
            // level grid and the area group are empty.
            requestLevel();
            requestArea();
        }
    }

    /**
     * Which panel is open: 0 sort, 1 area, 2 filter, -1 none.
     */
    private int curFilterTag = -1;

    /**
     * Opens one of three panels inside layoutDialog, or closes it when the same header is tapped
     * again while it is open. Example: tapping area (tag 1) opens it, tapping area again hides it,
     * and tapping sort instead switches to tag 0 without hiding. The active header is drawn bold
     * in colorFirstTitle, the others plain in colorSecondTitle.
     */
    private void showFilterDialog(int filterTag) {
        if (layoutDialog.getVisibility() == View.VISIBLE && curFilterTag == filterTag) {
            hideDialog();
            return;
        }
        curFilterTag = filterTag;
        // The container is made visible before the layout listeners below run, so the height they
        // read is its laid-out size.
        layoutDialog.setVisibility(View.VISIBLE);
        if (filterTag == 0) {
            tvSort.getPaint().setFakeBoldText(true);
            tvArea.getPaint().setFakeBoldText(false);
            tvFilter.getPaint().setFakeBoldText(false);
            rgSort.setVisibility(View.VISIBLE);
            layoutArea.setVisibility(View.GONE);
            layoutFilter.setVisibility(View.GONE);
            tvSort.setTextColor(getResources().getColor(R.color.colorFirstTitle));
            tvArea.setTextColor(getResources().getColor(R.color.colorSecondTitle));
            tvFilter.setTextColor(getResources().getColor(R.color.colorSecondTitle));
        } else if (filterTag == 1) {
            tvSort.getPaint().setFakeBoldText(false);
            tvArea.getPaint().setFakeBoldText(true);
            tvFilter.getPaint().setFakeBoldText(false);
            rgSort.setVisibility(View.GONE);
            layoutFilter.setVisibility(View.GONE);
            tvSort.setTextColor(getResources().getColor(R.color.colorSecondTitle));
            tvArea.setTextColor(getResources().getColor(R.color.colorFirstTitle));
            tvFilter.setTextColor(getResources().getColor(R.color.colorSecondTitle));
            // The area panel is shown only after the next layout pass, once layoutDialog has a
            // measured height. Its cap is 65% of that height, so 1000 px gives 650 px. The
            // listener removes itself first so it runs once per open.
            layoutDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    layoutDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    layoutArea.setMaxHeight((int) (layoutDialog.getHeight() * 0.65f));
                    layoutArea.setVisibility(View.VISIBLE);
                }
            });
        } else if (filterTag == 2) {
            tvSort.getPaint().setFakeBoldText(false);
            tvArea.getPaint().setFakeBoldText(false);
            tvFilter.getPaint().setFakeBoldText(true);
            rgSort.setVisibility(View.GONE);
            layoutArea.setVisibility(View.GONE);
            tvSort.setTextColor(getResources().getColor(R.color.colorSecondTitle));
            tvArea.setTextColor(getResources().getColor(R.color.colorSecondTitle));
            tvFilter.setTextColor(getResources().getColor(R.color.colorFirstTitle));
            layoutDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    layoutDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The filter panel may use all of layoutDialog's height except 40dp. For
                    // example, if 40dp is 120 px, a 1000 px container leaves 880 px.
                    layoutFilter.setMaxHeight(layoutDialog.getHeight() - AppUtils.dpToPx(SelectHospitalActivity.this, 40.0f));
                    layoutFilter.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Header click listeners, each mapped to its panel tag in showFilterDialog.
     */
    private View.OnClickListener sortClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFilterDialog(0);
        }
    };

    private View.OnClickListener areaClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFilterDialog(1);
        }
    };
    private View.OnClickListener filterClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFilterDialog(2);
        }
    };

    /**
     * Marks no panel as open, so the next header tap opens a panel rather than toggling it off. It
     * hides the container and restores all three headers to the plain style. Child panel
     * visibility is left as is, because showFilterDialog sets it on every open.
     */
    private void hideDialog() {
        curFilterTag = -1;
        layoutDialog.setVisibility(View.GONE);
        tvSort.getPaint().setFakeBoldText(false);
        tvArea.getPaint().setFakeBoldText(false);
        tvFilter.getPaint().setFakeBoldText(false);
        tvSort.setTextColor(getResources().getColor(R.color.colorSecondTitle));
        tvArea.setTextColor(getResources().getColor(R.color.colorSecondTitle));
        tvFilter.setTextColor(getResources().getColor(R.color.colorSecondTitle));
    }

    /**
     * Loads one page of hospitals for the current type. hospitalName filters by name when it is
     * non-empty, and isShowLoading shows the blocking dialog. isAddAll false restarts at page 1
     * and replaces the list; true fetches curPage and appends.
     */
    private void requestHospital(String hospitalName, boolean isShowLoading, final boolean isAddAll) {
        if (isShowLoading) {
            DialogUtils.showLoadingDialog(SelectHospitalActivity.this, R.string.waiting);
        }
        if (!isAddAll) {
            curPage = 1;
        }
        ArrayList<HttpParam> list = new ArrayList<>();
        // city_code is sent only when the current city has a code. Without one, the query has no
        // city filter.
        if (!AppUtils.isEmptyOrNull(CitySelection.getCurrentCity().first)) {
            list.add(new HttpParam("city_code", CitySelection.getCurrentCity().first));
        }
        list.add(new HttpParam("page", curPage));
        list.add(new HttpParam("pageSize", pageSize));

        // A type outside the four constants leaves url empty.
        String url = "";
        if (hospitalType == HOSPITAL_TYPE_BLOOD_SUGAR) {
            url = ApiUrls.specialDiseaseHospitalPageUrl;
            // Blood-sugar and recording lists filter by hospital_name, while inquiry and accompany
            // lists use name.
            if (!AppUtils.isEmptyOrNull(hospitalName)) {
                list.add(new HttpParam("hospital_name", hospitalName));
            }
        } else if (hospitalType == HOSPITAL_TYPE_INQUIRY) {
            url = ApiUrls.inquiryHospitalQueryUrl;
            if (!AppUtils.isEmptyOrNull(hospitalName)) {
                list.add(new HttpParam("name", hospitalName));
            }
        } else if (hospitalType == HOSPITAL_TYPE_ACCOMPANY) {
            url = ApiUrls.accompanyHospitalQueryUrl;
            if (!AppUtils.isEmptyOrNull(hospitalName)) {
                list.add(new HttpParam("name", hospitalName));
            }
        } else if (hospitalType == HOSPITAL_TYPE_RECORDING) {
            url = ApiUrls.recordingHospitalPageUrl;
            if (!AppUtils.isEmptyOrNull(hospitalName)) {
                list.add(new HttpParam("hospital_name", hospitalName));
            }
            if (!AppUtils.isEmptyOrNull(curAreaCode)) {
                list.add(new HttpParam("district_code", curAreaCode));
            }
            // Distance order sends 0. Any other state, including nothing checked, sends 1.
            if (rgSort.getCheckedRadioButtonId() == R.id.rbSortByDistance) {
                list.add(new HttpParam("order_by", 0));
            } else {
                list.add(new HttpParam("order_by", 1));
            }
            // Level is sent only when the adapter reports an id other than -1.
            if (levelAdapter.getSelectId() != -1) {
                list.add(new HttpParam("level", levelAdapter.getSelectId()));
            }
            // Cycle is sent only as a non-empty string. Condition and room lists below are sent
            // only when non-null and non-empty.
            if (!AppUtils.isEmptyOrNull(cycleAdapter.getSelectString())) {
                list.add(new HttpParam("recording_cycle", cycleAdapter.getSelectString()));
            }
            List<String> selectConditionList = conditionAdapter.getSelectList();
            if (selectConditionList != null && selectConditionList.size() > 0) {
                list.add(new HttpParam("visit_condition_list", selectConditionList));
            }
            List<String> selectRoomList = roomAdapter.getSelectList();
            if (selectRoomList != null && selectRoomList.size() > 0) {
                list.add(new HttpParam("room_list", selectRoomList));
            }
        }

        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject jsonResponse = new LenientJsonObject(content);
                    if (jsonResponse.optBoolean("success")) {
                        // data is an object holding records, the hospitals of this page, and
                        // pages, the total page count.
                        JSONObject dataArray = jsonResponse.optJSONObject("data");
                        if (dataArray != null) {
                            JSONArray jsonArray = dataArray.optJSONArray("records");
                            if (jsonArray != null) {
                                List<HospitalModel> hospitalList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                                    HospitalModel hospitalModel = new HospitalModel();
                                    // The two type families use different field names. The opt
                                    // calls return 0 or an empty string for a missing field
                                    // instead of throwing.
                                    if (hospitalType == HOSPITAL_TYPE_BLOOD_SUGAR || hospitalType == HOSPITAL_TYPE_RECORDING) {
                                        hospitalModel.setId(jsonObject.optInt("hospital_id"));
                                        hospitalModel.setHospitalName(jsonObject.optString("hospital_name"));
                                        hospitalModel.setHospitalLevel(jsonObject.optInt("hospital_level"));
                                        hospitalModel.setHospitalLevelDesc(jsonObject.optString("hospital_level_desc"));
                                        hospitalModel.setHospitalLogo(jsonObject.optString("hospital_logo"));
                                        // canSwitch is true when can_switch_hospital_switch is 0,
                                        // which also covers a missing field.
                                        hospitalModel.setCanSwitch(jsonObject.optInt("can_switch_hospital_switch") == 0);
                                        hospitalModel.setDistance(jsonObject.optLong("distance"));
                                        hospitalModel.setRecordingHpId(jsonObject.optInt("recording_hp_id"));
                                        hospitalModel.setSpecialService(jsonObject.optString("special_service"));
                                    } else if (hospitalType == HOSPITAL_TYPE_INQUIRY || hospitalType == HOSPITAL_TYPE_ACCOMPANY) {
                                        hospitalModel.setId(jsonObject.optInt("id"));
                                        hospitalModel.setHospitalName(jsonObject.optString("name"));
                                        hospitalModel.setHospitalLevel(jsonObject.optInt("level"));
                                        hospitalModel.setHospitalLogo(jsonObject.optString("logo"));
                                        hospitalModel.setAddress(jsonObject.optString("address"));
                                    }
                                    hospitalList.add(hospitalModel);
                                }
                                // Append for load-more. Replace for a first load, search, refresh,
                                // sort, filter or area change.
                                if (isAddAll) {
                                    hospitalAdapter.addAll(hospitalList);
                                } else {
                                    hospitalAdapter.reset(hospitalList);
                                }
                            }
                            // Paging bookkeeping: after page p of n, p >= n disables load-more,
                            // and curPage advances to p+1 in both cases. Example with pages 3: the
                            // first load fetches page 1 and leaves curPage at 2. Two load-mores
                            // then fetch pages 2 and 3; the last one sets no-more-data and leaves
                            // curPage at 4. This also runs when records is missing, as long as
                            // data is present.
                            if (curPage >= dataArray.optInt("pages")) {
                                refreshLayout.setNoMoreData(true);
                            } else {
                                refreshLayout.setNoMoreData(false);
                            }
                            curPage++;
                        }
                        // Switches between the list and the empty image based on the adapter's
                        // total count, so an appended empty page keeps earlier rows visible.
                        if (hospitalAdapter.getItemCount() == 0) {
                            ivEmpty.setVisibility(View.VISIBLE);
                            rvHospital.setVisibility(View.GONE);
                        } else {
                            ivEmpty.setVisibility(View.GONE);
                            rvHospital.setVisibility(View.VISIBLE);
                        }
                        // Ends whichever of refresh or load-more started this request, marking it
                        // successful.
                        refreshLayout.finishLoadMore();
                        refreshLayout.finishRefresh();
                    } else {
                        // Server-side failure: the server's msg is toasted, or the time_out text
                        // when msg is empty. Both indicators finish as failed, and the list and
                        // curPage are left untouched.
                        if (AppUtils.isEmptyOrNull(jsonResponse.optString("msg"))) {
                            DialogUtils.showToast(SelectHospitalActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SelectHospitalActivity.this, jsonResponse.optString("msg"), Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishLoadMore(false);
                        refreshLayout.finishRefresh(false);
                    }
                } catch (JSONException e) {
                    // An unparsable body is treated like a failure, with the time_out toast and
                    // failed indicators.
                    DialogUtils.showToast(SelectHospitalActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishLoadMore(false);
                    refreshLayout.finishRefresh(false);
                } finally {
                    // The loading dialog is cancelled on every success path, including refresh and
                    // load-more, where none was shown.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Network failure is handled like a server error, without touching the list or
                // curPage.
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(SelectHospitalActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
        }, new RequestParams(list).toString(), true);
    }

    /**
     * Binds the chosen hospital for the blood-sugar, inquiry or accompany type. On success, the
     * model goes back to the caller under intent_hospital_model with RESULT_OK, and the screen
     * closes through onBackPressed. Recording mode never calls this, because its item taps open
     * the detail screen instead.
     */
    private void requestBind(final HospitalModel hospitalModel) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        String url = "";
        if (hospitalType == HOSPITAL_TYPE_BLOOD_SUGAR) {
            url = ApiUrls.specialDiseaseHospitalBindingUrl;
        } else if (hospitalType == HOSPITAL_TYPE_INQUIRY) {
            url = ApiUrls.doctorUpdateUserDefaultHpIdUrl;
        } else if (hospitalType == HOSPITAL_TYPE_ACCOMPANY) {
            url = ApiUrls.accompanyHospitalBindingUrl;
        }
        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject jsonResponse = new LenientJsonObject(content);
                    if (jsonResponse.optBoolean("success")) {
                        Intent intent = new Intent();
                        intent.putExtra("intent_hospital_model", hospitalModel);
                        setResult(RESULT_OK, intent);
                        // setResult is called first so the result is set before onBackPressed
                        // leaves the screen.
                        onBackPressed();
                    } else {
                        // On a server refusal the screen stays open, and the server's msg or the
                        // time_out text is toasted.
                        if (AppUtils.isEmptyOrNull(jsonResponse.optString("msg"))) {
                            DialogUtils.showToast(SelectHospitalActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SelectHospitalActivity.this, jsonResponse.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(SelectHospitalActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(SelectHospitalActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(hospitalModel.getId(), true).toString(), true);
    }

    /**
     * Fills the level grid: a pre-checked leading entry, then one option per returned item, with
     * code as the id and description as the name. It appends to the adapter and is called only
     * from initView. Parse errors and network failures are dropped silently, which leaves the grid
     * empty.
     */
    private void requestLevel() {
        ApiClient.send(ApiUrls.recordingHospitalLevelUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject jsonResponse = new LenientJsonObject(content);
                    if (jsonResponse.optBoolean("success")) {
                        JSONArray jsonArray = jsonResponse.optJSONArray("data");
                        if (jsonArray != null) {
                            List<HospitalFilterModel> filterModelList = new ArrayList<>();
                            HospitalFilterModel allFilterModel = new HospitalFilterModel();
                            allFilterModel.setName("全部");
                            allFilterModel.setChecked(true);
                            filterModelList.add(allFilterModel);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                HospitalFilterModel hospitalFilterModel = new HospitalFilterModel();
                                hospitalFilterModel.setId(jsonObject.optInt("code"));
                                hospitalFilterModel.setName(jsonObject.optString("description"));
                                filterModelList.add(hospitalFilterModel);
                            }
                            levelAdapter.addAll(filterModelList);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Loads the districts under the current city into both listArea and rgArea, sending level 3
     * and the city code as parent_code. It is called from initView and again after a city change,
     * so each success empties both first to keep their indexes aligned. Failures are ignored.
     */
    private void requestArea() {
        ApiClient.send(ApiUrls.areaQueryUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject jsonResponse = new LenientJsonObject(content);
                    if (jsonResponse.optBoolean("success")) {
                        JSONArray jsonArray = jsonResponse.optJSONArray("data");
                        listArea.clear();
                        rgArea.removeAllViews();
                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            AreaModel areaModel = new AreaModel();
                            areaModel.setCode(jsonObject.optString("code"));
                            areaModel.setFullName(jsonObject.optString("full_name"));
                            areaModel.setParentCode(jsonObject.optString("parent_code"));
                            listArea.add(areaModel);
                            final ExtRadioButton radioButton = (ExtRadioButton) LayoutInflater.from(SelectHospitalActivity.this).inflate(R.layout.rb_filter, rgArea, false);
                            // Each button's id is its loop index, which matches its position in
                            // listArea.
                            radioButton.setId(i);
                            radioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, AppUtils.dpToPx(SelectHospitalActivity.this, 45.0f)));
                            radioButton.setText(areaModel.getFullName());
                            // This touch listener replaces normal radio clicking. It returns true
                            // for every event, so the button never toggles itself, and it acts
                            // only when the finger lifts inside the button's bounds.
                            radioButton.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        Rect rect = new Rect();
                                        radioButton.getDrawingRect(rect);
                                        if (rect.contains((int) event.getX(), (int) event.getY())) {
                                            // tapping the already checked area clears the area filter
                                            if (radioButton.isChecked()) {
                                                // clearCheck fires the group listener with nothing
                                                // checked, and that listener leaves curAreaCode
                                                // alone, so the code is cleared explicitly here.
                                                rgArea.clearCheck();
                                                curAreaCode = "";
                                            } else {
                                                // toggle checks this button. The group listener then
                                                // sets curAreaCode from listArea before the reload
                                                // below reads it.
                                                radioButton.toggle();
                                            }
                                            hideDialog();
                                            requestHospital(etSearch.getText().toString(), true, false);
                                        }
                                    }
                                    return true;
                                }
                            });
                            rgArea.addView(radioButton);
                        }
                        // After a rebuild, no district starts checked.
                        rgArea.clearCheck();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, new RequestParams(new HttpParam[]{new HttpParam("level", 3), new HttpParam("parent_code", CitySelection.getCurrentCity().first)}).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the city picker returns OK, the new city name is shown, and the search text and
        // district are cleared. Page 1 is reloaded for the new city with the loading dialog. In
        // recording mode the district list is fetched again, because it belongs to the previous
        // city.
        if (requestCode == REQUEST_CODE_SELECT_CITY && resultCode == RESULT_OK) {
            tvLocation.setText(CitySelection.getCurrentCity().second);
            etSearch.setText("");
            curAreaCode = "";
            requestHospital(null, true, false);
            if (hospitalType == HOSPITAL_TYPE_RECORDING) {
                requestArea();
            }
        }
    }
}

/*
 * Shows the user's accompany orders in five swipeable pages that stay in step with a top
 * radio-button menu. Page i lists orders with query status i - 1, so page 0 (status -1) lists all
 * of them. initView builds every page view, adapter and refresh layout once. Page changes,
 * pull-to-refresh and load-more all call requestAccompany, which posts a paged query and fills the
 * visible page's adapter. The current-page fields, curPage and requestSeq are shared by those
 * paths, and row actions open other screens whose successful result reloads the visible page from
 * its first page.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import api.ApiUrls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;



public class AccompanyOrderActivity extends BaseActivity {

    private RadioGroup rgTopMenu;
    private ViewPager vpData;

    /**
     * One inflated page per status at index status + 1; the pager adds and removes these same view
     * objects instead of inflating new ones.
     */
    private List<View> listView;
    /**
     * Adapter of each page at the same index as listView; each is bound to its own page's
     * RecyclerView in initView.
     */
    private List<AccompanyOrderAdapter> listAdapter;

    /**
     * These three fields and mAdapter always point at the page currently shown. A response is
     * applied only if no newer request was made since, so it fills the page it was sent for.
     */
    private RecyclerView rvOrderList;
    private TextView tvOrderNull;
    private RefreshLayout refreshLayout;
    private AccompanyOrderAdapter mAdapter;

    /**
     * Request codes handed to the launched screens so onActivityResult can tell which one
     * returned; the values must stay distinct.
     */
    private int REQUEST_CODE_COMMENT = 4501;
    private int REQUEST_CODE_CHAT = 4502;
    private int REQUEST_CODE_DETAIL = 4503;
    private int REQUEST_CODE_PAY = 4504;
    private int REQUEST_CODE_APPOINT_NEXT = 4505;

    /**
     * Incremented by every requestAccompany call; a callback whose captured number no longer
     * equals it treats its response as stale.
     */
    private int requestSeq;

    /**
     * Builds the title bar, the five pages and the radio menu; it must run before any
     * requestAccompany call, because that method reads listView and the current-page fields.
     */
    private void initView() {
        setContentView(R.layout.activity_accompany_order);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        vpData = (ViewPager) findViewById(R.id.vpData);

        listView = new ArrayList<>();
        listAdapter = new ArrayList<>();
        // Five pages cover status -1 (all) and statuses 0 to 3; the count must match the number of
        // radio buttons in rgTopMenu, since page and button indexes are used interchangeably.
        for (int i = 0; i < 5; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.fragment_order, null, false);
            // Final so the click callbacks below look up rows in this page's own adapter rather
            // than in mAdapter.
            final AccompanyOrderAdapter adapter = new AccompanyOrderAdapter(this);
            // Whole-row clicks do nothing; the order actions arrive through the button callbacks
            // below.
            adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
                @Override
                public void OnClick(int position) {
                }
            });
            adapter.setOnMoreItemClickListener(new AccompanyOrderAdapter.OnMoreItemClickListener() {
                @Override
                public void onCommit(int position) {
                    AccompanyModel itemData = (AccompanyModel) adapter.getItem(position);
                    AccompanyCommentActivity.launch(AccompanyOrderActivity.this, itemData, REQUEST_CODE_COMMENT);
                }

                @Override
                public void onPay(int position) {
                    AccompanyModel itemData = (AccompanyModel) adapter.getItem(position);
                    AccompanyPayActivity.launch(AccompanyOrderActivity.this, itemData, REQUEST_CODE_PAY);
                }

                @Override
                public void onDetail(int position) {
                    AccompanyModel itemData = (AccompanyModel) adapter.getItem(position);
                    AccompanyDetailActivity.launch(AccompanyOrderActivity.this, itemData, REQUEST_CODE_DETAIL);
                }

                @Override
                public void onAppointNext(int position) {
                    AccompanyModel itemData = (AccompanyModel) adapter.getItem(position);
                    AppointmentActivity.launch(AccompanyOrderActivity.this, itemData, REQUEST_CODE_APPOINT_NEXT);
                }
            });

            listAdapter.add(adapter);
            // These fields serve as loop temporaries to wire each page; after the loop they point
            // at the last page and are reset to page 0 below.
            rvOrderList = (RecyclerView) view.findViewById(R.id.rvOrderList);
            tvOrderNull = (TextView) view.findViewById(R.id.tvOrderNull);
            refreshLayout = view.findViewById(R.id.refreshLayout);

            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout layout) {
                    // The status comes from the pager's current item, mapping page index back to
                    // status as index - 1.
                    requestAccompany(vpData.getCurrentItem() - 1, false, false);
                }
            });
            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore(RefreshLayout layout) {
                    // Load-more keeps curPage as advanced by the last success and appends to the
                    // current adapter.
                    requestAccompany(vpData.getCurrentItem() - 1, false, true);
                }
            });
            rvOrderList.setAdapter(adapter);
            rvOrderList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            // Adds a 10 dp gap below every order card.
            rvOrderList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = AppUtils.dpToPx(AccompanyOrderActivity.this, 10);
                }
            });
            listView.add(view);
        }

        vpData.setAdapter(new AccompanyPager());
        // Set before the page-change listener is added, so no onPageSelected fires here; the first
        // load is made in onCreate instead.
        vpData.setCurrentItem(0);

        // Re-point the current-page fields at page 0, because the loop left them at page 4.
        mAdapter = listAdapter.get(0);
        rvOrderList = (RecyclerView) listView.get(0).findViewById(R.id.rvOrderList);
        tvOrderNull = (TextView) listView.get(0).findViewById(R.id.tvOrderNull);
        refreshLayout = listView.get(0).findViewById(R.id.refreshLayout);
        vpData.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Re-point the shared fields before the request below so its response fills this
                // page.
                View view = listView.get(position);

                rvOrderList = (RecyclerView) view.findViewById(R.id.rvOrderList);
                tvOrderNull = (TextView) view.findViewById(R.id.tvOrderNull);
                refreshLayout = view.findViewById(R.id.refreshLayout);

                mAdapter = listAdapter.get(position);
                // rgTopMenu is assigned further down, but this callback runs only after initView
                // has returned. Toggling an unchecked RadioButton checks it and toggling a checked
                // one does nothing, so the check listener then calls setCurrentItem with the page
                // already shown and no second selection follows.
                RadioButton radioButton = (RadioButton) rgTopMenu.getChildAt(position);
                radioButton.toggle();
                // Every page change reloads that page from page 1 without a dialog, even if it was
                // loaded before.
                requestAccompany(position - 1, false, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        rgTopMenu = (RadioGroup) findViewById(R.id.rgTopMenu);
        RadioButton radioButton = (RadioButton) rgTopMenu.getChildAt(0);
        // Checked before the listener is set, so this initial check causes no page change.
        radioButton.toggle();
        rgTopMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Finds the checked button's index and moves the pager there; the button index is
                // the page index.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton rb = (RadioButton) group.getChildAt(i);
                    if (rb.isChecked()) {
                        vpData.setCurrentItem(i);
                    }
                }
            }

        });
    }

    /**
     * Serves the five prebuilt views; destroyItem only detaches a view, so its rows and adapter
     * data survive while it is off screen.
     */
    public class AccompanyPager extends PagerAdapter {

        private AccompanyPager() {
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself as the key, so an identity comparison is
            // enough.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return listView.size();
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // Initial load for page 0 (all orders); it is the only call that passes true to show the
        // loading dialog.
        requestAccompany(-1, true, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Copies one appointment's fields into a DetailModel; the opt getters return 0 or an empty
     * string for missing keys, so absent fields do not throw.
     */
    private AccompanyModel.DetailModel parseDetail(JSONObject object) {
        AccompanyModel.DetailModel detailModel = new AccompanyModel.DetailModel();
        detailModel.setTreatDate(object.optLong("treat_date"));
        detailModel.setTreatTimeType(object.optInt("treat_time_type"));
        detailModel.setAccompanyStatus(object.optInt("accompany_status"));
        detailModel.setEscortorId(object.optInt("escortor_id"));
        detailModel.setEscortorName(object.optString("name"));
        detailModel.setEscortorPhone(object.optString("mobile_no"));
        detailModel.setMessage(object.optString("message"));
        detailModel.setPatientName(object.optString("patient_name"));
        detailModel.setPatientPhone(object.optString("patient_mobile"));
        return detailModel;
    }

    /**
     * Status -1 means all orders and is left out of the query; any other value is sent as
     * query_status. isAdd true fetches the next page and appends it, false reloads from page 1.
     * pageRefresh is found at index accompanyStatus + 1, so the status must lie in -1..3.
     */
    private void requestAccompany(int accompanyStatus, boolean showDialog, final boolean isAdd) {
        if (showDialog) {
            DialogUtils.showLoadingDialog(AccompanyOrderActivity.this, R.string.waiting);
        }
        // Each callback compares this captured number with requestSeq to detect that a newer
        // request was made meanwhile.
        final int seq = ++requestSeq;
        // The refresh layout of the page this request belongs to, used only to stop its spinner
        // when the response is stale, since the shared field may by then point at another page.
        final RefreshLayout pageRefresh = listView.get(accompanyStatus + 1).findViewById(R.id.refreshLayout);
        if (!isAdd) {
            // A reload starts again from page 1; load-more keeps the value advanced by the
            // previous success.
            curPage = 1;
        }
        ArrayList<HttpParam> list = new ArrayList<>();
        list.add(new HttpParam("page", curPage));
        list.add(new HttpParam("pageSize", pageSize));
        if (accompanyStatus != -1) {
            list.add(new HttpParam("query_status", accompanyStatus));
        }
        // Sends the query with the parameter list serialized by RequestParams.
        ApiClient.send(ApiUrls.accompanyOrderQueryUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                // Stale response: stop the originating page's refresh and load-more as failed,
                // close the dialog, and drop the data.
                if (seq != requestSeq) {
                    pageRefresh.finishRefresh(false);
                    pageRefresh.finishLoadMore(false);
                    DialogUtils.cancelLoadingDialog();
                    return;
                }
                try {
                    LenientJsonObject response = new LenientJsonObject(content);
                    // A false success flag goes to the toast branch; a missing data object or
                    // records array leaves the shown rows unchanged.
                    if (response.optBoolean("success")) {
                        if (mAdapter != null) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                JSONArray ja = data.optJSONArray("records");
                                if (ja != null) {
                                    List<AccompanyModel> listData = new ArrayList<>();
                                    for (int i = 0; i < ja.length(); i++) {
                                        JSONObject result = ja.optJSONObject(i);
                                        AccompanyModel itemData = new AccompanyModel();
                                        //最新的一条appoint id
                                        itemData.setId(result.optString("current_appoint_id"));
                                        // 订单id
                                        itemData.setOrderId(result.optString("id"));
                                        // 订单创建时间
                                        itemData.setCreateTime(result.optLong("create_time"));
                                        // 订单状态
                                        itemData.setStatus(result.optInt("order_status"));
                                        // 可约次数
                                        itemData.setTotalCount(result.optInt("can_appoint_count"));
                                        // 剩余次数
                                        itemData.setRestCount(result.optInt("rest_appoint_count"));
                                        // 标题
                                        itemData.setTitle(result.optString("goods_title"));
                                        // 当前价格
                                        itemData.setCurPrice((float) result.optDouble("current_price"));
                                        // 医院名称
                                        itemData.setHospitalName(result.optString("hospital_name"));
                                        itemData.setHospitalId(result.optInt("hospital_id"));
                                        // 更新时间
                                        itemData.setUpdateTime(result.optLong("update_time"));
                                        // 0：去支付 1：继续约 2：去评价 其他：不显示
                                        itemData.setButtonStatus(result.optInt("button_status"));
                                        // 图片url
                                        itemData.setImageUrl(result.optString("goods_image"));
                                        // 支付方式
                                        itemData.setPayMethod(result.optInt("pay_method"));
                                        // 订单号
                                        itemData.setOrderNum(result.optString("order_no"));

                                        // 该订单的全部预约
                                        JSONArray appoints = result.optJSONArray("appoints");
                                        if (appoints != null) {
                                            List<AccompanyModel.DetailModel> listDetail = new ArrayList<>();
                                            for (int j = 0; j < appoints.length(); j++) {
                                                // getJSONObject throws JSONException on a non-object
                                                // entry, which the catch below turns into the
                                                // timeout toast.
                                                AccompanyModel.DetailModel detailModel = parseDetail(appoints.getJSONObject(j));
                                                listDetail.add(detailModel);
                                            }
                                            itemData.setListDetail(listDetail);
                                        }

                                        // 当前预约
                                        JSONObject currentAppoint = result.optJSONObject("current_appoint");
                                        // The row's patient fields come from the current
                                        // appointment, which is also parsed into curDetail for the
                                        // adapter to draw the row.
                                        if (currentAppoint != null) {
                                            itemData.setPatientName(currentAppoint.optString("patient_name"));
                                            itemData.setPatientPhone(currentAppoint.optString("patient_mobile"));
                                            itemData.setPatientIDCard(currentAppoint.optString("patient_id_card"));
                                            itemData.setLastMenstruation(currentAppoint.optLong("last_menstrual_date"));
                                            AccompanyModel.DetailModel detailModel = parseDetail(currentAppoint);
                                            itemData.setCurDetail(detailModel);
                                        }
                                        listData.add(itemData);
                                    }
                                    // Load-more appends to the rows already shown; a refresh or
                                    // page change replaces them.
                                    if (isAdd) {
                                        mAdapter.addAll(listData);
                                    } else {
                                        mAdapter.reset(listData);
                                    }
                                }
                                // pages is the total page count. With pages 3: the reload requests
                                // page 1, 1 < 3 keeps load-more open, and curPage becomes 2. The
                                // next load-more requests 2 and curPage becomes 3. The one after
                                // requests 3, and 3 >= 3 marks no more data.
                                if (curPage >= data.optInt("pages")) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                // Advanced only when data is present, so the next load-more asks
                                // for the page after the one just applied.
                                curPage++;
                            }
                            // Judged on the adapter's total rows after the merge, so an empty
                            // load-more page keeps a non-empty list visible; with no rows, the
                            // empty text shows and load-more is disabled.
                            if (mAdapter.getItemCount() == 0) {
                                rvOrderList.setVisibility(View.GONE);
                                tvOrderNull.setVisibility(View.VISIBLE);
                                refreshLayout.setEnableLoadMore(false);
                            } else {
                                rvOrderList.setVisibility(View.VISIBLE);
                                tvOrderNull.setVisibility(View.GONE);
                                refreshLayout.setEnableLoadMore(true);
                            }
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                    } else {
                        // Shows the server's msg when it has one, else the generic timeout text.
                        if (!TextUtils.isEmpty(response.optString("msg"))) {
                            DialogUtils.showToast(AccompanyOrderActivity.this, response.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(AccompanyOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(AccompanyOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    // Runs on every exit from this response, including after an exception, so the
                    // loading dialog from the first load is closed.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // Same stale check as in onSuccess: only the originating page's spinners are
                // stopped and nothing is shown.
                if (seq != requestSeq) {
                    pageRefresh.finishRefresh(false);
                    pageRefresh.finishLoadMore(false);
                    DialogUtils.cancelLoadingDialog();
                    return;
                }
                // On a network or HTTP failure the current page's spinners stop as failed and its
                // existing rows stay.
                DialogUtils.showToast(AccompanyOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        }, new RequestParams(list).toString(), true);
    }

    /**
     * Reloads the visible page from page 1 when a comment, detail, pay or next-appointment screen
     * returns RESULT_OK; the chat code and any other result change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_COMMENT) {
            if (resultCode == RESULT_OK) {
                requestAccompany(vpData.getCurrentItem() - 1, false, false);
            }
        } else if (requestCode == REQUEST_CODE_CHAT) {
            // 无需刷新
        } else if (requestCode == REQUEST_CODE_DETAIL) {
            if (resultCode == RESULT_OK) {
                requestAccompany(vpData.getCurrentItem() - 1, false, false);
            }
        } else if (requestCode == REQUEST_CODE_PAY) {
            if (resultCode == RESULT_OK) {
                requestAccompany(vpData.getCurrentItem() - 1, false, false);
            }
        } else if (requestCode == REQUEST_CODE_APPOINT_NEXT) {
            if (resultCode == RESULT_OK) {
                requestAccompany(vpData.getCurrentItem() - 1, false, false);
            }
        }
    }
}

/*
 * Shows search results as a vertical list of sections, one per SearchBaseModel, where the model's
 * component type picks both the holder layout and the binding branch. Module and tool sections are
 * split into fixed-size grid pages inside a pager. Doctor, merchant, post and user sections feed
 * nested adapters kept in fields, which are either refilled or appended to on each bind, depending
 * on isAdd. Taps on module or tool entries go through onModuleClick, which starts a native screen
 * by mark or opens a web page by URL; "more" taps, tab switches and hospital selection go to the
 * OnMoreItemClickListener. A follow request updates the kept post adapter in place once the server
 * confirms it.
 */
package com.dornezo.yunyutong.user.ui.search;


import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.accompany.AccompanyActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.weight.WeightActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.weight.WeightRecordActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guard.GuardActivity;
import com.dornezo.yunyutong.user.ui.host.HostMerchantAdapter;
import com.dornezo.yunyutong.user.ui.host.ModuleAdapter;
import com.dornezo.yunyutong.user.ui.host.ModuleModel;
import com.dornezo.yunyutong.user.ui.host.ToolAdapter;
import com.dornezo.yunyutong.user.ui.inquiry.InquiryActivity;
import com.dornezo.yunyutong.user.ui.merchant.MerchantActivity;
import com.dornezo.yunyutong.user.ui.merchant.MerchantAdapter;
import com.dornezo.yunyutong.user.ui.moment.PostDetailActivity;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentDetailModel;
import com.dornezo.yunyutong.user.ui.moment.dynamic.PostAdapter;
import com.dornezo.yunyutong.user.ui.pregnanttools.babyweight.BabyWeightActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.calendar.PregnantCalendarActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.growth.GrowthDiaryActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.knowledge.PregnantKnowledgeActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.music.MusicActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.recording.RecordingActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.vaccine.VaccineActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.ExViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

/**
 * Items must be SearchBaseModel instances, because getItemViewType and onBindViewHolder cast every
 * item to that type.
 */
public class SearchAdapter extends BaseAdapter {
    /**
     * Used to inflate layouts, show dialogs and launch screens; some paths cast it to Activity or
     * BaseActivity, so it must be one of those for post details and fetal music.
     */
    private Context mContext;

    /**
     * Each nested section adapter is created on the first bind of its section and reused
     * afterwards, so a later bind with isAdd true appends to what is shown instead of replacing
     * it; postAdapter is also what requestFollow updates.
     */
    private PostAdapter postAdapter;
    private MerchantAdapter merchantAdapter;
    private HostMerchantAdapter hostMerchantAdapter;
    private DoctorAdapter doctorAdapter;
    private UserAdapter userAdapter;
    /**
     * onModuleClick checks this listener for null, but the "more" click handlers call it directly,
     * so it must be set before any section's "more" is tapped.
     */
    private OnMoreItemClickListener onMoreItemClickListener;

    public SearchAdapter(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Fetches the user's bound hospital with an empty parameter set while a loading dialog shows.
     * When a successful response carries data, the hospital id is stored in the shared
     * MainActivity.hospitalId and the web page at url opens with that id and closeWindow=true in
     * its query. A network failure opens the hospital-selection web page instead.
     */
    private void requestHospitalId(final String url) {
        DialogUtils.showLoadingDialog(mContext, R.string.waiting);
        ApiClient.send(ApiUrls.accompanyHospitalUserBindingUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new LenientJsonObject(response);
                    if (object.optBoolean("success")) {
                        JSONObject obj = object.optJSONObject("data");
                        if (obj != null) {
                            MainActivity.hospitalId = obj.optInt("hospital_id");
                            JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + url + "?hospital_id=" + MainActivity.hospitalId + "&closeWindow=true");
                        }
                    }
                } catch (JSONException e) {
                    // 解析失败时与正常返回一样处理
                } finally {
                    DialogUtils.cancelLoadingDialog();
                    // The finally block runs whether parsing succeeded, failed or found no data,
                    // so the accompany screen opens whenever the stored hospital id is not -1,
                    // whichever request set it; -1 means no hospital is chosen, as onModuleClick
                    // also treats it.
                    if (MainActivity.hospitalId != -1) {
                        AccompanyActivity.launch(mContext, MainActivity.hospitalId);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + "/accompany/select-hospital" + "?closeWindow=true");
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Returns the component type unchanged, so the viewType given to onCreateViewHolder and the
     * type tested in onBindViewHolder are the same number, and each holder cast there matches the
     * layout created for it.
     */
    @Override
    public int getItemViewType(int position) {
        return ((SearchBaseModel) getItem(position)).getComponentType();
    }

    /**
     * Tests marks in order and takes the first match; the mark must not be null, since equals is
     * called on it. If no mark matches, the URL decides, so it must not be null either: one
     * containing "http" opens as is, one already holding "?" gets H5_PAGE_URL before it and
     * "&closeWindow=true" after it, and any other gets "?closeWindow=true", so "/shop/list" opens
     * H5_PAGE_URL + "/shop/list?closeWindow=true".
     */
    private void onModuleClick(ModuleModel model) {
        if (model.getMark().equals("bloodsugar")) {
            BaseActivity.launch(mContext, BloodSugarActivity.class);
        } else if (model.getMark().equals("monitor")) {//远程监护
            BaseActivity.launch(mContext, GuardActivity.class);
        } else if (model.getMark().equals("accompany")) {//孕产管家
            //选择医院
            if (MainActivity.hospitalId == -1) {
                if (this.onMoreItemClickListener != null) {
                    this.onMoreItemClickListener.onSelectAccompanyHospital();
                }
            } else {
                AccompanyActivity.launch(mContext, MainActivity.hospitalId);
            }
        } else if (model.getMark().equals("weight-manager") || model.getMark().equals("weight-manage")) {//体重管理
            // Active users get the weight screen and all others the weight record screen.
            if (UserInfo.getInstance().active) {
                BaseActivity.launch(mContext, WeightActivity.class);
            } else {
                BaseActivity.launch(mContext, WeightRecordActivity.class);
            }
        } else if (model.getMark().equals("fetal-music")) {//胎教音乐
            // Started for a result under REQUEST_CODE_MUSIC, which needs the context to be a
            // BaseActivity; any other context fails the cast.
            BaseActivity.launch(((BaseActivity) mContext), MusicActivity.class, MainActivity.REQUEST_CODE_MUSIC);
        } else if (model.getMark().equals("surround-shop")) {//周边商家
            BaseActivity.launch(mContext, MerchantActivity.class);
        } else if (model.getMark().equals("circle") || model.getMark().equals("health")) {//动态、百科
            // These marks switch tabs in the host instead of starting a screen, so the mark itself
            // is passed on; with no listener the tap is ignored.
            if (this.onMoreItemClickListener != null) {
                this.onMoreItemClickListener.onSwitchFragment(model.getMark());
            }
        } else if (model.getMark().equals("inquiry")) {//问诊
            BaseActivity.launch(mContext, InquiryActivity.class);
        } else if (model.getMark().equals("preg-calendar")) {//孕期日历
            BaseActivity.launch(mContext, PregnantCalendarActivity.class);
        } else if (model.getMark().equals("article?id=1")) {//孕期资讯
            BaseActivity.launch(mContext, PregnantKnowledgeActivity.class);
        } else if (model.getMark().equals("baby-diary")) {//宝宝成长日记
            BaseActivity.launch(mContext, GrowthDiaryActivity.class);
        } else if (model.getMark().equals("vaccine")) {//疫苗助手
            BaseActivity.launch(mContext, VaccineActivity.class);
        } else if (model.getMark().equals("file-strategy")) {//胎儿录音
            BaseActivity.launch(mContext, RecordingActivity.class);
        } else if (model.getMark().equals("weight-prediction")) {//胎儿体重预测
            BaseActivity.launch(mContext, BabyWeightActivity.class);
        } else if (model.getUrl().contains("http")) { //H5页面
            JSWebViewActivity.launch(mContext, model.getUrl());
        } else if (model.getUrl().contains("?")) {
            JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + model.getUrl() + "&closeWindow=true");
        } else {
            JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + model.getUrl() + "?closeWindow=true");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch pairs a component type with its holder and layout; these numbers must match
        // the branches in onBindViewHolder.
        if (viewType == 0) {
            return new ModuleHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_module,
                    parent, false));
        } else if (viewType == 4) {
            return new DoctorHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_doctor,
                    parent, false));
        } else if (viewType == 6) {
            return new ToolHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_search_tool,
                    parent, false));
        } else if (viewType == 3) {
            return new MerchantHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_merchant,
                    parent, false));
        } else if (viewType == 1) {
            return new PostHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_post,
                    parent, false));
        } else if (viewType == 2) {
            return new MomentHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_search_moment,
                    parent, false));
        } else if (viewType == 5) {
            return new UserHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_user,
                    parent, false));
        }
        // Unknown types get an empty layout with a bare holder, and onBindViewHolder has no branch
        // for them, so they show nothing.
        return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_empty,
                parent, false)) {
        };
    }

    /**
     * Sends a follow or unfollow for userId with the given user type while a loading dialog shows;
     * on success it sets the follow flag in the kept post list.
     */
    private void requestFollow(final String userId, int userType, final boolean follow) {
        DialogUtils.showLoadingDialog(mContext, R.string.waiting);
        RequestParams params = new RequestParams(new HttpParam("user_type", userType), new HttpParam("follow_user_id", userId));
        ApiClient.send(ApiUrls.dynamicFollowUserUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                if (postAdapter == null) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(response);
                    if (json.optBoolean("success")) {
                        List<MomentDetailModel> listData = postAdapter.getItems();
                        // Every loaded post by the same author is updated, so all of that author's
                        // posts show the new state after one notifyDataSetChanged.
                        for (MomentDetailModel moment : listData) {
                            if (moment.getUserId().equals(userId)) {
                                moment.setFollow(follow);
                            }
                        }
                        postAdapter.notifyDataSetChanged();
                    } else {
                        // A non-empty server message is shown as is; otherwise, and also when
                        // parsing fails, the generic timeout text is shown.
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(mContext, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, params.toString(), true);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch casts the holder to the class onCreateViewHolder made for the same component
        // type.
        final SearchBaseModel searchBaseModel = (SearchBaseModel) getItem(position);
        if (searchBaseModel.getComponentType() == 0) {
            ModuleHolder moduleHolder = (ModuleHolder) holder;
            List<View> viewList = new ArrayList<>();
            final List listModule = searchBaseModel.getListData();
            // pageCount is the index of the last four-entry page: 9 modules give (9 - 1) / 4 = 2,
            // so pages 0, 1 and 2 hold 4, 4 and 1 entries, while 8 give 1 and two full pages. An
            // empty list gives (-1) / 4 = 0 under Java's truncating division, so one empty page is
            // still built.
            int pageCount = (listModule.size() - 1) / 4;
            int n;
            for (n = 0; n <= pageCount; n++) {
                // Every bind inflates all pages and builds a new pager adapter, so no page state
                // carries over from the previous bind.
                View view = LayoutInflater.from(mContext).inflate(R.layout.layout_module_view, null, false);
                RecyclerView rvModule = (RecyclerView) view.findViewById(R.id.rvModule);
                final ModuleAdapter adapter = new ModuleAdapter(mContext);
                adapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void OnClick(int pos) {
                        // pos indexes this page's own adapter, so the model is read from that
                        // adapter and not from the full list.
                        ModuleModel model = (ModuleModel) adapter.getItem(pos);
                        onModuleClick(model);
                    }
                });
                //最后一页展示到列表末尾，不一定满一页
                if (n == pageCount) {
                    adapter.addAll(listModule.subList(n * 4, listModule.size()));
                } else {
                    adapter.addAll(listModule.subList(n * 4, (n + 1) * 4));
                }
                rvModule.setAdapter(adapter);
                // Four columns match the page size of four, so each module page fills exactly one
                // row.
                rvModule.setLayoutManager(new GridLayoutManager(mContext, 4, LinearLayoutManager.VERTICAL, false));
                viewList.add(view);
            }
            HostPagerAdapter pagerAdapter = new HostPagerAdapter(viewList);
            moduleHolder.vpModule.setAdapter(pagerAdapter);
        } else if (searchBaseModel.getComponentType() == 4) {
            DoctorHolder doctorHolder = (DoctorHolder) holder;
            // With isNeedTitle false, both the title and "more" are hidden and the section shows
            // only its list.
            if (searchBaseModel.isNeedTitle()) {
                doctorHolder.tvTitle.setVisibility(View.VISIBLE);
                doctorHolder.tvMore.setVisibility(View.VISIBLE);
            } else {
                doctorHolder.tvTitle.setVisibility(View.GONE);
                doctorHolder.tvMore.setVisibility(View.GONE);
            }
            if (!AppUtils.isEmptyOrNull(searchBaseModel.getTitle())) {
                doctorHolder.tvTitle.setText(searchBaseModel.getTitle());
            }
            // Doctors report 5; each section passes its component type plus one (tools 6 → 7,
            // merchants 3 → 4, posts 1 → 2, users 5 → 6, moments 2 → 3).
            doctorHolder.tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreItemClickListener.onMore(5);
                }
            });
            // The adapter is attached only to the holder that exists on the first bind; later
            // binds change its data through the field.
            if (doctorAdapter == null) {
                doctorAdapter = new DoctorAdapter(mContext);
                doctorHolder.rvDoctor.setAdapter(doctorAdapter);
            }
            // isAdd false replaces the list and scrolls back to the top; isAdd true appends, as
            // for a further page of results, and keeps the scroll position.
            if (!searchBaseModel.isAdd()) {
                doctorAdapter.clear();
            }
            doctorAdapter.addAll(searchBaseModel.getListData());
            if (!searchBaseModel.isAdd()) {
                doctorHolder.rvDoctor.scrollToPosition(0);
            }
        } else if (searchBaseModel.getComponentType() == 6) {
            ToolHolder doctorHolder = (ToolHolder) holder;
            if (searchBaseModel.isNeedTitle()) {
                doctorHolder.tvTitle.setVisibility(View.VISIBLE);
                doctorHolder.tvMore.setVisibility(View.VISIBLE);
            } else {
                doctorHolder.tvTitle.setVisibility(View.GONE);
                doctorHolder.tvMore.setVisibility(View.GONE);
            }
            if (!AppUtils.isEmptyOrNull(searchBaseModel.getTitle())) {
                doctorHolder.tvTitle.setText(searchBaseModel.getTitle());
            }
            doctorHolder.tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreItemClickListener.onMore(7);
                }
            });
            List<View> viewList = new ArrayList<>();
            final List listModule = searchBaseModel.getListData();
            // Tool pages hold eight entries in two rows of four: 10 tools give (10 - 1) / 8 = 1,
            // so there are two pages holding 8 and 2.
            int pageCount = (listModule.size() - 1) / 8;
            // Height follows the whole list, not each page: more than four tools need room for two
            // rows (182dp), four or fewer for one row (102.5dp).
            if (listModule.size() > 4) {
                doctorHolder.vpTool.getLayoutParams().height = AppUtils.dpToPx(mContext, 182);
            } else {
                doctorHolder.vpTool.getLayoutParams().height = AppUtils.dpToPx(mContext, 102.5f);
            }
            for (int n = 0; n <= pageCount; n++) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.layout_doctor_view, null, false);
                RecyclerView rvModule = (RecyclerView) view.findViewById(R.id.rvDoctor);
                final int finalN = n;
                final ToolAdapter adapter = new ToolAdapter(mContext);
                adapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void OnClick(int pos) {
                        // pos counts from the start of its page, so the index in the full list is
                        // page * 8 + pos; on page 1, pos 1 gives entry 9.
                        ModuleModel model = (ModuleModel) listModule.get(finalN * 8 + pos);
                        onModuleClick(model);
                    }
                });
                //最后一页展示到列表末尾，不一定是8个
                if (n == pageCount) {
                    adapter.addAll(listModule.subList(n * 8, listModule.size()));
                } else {
                    adapter.addAll(listModule.subList(n * 8, (n + 1) * 8));
                }
                rvModule.setAdapter(adapter);
                rvModule.setLayoutManager(new GridLayoutManager(mContext, 4, LinearLayoutManager.VERTICAL, false));
                rvModule.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        int position = parent.getChildAdapterPosition(view); // item position
                        // Positions 4 to 7 form a page's second row and get a 15dp gap above them;
                        // the first row gets none.
                        int row = position / 4;
                        if (row == 1) {
                            outRect.top = AppUtils.dpToPx(mContext, 15);
                        }
                    }
                });
                viewList.add(view);
            }
            HostPagerAdapter pagerAdapter = new HostPagerAdapter(viewList);
            doctorHolder.vpTool.setAdapter(pagerAdapter);
        } else if (searchBaseModel.getComponentType() == 3) {
            final MerchantHolder merchantHolder = (MerchantHolder) holder;
            final List listData = searchBaseModel.getListData();
            // Merchants report 4 to the listener.
            merchantHolder.tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreItemClickListener.onMore(4);
                }
            });
            // With a title, merchants show as a horizontal strip on white that reset fully
            // replaces on each bind; without one, they form a vertical list on the background
            // colour that follows the isAdd clear-or-append rule.
            if (searchBaseModel.isNeedTitle()) {
                merchantHolder.tvTitle.setVisibility(View.VISIBLE);
                merchantHolder.tvMore.setVisibility(View.VISIBLE);
                merchantHolder.rvMerchant.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                if (hostMerchantAdapter == null) {
                    hostMerchantAdapter = new HostMerchantAdapter(mContext);
                    merchantHolder.rvMerchant.setAdapter(hostMerchantAdapter);
                    merchantHolder.rvMerchant.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);
                            int position = parent.getChildAdapterPosition(view); // item position
                            // The first card gets a 16dp left inset, and every card gets a 7.5dp
                            // gap on its right.
                            if (position == 0) {
                                outRect.left = AppUtils.dpToPx(mContext, 16);
                            }
                            outRect.right = AppUtils.dpToPx(mContext, 7.5f);
                        }
                    });
                    ViewUtils.setupLinearLayoutManager(RecyclerView.HORIZONTAL, false, merchantHolder.rvMerchant);
                }
                hostMerchantAdapter.reset(listData);
            } else {
                merchantHolder.tvTitle.setVisibility(View.GONE);
                merchantHolder.tvMore.setVisibility(View.GONE);
                merchantHolder.rvMerchant.setBackgroundColor(mContext.getResources().getColor(R.color.colorBackground));
                if (merchantAdapter == null) {
                    merchantAdapter = new MerchantAdapter(mContext);
                    ViewUtils.setupLinearLayoutManager(RecyclerView.VERTICAL, false, merchantHolder.rvMerchant);
                    merchantHolder.rvMerchant.setAdapter(merchantAdapter);

                    merchantHolder.rvMerchant.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);
                            int position = parent.getChildAdapterPosition(view); // item position
                            // The first row gets 10dp above it, and every row gets 10dp below it.
                            if (position == 0) {
                                outRect.top = AppUtils.dpToPx(mContext, 10);
                            }
                            outRect.bottom = AppUtils.dpToPx(mContext, 10);
                        }
                    });
                }
                if (!searchBaseModel.isAdd()) {
                    merchantAdapter.clear();
                }
                merchantAdapter.addAll(searchBaseModel.getListData());
                if (!searchBaseModel.isAdd()) {
                    merchantHolder.rvMerchant.scrollToPosition(0);
                }
            }
        } else if (searchBaseModel.getComponentType() == 1) {
            PostHolder postHolder = (PostHolder) holder;
            if (searchBaseModel.isNeedTitle()) {
                postHolder.tvTitle.setVisibility(View.VISIBLE);
                postHolder.tvMore.setVisibility(View.VISIBLE);
            } else {
                postHolder.tvTitle.setVisibility(View.GONE);
                postHolder.tvMore.setVisibility(View.GONE);
            }
            postHolder.tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreItemClickListener.onMore(2);
                }
            });
            // Created once so that requestFollow can later find and update this same list of
            // posts.
            if (postAdapter == null) {
                postAdapter = new PostAdapter(mContext);
                postAdapter.setOnMoreItemClickListener(new PostAdapter.OnMoreItemClickListener() {
                    @Override
                    public void onDelete(int position) {

                    }

                    @Override
                    public void onFollow(String uid, int userType, boolean follow) {
                        // Follow taps go to requestFollow, which changes this adapter's items only
                        // after the server reports success.
                        requestFollow(uid, userType, follow);
                    }

                    @Override
                    public void onPostDetail(String postId, int holdCount) {
                        // Opens the post's detail screen; mContext must be an Activity for this
                        // cast.
                        PostDetailActivity.launch(((Activity) mContext), postId, 0);
                    }
                });
                postHolder.rvPost.setAdapter(postAdapter);
            }
            if (!searchBaseModel.isAdd()) {
                postAdapter.clear();
            }
            postAdapter.addAll(searchBaseModel.getListData());
            if (!searchBaseModel.isAdd()) {
                postHolder.rvPost.scrollToPosition(0);
            }
        } else if (searchBaseModel.getComponentType() == 5) {
            UserHolder userHolder = (UserHolder) holder;
            if (searchBaseModel.isNeedTitle()) {
                userHolder.tvTitle.setVisibility(View.VISIBLE);
                userHolder.tvMore.setVisibility(View.VISIBLE);
            } else {
                userHolder.tvTitle.setVisibility(View.GONE);
                userHolder.tvMore.setVisibility(View.GONE);
            }
            userHolder.tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreItemClickListener.onMore(6);
                }
            });
            // Uses the same create-once pattern as the doctor and post sections, with the same
            // isAdd handling below.
            if (userAdapter == null) {
                userAdapter = new UserAdapter(mContext);
                userAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void OnClick(int position) {

                    }
                });
                userHolder.rvUser.setAdapter(userAdapter);
            }
            if (!searchBaseModel.isAdd()) {
                userAdapter.clear();
            }
            userAdapter.addAll(searchBaseModel.getListData());
            if (!searchBaseModel.isAdd()) {
                userHolder.rvUser.scrollToPosition(0);
            }
        } else if (searchBaseModel.getComponentType() == 2) {
            MomentHolder momentHolder = (MomentHolder) holder;
            momentHolder.tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreItemClickListener.onMore(3);
                }
            });
            if (searchBaseModel.isNeedTitle()) {
                momentHolder.tvTitle.setVisibility(View.VISIBLE);
                momentHolder.tvMore.setVisibility(View.VISIBLE);
            } else {
                momentHolder.tvTitle.setVisibility(View.GONE);
                momentHolder.tvMore.setVisibility(View.GONE);
            }
            // Unlike the other list sections, moments get a fresh adapter on every bind and reset
            // replaces its data, so isAdd has no effect here.
            SearchMomentAdapter merchantAdapter = new SearchMomentAdapter(mContext);
            momentHolder.rvMoment.setAdapter(merchantAdapter);
            merchantAdapter.reset(searchBaseModel.getListData());
        }
    }

    public void setOnMoreItemClickListener(OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }

    /**
     * onMore receives a section code (the component type plus one), onSwitchFragment receives the
     * "circle" or "health" mark, and onSelectAccompanyHospital is called when no hospital id is
     * set.
     */
    public interface OnMoreItemClickListener {
        void onMore(int componentType);

        void onSwitchFragment(String mark);

        void onSelectAccompanyHospital();
    }

    /**
     * Pages over prebuilt views. instantiateItem adds the stored view for a position and returns
     * that view as the page key, which is why isViewFromObject compares by identity. destroyItem
     * removes the same view, so a page that is shown again reuses its view instead of being
     * inflated again.
     */
    public class HostPagerAdapter extends PagerAdapter {
        private List<View> listView;

        public HostPagerAdapter(List<View> listView) {
            this.listView = listView;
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

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Holds the pager that shows the module grid pages built in onBindViewHolder.
     */
    public class ModuleHolder extends RecyclerView.ViewHolder {
        public ExViewPager vpModule;

        public ModuleHolder(View itemView) {
            super(itemView);

            vpModule = (ExViewPager) itemView.findViewById(R.id.vpModule);
        }
    }

    public class MerchantHolder extends RecyclerView.ViewHolder {
        public RecyclerView rvMerchant;
        public TextView tvTitle;
        public TextView tvMore;

        public MerchantHolder(View itemView) {
            super(itemView);

            rvMerchant = (RecyclerView) itemView.findViewById(R.id.rvMerchant);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvMore = (TextView) itemView.findViewById(R.id.tvMore);
            // Every section holder draws its title in fake bold.
            tvTitle.getPaint().setFakeBoldText(true);
        }
    }

    public class DoctorHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public RecyclerView rvDoctor;
        public TextView tvMore;

        public DoctorHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            rvDoctor = (RecyclerView) itemView.findViewById(R.id.rvDoctor);
            tvMore = (TextView) itemView.findViewById(R.id.tvMore);
            tvTitle.getPaint().setFakeBoldText(true);
            // The layout manager is set once here, unlike the merchant list, whose orientation is
            // chosen in onBindViewHolder.
            rvDoctor.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        }
    }

    public class ToolHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public ExViewPager vpTool;
        public TextView tvMore;

        public ToolHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            vpTool = (ExViewPager) itemView.findViewById(R.id.vpTool);
            tvMore = (TextView) itemView.findViewById(R.id.tvMore);
            tvTitle.getPaint().setFakeBoldText(true);
        }
    }

    public class PostHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public TextView tvMore;
        public RecyclerView rvPost;

        public PostHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvMore = (TextView) itemView.findViewById(R.id.tvMore);
            rvPost = (RecyclerView) itemView.findViewById(R.id.rvPost);
            tvTitle.getPaint().setFakeBoldText(true);
            rvPost.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            rvPost.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    int childLayoutPosition = parent.getChildAdapterPosition(view);
                    // Every post except the last gets 10dp below it, so no gap trails the list.
                    if (childLayoutPosition == parent.getAdapter().getItemCount() - 1) {
                        return;
                    }
                    outRect.bottom = AppUtils.dpToPx(mContext, 10);
                }
            });
        }
    }

    public class UserHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public TextView tvMore;
        public RecyclerView rvUser;

        public UserHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvMore = (TextView) itemView.findViewById(R.id.tvMore);
            rvUser = (RecyclerView) itemView.findViewById(R.id.rvUser);
            tvTitle.getPaint().setFakeBoldText(true);
            rvUser.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        }
    }

    public class MomentHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public TextView tvMore;
        public RecyclerView rvMoment;

        public MomentHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvMore = (TextView) itemView.findViewById(R.id.tvMore);
            rvMoment = (RecyclerView) itemView.findViewById(R.id.rvMoment);
            tvTitle.getPaint().setFakeBoldText(true);
            // The vertical layout manager is set once per holder; onBindViewHolder replaces only
            // the adapter.
            rvMoment.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        }
    }
}

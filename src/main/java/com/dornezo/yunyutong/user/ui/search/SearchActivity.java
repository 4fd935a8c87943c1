/*
 * Runs a keyword search screen with eight swipeable result pages: a combined page at index 0 and
 * seven single-category pages, each a pre-inflated view with its own RecyclerView, adapter and
 * refresh layout, kept by index in listView and listAdapter. A keyboard search action,
 * pull-to-refresh, load-more or a page switch calls search, which sends page 0 to requestAllSearch
 * and every other page to requestSearch. Their response handlers turn JSON into models with the
 * parse methods and fill the matching adapter. The radio group and the ViewPager drive each other,
 * so a tab and its page are selected together. The shared counter curPage is reset on page
 * switches and fresh searches and is advanced after paged responses, while onActivityResult writes
 * follow changes and edited posts back into the adapters.
 */
package com.dornezo.yunyutong.user.ui.search;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.accompany.AccompanyActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.hospital.SelectHospitalActivity;
import com.dornezo.yunyutong.user.ui.host.MerchantModel;
import com.dornezo.yunyutong.user.ui.host.ModuleModel;
import com.dornezo.yunyutong.user.ui.merchant.MerchantAdapter;
import com.dornezo.yunyutong.user.ui.moment.PostDetailActivity;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentDetailModel;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentModel;
import com.dornezo.yunyutong.user.ui.moment.dynamic.PostAdapter;
import com.dornezo.yunyutong.user.ui.moment.usercenter.UserCenterActivity;
import com.dornezo.yunyutong.user.ui.moment.usercenter.UserModel;
import com.dornezo.yunyutong.user.utils.AppUtils;


import api.ApiUrls;
import app.model.DoctorModel;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ViewUtils;

/**
 * The page index is the shared key into listView, listAdapter, the radio group's children and the
 * type argument of search, so all four must stay in the same order when a page is added or moved.
 */
public class SearchActivity extends BaseActivity {

    private EditText etSearch;
    private RadioGroup rgSearchType;
    private RecyclerView rvSearch;
    /**
     * Stays null until the first onPageSelected call, because initView never assigns it.
     */
    private TextView tvEmpty;

    /**
     * Page views in ViewPager order, built once in initView and handed out again by SearchPager
     * for as long as the activity lives.
     */
    private List<View> listView;
    /**
     * Raw list of the page adapters, one per page at the same index. Its element types differ
     * (SearchAdapter, PostAdapter, MerchantAdapter, DoctorAdapter, UserAdapter), so each read
     * casts to the type that page was given in initView.
     */
    private List listAdapter;
    private ViewPager vpSearch;
    private HorizontalScrollView hsvType;
    /**
     * Points at the current page's refreshLayout, together with rvSearch and tvEmpty. The response
     * handlers of requestSearch use the views of the page that sent the request instead.
     */
    private RefreshLayout refreshLayout;

    /**
     * Index of the last page the pager selected, written in onPageSelected.
     */
    private int curIndex;

    /**
     * Request code for PostDetailActivity; onActivityResult matches it to write the edited post
     * back into the post list.
     */
    private int REQUEST_CODE_POST_DETAIL = 6601;
    /**
     * Adapter position of the post last opened from the post page, used as the slot to replace
     * when the detail screen returns.
     */
    private int curPostDetailIndex;
    /**
     * Set when a section's more action switches pages, so onPageSelected searches the new page
     * even with an empty search box; it is cleared right after that search.
     */
    private boolean isNeedRefresh = false;

    /**
     * Builds the whole screen once: the cancel and keyboard handlers, the eight pages with their
     * adapters and listeners, the pager adapter, and the tab and page listeners. It must run
     * before any search, since every handler reads listView and listAdapter.
     */
    private void initView() {
        setContentView(R.layout.activity_search);
        findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without calling setResult, so the caller gets the
                // default cancelled result.
                finish();
            }
        });

        rgSearchType = findViewById(R.id.rgSearchType);
        etSearch = findViewById(R.id.etSearch);
        vpSearch = findViewById(R.id.vpSearch);
        hsvType = findViewById(R.id.hsvType);


        // Focus goes to the search box when the screen opens, so typing can start at once.
        etSearch.setFocusable(true);
        etSearch.setFocusableInTouchMode(true);
        etSearch.requestFocus();
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action runs a query: it shows the loading dialog,
                // replaces the current page's results and hides the keyboard. Returning true
                // consumes the action; any other action returns false, so the default handling
                // still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String vlaue = etSearch.getText().toString();
                    search(true, false, vpSearch.getCurrentItem(), vlaue);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });


        // Both lists are filled in page order by the loop below, so index i of each belongs to
        // page i.
        listView = new ArrayList<>();
        listAdapter = new ArrayList();

        // Eight pages. Page 0 goes to requestAllSearch, and the others map to their parsers as 1
        // parseModule, 2 parsePost, 3 parseMoment, 4 parseMerchant, 5 parseDoctor, 6 parseUser and
        // 7 parseTool. Pages 2, 4, 5 and 6 get their own adapter types, and the rest share
        // SearchAdapter.
        for (int i = 0; i < 8; i++) {
            // Inflated with a null parent, so each page view stays unattached until SearchPager
            // adds it to the pager.
            View view = LayoutInflater.from(this).inflate(R.layout.layout_search, null, false);
            // The field is reused as the loop's current page list; after the loop it refers to
            // page 7's list.
            rvSearch = view.findViewById(R.id.rvSearch);
            if (i == 2) {
                final PostAdapter postAdapter = new PostAdapter(this);
                postAdapter.setOnMoreItemClickListener(new PostAdapter.OnMoreItemClickListener() {
                    @Override
                    public void onDelete(int position) {

                    }

                    @Override
                    public void onFollow(String userId, int userType, boolean isFollow) {
                        // Follow and unfollow taps on a post go through requestFollow, which
                        // updates every post by that user on this page once the server reports
                        // success.
                        requestFollow(userId, userType, isFollow);
                    }

                    @Override
                    public void onPostDetail(String postId, int position) {
                        // The position is saved before launching so onActivityResult knows which
                        // item to replace; the request code routes the result back here.
                        curPostDetailIndex = position;
                        PostDetailActivity.launch(SearchActivity.this, postId, REQUEST_CODE_POST_DETAIL);
                    }
                });
                listAdapter.add(postAdapter);
                rvSearch.setBackgroundColor(getResources().getColor(R.color.colorBackground));
                rvSearch.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        // Adds the bottom gap under every item except the last. With 5 items,
                        // positions 0 to 3 get the gap and position 4 does not.
                        int position = parent.getChildAdapterPosition(view);
                        if (position != parent.getAdapter().getItemCount() - 1) {
                            outRect.bottom = AppUtils.dpToPx(SearchActivity.this, 10);
                        }
                    }
                });
                rvSearch.setAdapter(postAdapter);

            } else if (i == 4) {
                MerchantAdapter adapter = new MerchantAdapter(this);
                listAdapter.add(adapter);
                rvSearch.setBackgroundColor(getResources().getColor(R.color.colorBackground));
                ViewUtils.setupLinearLayoutManager(1, false, rvSearch);
                rvSearch.setAdapter(adapter);

                rvSearch.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);

                        // The first merchant gets a top gap and every merchant gets a bottom gap,
                        // so the list is spaced at both ends.
                        int pos = parent.getChildAdapterPosition(view);
                        if (pos == 0) {
                            outRect.top = AppUtils.dpToPx(SearchActivity.this, 10);
                        }

                        outRect.bottom = AppUtils.dpToPx(SearchActivity.this, 10);
                    }
                });
            } else if (i == 5) {
                // Doctor and user pages get no item decoration, so their rows sit with no added
                // gap.
                DoctorAdapter adapter = new DoctorAdapter(this);
                listAdapter.add(adapter);
                ViewUtils.setupLinearLayoutManager(1, false, rvSearch);
                rvSearch.setAdapter(adapter);
            } else if (i == 6) {
                UserAdapter adapter = new UserAdapter(this);
                listAdapter.add(adapter);
                ViewUtils.setupLinearLayoutManager(1, false, rvSearch);
                rvSearch.setAdapter(adapter);
            } else {
                // Pages 0, 1, 3 and 7 share this adapter type and this listener; their items are
                // SearchBaseModel sections, each carrying a list of entries.
                final SearchAdapter searchAdapter = new SearchAdapter(this);
                searchAdapter.setOnMoreItemClickListener(new SearchAdapter.OnMoreItemClickListener() {
                    @Override
                    public void onMore(int type) {
                        // The flag must be set before switching: when setCurrentItem changes the
                        // page it fires onPageSelected, which reads the flag to search the new
                        // page even when the box is empty.
                        isNeedRefresh = true;
                        vpSearch.setCurrentItem(type);

                        // Scrolls the tab bar to its start for types below 4 and to the screen
                        // width in pixels for the rest. HorizontalScrollView clamps that position,
                        // so on a 1080 px wide screen a bar with 600 px of overflow stops at 600.
                        if (type < 4) {
                            hsvType.scrollTo(0, 0);
                        } else {
                            hsvType.scrollTo(getResources().getDisplayMetrics().widthPixels, 0);
                        }

                    }

                    @Override
                    public void onSwitchFragment(String fragment) {
                        // Hands the chosen mark back to the launching screen as the
                        // intent_search_mark extra with RESULT_OK, then closes the search screen.
                        Intent intent = new Intent();
                        intent.putExtra("intent_search_mark", fragment);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onSelectAccompanyHospital() {

                        // Asks the server for the hospital bound to the user before opening the
                        // accompany screen; the loading dialog stays up until one of the two
                        // handlers runs.
                        DialogUtils.showLoadingDialog(SearchActivity.this, R.string.waiting);
                        ApiClient.send(ApiUrls.accompanyHospitalUserBindingUrl, new MainLooperHandler() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    LenientJsonObject jsonObject = new LenientJsonObject(response);
                                    if (jsonObject.optBoolean("success")) {
                                        JSONObject data = jsonObject.optJSONObject("data");
                                        if (data != null) {
                                            // Writes the shared static MainActivity.hospitalId.
                                            // optInt gives 0 when hospital_id is missing, so
                                            // AccompanyActivity still opens with 0 and the
                                            // selection below is skipped.
                                            MainActivity.hospitalId = data.optInt("hospital_id");
                                            AccompanyActivity.launch(SearchActivity.this, MainActivity.hospitalId);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // falls through to the hospital selection below
                                } finally {
                                    DialogUtils.cancelLoadingDialog();
                                    // Runs after every parse outcome: when hospitalId still holds
                                    // -1, because the response failed or had no data, the user is
                                    // sent to pick a hospital with MainActivity's request code.
                                    if (MainActivity.hospitalId == -1) {
                                        SelectHospitalActivity.launch(SearchActivity.this, SelectHospitalActivity.HOSPITAL_TYPE_ACCOMPANY, MainActivity.REQUEST_CODE_SELECT_ACCOMPANY_HOSPITAL);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable, String strMsg) {
                                // A failed request only shows the timeout toast; unlike an
                                // unsuccessful response, it never opens the hospital selection.
                                DialogUtils.cancelLoadingDialog();
                                DialogUtils.showToast(SearchActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        }, new RequestParams().toString(), true);

                    }

                });
                listAdapter.add(searchAdapter);
                rvSearch.setAdapter(searchAdapter);
                rvSearch.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        // Every section on these pages gets the same bottom gap, the last one
                        // included.
                        outRect.bottom = AppUtils.dpToPx(SearchActivity.this, 10);
                    }
                });
            }
            // This call comes after each branch, so every list ends with this vertical
            // LinearLayoutManager, which replaces any manager set earlier in the branch.
            rvSearch.setLayoutManager(new LinearLayoutManager(SearchActivity.this, RecyclerView.VERTICAL, false));
            // Each pass overwrites the field; after the loop it is pointed back at page 0.
            refreshLayout = view.findViewById(R.id.refreshLayout);
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    // Pull-to-refresh reloads the first page of results for whichever page is
                    // showing, using the box's current text and no loading dialog.
                    String vlaue = etSearch.getText().toString();
                    search(false, false, vpSearch.getCurrentItem(), vlaue);
                }
            });
            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore(RefreshLayout refreshLayout) {
                    // Load-more keeps the existing items and asks for the next page. requestSearch
                    // advances curPage after each paged response, so this request carries the
                    // following page number.
                    String vlaue = etSearch.getText().toString();
                    search(false, true, vpSearch.getCurrentItem(), vlaue);
                }
            });
            if (i == 0) {
                // The combined page loads in one request with no paging, so only pull-to-refresh
                // is offered there.
                refreshLayout.setEnableLoadMore(false);
            }

            listView.add(view);
        }


        // Attached after the loop because SearchPager reads listView for its count and its views.
        vpSearch.setAdapter(new SearchPager());


        vpSearch.setCurrentItem(0);
        // The loop left the field on page 7; it is moved to page 0, the page shown first, because
        // onPageSelected does not fire for the initial item.
        refreshLayout = listView.get(0).findViewById(R.id.refreshLayout);
        vpSearch.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A page switch starts paging over, because curPage is one counter shared by all
                // pages. Checking the matching radio button then fires the group listener, whose
                // setCurrentItem on the page that is already current leaves the pager as it is.
                curIndex = position;
                curPage = 1;
                ((RadioButton) rgSearchType.getChildAt(position)).toggle();

                String value = etSearch.getText().toString();


                refreshLayout = listView.get(position).findViewById(R.id.refreshLayout);
                tvEmpty = listView.get(position).findViewById(R.id.tvEmpty);
                rvSearch = listView.get(position).findViewById(R.id.rvSearch);

                // A page switch searches only when the box has text or a section's more action
                // asked for it. The flag is cleared afterwards, so a later swipe with an empty box
                // does not search.
                if (!AppUtils.isEmptyOrNull(value) || isNeedRefresh) {
                    search(true, false, position, value);
                    isNeedRefresh = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Maps the checked tab to the page at the same child index; every child of the group must
        // be a RadioButton placed in page order, or the cast throws.
        rgSearchType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton rb = (RadioButton) group.getChildAt(i);
                    if (rb.isChecked()) {
                        vpSearch.setCurrentItem(i);
                    }
                }
            }
        });
    }

    /**
     * Maps each element of a doctor array to a DoctorModel; optString gives an empty string for a
     * missing text field and optInt gives 0 for a missing id.
     */
    private List<DoctorModel> parseDoctor(JSONArray array) {
        List<DoctorModel> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            DoctorModel doctorModel = new DoctorModel();
            doctorModel.id = object.optInt("id");

            doctorModel.userName = object.optString("user_name");
            doctorModel.userIcon = object.optString("user_icon");

            doctorModel.deptName = object.optString("dept_name");
            doctorModel.hospitalName = object.optString("hospital_name");
            doctorModel.labelNames = object.optString("label_names");
            doctorModel.skills = object.optString("skills");

            // A missing comment_score is stored as -1, so it differs from a real score of 0.
            doctorModel.commentScore = (float) object.optDouble("comment_score", -1);
            // Each inquiry switch is true only when the field is exactly 0. A missing field
            // defaults to 1 and reads as false, as does any other value such as 1 or 2.
            doctorModel.telInquirySwitch = object.optInt("tel_inquiry_switch", 1) == 0;
            doctorModel.textInquirySwitch = object.optInt("text_inquiry_switch", 1) == 0;
            doctorModel.videoInquirySwitch = object.optInt("video_inquiry_switch", 1) == 0;
            list.add(doctorModel);
        }
        return list;
    }

    /**
     * Builds one MomentDetailModel from a single post object, using the same field mapping as
     * parsePost. It calls itself on a nested pregnantCircleSourcePostVO, so each nesting level
     * becomes the original model of the level above.
     */
    private MomentDetailModel parseJson(JSONObject object) {
        MomentDetailModel model = new MomentDetailModel();
        model.setId(object.optString("post_id"));
        model.setUserId(object.optString("post_user_id"));
        model.setUserAvatar(object.optString("user_icon"));
        model.setUserName(object.optString("user_nick"));
        model.setCreateTime(object.optLong("post_create_time"));
        model.setTitle(object.optString("post_title"));
        model.setContent(object.optString("post_content"));
        // The follow and like flags are true for any value other than -1, 0 included; only a
        // missing field or -1 gives false.
        model.setFollow(object.optInt("is_Follow", -1) != -1);
        model.setLike(object.optInt("is_like", -1) != -1);
        model.setLikeCount(object.optInt("like_count"));
        model.setCategory(object.optString("circle_category_name"));
        model.setCommentCount(object.optInt("post_comment_count"));
        model.setBrowseCount(object.optInt("post_browse_count"));
        model.setTop(object.optInt("top_status") == 1);
        model.setType(object.optInt("post_type"));
        model.setHot(object.optInt("hot_flag") == 1);
        model.setVideoUrl(object.optString("video_url"));
        model.setVideoDuration(object.optLong("video_duration"));
        model.setVideoImage(object.optString("video_cover_image"));
        model.setCircleName(object.optString("circle_name"));
        model.setCircleId(object.optInt("circle_id"));
        model.setArticleSummary(object.optString("article_summary"));
        model.setSelfView(object.optInt("is_myself") == 1);
        model.setTimeText(object.optString("time_text"));
        model.setUserType(object.optInt("user_type"));
        model.setStatus(object.optInt("status", 1));
        // Marks the post as the signed-in user's own when post_user_id equals the userId held by
        // UserInfo.
        model.setSelf(model.getUserId().equals(UserInfo.getInstance().userId));

        // Images are set only when a pics array is present; otherwise the setter is never called.
        JSONArray imgs = object.optJSONArray("pics");
        if (imgs != null) {
            List<String> images = new ArrayList<>();
            for (int i = 0; i < imgs.length(); i++) {
                images.add(imgs.optString(i));
            }
            model.setImages(images);
        }

        JSONObject originalDetail = object.optJSONObject("pregnantCircleSourcePostVO");
        if (originalDetail != null) {
            MomentDetailModel originModel = parseJson(originalDetail);
            model.setOriginalModel(originModel);
        }

        return model;
    }

    /**
     * Maps merchant entries; the picture and feature lists are copied element by element with
     * optString, and only when their arrays are present.
     */
    private List<MerchantModel> parseMerchant(JSONArray array) {
        List<MerchantModel> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            MerchantModel model = new MerchantModel();
            model.setId(object.optInt("id"));
            model.setName(object.optString("name"));
            model.setAddress(object.optString("address"));
            model.setBrand(object.optInt("is_brand") == 1);
            // As with doctors, a missing score is stored as -1.
            model.setScore((float) object.optDouble("comment_score", -1));
            JSONArray array1 = object.optJSONArray("pic_list");
            if (array1 != null) {
                List<String> images = new ArrayList<>();
                for (int j = 0; j < array1.length(); j++) {
                    images.add(array1.optString(j));
                }
                model.setImages(images);
            }
            JSONArray array2 = object.optJSONArray("features");
            if (array2 != null) {
                List<String> features = new ArrayList<>();
                for (int j = 0; j < array2.length(); j++) {
                    features.add(array2.optString(j));
                }
                model.setFeatures(features);
            }

            list.add(model);
        }
        return list;
    }

    /**
     * Turns module entries into ModuleModel objects carrying id, name, image, mark and url;
     * parseTool fills the same model type from different keys.
     */
    private List<ModuleModel> parseModule(JSONArray array) {
        List<ModuleModel> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ModuleModel model = new ModuleModel();
            JSONObject object = array.optJSONObject(i);
            model.setId(object.optInt("id"));
            model.setName(object.optString("name"));
            model.setImage(object.optString("image"));
            model.setMark(object.optString("mark"));
            model.setUrl(object.optString("url"));
            list.add(model);
        }
        return list;
    }

    /**
     * Maps circle entries to MomentModel objects. The follow flag is true when
     * user_circle_follow_id is present and not -1, so values such as 0 or 57 both give true.
     */
    private List<MomentModel> parseMoment(JSONArray array) {
        List<MomentModel> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            MomentModel model = new MomentModel();
            model.setId(object.optInt("circle_id"));
            model.setName(object.optString("circle_name"));
            model.setImage(object.optString("pic_url"));
            model.setFollow(!(object.optInt("user_circle_follow_id", -1) == -1));

            model.setBrowseCount(object.optInt("browse_count"));
            model.setPostCount(object.optInt("post_count"));

            list.add(model);
        }
        return list;
    }

    /**
     * Maps each post object of a result list with the same rules as parseJson, including the -1
     * rule for the follow and like flags.
     */
    private List<MomentDetailModel> parsePost(JSONArray array) {
        List<MomentDetailModel> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            MomentDetailModel model = new MomentDetailModel();
            model.setId(object.optString("post_id"));
            model.setUserId(object.optString("post_user_id"));
            model.setUserAvatar(object.optString("user_icon"));
            model.setUserName(object.optString("user_nick"));
            model.setCreateTime(object.optLong("post_create_time"));
            model.setTitle(object.optString("post_title"));
            model.setContent(object.optString("post_content"));
            model.setFollow(!(object.optInt("is_Follow", -1) == -1));
            model.setLike(!(object.optInt("is_like", -1) == -1));
            model.setLikeCount(object.optInt("like_count"));
            model.setCategory(object.optString("circle_category_name"));
            model.setCommentCount(object.optInt("post_comment_count"));
            model.setBrowseCount(object.optInt("post_browse_count"));
            model.setTop(object.optInt("top_status") == 1);

            model.setType(object.optInt("post_type"));
            model.setHot(object.optInt("hot_flag") == 1);
            model.setVideoUrl(object.optString("video_url"));
            model.setVideoDuration(object.optLong("video_duration"));
            model.setVideoImage(object.optString("video_cover_image"));
            model.setCircleName(object.optString("circle_name"));
            model.setCircleId(object.optInt("circle_id"));
            model.setArticleSummary(object.optString("article_summary"));
            model.setSelfView(object.optInt("is_myself") == 1);

            model.setTimeText(object.optString("time_text"));
            model.setUserType(object.optInt("user_type"));
            model.setStatus(object.optInt("status", 1));

            model.setSelf(model.getUserId().equals(UserInfo.getInstance().userId));

            JSONArray imgs = object.optJSONArray("pics");
            if (imgs != null) {
                List<String> images = new ArrayList<>();
                for (int j = 0; j < imgs.length(); j++) {
                    images.add(imgs.optString(j));
                }
                model.setImages(images);
            }

            // A nested pregnantCircleSourcePostVO object is parsed with parseJson and stored as
            // the post's original model.
            JSONObject originalDetail = object.optJSONObject("pregnantCircleSourcePostVO");
            if (originalDetail != null) {
                MomentDetailModel originModel = parseJson(originalDetail);
                model.setOriginalModel(originModel);
            }


            list.add(model);
        }
        return list;
    }

    /**
     * Reads title and image_url into the name and image of a ModuleModel and leaves id unset.
     * Tools share the model type with modules, and the section's component type 6 tells them
     * apart.
     */
    private List<ModuleModel> parseTool(JSONArray array) {
        List<ModuleModel> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            ModuleModel model = new ModuleModel();
            model.setName(object.optString("title"));
            model.setImage(object.optString("image_url"));
            model.setMark(object.optString("mark"));
            model.setUrl(object.optString("url"));
            list.add(model);
        }
        return list;
    }

    /**
     * Maps user entries. The follow flag comes from current_follow_this_id and the fans flag from
     * this_follow_current_id, each true for any value other than -1.
     */
    private List<UserModel> parseUser(JSONArray array) {
        List<UserModel> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            UserModel userModel = new UserModel();
            userModel.setId(object.optString("user_id"));
            userModel.setName(object.optString("nick_name"));
            userModel.setAvatar(object.optString("user_icon"));
            userModel.setFollow(!(object.optInt("current_follow_this_id", -1) == -1));
            userModel.setFans(!(object.optInt("this_follow_current_id", -1) == -1));
            list.add(userModel);
        }
        return list;
    }


    /**
     * Loads the combined results for page 0 in one request and replaces its sections. With isAdd
     * false the old sections are cleared before sending, so the list is empty while waiting.
     * curPage is sent but never advanced here.
     */
    private void requestAllSearch(boolean isShowLoadingDialog, final boolean isAdd, String vlaue) {
        if (isShowLoadingDialog) {
            DialogUtils.showLoadingDialog(SearchActivity.this, R.string.waiting);
        }

        // Page 0's adapter is captured at call time, so the response always lands on it, whichever
        // page is showing when it arrives.
        final SearchAdapter searchAdapter = (SearchAdapter) listAdapter.get(0);

        if (!isAdd) {
            searchAdapter.clear();
            curPage = 1;
        }

        ApiClient.send(ApiUrls.wechatSearchMultipleUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(response);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            List<SearchBaseModel> searchBaseModels = new ArrayList<>();

                            // Sections are appended in a fixed order: modules, posts, circles,
                            // merchants, tools, doctors, users, with component types 0, 1, 2, 3,
                            // 6, 4, 5. These are the same codes requestSearch gives each category,
                            // and onActivityResult looks for type 1 to find posts. An empty or
                            // missing array adds no section.
                            JSONArray array = data.optJSONArray("module_list");
                            if (array != null && array.length() > 0) {
                                SearchBaseModel model0 = new SearchBaseModel();
                                // The module section is the only one that leaves setNeedTitle
                                // uncalled; the other six set it to true.
                                model0.setComponentType(0);
                                model0.setListData(parseModule(array));
                                searchBaseModels.add(model0);
                            }

                            array = data.optJSONArray("post_list");
                            if (array != null && array.length() > 0) {
                                SearchBaseModel model0 = new SearchBaseModel();
                                model0.setNeedTitle(true);
                                model0.setComponentType(1);
                                model0.setListData(parsePost(array));
                                searchBaseModels.add(model0);
                            }

                            array = data.optJSONArray("circle_list");
                            if (array != null && array.length() > 0) {
                                SearchBaseModel model0 = new SearchBaseModel();
                                model0.setNeedTitle(true);
                                model0.setComponentType(2);
                                model0.setListData(parseMoment(array));
                                searchBaseModels.add(model0);
                            }

                            array = data.optJSONArray("merchant_list");
                            if (array != null && array.length() > 0) {
                                SearchBaseModel model0 = new SearchBaseModel();
                                model0.setNeedTitle(true);
                                model0.setComponentType(3);
                                model0.setListData(parseMerchant(array));
                                searchBaseModels.add(model0);
                            }

                            array = data.optJSONArray("tools_list");
                            if (array != null && array.length() > 0) {
                                SearchBaseModel model0 = new SearchBaseModel();
                                model0.setNeedTitle(true);
                                model0.setComponentType(6);
                                model0.setListData(parseTool(array));
                                searchBaseModels.add(model0);
                            }

                            array = data.optJSONArray("doctor_list");
                            if (array != null && array.length() > 0) {
                                SearchBaseModel model0 = new SearchBaseModel();
                                model0.setNeedTitle(true);
                                model0.setComponentType(4);
                                model0.setListData(parseDoctor(array));
                                searchBaseModels.add(model0);
                            }

                            array = data.optJSONArray("user_list");
                            if (array != null && array.length() > 0) {
                                SearchBaseModel model0 = new SearchBaseModel();
                                model0.setNeedTitle(true);
                                model0.setComponentType(5);
                                model0.setListData(parseUser(array));
                                searchBaseModels.add(model0);
                            }


                            searchAdapter.reset(searchBaseModels);
                        }

                        // When nothing matched, one default SearchBaseModel is added, so the
                        // adapter is never empty after a successful response. For example, seven
                        // empty arrays give a single item with default fields.
                        if (searchAdapter.getItemCount() == 0) {
                            searchAdapter.add(new SearchBaseModel());
                        }

                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    } else {
                        // An unsuccessful response shows the server's msg when there is one and
                        // the timeout text otherwise, then ends both refresh gestures as failed.
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(SearchActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SearchActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(SearchActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    // The finally block closes the loading dialog on every path, parse errors
                    // included.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(SearchActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                if (refreshLayout == null) {
                    return;
                }
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        }, new RequestParams(new HttpParam("keyword", vlaue),
                new HttpParam("page", curPage),
                new HttpParam("pageSize", pageSize)).toString(), true);

    }


    /**
     * Loads one page of results for a single-category page. search sends type 0 elsewhere, so only
     * 1 to 7 arrive here. With isAdd false it resets curPage to 1 and empties the page's adapter
     * before sending, so the list is blank while the request runs. With isAdd true it sends the
     * current curPage to fetch the next page.
     */
    private void requestSearch(boolean isShowLoadingDialog, final boolean isAdd, final int type, String value) {
        if (isShowLoadingDialog) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }

        if (!isAdd) {
            curPage = 1;
            ((BaseAdapter) listAdapter.get(type)).clear();
        }

        // Each type picks its own endpoint and the query key that endpoint reads; a type outside 1
        // to 7 leaves both empty.
        List<HttpParam> httpParamList = new ArrayList<>();
        String key = "";
        String url = "";
        if (type == 1) {
            key = "name";
            url = ApiUrls.hospitalModuleQueryUrl;
        } else if (type == 2) {
            key = "title";
            url = ApiUrls.dynamicPostCommonSearchUrl;
        } else if (type == 3) {
            key = "name";
            url = ApiUrls.dynamicCircleListUrl;
        } else if (type == 4) {
            key = "name";
            url = ApiUrls.merchantPageUrl;
        } else if (type == 5) {
            key = "keywords";
            url = ApiUrls.doctorInquiryListUrl;
            // The doctor endpoint also gets common_search set to true, placed ahead of the
            // keyword.
            httpParamList.add(new HttpParam("common_search", true));
        } else if (type == 6) {
            key = "user_nick";
            url = ApiUrls.circleUserPageUrl;
        } else if (type == 7) {
            key = "name";
            url = ApiUrls.wechatSearchToolsUrl;
        }

        // Keyword, page and page size are appended last for every type.
        httpParamList.add(new HttpParam(key, value));
        httpParamList.add(new HttpParam("page", curPage));
        httpParamList.add(new HttpParam("pageSize", pageSize));


        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                RefreshLayout refreshLayout = listView.get(type).findViewById(R.id.refreshLayout);
                RecyclerView rvSearch = listView.get(type).findViewById(R.id.rvSearch);
                TextView tvEmpty = listView.get(type).findViewById(R.id.tvEmpty);

                try {
                    // Returning inside try still runs the finally block, so the loading dialog
                    // closes on this early exit too.
                    if (refreshLayout == null) {
                        return;
                    }

                    LenientJsonObject jsonObject = new LenientJsonObject(response);
                    if (jsonObject.optBoolean("success")) {
                        SearchBaseModel model = null;
                        // The circle endpoint returns its list directly under data with no page
                        // count, while every other type returns data.records plus data.pages.
                        if (type != 3) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                JSONArray array1 = data.optJSONArray("records");
                                if (array1 != null && array1.length() > 0) {
                                    model = new SearchBaseModel();
                                    // Types 1 and 7 are handled as a single page: each response
                                    // turns load-more off, and curPage is never advanced for them.
                                    if (type == 1) {
                                        model.setNeedTitle(false);
                                        model.setComponentType(0);
                                        model.setListData(parseModule(array1));
                                        refreshLayout.setNoMoreData(true);
                                    } else if (type == 2) {
                                        model.setNeedTitle(false);
                                        model.setComponentType(1);
                                        model.setListData(parsePost(array1));
                                        // Paged types pass true once curPage reaches "pages", then
                                        // advance curPage. For example, pages 3 and curPage 3 give
                                        // true and curPage becomes 4, while curPage 1 gives false
                                        // and curPage becomes 2. A missing "pages" reads as 0, so
                                        // it is always true. curPage advances only while this page is showing.
                                        if (curPage >= data.optInt("pages")) {
                                            refreshLayout.setNoMoreData(true);
                                        } else {
                                            refreshLayout.setNoMoreData(false);
                                        }
                                        if (type == vpSearch.getCurrentItem()) {
                                            curPage++;
                                        }
                                    } else if (type == 4) {
                                        model.setNeedTitle(false);
                                        model.setComponentType(3);
                                        model.setListData(parseMerchant(array1));
                                        if (curPage >= data.optInt("pages")) {
                                            refreshLayout.setNoMoreData(true);
                                        } else {
                                            refreshLayout.setNoMoreData(false);
                                        }
                                        // As with posts, the counter moves only for the page now
                                        // showing, since curPage is shared by all pages and is
                                        // reset to 1 on each page switch.
                                        if (type == vpSearch.getCurrentItem()) {
                                            curPage++;
                                        }
                                    } else if (type == 5) {
                                        model.setNeedTitle(false);
                                        model.setComponentType(4);
                                        model.setListData(parseDoctor(array1));
                                        if (curPage >= data.optInt("pages")) {
                                            refreshLayout.setNoMoreData(true);
                                        } else {
                                            refreshLayout.setNoMoreData(false);
                                        }
                                        if (type == vpSearch.getCurrentItem()) {
                                            curPage++;
                                        }
                                    } else if (type == 6) {
                                        model.setNeedTitle(false);
                                        model.setComponentType(5);
                                        model.setListData(parseUser(array1));
                                        if (curPage >= data.optInt("pages")) {
                                            refreshLayout.setNoMoreData(true);
                                        } else {
                                            refreshLayout.setNoMoreData(false);
                                        }
                                        if (type == vpSearch.getCurrentItem()) {
                                            curPage++;
                                        }
                                    } else if (type == 7) {
                                        model.setNeedTitle(false);
                                        model.setComponentType(6);
                                        model.setListData(parseTool(array1));
                                        refreshLayout.setNoMoreData(true);
                                    }
                                }
                            }
                        } else {
                            JSONArray array1 = jsonObject.optJSONArray("data");
                            if (array1 != null && array1.length() > 0) {
                                model = new SearchBaseModel();
                                model.setNeedTitle(false);
                                model.setComponentType(2);
                                model.setListData(parseMoment(array1));
                                // Circles arrive as one list, so every non-empty response turns
                                // load-more off.
                                refreshLayout.setNoMoreData(true);
                            }
                        }

                        // A null model means no records came back, and the adapter keeps what it
                        // had. After a fresh search that is nothing, because the adapter was
                        // cleared before the request was sent.
                        if (model != null) {
                            if (type == 2) {
                                PostAdapter adapter = (PostAdapter) listAdapter.get(type);
                                // For a fresh search the list is emptied and scrolled to the top
                                // before the new items go in; a load-more keeps the existing items
                                // and appends.
                                if (!isAdd) {
                                    adapter.clear();
                                    rvSearch.scrollToPosition(0);
                                }
                                adapter.addAll(model.getListData());
                            } else if (type == 4) {
                                MerchantAdapter adapter = (MerchantAdapter) listAdapter.get(type);
                                if (!isAdd) {
                                    adapter.clear();
                                    rvSearch.scrollToPosition(0);
                                }
                                adapter.addAll(model.getListData());
                            } else if (type == 5) {
                                DoctorAdapter adapter = (DoctorAdapter) listAdapter.get(type);
                                if (adapter != null) {
                                    if (!isAdd) {
                                        adapter.clear();
                                        rvSearch.scrollToPosition(0);
                                    }
                                    adapter.addAll(model.getListData());
                                }
                            } else if (type == 6) {
                                UserAdapter adapter = (UserAdapter) listAdapter.get(type);
                                if (adapter != null) {
                                    if (!isAdd) {
                                        adapter.clear();
                                        rvSearch.scrollToPosition(0);
                                    }
                                    adapter.addAll(model.getListData());
                                }
                            } else {
                                SearchAdapter searchAdapter = (SearchAdapter) listAdapter.get(type);
                                // SearchAdapter pages hold sections, so a load-more appends a
                                // whole new section model, while a fresh search leaves exactly one
                                // section.
                                if (isAdd) {
                                    searchAdapter.add(model);
                                    searchAdapter.notifyDataSetChanged();
                                } else {
                                    searchAdapter.clear();
                                    searchAdapter.add(model);
                                    rvSearch.scrollToPosition(0);
                                }
                            }
                        }

                        // Uses the page's adapter count after the update to switch between the
                        // list and the empty text of the page that sent the request.
                        if (((BaseAdapter) listAdapter.get(type)).getItemCount() == 0) {
                            // For example, a fresh merchant search with zero records leaves the
                            // adapter cleared, so the list is hidden and the empty text appears.
                            rvSearch.setVisibility(View.GONE);
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            rvSearch.setVisibility(View.VISIBLE);
                            tvEmpty.setVisibility(View.GONE);
                        }

                        // Success ends both gestures normally; the setNoMoreData calls above
                        // decide whether load-more stays available.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(SearchActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SearchActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(SearchActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }


            }

            @Override
            public void onFailure(Throwable throwable, String strMsg) {
                // Looked up by type, as in onSuccess, so a failure ends the gestures on the page
                // that sent the request.
                RefreshLayout refreshLayout = listView.get(type).findViewById(R.id.refreshLayout);
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(SearchActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                if (refreshLayout == null) {
                    return;
                }
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        }, new RequestParams(httpParamList).toString(), true);
    }

    /**
     * Sends a follow or unfollow for userId. On success it sets the flag on every post by that
     * user on the post page, so several posts by one author change together. The new flag comes
     * from the caller, not the response, and an unsuccessful response leaves the posts unchanged.
     */
    private void requestFollow(final String userId, int userType, final boolean isFollow) {
        // Captured before sending; index 2 of listAdapter always holds the PostAdapter built in
        // initView.
        final PostAdapter adapter = (PostAdapter) listAdapter.get(2);

        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.dynamicFollowUserUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                if (adapter == null) {
                    return;
                }

                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(response);
                    if (jsonObject.optBoolean("success")) {
                        List<MomentDetailModel> momentDetailModels = adapter.getItems();
                        for (MomentDetailModel model : momentDetailModels) {
                            if (model.getUserId().equals(userId)) {
                                model.setFollow(isFollow);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(SearchActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SearchActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(SearchActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(SearchActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(new HttpParam("user_type", userType),
                new HttpParam("follow_user_id", userId)).toString(), true);
    }

    /**
     * Single entry point for every search trigger: page 0 goes to the combined request and every
     * other page to requestSearch. isShowLoadingDialog is true for keyboard searches and page
     * switches and false for pull gestures; isAdd is true only for load-more.
     */
    private void search(boolean isShowLoadingDialog, boolean isAdd, int type, String value) {
        if (type == 0) {
            requestAllSearch(isShowLoadingDialog, isAdd, value);
        } else {
            requestSearch(isShowLoadingDialog, isAdd, type, value);
        }
    }


    /**
     * Serves the pre-inflated page views instead of creating new ones, so each page keeps its
     * adapter, listeners and loaded items when the pager removes it and adds it back.
     */
    public class SearchPager extends PagerAdapter {

        /**
         * Private, so only SearchActivity can create it.
         */
        private SearchPager() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view itself is returned as the page key, which is why isViewFromObject compares
            // by identity.
            container.addView(listView.get(position));
            return listView.get(position);

        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removing the view leaves it in listView, ready for the next instantiateItem at the
            // same position.
            container.removeView(listView.get(position));
        }

        @Override
        public int getCount() {
            // Eight, the number of views built in initView.
            return listView.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * Applies results from screens this activity launched: a follow change from the user center
     * updates posts on page 0 and page 2, and an edited post from the detail screen replaces the
     * item it was opened from.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MainActivity.REQUEST_CODE_USER_CENTER) {
            if (resultCode == RESULT_OK) {
                String userId = data.getStringExtra(UserCenterActivity.INTENT_USER_ID);
                boolean isFollow = data.getBooleanExtra(UserCenterActivity.INTENT_IS_FOLLOW, false);

                // This local hides the field of the same name, so any pending page refresh set by
                // a more action is left untouched.
                boolean isNeedRefresh = false;

                SearchAdapter searchAdapter = (SearchAdapter) listAdapter.get(0);
                // Only post sections (component type 1) of the combined page are scanned.
                for (int i = 0; i < searchAdapter.getItemCount(); i++) {
                    SearchBaseModel model = (SearchBaseModel) searchAdapter.getItem(i);
                    if (model.getComponentType() == 1) {
                        List momentDetailModels = model.getListData();
                        for (int j = 0; j < momentDetailModels.size(); j++) {
                            MomentDetailModel m = (MomentDetailModel) momentDetailModels.get(j);
                            // Within a section, the first post by that user whose flag already
                            // equals isFollow ends the scan; posts before it are updated.
                            if (m.getUserId().equals(userId)) {
                                if (m.isFollow() == isFollow) {
                                    break;
                                }
                                m.setFollow(isFollow);
                                isNeedRefresh = true;
                            }
                        }
                        // Redraws the combined list once the flag shows that a post changed.
                        if (isNeedRefresh) {
                            searchAdapter.notifyDataSetChanged();
                        }
                    }
                }


                PostAdapter postAdapter = (PostAdapter) listAdapter.get(2);
                // The flag is reset, then the post page is scanned with the same rule and redrawn
                // only if a post changed.
                isNeedRefresh = false;
                for (int i = 0; i < postAdapter.getItemCount(); i++) {
                    MomentDetailModel m = (MomentDetailModel) postAdapter.getItem(i);
                    if (m.getUserId().equals(userId)) {
                        if (m.isFollow() == isFollow) {
                            break;
                        }
                        m.setFollow(isFollow);
                        isNeedRefresh = true;
                    }
                }
                if (isNeedRefresh)
                    postAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_CODE_POST_DETAIL) {
            if (resultCode == RESULT_OK) {
                // The returned model replaces the item at the position saved when the detail
                // screen opened. The cast expects the post page to be the one showing, since that
                // page opens the detail screen.
                MomentDetailModel momentDetailModel = data.getParcelableExtra(MomentDetailModel.INTENT_MOMENT_DETAIL);
                PostAdapter adapter = (PostAdapter) listAdapter.get(vpSearch.getCurrentItem());
                adapter.set(curPostDetailIndex, momentDetailModel);
            }
        }


    }

    /**
     * All views and listeners are built in initView right after the base setup; nothing is
     * searched until the user submits text or switches pages.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }
}

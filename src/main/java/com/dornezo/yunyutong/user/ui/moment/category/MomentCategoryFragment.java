/*
 * Screen with two vertical lists, categories on one side and the circles of the chosen category on
 * the other. firstInit loads the categories, and once that call succeeds it also loads the
 * recommended circles. The category list gets a placeholder entry at position 0 that stands for
 * "recommend", so a tap on position 0 loads recommended circles and any other position loads
 * circles by that category's id. Follow taps in the circle list toggle positions in listIds, and
 * isChanged reports and clears that set. The views and adapters are built once and the cached root
 * view is reused.
 */
package com.dornezo.yunyutong.user.ui.moment.category;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentModel;
import com.dornezo.yunyutong.user.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentCategoryFragment extends BaseFragment {

    private View rootView;
    private RecyclerView rvCategory;
    private RecyclerView rvMoment;

    private MomentAdapter momentAdapter;
    private MomentCategoryAdapter momentCategoryAdapter;

    /**
     * Holds positions whose follow button was tapped an odd number of times since isChanged last
     * ran.
     */
    private List<Integer> listIds = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void firstInit() {
        // Loading the categories also triggers the recommended circle list, so this one call
        // refreshes both lists.
        requestCategory();
    }

    /**
     * 返回成功结果时，重新请求数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 21 with RESULT_OK reloads, and only when the inherited isFirst flag is
        // false.
        if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
            if (!isFirst) {
                //再去请求数据
                firstInit();
            }
        }
    }

    /**
     * 获取分类
     */
    private void requestCategory() {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.send(ApiUrls.dynamicCircleCategoryListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject object = new LenientJsonObject(content);
                    if (object.optBoolean("success")) {
                        JSONArray array = object.optJSONArray("data");
                        if (array != null) {
                            List<MomentModel> listData = new ArrayList<>();

                            // The recommended list is requested as soon as the category reply
                            // succeeds, before the categories are parsed, because recommend is
                            // always the first selection.
                            requestMoment(true, 0);

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject categoryObject = array.optJSONObject(i);
                                MomentModel model = new MomentModel();
                                // A category is stored as a MomentModel with only a name and an
                                // id; the image and counts stay unset.
                                model.setName(categoryObject.optString("name"));
                                model.setId(categoryObject.optInt("circle_category_id"));

                                //记录第一个分类的id
                                if (i == 0) {
                                    // This is the first real category, even though the selected
                                    // entry is the recommend placeholder at position 0.
                                    curCategoryId = model.getId();
                                }

                                listData.add(model);

                            }

                            // The highlight goes to position 0 before the list is rebuilt. The
                            // Integer 0 added first becomes the recommend row, so real categories
                            // start at position 1. Example: three categories in the reply give
                            // four rows, and tapping position 2 loads the second category.
                            momentCategoryAdapter.setCurIndex(0);
                            momentCategoryAdapter.clear();
                            momentCategoryAdapter.add(0);
                            momentCategoryAdapter.addAll(listData);
                        }
                    } else {
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);

                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Id of the category last requested by a tap, or of the first category after a load.
     */
    private int curCategoryId;

    /**
     * Exactly one filter is sent: is_recommend=1 for the recommend entry, otherwise
     * circle_category_id with the given id; categoryId is ignored when isRecommend is true.
     */
    private void requestMoment(boolean isRecommend, final int categoryId) {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);

        List<HttpParam> list = new ArrayList<>();
        if (isRecommend) {
            list.add(new HttpParam("is_recommend", 1));
        } else {
            list.add(new HttpParam("circle_category_id", categoryId));
        }

        ApiClient.send(ApiUrls.dynamicCircleListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject object = new LenientJsonObject(content);
                    if (object.optBoolean("success")) {
                        JSONArray array = object.optJSONArray("data");
                        if (array != null) {
                            List<MomentModel> listData = new ArrayList<>();
                            //遍历列表

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject momentObject = array.optJSONObject(i);
                                MomentModel model = new MomentModel();
                                model.setId(momentObject.optInt("circle_id"));
                                model.setName(momentObject.optString("circle_name"));
                                model.setImage(momentObject.optString("pic_url"));
                                // The follow-record id defaults to -1, so a missing key reads as
                                // not followed; any other value, e.g. 57, reads as followed.
                                model.setFollow(momentObject.optInt("user_circle_follow_id", -1) != -1);
                                model.setBrowseCount(momentObject.optInt("browse_count"));
                                model.setPostCount(momentObject.optInt("post_count"));

                                listData.add(model);
                            }

                            //更新适配器
                            momentAdapter.reset(listData);
                        }
                    } else {
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(getContext(), object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);

                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(list).toString(), true);
    }

    /**
     * Reading this also resets it. Example: tapping follow on row 3 twice adds then removes 3, so
     * the result is false; tapping once gives true, and a second call then gives false.
     */
    public boolean isChanged() {
        boolean hasChanges = listIds.size() > 0;
        listIds.clear();
        return hasChanges;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view is returned so the adapters and the data they hold survive the view
        // being created again.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.layout_moment_category, container, false);
        rvCategory = rootView.findViewById(R.id.rvCategory);
        rvMoment = rootView.findViewById(R.id.rvMoment);

        momentAdapter = new MomentAdapter(getContext());
        momentAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // Toggle the position: remove it if present, else add it, so two taps on the same
                // row cancel out.
                for (int i = 0; i < listIds.size(); i++) {
                    if (listIds.get(i) == position) {
                        listIds.remove(i);
                        return;
                    }
                }
                listIds.add(position);
            }
        });
        momentAdapter.setOnMoreClickListener(new MomentAdapter.OnMoreItemClickListener() {
            @Override
            public void onClick(int id, String name) {
                // Opens the circle's web page, passing the circle id as the userId parameter with
                // type 2.
                JSWebViewActivity.launch(getContext(), MainActivity.H5_PAGE_URL + "/circle/homepage-circle?userId=" + id + "&type=2&closeWindow=true");
            }
        });
        momentCategoryAdapter = new MomentCategoryAdapter(getContext());
        momentCategoryAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                momentCategoryAdapter.setCurIndex(position);
                // Position 0 is the recommend placeholder, which is not a MomentModel, so it
                // cannot go through the cast below.
                if (position == 0) {
                    requestMoment(true, 0);
                } else {
                    // Positions from 1 hold the MomentModel items added in requestCategory, so the
                    // cast holds there.
                    curCategoryId = ((MomentModel) momentCategoryAdapter.getItem(position)).getId();
                    requestMoment(false, curCategoryId);
                }
            }
        });

        rvCategory.setAdapter(momentCategoryAdapter);
        rvCategory.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvMoment.setAdapter(momentAdapter);
        rvMoment.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Adds 19.5 dp above the first circle row and 25 dp below every row.
        rvMoment.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = AppUtils.dpToPx(getContext(), 19.5f);
                }
                outRect.bottom = AppUtils.dpToPx(getContext(), 25f);
            }
        });

        return rootView;
    }
}

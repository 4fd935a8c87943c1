/*
 * Shows the main screen of the vaccine tool: a banner pager on top and a list that mixes category
 * headings with vaccine rows. onCreate builds the views first and then sends the banner and
 * vaccine-list requests, whose callbacks fill listImage and mAdapter. Tapping a row stores its
 * index in curIndex and opens the detail screen for a result. When that screen reports a changed
 * done state, onActivityResult flips the same list item and redraws it.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.vaccine;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;


import api.ApiUrls;

import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

public class VaccineActivity extends BaseActivity {

    private ViewPager vpBanner;
    private RecyclerView rvMessage;

    private VaccineAdapter mAdapter;

    /**
     * Request code that ties the detail launch to onActivityResult; only results carrying this
     * code are handled there.
     */
    private int REQUEST_CODE_VACCINE_DETAIL = 0x1A05;

    /**
     * Banner views built from the banner response. The pager adapter hands out these same
     * instances, so each page is one view created once and re-added as the pager needs it.
     */
    private List<View> listImage = new ArrayList<>();

    /**
     * Adapter position of the last tapped row, read back when the detail screen returns. The list
     * is expected to keep the same items in between.
     */
    private int curIndex;

    /**
     * Inflates the layout and wires the back button, the list adapter, its row click handling and
     * its row spacing.
     */
    private void initView() {
        setContentView(R.layout.activity_vaccine);

        TitleBar titleBar = findViewById(R.id.title_bar);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        vpBanner = findViewById(R.id.vpBanner);
        rvMessage = findViewById(R.id.rvMessage);

        mAdapter = new VaccineAdapter(this);
        mAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // Saved before launching so onActivityResult knows which item to flip.
                curIndex = position;
                // Only vaccine rows reach this handler, because the adapter sets item clicks only
                // in its VaccineHolder branch, so the cast holds.
                VaccineModel mode = (VaccineModel) mAdapter.getItem(position);
                VaccineDetailActivity.launch(VaccineActivity.this, mode, REQUEST_CODE_VACCINE_DETAIL);
            }
        });

        rvMessage.setAdapter(mAdapter);
        ViewUtils.setupLinearLayoutManager(RecyclerView.VERTICAL, false, rvMessage);

        rvMessage.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Adapter position of the view being laid out, used to pick its spacing below.
                int position = rvMessage.getChildAdapterPosition(view);

                // The first item gets 15dp above. The last item gets 10dp above and 15dp below.
                // Any item in between gets 25dp above if it is a category heading (type 0), which
                // separates the groups, and 10dp if it is a vaccine row. With a single item only
                // this first branch runs, so that item gets no bottom margin.
                if (position == 0) {
                    outRect.top = AppUtils.dpToPx(VaccineActivity.this, 15.0f);
                } else if (position == mAdapter.getItemCount() - 1) {
                    outRect.top = AppUtils.dpToPx(VaccineActivity.this, 10.0f);
                    outRect.bottom = AppUtils.dpToPx(VaccineActivity.this, 15.0f);
                } else {
                    if (mAdapter.getItemViewType(position) == 0) {
                        outRect.top = AppUtils.dpToPx(VaccineActivity.this, 25.0f);
                    } else {
                        outRect.top = AppUtils.dpToPx(VaccineActivity.this, 10.0f);
                    }
                }
            }
        });
    }

    /**
     * Loads the banner images for this screen's label and installs a pager over them. A failure or
     * malformed JSON leaves the pager empty and shows no message.
     */
    private void requestBanner() {
        ApiClient.send(ApiUrls.bannerByLabelUrl, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Stops before touching any view once the activity is finishing.
                    if (isFinishing()) return;
                    JSONObject json = new LenientJsonObject(result);

                    if (json.optBoolean("success")) {
                        JSONArray array = json.optJSONArray("data");

                        if (array != null) {
                            // Each entry becomes a full-width image view 120dp tall. Its decode is
                            // resized to the screen width by 120dp, so a large banner is not
                            // decoded at full size.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                SimpleDraweeView image = new SimpleDraweeView(VaccineActivity.this);
                                image.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(VaccineActivity.this, 120.0f)));
                                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.optString("img_url"))).setResizeOptions(new ResizeOptions(getResources().getDisplayMetrics().widthPixels, AppUtils.dpToPx(VaccineActivity.this, 120.0f))).build();
                                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).build();
                                image.setController(controller);
                                listImage.add(image);
                            }
                            // The adapter is set only after every view is built, so getCount sees
                            // the final list size.
                            vpBanner.setAdapter(new PagerAdapter() {

                                @Override
                                public int getCount() {
                                    return listImage.size();
                                }

                                @Override
                                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                                    return view == object;
                                }

                                @NonNull
                                @Override
                                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                                    container.addView(listImage.get(position));
                                    return listImage.get(position);
                                }

                                @Override
                                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                                    container.removeView(listImage.get(position));
                                }
                            });
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {

            }
        }, new RequestParams("pregnant_tools_vaccine_index_banner", true).toString(), true);
    }

    /**
     * Requests page 1 with a page size of 100, with no further paging. For each category the
     * adapter receives the heading string followed by that category's models. Unlike the banner
     * request, this one reports server and timeout errors with a toast.
     */
    private void requestVaccine() {
        ApiClient.send(ApiUrls.vaccineListUrl, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                if (isFinishing()) return;

                try {
                    JSONObject json = new LenientJsonObject(result);

                    if (json.optBoolean("success")) {
                        JSONArray array = json.optJSONArray("data");

                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                JSONArray arrayDetail = item.optJSONArray("detailList");

                                // A category whose detailList is missing or empty adds neither a
                                // heading nor rows, so every heading is followed by at least one
                                // vaccine.
                                if (arrayDetail != null && arrayDetail.length() > 0) {
                                    mAdapter.add(item.optString("category_name"));

                                    for (int j = 0; j < arrayDetail.length(); j++) {
                                        JSONObject detail = arrayDetail.optJSONObject(j);
                                        VaccineModel mode = new VaccineModel();
                                        mode.setId(detail.optInt("vaccine_knowledge_id"));
                                        mode.setCategoryId(detail.optInt("category_id"));
                                        mode.setTitle(detail.optString("title"));
                                        mode.setDesc(detail.optString("description"));
                                        mode.setDose(detail.optString("dose_desc"));
                                        // optInt yields 0 for a missing field, so is_must and
                                        // is_free count as true only when they are exactly 1.
                                        mode.setMust(detail.optInt("is_must") == 1);
                                        mode.setFree(detail.optInt("is_free") == 1);
                                        // a missing vaccinate_tag means the vaccine has not been marked as done
                                        mode.setVaccine(detail.optInt("vaccinate_tag", -1) != -1);
                                        mAdapter.add(mode);
                                    }
                                }
                            }
                        }
                    } else {
                        // The server's error text is preferred; an empty or missing msg falls back
                        // to the timeout string.
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(VaccineActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(VaccineActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(VaccineActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Runs on every path after the finishing check, including a JSON error.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                // Skips the dialog and toast once the activity is finishing.
                if (isFinishing()) return;
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(VaccineActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(new HttpParam[]{new HttpParam("page", 1), new HttpParam("pageSize", 100)}).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The detail screen returns RESULT_OK only when its done state differs from the state it
        // opened with, so flipping here brings the list item in line. For example, a row at false
        // that is marked done in the detail screen comes back as true. Marking and then unmarking
        // there leaves the two states equal, so no result is sent and nothing flips.
        if (requestCode == REQUEST_CODE_VACCINE_DETAIL && resultCode == RESULT_OK) {
            VaccineModel model = (VaccineModel) mAdapter.getItem(curIndex);
            model.setVaccine(!model.isVaccine());
            mAdapter.notifyItemChanged(curIndex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before the two requests, because both callbacks use vpBanner and
        // mAdapter, which initView creates.
        initView();
        requestBanner();
        requestVaccine();
    }
}

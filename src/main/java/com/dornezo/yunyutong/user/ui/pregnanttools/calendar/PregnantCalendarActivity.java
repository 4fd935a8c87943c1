/*
 * Pregnancy calendar screen, with a banner pager above a vertical list of calendar entries, each
 * of which opens CalendarDetailActivity. onCreate seeds lastMenstruation from UserInfo's
 * expireTime and fetches it from the server when that is 0, then builds the views and fires the
 * banner and list requests. The title bar's right button opens a date picker preset to
 * lastMenstruation. A pick overwrites the field and posts it to the update endpoint, and a
 * successful update reloads the list through requestCalender. The network callbacks share state
 * through listImage, lastMenstruation and mAdapter.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.calendar;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DatePickerDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.RequestParams;
import app.user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 怀孕必备工具-孕期日历
public class PregnantCalendarActivity extends BaseActivity {

    private ViewPager vpBanner;
    private NoScrollRecyclerView rvCalender;
    private PregnantCalendarAdapter mAdapter;
    /**
     * Banner page views built by requestBanner. The pager adapter reads this list directly, so its
     * size is the page count. Each banner reply appends to it.
     */
    private List<View> listImage = new ArrayList<>();
    /**
     * Last menstrual date as a long timestamp, with 0 treated as unknown by onCreate. It is the
     * picker's start value, the picker's result, the target of requestLastMenstruation and the
     * parameter of requestUpdateLastMenstruation.
     */
    private long lastMenstruation;


    private void initView() {

        setContentView(R.layout.activity_pregnant_tools);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is stored in the field before requestUpdateLastMenstruation is
                // called, because that method builds its request parameter from the field.
                new DatePickerDialog(PregnantCalendarActivity.this, new DatePickerDialog.OnSelectListener() {
                    @Override
                    public void onSelect(long selectedTime) {
                        lastMenstruation = selectedTime;
                        requestUpdateLastMenstruation();
                    }
                }, getString(R.string.select_latest_menstruation), lastMenstruation).show();
            }
        });

        vpBanner = findViewById(R.id.vpBanner);
        rvCalender = findViewById(R.id.rvCalender);

        // The adapter is kept in mAdapter so that requestCalender can later pass parsed entries to
        // it through reset.
        mAdapter = new PregnantCalendarAdapter(this);
        rvCalender.setAdapter(mAdapter);

        rvCalender.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Adds 15dp above the first row and 10dp below every row, converted to pixels. A three-row
        // list therefore gets 15dp on top plus 10dp after each row.
        rvCalender.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (rvCalender.getChildAdapterPosition(view) == 0) {
                    outRect.top = AppUtils.dpToPx(PregnantCalendarActivity.this, 15.0F);
                }
                outRect.bottom = AppUtils.dpToPx(PregnantCalendarActivity.this, 10.0F);
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fetch runs asynchronously, so the field may still be 0 while the views are built. It
        // is next read when the picker opens or an update is sent.
        lastMenstruation = UserInfo.getInstance().expireTime;
        if (lastMenstruation == 0) {
            requestLastMenstruation();
        }


        // initView must run before the requests, since their callbacks use vpBanner and mAdapter.
        initView();
        requestBanner();
        requestCalender();
    }

    private void requestBanner() {

        RequestParams params = new RequestParams("pregnant_tools_calendar_index_banner", true);
        ApiClient.send(ApiUrls.bannerByLabelUrl, new HttpCallback() {

            @Override
            public void onSuccess(String response) {

                try {

                    // The finishing check sits inside the try, so no banner views are built for a
                    // closing screen.
                    if (isFinishing()) {
                        return;
                    }

                    JSONObject json = new LenientJsonObject(response);

                    if (json.optBoolean("success")) {

                        JSONArray dataArray = json.optJSONArray("data");
                        if (dataArray != null) {

                            // Each banner entry becomes a full-width, 120dp-high image view.
                            // Fresco is asked to decode it at screen width by 120dp, so the bitmap
                            // matches the slot it fills.
                            for (int i = 0; i < dataArray.length(); i++) {

                                JSONObject dataJson = dataArray.optJSONObject(i);
                                SimpleDraweeView sdvImage = new SimpleDraweeView(PregnantCalendarActivity.this);
                                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                                        AppUtils.dpToPx(PregnantCalendarActivity.this, 120.0F));
                                sdvImage.setLayoutParams(layoutParams);

                                Uri uri = Uri.parse(dataJson.optString("img_url"));
                                ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
                                builder.setResizeOptions(new ResizeOptions(getResources().getDisplayMetrics().widthPixels, AppUtils.dpToPx(PregnantCalendarActivity.this, 120.0F)));
                                ImageRequest request = builder.build();
                                PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
                                controller.setImageRequest(request);
                                sdvImage.setController(controller.build());
                                listImage.add(sdvImage);

                            }

                            // The pager pages are the stored views themselves, and each view
                            // doubles as its own page key.
                            vpBanner.setAdapter(new PagerAdapter() {
                                @Override
                                public int getCount() {
                                    return listImage.size();
                                }

                                @Override
                                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                                    // instantiateItem returns the view as the key, so identity
                                    // comparison is enough here.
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
                                    // Removes the same stored view that instantiateItem added. The
                                    // view stays in listImage, so the pager can add it again
                                    // later.
                                    container.removeView(listImage.get(position));
                                }
                            });

                        }

                    }

                } catch (JSONException ignored) {

                }

            }

            // A banner failure is left silent, and the pager keeps whatever adapter it had.
            @Override
            public void onFailure(Throwable cause, String error) {

            }
        }, params.toString(), true);

    }

    private void requestCalender() {

        // This dialog is cancelled either in the finally block of onSuccess or in onFailure.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        RequestParams params = new RequestParams();
        ApiClient.send(ApiUrls.calendarListUrl, new HttpCallback() {
            @Override
            public void onSuccess(String response) {

                try {

                    JSONObject json = new LenientJsonObject(response);
                    if (json.optBoolean("success")) {

                        JSONArray dataArray = json.optJSONArray("data");
                        if (dataArray != null) {

                            // Builds a new model list from the data array and passes it to
                            // mAdapter.reset. For example, {"id":3,"tag":"show_current"} becomes a
                            // model with id 3 whose row shows the marker image.
                            List<PregnantCalendarModel> list = new ArrayList<>();

                            for (int i = 0; i < dataArray.length(); i++) {

                                PregnantCalendarModel model = new PregnantCalendarModel();
                                JSONObject dataJson = dataArray.optJSONObject(i);

                                model.setId(dataJson.optInt("id"));
                                model.setTag(dataJson.optString("tag"));
                                model.setDesc(dataJson.optString("description"));
                                model.setEndTime(dataJson.optLong("end_time"));
                                model.setStartTime(dataJson.optLong("start_time"));
                                model.setTitle(dataJson.optString("title"));
                                model.setTimeDesc(dataJson.optString("times_desc"));

                                list.add(model);

                            }

                            mAdapter.reset(list);

                        }

                    } else {

                        // On a rejected reply, the server's msg is shown if it is non-empty,
                        // otherwise time_out.
                        if (!AppUtils.isEmptyOrNull(json.optString("msg"))) {
                            DialogUtils.showToast(PregnantCalendarActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PregnantCalendarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }

                    }

                } catch (JSONException e) {
                    DialogUtils.showToast(PregnantCalendarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }


            }

            @Override
            public void onFailure(Throwable cause, String error) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(PregnantCalendarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, params.toString(), true);

    }

    /**
     * Runs only when UserInfo held 0 for the date. It stores the lastMenstrualDate key, which
     * reads as 0 if absent, and changes nothing when success is false or parsing fails.
     */
    private void requestLastMenstruation() {

        RequestParams params = new RequestParams();
        ApiClient.send(ApiUrls.calendarLastMenstrualDateUrl, new HttpCallback() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject json = new LenientJsonObject(response);
                    if (json.optBoolean("success")) {

                        JSONObject dataJson = json.optJSONObject("data");
                        if (dataJson != null) {
                            lastMenstruation = dataJson.optLong("lastMenstrualDate");
                        }

                    }
                } catch (JSONException ignored) {

                }

            }
        }, params.toString(), true);

    }

    private void requestUpdateLastMenstruation() {

        DialogUtils.showLoadingDialog(this, R.string.waiting);
        // Sends the date just picked in the dialog, taken from the field.
        RequestParams params = new RequestParams(new HttpParam("last_menstrual_date", lastMenstruation));
        ApiClient.send(ApiUrls.calendarUpdateLastMenstrualDateUrl, new HttpCallback() {
            @Override
            public void onSuccess(String response) {

                try {

                    JSONObject json = new LenientJsonObject(response);
                    // The loading dialog is not cancelled here. requestCalender's handlers cancel
                    // it after the reload, so one spinner covers both the update and the reload.
                    if (json.optBoolean("success")) {

                        requestCalender();

                    } else {

                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(PregnantCalendarActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PregnantCalendarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }

                        // On rejection no reload follows, so the dialog opened above is cancelled
                        // here.
                        DialogUtils.cancelLoadingDialog();

                    }

                } catch (JSONException e) {
                    DialogUtils.showToast(PregnantCalendarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                }

            }

            @Override
            public void onFailure(Throwable cause, String error) {

                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(PregnantCalendarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);

            }
        }, params.toString(), true);

    }
}

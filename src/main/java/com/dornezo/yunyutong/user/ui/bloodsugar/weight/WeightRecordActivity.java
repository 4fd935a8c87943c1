/*
 * Runs a weight-record screen with two pager tabs, a record list and a curve, and keeps them in
 * step with a radio group. It makes all the network calls: requestWeightInfo fetches the summary
 * and increase range and hands them to both fragments, and requestWeightList pages records into
 * the list fragment using the inherited curPage counter. createWeight and deleteRecord submit
 * changes and then refresh both tabs. The fragments call back into these public methods. The
 * activity's fragment fields must therefore point at the instances the pager really shows, and
 * instantiateItem keeps them current. A one-time intro overlay appears in initView while the
 * user's active flag is set.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.weight;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.ApiUrls;
import app.db.UserDao;
import app.model.Metrics;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import app.user.UserInfo;
import util.DateUtils;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DatePickerDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.NoScrollViewPager;
import com.dornezo.yunyutong.user.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeightRecordActivity extends BaseActivity {

    /**
     * Created in initView, then replaced in instantiateItem by whatever instance the fragment
     * manager supplies, so that callbacks reach the attached fragment.
     */
    private WeightListFragment listFragment;
    private WeightCurveFragment curveFragment;

    private RadioGroup rgWeightData;

    private NoScrollViewPager vpWeightData;
    private WeightDataPager weightDataAdapter;

    /**
     * Date chosen in the open create/edit dialog. The date picker callback writes it and the
     * submit reads it, and each createWeight call resets it.
     */
    private long tempDate;

    private void initView() {
        setContentView(R.layout.activity_weight_record);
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
                // The title bar's right action opens the dialog empty, dated now, in create mode.
                createWeight(0, System.currentTimeMillis(), -1);
            }
        });

        rgWeightData = findViewById(R.id.rgWeightData);
        vpWeightData = findViewById(R.id.vpWeightData);
        // setNoScroll(true) is applied to the custom pager; tabs are switched through the radio
        // group's listener below.
        vpWeightData.setNoScroll(true);

        // Built before the pager adapter so that getItem has instances to hand to the fragment
        // manager.
        listFragment = new WeightListFragment();
        curveFragment = new WeightCurveFragment();

        weightDataAdapter = new WeightDataPager(getSupportFragmentManager());
        vpWeightData.setAdapter(weightDataAdapter);

        ((RadioButton) findViewById(R.id.rbWeightList)).toggle();
        // RadioButton.toggle only checks an unchecked button and never unchecks one. The resulting
        // onCheckedChanged asks for the page that is already showing.
        vpWeightData.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    ((RadioButton) findViewById(R.id.rbWeightList)).toggle();
                } else {
                    ((RadioButton) findViewById(R.id.rbWeightCurve)).toggle();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
        });

        // Any id other than the list button selects page 1, the curve.
        rgWeightData.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbWeightList) {
                    vpWeightData.setCurrentItem(0);
                } else {
                    vpWeightData.setCurrentItem(1);
                }
            }
        });

        // The flag is cleared and saved before the overlay opens, so the overlay does not show
        // again on later visits unless active is set again.
        if (UserInfo.getInstance().active) {
            UserInfo.getInstance().active = false;
            UserDao.getInstance().saveUser(UserInfo.getInstance());
            showIndexDialog();
        }
    }

    private void requestWeightInfo() {
        // A failure is ignored, and the list keeps an empty summary.
        ApiClient.send(ApiUrls.weightUserInfoUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String errorMsg) {

            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject obj = new LenientJsonObject(content);
                    // Only a reply with success and a data object updates the fragments; any other
                    // reply changes nothing.
                    if (obj.optBoolean("success")) {
                        obj = obj.optJSONObject("data");
                        if (obj != null) {
                            String increaseMin = obj.optString("increase_min");
                            String increaseMax = obj.optString("increase_max");
                            // optString gives "" for a missing key, so a missing weight leaves the
                            // summary undrawn and a missing range end hides the range.
                            listFragment.setUserWeightInfo(
                                    obj.optString("weight"),
                                    obj.optString("height"),
                                    obj.optString("bmi"),
                                    increaseMin,
                                    increaseMax);

                            // The curve fragment gets the same range values as the list.
                            curveFragment.setIncreaseValue(increaseMin, increaseMax);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Full-screen overlay that the tvKnow button closes.
     */
    private void showIndexDialog() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.index_record_weight, null, false);
        final CustomDialog dialog = new CustomDialog(this, view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
        TextView tvKnow = view.findViewById(R.id.tvKnow);
        tvKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * weight pre-fills the weight, and 0 leaves it empty. recordDate is the initial date.
     * recordId -1 creates a new record; any other value edits that id.
     */
    public void createWeight(float weight, long recordDate, final int recordId) {
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_create_weight, null, false);

        final TextView tvMeasureDate = view.findViewById(R.id.tvMeasureDate);
        final EditText etWeight = view.findViewById(R.id.etWeight);

        // The float becomes text by concatenation, for example 55.5f shows "55.5" and 60f shows
        // "60.0".
        if (weight != 0) {
            etWeight.setText(weight + "");
        }

        // Reset for each dialog, so a date picked in an earlier dialog doesn't carry over.
        tempDate = recordDate;
        tvMeasureDate.setText(DateUtils.formatDateTime(tempDate, "yyyy年M月d日"));

        tvMeasureDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the date currently chosen and writes its choice back to
                // tempDate and the label.
                final DatePickerDialog datePickerDialog = new DatePickerDialog(WeightRecordActivity.this,
                        new DatePickerDialog.OnSelectListener() {
                            @Override
                            public void onSelect(long timeInMillis) {
                                tempDate = timeInMillis;
                                tvMeasureDate.setText(DateUtils.formatDateTime(tempDate, "yyyy年M月d日"));
                            }
                        }, getString(R.string.select_date), tempDate);
                datePickerDialog.show();
            }
        });

        final CustomDialog dialog = new CustomDialog(this, view);
        dialog.show();

        // Reads tempDate and the weight text at click time. The dialog stays open until the server
        // reports success, so the input can be corrected and sent again.
        view.findViewById(R.id.tvSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showLoadingDialog(WeightRecordActivity.this, R.string.waiting);
                List<HttpParam> params = new ArrayList<>();
                params.add(new HttpParam("record_date", tempDate));
                // The weight goes as the typed text, and a rejection comes back in the reply's
                // msg.
                params.add(new HttpParam("weight", etWeight.getText().toString()));
                // Edit mode adds the id; for example, recordId 42 sends id=42, while -1 omits it
                // and creates a record.
                if (recordId != -1) {
                    params.add(new HttpParam("id", recordId));
                }
                ApiClient.send(ApiUrls.weightRecordCreateUrl, new MainLooperHandler() {
                    @Override
                    public void onFailure(Throwable e, String errMsg) {
                        // On a transport failure a toast shows and the loading dialog closes, but
                        // the input dialog stays open.
                        DialogUtils.showToast(WeightRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        DialogUtils.cancelLoadingDialog();
                    }

                    @Override
                    public void onSuccess(String content) {
                        try {
                            JSONObject obj = new LenientJsonObject(content);
                            if (obj.optBoolean("success")) {
                                // On success the input dialog closes and both tabs reload: the
                                // list from page 1 and the curve through its own refresh.
                                dialog.cancel();
                                listFragment.refresh();
                                curveFragment.refresh();
                            } else {
                                // The server's msg is shown when present; a missing or empty msg
                                // falls back to the time_out text.
                                if (!TextUtils.isEmpty(obj.optString("msg"))) {
                                    DialogUtils.showToast(WeightRecordActivity.this, obj.optString("msg"),
                                            Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(WeightRecordActivity.this, R.string.time_out,
                                            Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(WeightRecordActivity.this, R.string.time_out,
                                    Toast.LENGTH_SHORT);
                        } finally {
                            // This finally block closes the loading dialog on every onSuccess
                            // path, parse errors included.
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                }, new RequestParams(params).toString(), true);
            }
        });
    }

    /**
     * Sends the record id through RequestParams(recordId, true); the reply is handled the same way
     * as createWeight's submit, with a delete_success toast added.
     */
    public void deleteRecord(int recordId) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.weightRecordDeleteUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String errMsg) {
                DialogUtils.showToast(WeightRecordActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject obj = new LenientJsonObject(content);
                    if (obj.optBoolean("success")) {
                        // Both tabs reload after a delete.
                        DialogUtils.showToast(WeightRecordActivity.this, R.string.delete_success,
                                Toast.LENGTH_SHORT);
                        // Reloading resets the list to page 1, so a deleted row disappears and the
                        // paging counter starts over.
                        listFragment.refresh();
                        curveFragment.refresh();
                    } else {
                        if (!TextUtils.isEmpty(obj.optString("msg"))) {
                            DialogUtils.showToast(WeightRecordActivity.this, obj.optString("msg"),
                                    Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(WeightRecordActivity.this, R.string.time_out,
                                    Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(WeightRecordActivity.this, R.string.time_out,
                            Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(recordId, true).toString(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first because it creates listFragment and curveFragment, which the
        // requestWeightInfo callback uses.
        initView();
        requestWeightInfo();
    }

    /**
     * Two fixed pages: position 0 is the list and any other position is the curve.
     */
    public class WeightDataPager extends FragmentPagerAdapter {

        public WeightDataPager(FragmentManager fm) {
            // Behavior 1 is FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only
            // the visible page reaches the resumed state.
            super(fm, 1);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The manager may return a fragment it restored instead of one built in initView.
            // Storing it here keeps setUserWeightInfo, refresh and similar calls aimed at the
            // attached instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0)
                listFragment = (WeightListFragment) fragment;
            else
                curveFragment = (WeightCurveFragment) fragment;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the manager has no fragment for this position yet.
            if (position == 0)
                return listFragment;
            else
                return curveFragment;
        }

    }

    public void requestWeightList(final RefreshLayout refreshLayout, final boolean isLoadMore) {
        // A fresh load restarts at page 1; load-more keeps the counter that the last successful
        // page advanced.
        if (!isLoadMore)
            curPage = 1;

        ApiClient.send(ApiUrls.weightRecordQueryUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String errorMsg) {
                // The refreshLayout argument may be null, and each use of it is guarded.
                if (refreshLayout != null) {
                    // Every failure path calls finishLoadMore(false) on the layout when one was given.
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                }
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject obj = new LenientJsonObject(content);

                    if (obj.optBoolean("success")) {
                        if (refreshLayout != null) {
                            // The spinners stop as soon as success is known, before the records
                            // are parsed.
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                        obj = obj.optJSONObject("data");
                        if (obj != null) {
                            List<Metrics> weightList = new ArrayList<>();

                            // A missing records array gives an empty list, which still reaches
                            // reset or add below.
                            JSONArray array = obj.optJSONArray("records");
                            JSONObject child;
                            if (array != null) {
                                for (int i = 0; i < array.length(); ++i) {
                                    child = array.optJSONObject(i);
                                    Metrics record = new Metrics();
                                    // Metrics fields hold record data: id is the id,
                                    // recordDate the record date, increaseType the increase type, increaseValue
                                    // the increase value, pregnantDays the pregnant days and weight
                                    // the weight. The opt getters do not throw on missing keys.
                                    record.id = child.optInt("id");
                                    record.recordDate = child.optLong("record_date");
                                    record.increaseType = child.optInt("increase_type");
                                    record.increaseValue = (float) child.optDouble("increase_value");
                                    record.pregnantDays = child.optInt("pregnant_days");
                                    record.weight = (float) child.optDouble("weight");
                                    weightList.add(record);
                                }
                            }
                            if (refreshLayout != null) {
                                // An empty page turns load-more off completely.
                                if (weightList.size() == 0) {
                                    refreshLayout.setEnableLoadMore(false);
                                } else {
                                    refreshLayout.setEnableLoadMore(true);
                                }
                                // pages is compared with the page just loaded; for example,
                                // curPage 3 with pages 3 marks no more data, and a missing pages
                                // reads as 0.
                                if (curPage >= obj.optInt("pages")) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }
                            }

                            // Load-more appends the page, and a fresh load replaces the list, so
                            // an empty fresh page clears it.
                            if (isLoadMore) {
                                listFragment.add(weightList);
                            } else {
                                listFragment.reset(weightList);
                            }
                            // Advanced only after a successful page with data, so a failed
                            // load-more asks for the same page again.
                            ++curPage;
                        }
                    } else {
                        // A success-false reply shows the server's msg, or time_out if msg is
                        // empty, and stops both spinners as failed.
                        if (!TextUtils.isEmpty(obj.optString("msg"))) {
                            DialogUtils.showToast(WeightRecordActivity.this, obj.optString("msg"),
                                    Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(WeightRecordActivity.this, R.string.time_out,
                                    Toast.LENGTH_SHORT);
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(false);
                            refreshLayout.finishLoadMore(false);
                        }
                    }
                } catch (JSONException e) {
                    if (refreshLayout != null) {
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } finally {
                    // The shared loading dialog is closed after every reply, even though this
                    // method never opens one.
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam("page", curPage), new HttpParam("pageSize", pageSize)).toString(), true);
    }
}

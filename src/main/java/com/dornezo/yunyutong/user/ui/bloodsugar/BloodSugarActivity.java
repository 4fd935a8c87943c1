/*
 * Runs the blood-sugar service screen: a tab bar picks which of three fragments a pager shows, and
 * the title shows the patient's bound hospital. onCreate builds the views, sets requestCount to 3
 * and fires three requests (hospital binding, valid order, reminder times). Each callback
 * decrements the counter and records failures in errMessage, and requestFinish acts only when the
 * counter reaches zero, either sending the user to pick a hospital or asking the data fragment to
 * load user info. A valid order unlocks the today's-guide tab and is pushed into two fragments,
 * and results from the doctor list, consult and hospital picker screens update the same state. A
 * menu dialog toggles a server-side reminder switch, and a step-by-step overlay dialog highlights
 * views of the data fragment.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.bloodsugar.disease.DoctorListActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.knowledge.KnowledgeClassFragment;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ServiceCenterFragment;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.hospital.HospitalModel;
import com.dornezo.yunyutong.user.ui.hospital.SelectHospitalActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.ExtRadioButton;
import com.dornezo.yunyutong.user.widget.IndexBackgroundView;
import com.dornezo.yunyutong.user.widget.NoScrollViewPager;

import api.ApiUrls;
import app.model.DoctorModel;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the fragments and the flags that the startup callbacks, click listeners and
 * onActivityResult all read and write; for example isOrderValue is set by requestValidOrder or a
 * doctor-list result and read by the today's-guide tab click.
 */
public class BloodSugarActivity extends BaseActivity
{
    //就诊人都默认医院
    private final int REQUEST_CODE_SELECT_HOSPITAL = 2703;
    /**
     * Request codes for results handled in onActivityResult; the values 2701 to 2703 are distinct,
     * so each result matches exactly one branch there.
     */
    public static final int REQUEST_CODE_DOCTOR_LIST = 2701;
    public static final int REQUEST_CODE_CONSULT = 2702;
    /**
     * Intent key for the boolean set by launch; initView reads it, defaulting to false, and passes
     * it to the data and today's-guide fragments.
     */
    private static final String INTENT_IS_FROM_CONSULT = "intent_is_from_consult";
    /**
     * Key under which a doctor-list result carries the DoctorModel parcelable that
     * onActivityResult reads.
     */
    public static final String INTENT_DOCTOR_MODEL = "intent_doctor_model";

    private TextView tvTitle;
    private NoScrollViewPager vpBloodService;
    private RadioGroup rgBloodSugarMenu;
    private ExtRadioButton rbTodayGuide;
    /**
     * These fragment fields are the same instances added to mFragments in initView, so the adapter
     * serves exactly these objects.
     */
    private BloodDataFragment bloodDataFragment;
    private GuideTodayFragment guideTodayFragment;
    private KnowledgeClassFragment knowledgeClassFragment;
    private ServiceCenterFragment serviceCenterFragment;
    /**
     * dialogRootView and remindDialog are created on the first menu click and reused afterwards;
     * both stay null until then.
     */
    private View dialogRootView;
    private CustomDialog remindDialog;
    /**
     * Reminder switch state as last confirmed by the server, set from the status request or
     * flipped after a successful toggle; the checkbox is compared against it to decide whether a
     * toggle request is needed.
     */
    private boolean remindDefaultSwitch;
    /**
     * One entry per element of the notice-time response array, holding its "time" string or "" for
     * a non-object element; stays null until that request succeeds.
     */
    private String[] remindTime;
    /**
     * Startup requests still outstanding; onCreate sets it to 3 and each callback subtracts one
     * before calling requestFinish, which acts only at zero.
     */
    private int requestCount;

    private boolean isOrderValue = false;//判断当前患者是否有效订单
    /**
     * Copied from the valid-order response into the DoctorModel handed to the fragments.
     */
    private int pkgShowType;
    /**
     * Current step of the overlay walkthrough, 0 to 5; it is only ever incremented, so reopening
     * the overlay resumes at the step where it was left, and values above 5 match no branch in
     * nextStep.
     */
    private int indexStep = 0;
    /**
     * Error text shown by requestFinish once all requests end; each failing callback overwrites
     * it, so only the last message written is shown.
     */
    private String errMessage = "";

    /**
     * Page list backing the adapter; its order must match the order of the RadioGroup children,
     * because the tab listener and the page listener map child index to page index directly.
     */
    private List<BaseFragment> mFragments;
    private BloodFragmentAdapter mAdapter;

    private boolean canSelectHospital = false;
    /**
     * Becomes true once the server reports a binding or the hospital picker returns OK; while
     * false, requestFinish and the picker result send the user away from this screen.
     */
    private boolean isBindHospital = false;

    /**
     * Inflates the layout, wires the back and menu buttons, creates the three fragments and links
     * the tab group and the pager in both directions. It runs before the requests in onCreate
     * because their callbacks use tvTitle, rbTodayGuide and the fragments created here.
     */
    private void initView()
    {
        setContentView(R.layout.activity_blood_sugar);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        // The menu button opens the reminder dialog, which shows the server-side reminder switch
        // as a checkbox and saves a change on the positive button.
        findViewById(R.id.ivMore).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Later clicks reuse the dialog and reset the checkbox to the confirmed state, so
                // a change left unsaved when the dialog was closed is discarded.
                if (remindDialog != null)
                {
                    remindDialog.show();
                    ((CheckBox) dialogRootView.findViewById(R.id.cbRemind)).setChecked(remindDefaultSwitch);
                }
                else
                {
                    // First click: build the dialog, show it at once, then load the current switch
                    // state from the server into the checkbox.
                    dialogRootView = LayoutInflater.from(BloodSugarActivity.this).inflate(R.layout.dialog_blood_alert, null, false);
                    remindDialog = new CustomDialog(BloodSugarActivity.this, dialogRootView);
                    TextView tvTips = (TextView) dialogRootView.findViewById(R.id.tvTips);
                    TextView tvPositive = (TextView) dialogRootView.findViewById(R.id.tvPositive);
                    final CheckBox cbRemind = (CheckBox) dialogRootView.findViewById(R.id.cbRemind);
                    TextPaint textPaint = tvTips.getPaint();
                    textPaint.setFakeBoldText(true);
                    remindDialog.show();
                    tvPositive.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The toggle request carries no state of its own, so it is sent only
                            // when the checkbox differs from the confirmed value; e.g. confirmed
                            // true with the box unchecked sends one toggle, while an unchanged box
                            // just closes the dialog.
                            if (remindDefaultSwitch != cbRemind.isChecked())
                            {
                                DialogUtils.showLoadingDialog(BloodSugarActivity.this, R.string.waiting);
                                ApiClient.send(ApiUrls.bloodNoticeToggleUrl, new MainLooperHandler()
                                {
                                    @Override
                                    public void onSuccess(String content)
                                    {
                                        try
                                        {
                                            JSONObject jsonObject = new LenientJsonObject(content);
                                            if (jsonObject.optBoolean("success"))
                                            {
                                                // Flip the local copy instead of reading the
                                                // checkbox, keeping remindDefaultSwitch equal to the
                                                // server state that the next comparison relies on.
                                                remindDefaultSwitch = !remindDefaultSwitch;
                                                remindDialog.cancel();
                                            }
                                            else
                                            {
                                                // A failure response leaves the dialog open and the
                                                // confirmed state unchanged; the server's msg is
                                                // shown if present, otherwise the generic timeout
                                                // text.
                                                if (!TextUtils.isEmpty(jsonObject.optString("msg")))
                                                {
                                                    DialogUtils.showToast(BloodSugarActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                                                }
                                                else
                                                {
                                                    DialogUtils.showToast(BloodSugarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                                }
                                            }
                                        }
                                        catch (JSONException e)
                                        {
                                            DialogUtils.showToast(BloodSugarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                        }
                                        finally
                                        {
                                            // Runs after success, failure response and parse error
                                            // alike, so the loading dialog opened for the toggle
                                            // request is closed on every parsed response.
                                            DialogUtils.cancelLoadingDialog();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable error, String content)
                                    {
                                        // Network failure keeps the dialog open and the confirmed
                                        // state as it was.
                                        DialogUtils.showToast(BloodSugarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                        DialogUtils.cancelLoadingDialog();
                                    }
                                }, new RequestParams().toString(), true);
                            }
                            else
                            {
                                remindDialog.cancel();
                            }
                        }
                    });
                    // Status load for the newly built dialog; until it succeeds
                    // remindDefaultSwitch keeps its default false and the checkbox its layout
                    // state.
                    DialogUtils.showLoadingDialog(BloodSugarActivity.this, R.string.waiting);
                    ApiClient.send(ApiUrls.bloodNoticeStatusUrl, new MainLooperHandler()
                    {
                        @Override
                        public void onSuccess(String content)
                        {
                            try
                            {
                                JSONObject jsonObject = new LenientJsonObject(content);
                                if (jsonObject.optBoolean("success"))
                                {
                                    // The checkbox and the confirmed state are set together so the
                                    // first positive click compares against the server value.
                                    cbRemind.setChecked(jsonObject.optBoolean("data"));
                                    remindDefaultSwitch = cbRemind.isChecked();
                                }
                                else
                                {
                                    if (!TextUtils.isEmpty(jsonObject.optString("msg")))
                                    {
                                        DialogUtils.showToast(BloodSugarActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                                    }
                                    else
                                    {
                                        DialogUtils.showToast(BloodSugarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                DialogUtils.showToast(BloodSugarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            }
                            finally
                            {
                                DialogUtils.cancelLoadingDialog();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content)
                        {
                            DialogUtils.showToast(BloodSugarActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            DialogUtils.cancelLoadingDialog();
                        }
                    }, new RequestParams().toString(), true);
                }
            }
        });
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        vpBloodService = (NoScrollViewPager) findViewById(R.id.vpBloodService);
        rgBloodSugarMenu = (RadioGroup) findViewById(R.id.rgBloodSugarMenu);
        rbTodayGuide = (ExtRadioButton) findViewById(R.id.rbTodayGuide);
        bloodDataFragment = new BloodDataFragment();
        guideTodayFragment = new GuideTodayFragment();
        knowledgeClassFragment = new KnowledgeClassFragment();
        // Both fragments get the same flag from the launch intent.
        bloodDataFragment.setFromConsult(getIntent().getBooleanExtra(INTENT_IS_FROM_CONSULT, false));
        guideTodayFragment.setFromConsult(getIntent().getBooleanExtra(INTENT_IS_FROM_CONSULT, false));
        guideTodayFragment.setFromBlood(true);
        mFragments = new ArrayList<>();
        mFragments.add(bloodDataFragment);
        mFragments.add(guideTodayFragment);
        mFragments.add(knowledgeClassFragment);
        mAdapter = new BloodFragmentAdapter(getSupportFragmentManager());
        vpBloodService.setAdapter(mAdapter);
        vpBloodService.setNoScroll(true);
        // The first tab is checked before the change listener is attached, so this triggers no
        // page change; the pager already starts at page 0.
        rgBloodSugarMenu.check(R.id.rbBloodSugarData);
        // Starts from the initial false value; requestValidOrder or a doctor-list result updates
        // it later.
        rbTodayGuide.setToggleEnable(isOrderValue);
        rgBloodSugarMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Finds the index of the checked child and shows the page at the same index; every
                // child is cast to RadioButton, so the group must hold only radio buttons, one per
                // fragment.
                for (int i = 0; i < group.getChildCount(); i++)
                {
                    if (((RadioButton) group.getChildAt(i)).isChecked())
                    {
                        vpBloodService.setCurrentItem(i);
                    }
                }
            }
        });
        rbTodayGuide.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a valid order the tab click offers to buy a clinic service instead; with
                // one, the click needs no extra handling here.
                if (!isOrderValue)
                {
                    showBuyClinicDialog();
                }
            }
        });
        vpBloodService.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {

            }

            // Keeps the tab bar in step when the page is changed by code, e.g. setCurrentItem(0)
            // in onActivityResult; toggle on a plain RadioButton only checks an unchecked button,
            // and the resulting tab callback selects the page that is already current.
            @Override
            public void onPageSelected(int position)
            {
                ((RadioButton) rgBloodSugarMenu.getChildAt(position)).toggle();
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        });
    }

    /**
     * Starts this screen with the from-consult flag in the intent; BaseActivity.launch does the
     * actual start.
     */
    public static void launch(Context context, boolean isFromConsult)
    {
        Intent intent = new Intent();
        intent.putExtra(INTENT_IS_FROM_CONSULT, isFromConsult);
        launch(context, intent, BloodSugarActivity.class);
    }

    /**
     * Positions the overlay for the current indexStep: it reads a target view's position in the
     * window, gives IndexBackgroundView a rect around it and moves the guide icon container
     * relative to it, with every y shifted up by the status bar height. Example for step 0: tab at
     * window (300, 1800), 200 wide, 120 tall, status bar 60 gives rect (300, 1740, 500, 1860) and
     * icon at x = 300 − 22.5dp, y = 1800 + 120 − 60 + 10.5dp.
     */
    private void nextStep(View rootView)
    {
        IndexBackgroundView layoutIndexBg = (IndexBackgroundView) rootView.findViewById(R.id.layoutIndexBg);
        ConstraintLayout layoutIndex = (ConstraintLayout) rootView.findViewById(R.id.layoutIndex);
        ImageView ivIndex = (ImageView) rootView.findViewById(R.id.ivIndex);
        TextView tvComplete = (TextView) rootView.findViewById(R.id.tvComplete);
        ViewGroup layoutBottomMenu = (ViewGroup) rootView.findViewById(R.id.layoutBottomMenu);
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        // getLocationInWindow fills this as [x, y] in window pixels; whichever branch runs reuses
        // it.
        int[] location = new int[2];
        if (indexStep == 0)
        {
            rbTodayGuide.getLocationInWindow(location);
            //设置点击区域
            layoutIndexBg.setRect(new Rect(location[0], location[1] - statusBarHeight, location[0] + rbTodayGuide.getWidth(), location[1] + rbTodayGuide.getHeight() - statusBarHeight));
            //设置指引图标展示位置
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) layoutIndex.getLayoutParams();
            // layoutIndex's params are cast to AbsoluteLayout.LayoutParams, so it must sit in an
            // AbsoluteLayout; moving it means setting x and y and reassigning the params.
            layoutParams.x = location[0] - AppUtils.dpToPx(this, 22.5F);
            layoutParams.y = location[1] + rbTodayGuide.getHeight() - statusBarHeight + AppUtils.dpToPx(this, 10.5F);
            layoutIndex.setLayoutParams(layoutParams);
        }
        else if (indexStep == 1)
        {
            // Steps 1 to 4 swap the guide image and take their target from the data fragment,
            // whose views must exist by then; these highlights use the padded rect with a 5dp
            // margin.
            ivIndex.setImageResource(R.mipmap.index_bind_meter);
            View bindBloodView = bloodDataFragment.getBindBloodView();
            bindBloodView.getLocationInWindow(location);
            //设置点击区域
            layoutIndexBg.setRectPadded(new Rect(location[0], location[1] - statusBarHeight, location[0] + bindBloodView.getWidth(), location[1] + bindBloodView.getHeight() - statusBarHeight), AppUtils.dpToPx(this, 5));
            //设置指引图标展示位置
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) layoutIndex.getLayoutParams();
            layoutParams.x = location[0] + AppUtils.dpToPx(this, 30);
            layoutParams.y = location[1] + bindBloodView.getHeight() - statusBarHeight;
            layoutIndex.setLayoutParams(layoutParams);
        }
        else if (indexStep == 2)
        {
            ivIndex.setImageResource(R.mipmap.index_blood_record);
            View bloodRecordView = bloodDataFragment.getBloodRecordView();
            bloodRecordView.getLocationInWindow(location);
            //设置点击区域
            layoutIndexBg.setRectPadded(new Rect(location[0], location[1] - statusBarHeight, location[0] + bloodRecordView.getWidth(), location[1] + bloodRecordView.getHeight() - statusBarHeight), AppUtils.dpToPx(this, 5));
            //设置指引图标展示位置
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) layoutIndex.getLayoutParams();
            layoutParams.x = location[0] + AppUtils.dpToPx(this, 24);
            layoutParams.y = location[1] + bloodRecordView.getHeight() - statusBarHeight - AppUtils.dpToPx(this, 12.5F);
            layoutIndex.setLayoutParams(layoutParams);
        }
        else if (indexStep == 3)
        {
            ivIndex.setImageResource(R.mipmap.index_guide_today_2);
            View guideTodayView = bloodDataFragment.getGuideTodayView();
            guideTodayView.getLocationInWindow(location);
            //设置点击区域
            layoutIndexBg.setRectPadded(new Rect(location[0], location[1] - statusBarHeight, location[0] + guideTodayView.getWidth(), location[1] + guideTodayView.getHeight() - statusBarHeight), AppUtils.dpToPx(this, 5));
            //设置指引图标展示位置
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) layoutIndex.getLayoutParams();
            layoutParams.x = location[0] - AppUtils.dpToPx(this, 207.5F);
            layoutParams.y = location[1] + guideTodayView.getHeight() - statusBarHeight - AppUtils.dpToPx(this, 10);
            layoutIndex.setLayoutParams(layoutParams);
        }
        else if (indexStep == 4)
        {
            ivIndex.setImageResource(R.mipmap.index_weight_manage);
            View weightManageView = bloodDataFragment.getWeightManageView();
            weightManageView.getLocationInWindow(location);
            //设置点击区域
            layoutIndexBg.setRectPadded(new Rect(location[0], location[1] - statusBarHeight, location[0] + weightManageView.getWidth(), location[1] + weightManageView.getHeight() - statusBarHeight), AppUtils.dpToPx(this, 5));
            //设置指引图标展示位置
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) layoutIndex.getLayoutParams();
            layoutParams.x = location[0] - AppUtils.dpToPx(this, 204);
            layoutParams.y = location[1] + weightManageView.getHeight() - statusBarHeight;
            layoutIndex.setLayoutParams(layoutParams);
        }
        else if (indexStep == 5)
        {
            // Final step: the bottom menu is hidden and the complete button shown in its place.
            layoutBottomMenu.setVisibility(View.GONE);
            tvComplete.setVisibility(View.VISIBLE);
            ivIndex.setImageResource(R.mipmap.index_blood_record_2);
            // Highlights the data fragment's first add item with an unpadded rect; the icon goes
            // 168dp above the item's top, unlike earlier steps, which anchor it near the target's
            // bottom edge.
            View itemView = bloodDataFragment.getFirstAddItem();
            itemView.getLocationInWindow(location);
            //设置点击区域
            layoutIndexBg.setRect(new Rect(location[0], location[1] - statusBarHeight, location[0] + itemView.getWidth(), location[1] + itemView.getHeight() - statusBarHeight));
            //设置指引图标展示位置
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) layoutIndex.getLayoutParams();
            layoutParams.x = location[0] + AppUtils.dpToPx(this, 34);
            layoutParams.y = location[1] - statusBarHeight - AppUtils.dpToPx(this, 168);
            layoutIndex.setLayoutParams(layoutParams);
        }
    }

    /**
     * Called by each startup callback after it decrements requestCount; only the call that brings
     * the count to zero closes the loading dialog, shows errMessage if set and picks the next
     * action. Example: three callbacks take the count 3, 2, 1, 0 and only the third runs the body.
     */
    private void requestFinish()
    {
        if (requestCount == 0)
        {
            DialogUtils.cancelLoadingDialog();
            if (!AppUtils.isEmptyOrNull(errMessage))
            {
                DialogUtils.showToast(BloodSugarActivity.this, errMessage, Toast.LENGTH_SHORT);
            }
            // An unbound patient, including when the binding request failed and left the flag
            // false, is sent to the hospital picker for a result; onActivityResult then leaves
            // this screen if no hospital gets bound.
            if (!isBindHospital)
            {
                BaseActivity.launch(this, SelectHospitalActivity.class, REQUEST_CODE_SELECT_HOSPITAL, false);
            }
            else
            {
                // With a hospital bound, user data loading starts in the data fragment; a first
                // binding from the picker does the same in onActivityResult.
                bloodDataFragment.requestUserInfo();
            }
        }
    }

    /**
     * Loads the reminder time list; unlike the other two startup requests it neither clears
     * errMessage nor opens a loading dialog, and the dialog they open is closed by requestFinish.
     */
    private void requestNoticeTime()
    {
        ApiClient.send(ApiUrls.constantNoticeTimeUrl, new MainLooperHandler()
        {
            @Override
            public void onSuccess(String content)
            {
                // Once the activity is finishing the callback returns before the countdown, so
                // requestFinish does no UI work for a closing screen.
                if (isFinishing())
                {
                    return;
                }
                requestCount--;
                try
                {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success"))
                    {
                        // A missing data array is treated as empty, giving a zero-length
                        // remindTime rather than null.
                        JSONArray dataArray = jsonObject.optJSONArray("data");
                        if (dataArray == null)
                        {
                            dataArray = new JSONArray();
                        }
                        remindTime = new String[dataArray.length()];
                        for (int i = 0; i < dataArray.length(); i++)
                        {
                            JSONObject noticeObject = dataArray.optJSONObject(i);
                            // Non-object elements yield "", so remindTime always has the same
                            // length as the response array.
                            remindTime[i] = noticeObject != null ? noticeObject.optString("time") : "";
                        }
                    }
                    else
                    {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg")))
                        {
                            errMessage = jsonObject.optString("msg");
                        }
                        else
                        {
                            errMessage = getString(R.string.time_out);
                        }
                    }
                }
                catch (JSONException e)
                {
                    errMessage = getString(R.string.time_out);
                }
                finally
                {
                    // The finally block makes the countdown reach requestFinish even after a parse
                    // error.
                    requestFinish();
                }
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                if (isFinishing())
                {
                    return;
                }
                requestCount--;
                errMessage = getString(R.string.time_out);
                requestFinish();
            }
        }, new RequestParams().toString(), true);
    }

    //当前就诊人默认就诊医院
    private void requestUserDefaultHospital()
    {
        // Clears errMessage before sending; requestValidOrder does the same, and both open the
        // loading dialog that requestFinish closes.
        errMessage = "";
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.specialDiseaseHospitalBindingInfoUrl, new MainLooperHandler()
        {
            @Override
            public void onSuccess(String content)
            {
                if (isFinishing())
                {
                    return;
                }
                requestCount--;
                try
                {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success"))
                    {
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        // Success with a data object means a binding exists; success without one
                        // marks the patient unbound, which requestFinish turns into a trip to the
                        // hospital picker.
                        if (dataObject != null)
                        {
                            isBindHospital = true;
                            // When can_switch_hospital_switch is 0 the title gets a down arrow and
                            // opens the hospital picker on click; any other value removes the
                            // arrow.
                            if (dataObject.optInt("can_switch_hospital_switch") == 0)
                            {
                                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_arrow_bottom, 0);
                                tvTitle.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        launch(BloodSugarActivity.this, SelectHospitalActivity.class, REQUEST_CODE_SELECT_HOSPITAL);
                                    }
                                });
                            }
                            else
                            {
                                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                            tvTitle.setText(dataObject.optString("hospital_name"));
                        }
                        else
                        {
                            isBindHospital = false;
                        }
                    }
                    else
                    {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg")))
                        {
                            errMessage = jsonObject.optString("msg");
                        }
                        else
                        {
                            errMessage = getString(R.string.time_out);
                        }
                    }
                }
                catch (JSONException e)
                {
                    errMessage = getString(R.string.time_out);
                }
                finally
                {
                    requestFinish();
                }
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                if (isFinishing())
                {
                    return;
                }
                requestCount--;
                errMessage = getString(R.string.time_out);
                requestFinish();
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Checks whether the patient has a valid order; on a success response it builds a DoctorModel,
     * filled from data when present, and pushes the resulting flag and model to the tab and both
     * fragments. A failure response leaves the flag and the fragments as they were.
     */
    private void requestValidOrder()
    {
        errMessage = "";
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.sugarRecipeValidOrderUrl, new MainLooperHandler()
        {
            @Override
            public void onSuccess(String content)
            {
                if (isFinishing())
                {
                    return;
                }
                requestCount--;
                try
                {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success"))
                    {
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        // Without a data object the model stays unfilled and is still passed along
                        // with a false flag.
                        DoctorModel doctorModel = new DoctorModel();
                        if (dataObject != null)
                        {
                            doctorModel.dietitianId = dataObject.optString("dietitian_id");
                            pkgShowType = dataObject.optInt("pkg_show_type");
                            doctorModel.pkgShowType = pkgShowType;
                            doctorModel.id = dataObject.optInt("doctor_id");
                            doctorModel.userName = dataObject.optString("doctor_name");
                            doctorModel.orderId = dataObject.optString("id");
                            isOrderValue = true;
                        }
                        else
                        {
                            isOrderValue = false;
                        }
                        rbTodayGuide.setToggleEnable(isOrderValue);
                        bloodDataFragment.setOrderValue(isOrderValue, doctorModel);
                        guideTodayFragment.setOrderValue(isOrderValue, doctorModel);
                    }
                    else
                    {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg")))
                        {
                            errMessage = jsonObject.optString("msg");
                        }
                        else
                        {
                            errMessage = getString(R.string.time_out);
                        }
                    }
                }
                catch (JSONException e)
                {
                    errMessage = getString(R.string.time_out);
                }
                requestFinish();
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                if (isFinishing())
                {
                    return;
                }
                requestCount--;
                errMessage = getString(R.string.time_out);
                requestFinish();
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Every result is first forwarded to the data fragment, then this screen's three request codes
     * are handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        bloodDataFragment.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DOCTOR_LIST)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                // A doctor chosen from the list counts as a valid order: the tab is unlocked, both
                // fragments get the model and the pager returns to the first page.
                DoctorModel doctorModel = data.getParcelableExtra(INTENT_DOCTOR_MODEL);
                isOrderValue = true;
                rbTodayGuide.setToggleEnable(true);
                bloodDataFragment.setOrderValue(isOrderValue, doctorModel);
                guideTodayFragment.setOrderValue(isOrderValue, doctorModel);
                vpBloodService.setCurrentItem(0);
            }
        }
        else if (requestCode == REQUEST_CODE_CONSULT)
        {
            // A successful consult only returns the pager to the first page.
            if (resultCode == RESULT_OK)
            {
                vpBloodService.setCurrentItem(0);
            }
        }
        else if (requestCode == REQUEST_CODE_SELECT_HOSPITAL)
        {
            if (resultCode == RESULT_OK)
            {
                // An OK result must carry the hospital model under this key; the title arrow and
                // click follow isCanSwitch, and the title shows the chosen hospital name.
                HospitalModel hospitalModel = data.getParcelableExtra("intent_hospital_model");
                if (hospitalModel.isCanSwitch())
                {
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_arrow_bottom, 0);
                    tvTitle.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            launch(BloodSugarActivity.this, SelectHospitalActivity.class, REQUEST_CODE_SELECT_HOSPITAL);
                        }
                    });
                }
                else
                {
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                tvTitle.setText(hospitalModel.getHospitalName());
                // Only the first binding starts user info loading, the same step requestFinish
                // takes when a binding already exists.
                if (!isBindHospital)
                {
                    isBindHospital = true;
                    bloodDataFragment.requestUserInfo();
                }
            }
            // Checked for every picker result, OK or not: if the patient is still unbound, e.g.
            // the picker was cancelled on first entry, the screen is left.
            if (!isBindHospital)
            {
                onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
        // Set before the requests are sent, one count per request; adding or removing a startup
        // request needs this number changed too.
        requestCount = 3;
        requestUserDefaultHospital();
        requestValidOrder();
        requestNoticeTime();
    }

    /**
     * Asks the user to buy a clinic service; the confirm button opens the doctor list for a result
     * handled under REQUEST_CODE_DOCTOR_LIST, and the second button only carries the cancel label.
     */
    public void showBuyClinicDialog()
    {
        DialogUtils.showAlertDialog(this,
                getString(R.string.not_buy_clinic_tips),
                "",
                getString(R.string.go_buy),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        launch(BloodSugarActivity.this, DoctorListActivity.class, REQUEST_CODE_DOCTOR_LIST);
                        dialog.cancel();
                    }
                }, getString(R.string.cancel));
    }

    /**
     * Builds the walkthrough overlay from a fresh layout and positions it for the current
     * indexStep before showing; each next click advances the step and repositions within the same
     * view, and skip and complete both close it.
     */
    public void showIndexDialog()
    {
        View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_blood_index, null, false);
        TextView tvSkip = (TextView) rootView.findViewById(R.id.tvSkip);
        TextView tvNext = (TextView) rootView.findViewById(R.id.tvNext);
        TextView tvComplete = (TextView) rootView.findViewById(R.id.tvComplete);
        nextStep(rootView);
        CustomDialog customDialog = new CustomDialog(this, rootView);
        customDialog.show();
        // The dialog window is undimmed and stretched to match parent in both directions, so the
        // overlay layout covers the whole window.
        customDialog.getWindow().setDimAmount(0);
        customDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        tvNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The step advances before repositioning; nextStep does nothing for values above
                // 5.
                indexStep++;
                nextStep(rootView);
            }
        });
        tvSkip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                customDialog.cancel();
            }
        });
        tvComplete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                customDialog.cancel();
            }
        });
    }

    /**
     * Serves pages straight from mFragments, so the page count and order follow that list.
     */
    public class BloodFragmentAdapter extends FragmentPagerAdapter
    {
        public BloodFragmentAdapter(FragmentManager fm)
        {
            // With this behavior only the current page's fragment is moved to the resumed state;
            // the others stop at started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount()
        {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles are the fragment class simple names.
            return mFragments.get(position).getClass().getSimpleName();
        }
    }
}

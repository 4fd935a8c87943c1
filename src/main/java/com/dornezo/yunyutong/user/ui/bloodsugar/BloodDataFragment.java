/*
 * Shows a seven-day blood sugar summary and serves as a hub of shortcuts to the recording,
 * statistics, meter binding, weight, clinic and purchase screens. Once the view exists,
 * requestCurTime fetches the server time and starts both the record request and the level-count
 * request for the window ending that day; their results fill a horizontal list and three count
 * labels. setOrderValue and setFromConsult, called from outside, switch the clinic and purchase
 * buttons between two layouts and two sets of targets. requestUserInfo copies the profile into the
 * shared UserInfo singleton and, when no ID number is stored, forces the profile dialog. That
 * dialog's submit posts the form and writes the accepted values back through UserInfo and UserDao.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;


import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.bloodsugar.bind.BindBloodMeterActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.disease.BloodManageActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.disease.DoctorListActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.BuyTestPaperActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.weight.WeightActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.weight.WeightRecordActivity;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DatePickerDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;

import api.ApiUrls;
import app.db.UserDao;
import app.model.BloodDateModel;
import app.model.DoctorModel;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import idcard.IdCardValidator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;
import util.ViewUtils;

public class BloodDataFragment extends BaseFragment {

    /**
     * Passed when opening the record screen; a RESULT_OK answer under this code reloads the
     * summary in onActivityResult.
     */
    public static int REQUEST_CODE_RECORD_BLOOD = 2001;
    /**
     * Passed when opening the statistics screen; onActivityResult does not check for this code.
     */
    public static int REQUEST_CODE_BLOOD_STATISTICS = 2002;
    private TextView tvBindBlood;
    /**
     * Set only through setOrderValue. Its pkgShowType picks the purchase button's label and
     * target, and it is handed to the consult, blood manage and guide screens.
     */
    private DoctorModel doctorModel;
    /**
     * Stays null until the first record response carries a records array. After that the same list
     * is cleared and refilled in place on each load.
     */
    private ArrayList<BloodDateModel> listBloodDateModel;
    private TextView tvBloodRecord;
    private ConstraintLayout layoutBuyClinic;
    private TextView tvHighCount;
    private TextView tvLowCount;
    private TextView tvNormalCount;
    private TextView tvOutpatient;
    private TextView tvBloodCurve;
    private TextView tvModifyInfo;
    private TextView tvWeightManage;
    private TextView tvBuyTestPaper;
    private ImageView ivBuyClinic;
    private TextView tvGuideToday;
    private ScrollView svMain;
    private RecyclerView rvBloodRecord;
    private BloodSugarActivity activity;
    private BloodRecordAdapter bloodRecordAdapter;
    /**
     * Cached so that a second onCreateView returns the same inflated tree, with its listeners and
     * adapter already set, instead of building it again.
     */
    private View rootView;

    /**
     * Reads the view holder of the first child the layout manager currently holds and returns its
     * fasting cell. At least one record must already be laid out, or getChildAt(0) yields no child
     * and the holder lookup fails.
     */
    public TextView getFirstAddItem() {
        BloodRecordAdapter.BloodRecordHolder bloodRecordHolder = (BloodRecordAdapter.BloodRecordHolder)
                rvBloodRecord.getChildViewHolder(rvBloodRecord.getLayoutManager().getChildAt(0));
        return bloodRecordHolder.tvFasting;
    }


    /**
     * Only a successful return from the record screen triggers a reload, which re-reads the server
     * time and both seven-day requests. Any other request code or result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_RECORD_BLOOD) {
            if (resultCode == Activity.RESULT_OK) {
                requestCurTime();
            }
        }
    }

    /**
     * The cast requires the host to be a BloodSugarActivity, or it throws here. The reference is
     * later used for showBuyClinicDialog and showIndexDialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BloodSugarActivity) getActivity();
    }

    /**
     * Returns early when rootView is cached, so the lookups and listeners below run once for the
     * fragment's life. The isOrderValue branch repeats setOrderValue's layout switch, which covers
     * the case where setOrderValue ran before any view existed. With order set, the outpatient
     * button is 210 dp wide and the purchase button shows; without it, the button is 300 dp wide
     * and the buy-clinic banner shows.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_blood_data, container, false);
        rvBloodRecord = rootView.findViewById(R.id.rvBloodRecord);
        tvBindBlood = rootView.findViewById(R.id.tvBindBlood);
        tvBloodRecord = rootView.findViewById(R.id.tvBloodRecord);
        tvHighCount = rootView.findViewById(R.id.tvHighCount);
        tvNormalCount = rootView.findViewById(R.id.tvNormalCount);
        tvLowCount = rootView.findViewById(R.id.tvLowCount);
        tvOutpatient = rootView.findViewById(R.id.tvOutpatient);
        tvBloodCurve = rootView.findViewById(R.id.tvBloodCurve);
        tvModifyInfo = rootView.findViewById(R.id.tvModifyInfo);
        tvWeightManage = rootView.findViewById(R.id.tvWeightManage);
        ivBuyClinic = rootView.findViewById(R.id.ivBuyClinic);
        tvGuideToday = rootView.findViewById(R.id.tvTodayGuide);
        layoutBuyClinic = rootView.findViewById(R.id.layoutBuyClinic);
        tvBuyTestPaper = rootView.findViewById(R.id.tvBuyTestPaper);
        svMain = rootView.findViewById(R.id.svMain);
        if (isOrderValue) {
            tvOutpatient.setText(R.string.nutrition_clinic_consult);
            layoutBuyClinic.setVisibility(View.GONE);
            tvBuyTestPaper.setVisibility(View.VISIBLE);
            // A pkgShowType of 0 labels the button for test paper; any other value labels it for a
            // blood package. Its click listener uses the same test to choose the target.
            if (doctorModel.pkgShowType == 0) {
                tvBuyTestPaper.setText(getString(R.string.buy_test_paper));
            } else {
                tvBuyTestPaper.setText(getString(R.string.buy_blood_pkg));
            }
            tvOutpatient.getLayoutParams().width = AppUtils.dpToPx(getContext(), 210);
        } else {
            tvOutpatient.getLayoutParams().width = AppUtils.dpToPx(getContext(), 300);
            layoutBuyClinic.setVisibility(View.VISIBLE);
            tvOutpatient.setText(R.string.buy_nutrition_clinic);
            tvBuyTestPaper.setVisibility(View.GONE);
        }
        // An empty listener still makes the bottom menu clickable, so it consumes taps instead of
        // letting them reach views behind it.
        rootView.findViewById(R.id.layoutBottomMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        bloodRecordAdapter = new BloodRecordAdapter(getContext());
        rvBloodRecord.setAdapter(bloodRecordAdapter);
        rvBloodRecord.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        tvBloodRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened for a result so that a saved reading can refresh the summary through
                // onActivityResult.
                BaseActivity.launch((Activity) getContext(), BloodRecordActivity.class, REQUEST_CODE_RECORD_BLOOD);
            }
        });
        tvBloodCurve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over whatever list the last record response built. This is null if no
                // records have arrived yet.
                BloodStatisticsActivity.launch((Activity) getContext(), listBloodDateModel, REQUEST_CODE_BLOOD_STATISTICS);
            }
        });

        tvBindBlood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.launch(getContext(), BindBloodMeterActivity.class);
            }
        });

        tvWeightManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The active flag in UserInfo decides the target: WeightActivity when set,
                // WeightRecordActivity otherwise.
                if (UserInfo.getInstance().active) {
                    BaseActivity.launch(getContext(), WeightActivity.class);
                } else {
                    BaseActivity.launch(getContext(), WeightRecordActivity.class);
                }
            }
        });
        tvOutpatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With order set, a fragment reached from a consult closes its host and returns
                // there instead of opening a second consult. Otherwise a consult opens for
                // doctorModel. Without order set, the doctor list opens with request code 2701,
                // the same path the buy-clinic image uses.
                if (isOrderValue) {
                    if (isFromConsult) {
                        getActivity().finish();
                        return;
                    }
                    ConsultActivity.launch(getActivity(), doctorModel, false, false, true, 0);
                } else {
                    BaseActivity.launch(getActivity(), DoctorListActivity.class, 2701);
                }
            }
        });

        ivBuyClinic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.launch(getActivity(), DoctorListActivity.class, 2701);
            }
        });
        tvModifyInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initCompleteDialog();
            }
        });
        tvBuyTestPaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pkgShowType test used for the label: 0 opens the test paper shop, any other
                // value opens the blood manage screen for doctorModel.
                if (doctorModel.pkgShowType == 0) {
                    BaseActivity.launch(getContext(), BuyTestPaperActivity.class);
                } else {
                    BloodManageActivity.launch(getActivity(), doctorModel, 0);
                }
            }
        });
        rootView.findViewById(R.id.tvContactService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showContactServiceDialog(getContext());
            }
        });
        tvGuideToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The daily guide needs order set. Without it, the host's buy-clinic dialog shows
                // instead.
                if (isOrderValue) {
                    GuideTodayActivity.launch(getContext(), doctorModel);
                } else {
                    activity.showBuyClinicDialog();
                }
            }
        });
        return rootView;
    }

    /**
     * Runs each time a view is attached, including a reattach of the cached rootView, so the
     * summary reloads each time.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requestCurTime();
    }

    /**
     * Birthday and last menstruation dates held by the profile dialog while it is open. A value of
     * 0 means not chosen, and submit refuses to send either one while it is 0.
     */
    public long tempBirth = 0;
    public long tempLastMenstruation = 0;

    /**
     * Turns non-numeric text such as "" or "12a" into 0, so a stored height or weight never fails
     * on bad input. A later refreshCompleteInfo then treats that 0 as a missing value.
     */
    private static float parseFloatOrZero(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Fills the dialog from UserInfo: avatar goes to the name field, address to the ID field,
     * createTime to the birthday, expireTime to last menstruation, longitude to height, latitude
     * to weight and radius to the work choice. It returns true if any of the first six is empty or
     * 0. The work choice never affects the result.
     */
    private boolean refreshCompleteInfo(View view) {
        boolean b = false;
        EditText etRealName = view.findViewById(R.id.etRealName);
        TextView tvBirth = view.findViewById(R.id.tvBirthday);
        TextView tvLastMenstruation = view.findViewById(R.id.tvLastMenstruation);
        EditText etHeight = view.findViewById(R.id.etHeight);
        EditText etWeight = view.findViewById(R.id.etWeight);
        RadioGroup rgWorkStatus = view.findViewById(R.id.rgWorkStatus);
        EditText etIDCard = view.findViewById(R.id.etIDCard);
        if (AppUtils.isEmptyOrNull(UserInfo.getInstance().avatar)) {
            b = true;
        } else {
            etRealName.setText(UserInfo.getInstance().avatar);
        }
        if (AppUtils.isEmptyOrNull(UserInfo.getInstance().address)) {
            b = true;

        } else {
            etIDCard.setText(UserInfo.getInstance().address);
        }
        // Both temp dates are reloaded from UserInfo each time the dialog opens. Picks from an
        // earlier dialog that was never submitted are therefore dropped.
        tempBirth = UserInfo.getInstance().createTime;
        if (tempBirth != 0) {
            tvBirth.setText(DateUtils.formatDateTime(tempBirth, "yyyy-MM-dd"));
        } else {
            b = true;
        }
        tvBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current temp value, which is 0 when unset. A pick
                // updates the temp field and the label together, so submit sends exactly what is
                // shown.
                new DatePickerDialog(getContext(), new DatePickerDialog.OnSelectListener() {
                    @Override
                    public void onSelect(long date) {
                        tempBirth = date;
                        tvBirth.setText(DateUtils.formatDateTime(tempBirth, "yyyy-MM-dd"));
                    }
                }, getString(R.string.select_date), tempBirth).show();
            }
        });
        tempLastMenstruation = UserInfo.getInstance().expireTime;
        if (tempLastMenstruation != 0) {
            tvLastMenstruation.setText(DateUtils.formatDateTime(tempLastMenstruation, "yyyy-MM-dd"));
        } else {
            b = true;
        }
        tvLastMenstruation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), new DatePickerDialog.OnSelectListener() {
                    @Override
                    public void onSelect(long date) {
                        tempLastMenstruation = date;
                        tvLastMenstruation.setText(DateUtils.formatDateTime(tempLastMenstruation, "yyyy-MM-dd"));
                    }
                }, getString(R.string.select_date), tempLastMenstruation).show();
            }
        });
        if (UserInfo.getInstance().longitude != 0) {
            etHeight.setText(UserInfo.getInstance().longitude + "");
        } else {
            b = true;
        }
        if (UserInfo.getInstance().latitude != 0) {
            etWeight.setText(UserInfo.getInstance().latitude + "");
        } else {
            b = true;
        }
        // A radius of 0 selects normal work; any other value selects rest. This matches the 0/1
        // that submit sends as work_info.
        rgWorkStatus.check(UserInfo.getInstance().radius == 0 ? R.id.rbNormalWork : R.id.rbRest);
        return b;
    }

    /**
     * Set when requestUserInfo finds no ID number or no data. While true, the dialog cannot be
     * dismissed by tapping outside, and cancelling it finishes the host activity.
     */
    private boolean isFirst = false;

    private void initCompleteDialog() {
        // Guards against a call after the fragment has detached, for example from a network
        // callback that lands late.
        if (getContext() == null) {
            return;
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_complete_user_info, null, false);
        final CustomDialog dialog = new CustomDialog(getContext(), view);
        dialog.setCanceledOnTouchOutside(!isFirst);
        final EditText etRealName = view.findViewById(R.id.etRealName);
        final TextView tvBirth = view.findViewById(R.id.tvBirthday);
        final TextView tvLastMenstruation = view.findViewById(R.id.tvLastMenstruation);
        final EditText etHeight = view.findViewById(R.id.etHeight);
        final EditText etWeight = view.findViewById(R.id.etWeight);
        final RadioGroup rgWorkStatus = view.findViewById(R.id.rgWorkStatus);
        final EditText etIDCard = view.findViewById(R.id.etIDCard);
        refreshCompleteInfo(view);
        etIDCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String idCard = s.toString();
                if (idCard.length() == 18 && IdCardValidator.isValid(idCard)) {
                    long time;
                    try {
                        if (IdCardValidator.isValid(idCard)) {
                            // characters 7 to 14 of the ID number hold the birth date
                            time = new SimpleDateFormat("yyyyMMdd").parse(idCard.substring(6, 14)).getTime();
                        } else {
                            time = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        time = 0;
                    }
                    tempBirth = time;
                    tvBirth.setText(DateUtils.formatDateTime(tempBirth, "yyyy-MM-dd"));
                }
            }
        });
        view.findViewById(R.id.tvSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<HttpParam> params = new ArrayList<>();
                if (ViewUtils.isEmpty(etRealName)) {
                    DialogUtils.showToast(getContext(), etRealName.getHint().toString(), Toast.LENGTH_SHORT);
                    return;
                }
                params.add(new HttpParam("name", etRealName.getText().toString()));
                if (ViewUtils.isEmpty(etIDCard)) {
                    DialogUtils.showToast(getContext(), etIDCard.getHint().toString(), Toast.LENGTH_SHORT);
                    return;
                }
                params.add(new HttpParam("identity_no", etIDCard.getText().toString()));
                if (tempBirth == 0) {
                    DialogUtils.showToast(getContext(), tvBirth.getHint().toString(), Toast.LENGTH_SHORT);
                    return;
                }
                params.add(new HttpParam("birthday", tempBirth));

                if (tempLastMenstruation == 0) {
                    DialogUtils.showToast(getContext(), tvLastMenstruation.getHint().toString(), Toast.LENGTH_SHORT);
                    return;
                }
                params.add(new HttpParam("last_menstrual_date", tempLastMenstruation));

                if (ViewUtils.isEmpty(etWeight)) {
                    DialogUtils.showToast(getContext(), etWeight.getHint().toString(), Toast.LENGTH_SHORT);
                    return;
                }
                params.add(new HttpParam("weight", etWeight.getText().toString()));

                if (ViewUtils.isEmpty(etHeight)) {
                    DialogUtils.showToast(getContext(), etHeight.getHint().toString(), Toast.LENGTH_SHORT);
                    return;
                }
                params.add(new HttpParam("height", etHeight.getText().toString()));
                params.add(new HttpParam("work_info", (rgWorkStatus.getCheckedRadioButtonId() == R.id.rbNormalWork ? 0 : 1)));
                params.add(new HttpParam("mobile", UserInfo.getInstance().sessionKey));
                DialogUtils.showLoadingDialog(getContext(), R.string.waiting, true);
                ApiClient.send(ApiUrls.personalInfoCreateUrl, new MainLooperHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            JSONObject jsonObject = new LenientJsonObject(content);
                            if (jsonObject.optBoolean("success")) {
                                UserInfo userInfo = UserInfo.getInstance();
                                userInfo.avatar = etRealName.getText().toString();
                                userInfo.createTime = tempBirth;
                                userInfo.expireTime = tempLastMenstruation;
                                userInfo.longitude = parseFloatOrZero(etHeight.getText().toString());
                                userInfo.latitude = parseFloatOrZero(etWeight.getText().toString());
                                userInfo.address = etIDCard.getText().toString();
                                userInfo.radius = (rgWorkStatus.getCheckedRadioButtonId() == R.id.rbNormalWork ? 0 : 1);
                                UserDao.getInstance().saveUser(userInfo);
                                DialogUtils.showToast(getContext(), R.string.submit_success, Toast.LENGTH_SHORT);
                                // isFirst must be cleared before dialog.cancel(). Otherwise the
                                // cancel listener would see it still set and finish the host
                                // activity after a successful first submit.
                                if (isFirst) {
                                    isFirst = false;
                                    svMain.scrollTo(0, 0);
                                    activity.showIndexDialog();
                                }
                                dialog.cancel();
                            } else {
                                // A rejection shows the server's msg when it is present, otherwise
                                // the generic timeout text.
                                if (!AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                                    DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException ignore) {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        } finally {
                            DialogUtils.cancelLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        DialogUtils.cancelLoadingDialog();
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }
                }, new RequestParams(params).toString(), true);
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (isFirst) {
                    getActivity().finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * Copies the server profile into UserInfo. An empty identity_no, or no data object at all,
     * marks the dialog as first and opens it. Because the fields are assigned before
     * initCompleteDialog runs, the forced dialog opens already filled with the server values. A
     * false success flag or a network failure changes nothing.
     */
    public void requestUserInfo() {
        ApiClient.send(ApiUrls.personalInfoQueryUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    // tvGuideToday is null until onCreateView runs, so this skips a response that
                    // arrives before the view exists.
                    if (tvGuideToday == null) {
                        return;
                    }
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            UserInfo userInfo = UserInfo.getInstance();
                            userInfo.avatar = data.optString("name");
                            userInfo.createTime = data.optLong("birthday");
                            userInfo.expireTime = data.optLong("last_menstrual_date");
                            // A missing height or weight becomes 0, which the dialog later treats
                            // as empty.
                            userInfo.longitude = (float) data.optDouble("height", 0);
                            userInfo.latitude = (float) data.optDouble("weight", 0);
                            userInfo.radius = data.optInt("work_info");
                            if (AppUtils.isEmptyOrNull(data.optString("identity_no"))) {
                                isFirst = true;
                                initCompleteDialog();
                            } else {
                                userInfo.address = data.optString("identity_no");
                            }
                            UserDao.getInstance().saveUser(userInfo);
                        } else {
                            isFirst = true;
                            initCompleteDialog();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, new RequestParams().toString(), true);
    }

    private boolean isOrderValue;

    /**
     * If the view already exists, the layout is switched at once. Otherwise only the fields are
     * stored, and onCreateView applies the same layout from them. In the order case, doctorModel
     * supplies pkgShowType, so it must be given along with true.
     */
    public void setOrderValue(boolean orderValue, DoctorModel doctorModel) {
        this.isOrderValue = orderValue;
        this.doctorModel = doctorModel;
        if (tvOutpatient != null) {
            if (isOrderValue) {
                tvOutpatient.setText(R.string.nutrition_clinic_consult);
                layoutBuyClinic.setVisibility(View.GONE);
                tvBuyTestPaper.setVisibility(View.VISIBLE);
                if (this.doctorModel.pkgShowType == 0) {
                    tvBuyTestPaper.setText(getString(R.string.buy_test_paper));
                } else {
                    tvBuyTestPaper.setText(getString(R.string.buy_blood_pkg));
                }
                tvOutpatient.getLayoutParams().width = AppUtils.dpToPx(getContext(), 210);
            } else {
                tvOutpatient.getLayoutParams().width = AppUtils.dpToPx(getContext(), 300);
                layoutBuyClinic.setVisibility(View.VISIBLE);
                tvOutpatient.setText(R.string.buy_nutrition_clinic);
                tvBuyTestPaper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The window is anchored on the server's clock rather than the device's. endDate is the
     * server's current day and startDate is six days earlier, so both ends are included, giving
     * seven days. Both requests are sent with the same bounds. A failed time request or a false
     * success flag loads nothing.
     */
    private void requestCurTime() {
        ApiClient.get(ApiUrls.serverTimeUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        long curTime = jsonObject.optLong("data");
                        String startDate = DateUtils.getDateAfterDays(curTime, -6);
                        String endDate = DateUtils.formatDateTime(curTime, "yyyy-MM-dd");
                        requestBloodRecord(startDate, endDate);
                        requestBloodStatistics(startDate, endDate);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        });
    }

    /**
     * A missing value reads as -1 and a missing level or id as 0, so every BloodDateModel has all
     * eight time slots filled. The adapter is cleared and refilled from the rebuilt list. When the
     * response has no records array, the previous list and adapter contents stay as they were.
     */
    private void requestBloodRecord(String startData, String endDate) {

        ApiClient.send(ApiUrls.bloodRecordQueryUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    // bloodRecordAdapter is created in onCreateView, so a response that arrives
                    // before then is dropped.
                    if (bloodRecordAdapter == null) {
                        return;
                    }
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            JSONArray records = data.optJSONArray("records");
                            if (records != null) {
                                if (listBloodDateModel == null) {
                                    listBloodDateModel = new ArrayList<>();
                                }
                                listBloodDateModel.clear();
                                for (int i = 0; i < records.length(); i++) {
                                    BloodDateModel bloodDateModel = new BloodDateModel();
                                    JSONObject record = records.optJSONObject(i);
                                    bloodDateModel.recordTime = record.optLong("record_time");

                                    bloodDateModel.emptyValue = (float) record.optDouble("empty_value", -1);
                                    bloodDateModel.emptyLevel = record.optInt("empty_level");
                                    bloodDateModel.emptyId = record.optInt("empty_id");

                                    bloodDateModel.breakfastValue = (float) record.optDouble("breakfast_value", -1);
                                    bloodDateModel.breakfastLevel = record.optInt("breakfast_level");
                                    bloodDateModel.breakfastId = record.optInt("breakfast_id");


                                    bloodDateModel.beforeLunchValue = (float) record.optDouble("before_lunch_value", -1);
                                    bloodDateModel.beforeLunchLevel = record.optInt("before_lunch_level");
                                    bloodDateModel.beforeLunchId = record.optInt("before_lunch_id");

                                    bloodDateModel.lunchValue = (float) record.optDouble("lunch_value", -1);
                                    bloodDateModel.lunchLevel = record.optInt("lunch_level");
                                    bloodDateModel.lunchId = record.optInt("lunch_id");

                                    bloodDateModel.beforeDinnerValue = (float) record.optDouble("before_dinner_value", -1);
                                    bloodDateModel.beforeDinnerLevel = record.optInt("before_dinner_level");
                                    bloodDateModel.beforeDinnerId = record.optInt("before_dinner_id");

                                    bloodDateModel.dinnerValue = (float) record.optDouble("dinner_value", -1);
                                    bloodDateModel.dinnerLevel = record.optInt("dinner_level");
                                    bloodDateModel.dinnerId = record.optInt("dinner_id");

                                    bloodDateModel.beforeSleepValue = (float) record.optDouble("before_sleep_value", -1);
                                    bloodDateModel.beforeSleepLevel = record.optInt("before_sleep_level");
                                    bloodDateModel.beforeSleepId = record.optInt("before_sleep_id");

                                    bloodDateModel.beforeDawnValue = (float) record.optDouble("before_dawn_value", -1);
                                    bloodDateModel.beforeDawnLevel = record.optInt("before_dawn_level");
                                    bloodDateModel.beforeDawnId = record.optInt("before_dawn_id");
                                    listBloodDateModel.add(bloodDateModel);
                                }
                                bloodRecordAdapter.clear();
                                bloodRecordAdapter.addAll(listBloodDateModel);
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, new RequestParams(new HttpParam("end_time", endDate), new HttpParam("start_time", startData)).toString(), true);
    }

    /**
     * Each entry of data sets one count label: record_level 2 sets the high count, 1 sets the low
     * count and any other level sets the normal count. For example, {record_level: 0, count: 3}
     * shows "3" as normal. A level absent from the response keeps its previous text.
     */
    private void requestBloodStatistics(String startData, String endDate) {

        ApiClient.send(ApiUrls.bloodRecordLevelStatisticsUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    if (tvHighCount == null) {
                        return;
                    }
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        JSONArray data = jsonObject.optJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObject1 = data.optJSONObject(i);
                            int recordLevel = jsonObject1.optInt("record_level");
                            if (recordLevel == 2) {
                                tvHighCount.setText(jsonObject1.optInt("count") + "");
                            } else if (recordLevel == 1) {
                                tvLowCount.setText(jsonObject1.optInt("count") + "");
                            } else {
                                tvNormalCount.setText(jsonObject1.optInt("count") + "");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, new RequestParams(new HttpParam("end_time", endDate), new HttpParam("start_time", startData)).toString(), true);
    }

    /**
     * These return the views found in onCreateView, or null before it has run.
     */
    public TextView getBindBloodView() {
        return tvBindBlood;
    }

    public TextView getBloodRecordView() {
        return tvBloodRecord;
    }

    public TextView getGuideTodayView() {
        return tvGuideToday;
    }

    public TextView getWeightManageView() {
        return tvWeightManage;
    }

    private boolean isFromConsult;

    /**
     * When set along with order, the outpatient button finishes the host instead of opening a new
     * consult.
     */
    public void setFromConsult(boolean fromConsult) {
        isFromConsult = fromConsult;
    }
}

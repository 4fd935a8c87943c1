/*
 * Runs the form for booking an accompanied hospital visit from an AccompanyModel passed in the
 * launch Intent, with the patient fields prefilled from that model. A bottom-sheet calendar picks
 * the last menstrual date locally, and a second calendar, filled from the hospital's monthly
 * schedule fetched from the server, picks the visit date and decides which time-of-day buttons are
 * offered. On submit, the fields are checked in order. With no order id yet, the model is filled
 * and handed to the payment screen; otherwise the appointment is posted with the existing order
 * id. Both success paths end in the same alert, whose cancellation returns RESULT_OK to the
 * caller.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.BottomCustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.CalendarView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.db.UserDao;
import app.model.CalendarDate;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;
import util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentActivity extends BaseActivity {
    /**
     * Shared by the form, both calendar dialogs and both submit paths; the last-menstruation
     * picker writes into it directly, while the other fields are copied in only on the no-order
     * submit path.
     */
    private AccompanyModel accompanyModel;
    private EditText etPatientName, etPatientIDCard, etContactNum, etMessageContent;
    private TextView tvLastMenstruation, tvHospitalName, tvAccompanyDate, tvCommit;
    private RadioGroup rgTimeType;
    private RadioButton rbMorning, rbAfternoon;
    /**
     * Kept across schedule requests so that month navigation can reuse the dialog that is already
     * showing instead of stacking a new one.
     */
    private BottomCustomDialog pickDateDialog;
    /**
     * Starts at the current time and is replaced by each confirmed visit date; it sets the month
     * the schedule calendar opens on and becomes the model's treat date.
     */
    private long curDate;

    /**
     * Used to recognise the payment screen's result in onActivityResult.
     */
    private int REQUEST_CODE_PAY = 3901;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from any other request code, or a cancelled payment, leave the screen open with
        // no feedback.
        if (requestCode == REQUEST_CODE_PAY && resultCode == RESULT_OK) {
            DialogUtils.showAlertDialog(this, getString(R.string.buy_accompany_success_tips), getString(R.string.tips)).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //返回陪诊主页面
                    setResult(RESULT_OK);
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers are expected to start this screen through launch(), because initView
        // dereferences the model right away.
        accompanyModel = getIntent().getParcelableExtra(AccompanyModel.INTENT_ACCOMPANY_MODEL);
        curDate = System.currentTimeMillis();
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_appointment);
        ((TitleBar) findViewById(R.id.title_bar)).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        etPatientName = (EditText) findViewById(R.id.etPatientName);
        etPatientIDCard = (EditText) findViewById(R.id.etPatientIDCard);
        etContactNum = (EditText) findViewById(R.id.etContactNum);
        tvLastMenstruation = (TextView) findViewById(R.id.tvLastMenstruation);
        tvHospitalName = (TextView) findViewById(R.id.tvHospitalName);
        tvAccompanyDate = (TextView) findViewById(R.id.tvAccompanyDate);
        rgTimeType = (RadioGroup) findViewById(R.id.rgTimeType);
        etMessageContent = (EditText) findViewById(R.id.etMessageContent);
        tvCommit = (TextView) findViewById(R.id.tvCommit);
        rbMorning = (RadioButton) findViewById(R.id.rbMorning);
        rbAfternoon = (RadioButton) findViewById(R.id.rbAfternoon);
        etPatientName.setText(accompanyModel.getPatientName());
        etPatientIDCard.setText(accompanyModel.getPatientIDCard());
        etContactNum.setText(accompanyModel.getPatientPhone());
        // A zero timestamp means no date is known, so the field stays empty and submit validation
        // will ask for it.
        if (accompanyModel.getLastMenstruation() != 0)
            tvLastMenstruation.setText(DateUtils.formatDateTime(accompanyModel.getLastMenstruation(), "yyyy-MM-dd"));
        tvHospitalName.setText(accompanyModel.getHospitalName());
        rgTimeType.check(R.id.rbMorning);
        tvLastMenstruation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View calendarView = LayoutInflater.from(AppointmentActivity.this).inflate(R.layout.dialog_accompany_date_picker, null, false);
                final BottomCustomDialog dialog = new BottomCustomDialog(AppointmentActivity.this, calendarView);
                final TextView tvCurMonth = (TextView) calendarView.findViewById(R.id.tvCurMonth);
                // Opens on the month of the stored date if there is one, otherwise on the current
                // month.
                tvCurMonth.setText(DateUtils.formatDateTime(accompanyModel.getLastMenstruation() != 0 ? accompanyModel.getLastMenstruation() : curDate, "yyyy-MM"));
                final CalendarView mCalendarView = (CalendarView) calendarView.findViewById(R.id.calenderView);
                mCalendarView.setTime(accompanyModel.getLastMenstruation() != 0 ? accompanyModel.getLastMenstruation() : curDate);
                calendarView.findViewById(R.id.tvComplete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the picked date in the model and shows it as text; that text is
                        // what validation checks and what the order-update request sends.
                        accompanyModel.setLastMenstruation(mCalendarView.getTime());
                        tvLastMenstruation.setText(DateUtils.formatDateTime(accompanyModel.getLastMenstruation(), "yyyy-MM-dd"));
                        dialog.cancel();
                    }
                });
                // Month paging here is purely local: it redraws the calendar for the new month
                // without asking the server for anything.
                calendarView.findViewById(R.id.ivLastMonth).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();
                        // month is 1-based, so month - 2 is the previous month
                        calendar.set(mCalendarView.displayYear, mCalendarView.displayMonth - 2, 1);
                        mCalendarView.displayYear = calendar.get(Calendar.YEAR);
                        // Calendar months are zero-based, so one is added back to keep
                        // displayMonth one-based.
                        mCalendarView.displayMonth = calendar.get(Calendar.MONTH) + 1;
                        mCalendarView.fillCalendar(mCalendarView.displayYear, mCalendarView.displayMonth, null);
                        tvCurMonth.setText(DateUtils.formatDateTime(calendar.getTimeInMillis(), "yyyy-MM"));
                    }
                });
                calendarView.findViewById(R.id.ivNextMonth).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();
                        // month is 1-based, so passing it unchanged gives the next month
                        calendar.set(mCalendarView.displayYear, mCalendarView.displayMonth, 1);
                        mCalendarView.displayYear = calendar.get(Calendar.YEAR);
                        mCalendarView.displayMonth = calendar.get(Calendar.MONTH) + 1;
                        mCalendarView.fillCalendar(mCalendarView.displayYear, mCalendarView.displayMonth, null);
                        tvCurMonth.setText(DateUtils.formatDateTime(calendar.getTimeInMillis(), "yyyy-MM"));
                    }
                });
                dialog.show();
            }
        });
        tvAccompanyDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always fetches the schedule for the month of curDate, so after a date is
                // confirmed the picker reopens on that month.
                queryScheduleInfo(curDate, false);
            }
        });
        tvCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAppointment();
            }
        });
    }

    /**
     * Entry point that packs the model under the key onCreate reads and starts the screen for a
     * result, so that onActivityResult in the caller sees RESULT_OK after a booking.
     */
    public static void launch(Activity activity, AccompanyModel model, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(AccompanyModel.INTENT_ACCOMPANY_MODEL, model);
        BaseActivity.launch(activity, intent, AppointmentActivity.class, requestCode);
    }

    /**
     * Fetches the schedule for the month containing date and, on success, shows or refreshes the
     * picker; isTemp is false for the first open and true when paging months inside the dialog,
     * and it is forwarded unchanged to the calendar view.
     */
    private void queryScheduleInfo(final long date, final boolean isTemp) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.wechatScheduleInfoUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                // The response can arrive after the screen has started finishing, in which case no
                // dialog or toast is shown.
                if (isFinishing()) return;
                try {
                    LenientJsonObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        JSONArray array = json.optJSONArray("data");
                        if (array != null) {
                            List<CalendarDate> list = new ArrayList<>();
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(date);
                            // Calendar months are zero-based while the server's month field is
                            // compared as one-based, so for a date in May this gives 5.
                            int month = calendar.get(Calendar.MONTH) + 1;
                            int day = 1;
                            // Entries whose month differs from the requested one are skipped.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject o = array.optJSONObject(i);
                                if (o.optInt("month") == month) {
                                    // Day numbers come from each entry's position among the
                                    // matching entries, not from a field of the entry: the first
                                    // matching entry becomes day 1, the second day 2, and so on.
                                    CalendarDate calendarDate = new CalendarDate(calendar.get(Calendar.YEAR), month, day++);
                                    // The status becomes the day's pointType, which the picker's
                                    // Complete button later maps to the allowed time of day.
                                    calendarDate.pointType = o.optInt("status");
                                    list.add(calendarDate);
                                }
                            }
                            // A success response with no data array shows nothing, but the loading
                            // dialog is still dismissed by the finally block.
                            showCalendar(list, date, isTemp);
                        }
                    } else if (!TextUtils.isEmpty(json.optString("msg"))) {
                        DialogUtils.showToast(AppointmentActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        DialogUtils.showToast(AppointmentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(AppointmentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Runs on every path, including the JSON exception path, so the loading dialog
                    // never stays up after a reply.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (isFinishing()) return;
                DialogUtils.showToast(AppointmentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(new HttpParam[]{new HttpParam("hospital_id", accompanyModel.getHospitalId()),
                new HttpParam("month", DateUtils.formatDateTime(date, "yyyyMM"))}).toString(), true);
    }

    /**
     * Each required field is checked in screen order, and the first empty one stops the submit,
     * using that field's hint as the toast text. The optional message is sent only when non-empty.
     */
    private void requestAppointment() {
        if (TextUtils.isEmpty(etPatientName.getText().toString())) {
            DialogUtils.showToast(this, etPatientName.getHint().toString(), Toast.LENGTH_SHORT);
            return;
        }
        if (TextUtils.isEmpty(etPatientIDCard.getText().toString())) {
            DialogUtils.showToast(this, etPatientIDCard.getHint().toString(), Toast.LENGTH_SHORT);
            return;
        }
        if (TextUtils.isEmpty(etContactNum.getText().toString())) {
            DialogUtils.showToast(this, etContactNum.getHint().toString(), Toast.LENGTH_SHORT);
            return;
        }
        if (TextUtils.isEmpty(tvLastMenstruation.getText().toString())) {
            DialogUtils.showToast(this, tvLastMenstruation.getHint().toString(), Toast.LENGTH_SHORT);
            return;
        }
        if (TextUtils.isEmpty(tvAccompanyDate.getText().toString())) {
            DialogUtils.showToast(this, tvAccompanyDate.getHint().toString(), Toast.LENGTH_SHORT);
            return;
        }
        //没有生成订单之前，缓存信息到下一个界面
        if (AppUtils.isEmptyOrNull(accompanyModel.getOrderId())) {
            accompanyModel.setPatientName(etPatientName.getText().toString());
            accompanyModel.setPatientIDCard(etPatientIDCard.getText().toString());
            accompanyModel.setPatientPhone(etContactNum.getText().toString());
            // curDate is sent rather than re-parsing the text, which is safe because the check
            // above requires a visit date to have been confirmed, and confirming also sets
            // curDate.
            accompanyModel.setTreatDate(curDate);
            // Zero means morning and one means afternoon, the same encoding the order-update
            // request uses.
            accompanyModel.setTreatTimeType(rgTimeType.getCheckedRadioButtonId() == R.id.rbMorning ? 0 : 1);
            if (!TextUtils.isEmpty(etMessageContent.getText().toString()))
                accompanyModel.setMessage(etMessageContent.getText().toString());
            //缓存信息
            if (AppUtils.isEmptyOrNull(UserInfo.getInstance().address)) {
                UserInfo u = UserInfo.getInstance();
                u.address = accompanyModel.getPatientIDCard();
                UserDao.getInstance().saveUser(u);
            }
            // Payment success comes back through onActivityResult with REQUEST_CODE_PAY.
            AccompanyPayActivity.launch(this, accompanyModel, REQUEST_CODE_PAY);
        } else {
            // Here the dates are sent as the yyyy-MM-dd text shown in the views, not as
            // timestamps.
            ArrayList<HttpParam> paramList = new ArrayList<>();
            paramList.add(new HttpParam("order_id", accompanyModel.getOrderId()));
            paramList.add(new HttpParam("patient_name", etPatientName.getText().toString()));
            paramList.add(new HttpParam("patient_id_card", etPatientIDCard.getText().toString()));
            paramList.add(new HttpParam("patient_mobile", etContactNum.getText().toString()));
            paramList.add(new HttpParam("last_menstrual_date", tvLastMenstruation.getText().toString()));
            paramList.add(new HttpParam("treat_date", tvAccompanyDate.getText().toString()));
            paramList.add(new HttpParam("treat_time_type", rgTimeType.getCheckedRadioButtonId() == R.id.rbMorning ? 0 : 1));
            if (!TextUtils.isEmpty(etMessageContent.getText().toString()))
                paramList.add(new HttpParam("message", etMessageContent.getText().toString()));
            DialogUtils.showLoadingDialog(this, R.string.waiting);
            ApiClient.send(ApiUrls.accompanyOrderAppointNextUrl, new MainLooperHandler() {
                @Override
                public void onSuccess(String content) {
                    // Skips all UI work if the screen is already finishing when the reply lands.
                    if (isFinishing()) return;
                    try {
                        LenientJsonObject json = new LenientJsonObject(content);
                        if (json.optBoolean("success")) {
                            // Same success alert as the payment path; dismissing it reports
                            // RESULT_OK and leaves the screen.
                            DialogUtils.showAlertDialog(AppointmentActivity.this, getString(R.string.buy_accompany_success_tips), getString(R.string.tips)).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    //返回陪诊主页面
                                    setResult(RESULT_OK);
                                    onBackPressed();
                                }
                            });
                        } else if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(AppointmentActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(AppointmentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        DialogUtils.showToast(AppointmentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    } finally {
                        // Dismisses the loading dialog on success, on an error message and on a
                        // parse failure alike.
                        DialogUtils.cancelLoadingDialog();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (isFinishing()) return;
                    DialogUtils.showToast(AppointmentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                }
            }, new RequestParams(paramList).toString(), true);
        }
    }

    /**
     * Shows the schedule month in the picker, reusing the open dialog's view when a month-arrow
     * request brings new data and inflating a fresh one otherwise. Each call rebinds the Complete
     * and arrow listeners so that they act on the current calendar view.
     */
    private void showCalendar(List<CalendarDate> dateList, final long monthDate, final boolean isTemp) {
        View calendarView = null;
        if (pickDateDialog != null && pickDateDialog.isShowing()) {
            // Reusing the showing dialog's decor view keeps a single dialog on screen while paging
            // through months.
            calendarView = pickDateDialog.getWindow().getDecorView();
        } else {
            calendarView = LayoutInflater.from(this).inflate(R.layout.dialog_accompany_date_picker, null, false);
            pickDateDialog = new BottomCustomDialog(this, calendarView);
        }
        ((TextView) calendarView.findViewById(R.id.tvCurMonth)).setText(DateUtils.formatDateTime(monthDate, "yyyy-MM"));
        final CalendarView mCalendarView = (CalendarView) calendarView.findViewById(R.id.calenderView);
        // Turns on the per-day status markers that come from each CalendarDate's pointType.
        mCalendarView.setShowCheckablePoint(true);
        mCalendarView.updateDisplay(dateList, monthDate, isTemp);
        ((TextView) calendarView.findViewById(R.id.tvComplete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //0上午 1下午
                int status = mCalendarView.getCurDateModel().pointType;
                switch (status) {
                    case 0:
                        rgTimeType.check(R.id.rbMorning);
                        rbMorning.setVisibility(View.VISIBLE);
                        rbAfternoon.setVisibility(View.GONE);
                        break;
                    case 1:
                        rgTimeType.check(R.id.rbAfternoon);
                        rbMorning.setVisibility(View.GONE);
                        rbAfternoon.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        rgTimeType.check(R.id.rbMorning);
                        rbMorning.setVisibility(View.VISIBLE);
                        rbAfternoon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                // Confirming the date updates curDate, which drives the next schedule request and
                // the treat date saved on submit.
                curDate = mCalendarView.getTime();
                tvAccompanyDate.setText(DateUtils.formatDateTime(curDate, "yyyy-MM-dd"));
                pickDateDialog.cancel();
            }
        });
        // Month paging here, unlike in the menstruation picker, goes through the server, so each
        // arrow press triggers a fresh schedule request with isTemp true.
        calendarView.findViewById(R.id.ivLastMonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mCalendarView.getTempTime());
                // Stepping back from a January timestamp gives month -1, which the lenient
                // Calendar turns into December of the previous year.
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
                queryScheduleInfo(calendar.getTimeInMillis(), true);
            }
        });
        calendarView.findViewById(R.id.ivNextMonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mCalendarView.getTempTime());
                // Stepping forward from December likewise rolls over into January of the next
                // year.
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                queryScheduleInfo(calendar.getTimeInMillis(), true);
            }
        });
        // Calling show on a dialog that is already visible leaves it on screen with the refreshed
        // calendar.
        pickDateDialog.show();
    }
}

/*
 * Collects the pregnancy details needed before an inquiry and posts them together with the chosen
 * doctor's id. onCreate takes the doctor id from the intent and a preset last-menstruation time
 * from UserInfo before calling initView, so the date label and the date picker start from that
 * value. Submitting checks the fields in a fixed order and stops at the first gap with a toast.
 * When the has-complications option is chosen, checkComplications must yield at least one entry. A
 * successful post sets RESULT_OK and closes the screen.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DatePickerDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;
import util.ViewUtils;

public class CompleteInquiryInfoActivity extends BaseActivity {

	/**
	 * Extra key shared by launch and onCreate.
	 */
	private static String INTENT_DOCTOR_ID = "intent_doctor_id";
	private CheckBox cbComplications1;
	private CheckBox cbComplications2;
	private CheckBox cbComplications3;
	private CheckBox cbComplications4;
	private CheckBox cbComplications5;
	private CheckBox cbComplications6;
	private CheckBox cbComplications7;
	private CheckBox cbComplications8;
	private CheckBox cbComplications9;
	/**
	 * Zero when the intent carries no id, and sent unchanged.
	 */
	private int doctorId;
	private EditText etAge;
	private EditText etPhoneNum;
	private EditText etInspection;
	private TextView tvLastMenstruation;
	private TextView etChildCount;
	private RadioGroup rgComplications;
	private TextView tvSubmit;
	private LinearLayout layoutComplications;
	/**
	 * Last-menstruation time in milliseconds; zero means no date, which initView leaves
	 * undisplayed and requestComplete rejects.
	 */
	private long tempDate = 0;
	private EditText etOther;

	/**
	 * 检查妊娠合并症,并装进list
	 */
	private List<HttpParam> checkComplications() {
		// Builds parameters only: the labels of ticked boxes, in box order one to nine, go as one
		// list under mthbz_list, and non-empty other text goes under mthbz_other. With nothing
		// ticked and no other text the returned list is empty, which the caller treats as missing
		// input.
		List<HttpParam> paramList = new ArrayList<>();
		List<String> checked = new ArrayList<>();
		// Each box's label is sent as its value, so changing a label in the layout changes what
		// the server receives.
		if (cbComplications1.isChecked()) {
			checked.add(cbComplications1.getText().toString());
		}
		if (cbComplications2.isChecked()) {
			checked.add(cbComplications2.getText().toString());
		}
		if (cbComplications3.isChecked()) {
			checked.add(cbComplications3.getText().toString());
		}
		if (cbComplications4.isChecked()) {
			checked.add(cbComplications4.getText().toString());
		}
		if (cbComplications5.isChecked()) {
			checked.add(cbComplications5.getText().toString());
		}
		if (cbComplications6.isChecked()) {
			checked.add(cbComplications6.getText().toString());
		}
		if (cbComplications7.isChecked()) {
			checked.add(cbComplications7.getText().toString());
		}
		if (cbComplications8.isChecked()) {
			checked.add(cbComplications8.getText().toString());
		}
		if (cbComplications9.isChecked()) {
			checked.add(cbComplications9.getText().toString());
		}
		// The list key is left out entirely when no box is ticked, rather than sent empty.
		if (checked.size() > 0) {
			paramList.add(new HttpParam("mthbz_list", checked));
		}
		if (!ViewUtils.isEmpty(etOther)) {
			paramList.add(new HttpParam("mthbz_other", etOther.getText().toString()));
		}
		return paramList;
	}

	private void initView() {
		setContentView(R.layout.activity_complete_inquiry_info);
		//标题栏
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		etAge = (EditText) findViewById(R.id.etAge);
		etPhoneNum = (EditText) findViewById(R.id.etPhoneNum);
		etInspection = (EditText) findViewById(R.id.etInspection);
		tvLastMenstruation = (TextView) findViewById(R.id.tvLastMenstruation);
		etChildCount = (TextView) findViewById(R.id.etChildCount);
		rgComplications = (RadioGroup) findViewById(R.id.rgComplications);
		layoutComplications = (LinearLayout) findViewById(R.id.layoutComplications);
		tvSubmit = (TextView) findViewById(R.id.tvSubmit);
		etOther = (EditText) findViewById(R.id.etOther);
		cbComplications1 = (CheckBox) findViewById(R.id.cbComplications1);
		cbComplications2 = (CheckBox) findViewById(R.id.cbComplications2);
		cbComplications3 = (CheckBox) findViewById(R.id.cbComplications3);
		cbComplications4 = (CheckBox) findViewById(R.id.cbComplications4);
		cbComplications5 = (CheckBox) findViewById(R.id.cbComplications5);
		cbComplications6 = (CheckBox) findViewById(R.id.cbComplications6);
		cbComplications7 = (CheckBox) findViewById(R.id.cbComplications7);
		cbComplications8 = (CheckBox) findViewById(R.id.cbComplications8);
		cbComplications9 = (CheckBox) findViewById(R.id.cbComplications9);
		//刷新最后月经日期
		if (tempDate != 0) {
			tvLastMenstruation.setText(DateUtils.formatDateTime(tempDate, "yyyy-MM-dd"));
		}
		//刷新手机号
		if (!TextUtils.isEmpty(UserInfo.getInstance().sessionKey)) {
			etPhoneNum.setText(UserInfo.getInstance().sessionKey);
		}
		//是否有妊娠合并症
		rgComplications.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only rbHasComp reveals the complication boxes; any other choice hides them, and
				// hidden boxes keep their state but are read only when rbHasComp is checked at
				// submit.
				if (checkedId == R.id.rbHasComp) {
					layoutComplications.setVisibility(View.VISIBLE);
				} else {
					layoutComplications.setVisibility(View.GONE);
				}
			}
		});
		//最新月经日期
		tvLastMenstruation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at the current tempDate, and a selection both stores the time
				// and refreshes the label.
				DatePickerDialog dialog = new DatePickerDialog(CompleteInquiryInfoActivity.this,
						new DatePickerDialog.OnSelectListener() {
							@Override
							public void onSelect(long selectDate) {
								tempDate = selectDate;
								tvLastMenstruation.setText(DateUtils.formatDateTime(tempDate, "yyyy-MM-dd"));
							}
						}, getString(R.string.select_date), tempDate);
				dialog.show();
			}
		});
		//提交填写的信息
		tvSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestComplete();
			}
		});
	}

	public static void launch(Activity context, int doctorId, int requestCode) {
		Intent intent = new Intent();
		intent.putExtra(INTENT_DOCTOR_ID, doctorId);
		BaseActivity.launch(context, intent, CompleteInquiryInfoActivity.class,
				requestCode);
	}

	/**
	 * Checks age, phone, inspection, date, child count and complications in that order; the first
	 * missing one shows a toast and nothing is sent.
	 */
	private void requestComplete() {
		List<HttpParam> paramList = new ArrayList<>();
		//年龄
		if (ViewUtils.isEmpty(etAge)) {
			// The field's hint text serves as the toast message.
			DialogUtils.showToast(this, etAge.getHint().toString(), Toast.LENGTH_SHORT);
			return;
		}
		paramList.add(new HttpParam("age", etAge.getText().toString()));

		//手机号
		if (ViewUtils.isEmpty(etPhoneNum)) {
			DialogUtils.showToast(this, etPhoneNum.getHint().toString(), Toast.LENGTH_SHORT);
			return;
		}
		paramList.add(new HttpParam("user_phone", etPhoneNum.getText().toString()));

		if (ViewUtils.isEmpty(etInspection)) {
			DialogUtils.showToast(this, etInspection.getHint().toString(), Toast.LENGTH_SHORT);
			return;
		}
		paramList.add(new HttpParam("pregnancy_check_hp", etInspection.getText().toString()));

		//最后月经日期
		if (tempDate == 0) {
			DialogUtils.showToast(this, R.string.select_latest_menstruation, Toast.LENGTH_SHORT);
			return;
		}
		// Sent as the raw millisecond value, not as a formatted date.
		paramList.add(new HttpParam("last_menstrual_date", tempDate));

		//孩子个数
		if (AppUtils.isEmptyOrNull(etChildCount.getText().toString())) {
			DialogUtils.showToast(this, R.string.please_enter_child_count, Toast.LENGTH_SHORT);
			return;
		}
		paramList.add(new HttpParam("child_count", etChildCount.getText().toString()));

		//妊娠合并症
		if (rgComplications.getCheckedRadioButtonId() == R.id.rbHasComp) {
			List<HttpParam> complications = checkComplications();
			// An empty result means has-complications was chosen but nothing was ticked or typed.
			if (complications == null || complications.size() == 0) {
				DialogUtils.showToast(this, R.string.please_fill_complications, Toast.LENGTH_SHORT);
				return;
			}
			// The flag is placed ahead of the complication fields in the list.
			paramList.add(new HttpParam("has_yqbfz", true));
			paramList.addAll(complications);
		} else {
			paramList.add(new HttpParam("has_yqbfz", false));
		}

		//医生id
		paramList.add(new HttpParam("doctor_id", doctorId));

		DialogUtils.showLoadingDialog(this, R.string.waiting);
		ApiClient.send(ApiUrls.inquiryInfoCreateUrl, new HttpCallback() {
			@Override
			public void onFailure(Throwable error, String content) {
				// Dismisses the loading dialog before showing the timeout toast.
				DialogUtils.cancelLoadingDialog();
				DialogUtils.showToast(CompleteInquiryInfoActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(String content) {
				try {
					JSONObject jsonObject = new LenientJsonObject(content);
					// success true returns RESULT_OK to the launcher; otherwise the server's msg
					// or the timeout text is shown.
					if (jsonObject.optBoolean("success")) {
						setResult(RESULT_OK);
						onBackPressed();
					} else {
						if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
							DialogUtils.showToast(CompleteInquiryInfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
						} else {
							DialogUtils.showToast(CompleteInquiryInfoActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
						}
					}
				} catch (JSONException e) {
					// Only JSON parse errors are caught here.
					DialogUtils.showToast(CompleteInquiryInfoActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
				} finally {
					// Closes the loading dialog on every path out of the try.
					DialogUtils.cancelLoadingDialog();
				}
			}
		}, new RequestParams(paramList).toString(), true);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to 0 when the extra is absent.
		doctorId = getIntent().getIntExtra(INTENT_DOCTOR_ID, 0);
		//用用户资料中的日期填充最新月经日期
		tempDate = UserInfo.getInstance().expireTime;
		// Must follow the tempDate assignment, since initView reads it for the date label.
		initView();
	}
}

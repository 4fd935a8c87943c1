/*
 * Shows a doctor's summary for one inquiry and lets the user submit a rated comment on it, which
 * can be anonymous. onCreate reads the inquiry id from the launching intent, binds the views, then
 * fetches the doctor info. The same id is reused when the comment is posted. Both requests show a
 * loading dialog, skip their response handling once the activity is finishing, and report failures
 * with a toast, preferring the server's msg text. A successful post sets RESULT_OK and closes the
 * screen, so a caller that started it through launch can react to the result.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.xingliuhua.xlhratingbar.XLHRatingBar;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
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

import org.json.JSONObject;

public class CommentActivity extends BaseActivity {

	/**
	 * Extra key shared by launch and onCreate; both must use the same key for the id to arrive.
	 */
	private static final String INTENT_INQUIRY_ID = "intent_inquiry_id";

	private SimpleDraweeView ivAvatar;
	private TextView tvPrice;
	private TextView tvUserName;
	private TextView tvDept;
	private TextView tvLabel;
	private TextView tvHospital;
	private EditText etComment;
	private TextView tvSubmit;
	private CheckBox cbAnonymous;
	private XLHRatingBar ratingBar;
	/**
	 * Inquiry id taken from the intent; null if the extra was absent, and sent unchanged in both
	 * requests.
	 */
	private String inquiryId;

	/**
	 * Must run before requestDoctorInfo, because that response callback writes into the views
	 * found here.
	 */
	private void initView() {
		setContentView(R.layout.activity_comment);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ivAvatar = (SimpleDraweeView) findViewById(R.id.ivAvatar);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvDept = (TextView) findViewById(R.id.tvDept);
		tvLabel = (TextView) findViewById(R.id.tvLabel);
		tvHospital = (TextView) findViewById(R.id.tvHospital);
		etComment = (EditText) findViewById(R.id.etComment);
		cbAnonymous = (CheckBox) findViewById(R.id.cbAnonymous);
		tvSubmit = (TextView) findViewById(R.id.tvSubmit);
		ratingBar = (XLHRatingBar) findViewById(R.id.ratingBar);

		tvUserName.getPaint().setFakeBoldText(true);
		tvPrice.getPaint().setFakeBoldText(true);

		//提交评论
		tvSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestComment();
			}

		});
	}

	/**
	 * Starts this screen for a result with the given request code; the caller gets RESULT_OK only
	 * after a comment is accepted by the server.
	 */
	public static void launch(Activity context, String inquiryId,
			int requestCode) {
		Intent intent = new Intent();
		intent.putExtra(INTENT_INQUIRY_ID, inquiryId);
		BaseActivity.launch(context, intent, CommentActivity.class,
				requestCode);
	}

	/**
	 * Packs the form fields into a parameter list and posts them; no check on the comment text is
	 * made here, so empty content is sent as typed.
	 */
	private void requestComment() {
		List<HttpParam> paramList = new ArrayList<>();
		paramList.add(new HttpParam("inquiry_id", inquiryId));
		paramList.add(new HttpParam("content", etComment.getText().toString()));
		paramList.add(new HttpParam("anonymous", cbAnonymous.isChecked() ? 1 : 0));
		// Rounds the rating half up to a whole score: 3.5 becomes 4.0 and casts to 4, while 3.4
		// becomes 3.9 and casts to 3.
		paramList.add(new HttpParam("score", (int) (ratingBar.getRating() + 0.5)));
		DialogUtils.showLoadingDialog(this, R.string.waiting);
		ApiClient.send(ApiUrls.inquiryCommentCreateUrl, new HttpCallback() {
			@Override
			public void onFailure(Throwable error, String content) {
				// Once the screen is finishing, no dialog or view work is done for this response.
				if (isFinishing()) {
					return;
				}
				DialogUtils.cancelLoadingDialog();
				DialogUtils.showToast(CommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(String content) {
				if (isFinishing()) {
					return;
				}
				try {
					JSONObject jsonObject = new LenientJsonObject(content);
					// A missing or non-boolean success field reads as false and falls through to
					// the error toast.
					if (jsonObject.optBoolean("success")) {
						DialogUtils.showToast(CommentActivity.this, R.string.comment_success, Toast.LENGTH_SHORT);
						// The result is set before leaving so the launching activity receives
						// RESULT_OK.
						setResult(RESULT_OK);
						onBackPressed();
					} else {
						// The server's message is shown when present, otherwise the generic
						// timeout text.
						if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
							DialogUtils.showToast(CommentActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
						} else {
							DialogUtils.showToast(CommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					// Any failure while parsing or handling the body ends in the same timeout
					// toast.
					DialogUtils.showToast(CommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
				} finally {
					// Runs on every path out of the try, including the early return when data is
					// null, so a handled response always closes the loading dialog.
					DialogUtils.cancelLoadingDialog();
				}
			}
		}, new RequestParams(paramList).toString(), true);
	}

	/**
	 * Fetches the doctor summary for this inquiry and fills the header views; the request body is
	 * built from the inquiry id alone.
	 */
	private void requestDoctorInfo() {
		DialogUtils.showLoadingDialog(this, R.string.waiting);
		ApiClient.send(ApiUrls.inquiryCommentDoctorInfoUrl, new HttpCallback() {
			@Override
			public void onFailure(Throwable error, String content) {
				if (isFinishing()) {
					return;
				}
				DialogUtils.cancelLoadingDialog();
				DialogUtils.showToast(CommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(String content) {
				if (isFinishing()) {
					return;
				}
				try {
					JSONObject jsonObject = new LenientJsonObject(content);
					if (jsonObject.optBoolean("success")) {
						JSONObject data = jsonObject.optJSONObject("data");
						// Without a data object the header keeps its layout defaults; the finally
						// block still dismisses the dialog.
						if (data == null) return;

						ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(data.optString("user_icon")));
						// Has the image pipeline decode the avatar at 60 dp square, which limits
						// the decoded bitmap size.
						requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(CommentActivity.this, 60.0F),
								AppUtils.dpToPx(CommentActivity.this, 60.0F)));
						ImageRequest imageRequest = requestBuilder.build();
						PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
						controllerBuilder.setImageRequest(imageRequest);
						DraweeController controller = controllerBuilder.build();
						ivAvatar.setController(controller);

						// The price is shown after a yuan sign.
						tvPrice.setText("￥" + data.optString("text_inquiry_price"));
						tvUserName.setText(data.optString("user_name"));
						tvDept.setText(data.optString("dept_name"));
						tvLabel.setText(data.optString("label_names"));
						tvHospital.setText(data.optString("hospital_name"));
					} else {
						if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
							DialogUtils.showToast(CommentActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
						} else {
							DialogUtils.showToast(CommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					DialogUtils.showToast(CommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
				} finally {
					DialogUtils.cancelLoadingDialog();
				}
			}
		}, new RequestParams(inquiryId, true).toString(), true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initView and requestDoctorInfo, since both requests depend on it.
		inquiryId = getIntent().getStringExtra(INTENT_INQUIRY_ID);
		initView();
		requestDoctorInfo();
	}
}

/*
 * Shows the account page for the signed-in user: nickname, avatar and a status line, plus click
 * targets that open order, service, record, feedback, settings, state and console screens. The
 * shared UserInfo singleton is the state everything here reads and writes: getMyInfo fills it from
 * the my-info endpoint and saves it through UserDao, and refreshLayout repaints the header from it
 * on resume and after each fetch. Tapping the avatar opens an image picker; each picked image is
 * compressed and uploaded, and the value the server returns is sent to the user-info update
 * endpoint as user_icon before the avatar view shows it. Results from launched screens come back
 * through onActivityResult, which refetches, uploads or opens the inquiry home depending on the
 * request code.
 */
package com.dornezo.yunyutong.user.ui.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ConsoleActivity;
import com.dornezo.yunyutong.user.ui.accompany.AccompanyOrderActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.feedback.FeedbackActivity;
import com.dornezo.yunyutong.user.ui.guardservice.GuardServiceActivity;
import com.dornezo.yunyutong.user.ui.inquiry.InquiryActivity;
import com.dornezo.yunyutong.user.ui.inquiry.MyInquiryActivity;
import com.dornezo.yunyutong.user.ui.order.blood.BloodOrderActivity;
import com.dornezo.yunyutong.user.ui.order.disease.DiseaseOrderActivity;
import com.dornezo.yunyutong.user.ui.order.guard.OrderActivity;
import com.dornezo.yunyutong.user.ui.report.GuardRecordActivity;
import com.dornezo.yunyutong.user.ui.setting.SettingActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;

import api.ApiUrls;
import app.db.UserDao;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.BabyInfo;
import app.user.UserInfo;

import util.TextBuilder;
import util.ViewUtils;

import com.dornezo.yunyutong.user.imagepicker.AlbumConfig;
import com.dornezo.yunyutong.user.imagepicker.ImagePickerBuilder;
import com.dornezo.yunyutong.user.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code for the image picker started in goAlbum; onActivityResult matches it to start
     * the uploads.
     */
    private final int REQUEST_CODE_ALBUM = 4001;

    /**
     * Request code used when launching MyInquiryActivity, so onActivityResult can react to its
     * RESULT_GO_INQUIRY_HOME result.
     */
    private final int REQUEST_CODE_MY_INQUIRY = 4002;

    /**
     * Header views, set in onViewCreated; refreshLayout treats a null tvNickName as the view not
     * being created yet and does nothing.
     */
    private TextView tvNickName;
    private SimpleDraweeView ivAvatar;
    private TextView tvGestationDays;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the state screen returns RESULT_OK, info is refetched only when sortOrder is 1,
        // the case where refreshLayout shows the server-computed pregnancy day from status.
        if (requestCode == MainActivity.REQUEST_CODE_STATE) {
            if (resultCode == Activity.RESULT_OK) {
                if (UserInfo.getInstance().sortOrder == 1)
                    getMyInfo();
            }
            return;
        } else if (requestCode == REQUEST_CODE_ALBUM) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns paths under "selectItems"; setMaxCount(1) keeps this to one
                // path in practice, but every entry is uploaded in turn.
                ArrayList<String> fileGroup = data.getStringArrayListExtra("selectItems");
                for (String path : fileGroup) {
                    // Each image is compressed to a file first; uploadFile deletes that file once
                    // the request ends, on success or failure.
                    uploadFile(AppUtils.getCompressedImageFile(path));
                }
            }
        } else if (requestCode == REQUEST_CODE_MY_INQUIRY) {
            // 处理返回数据
            if(resultCode == MyInquiryActivity.RESULT_GO_INQUIRY_HOME){
                // The inquiry home is opened here, after the inquiry list has closed, so it starts
                // on top of this fragment's activity.
                BaseActivity.launch(getActivity(), InquiryActivity.class);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves every view registered in onViewCreated; a new click target needs
        // both a setOnClickListener call there and a case here.
        switch (v.getId()) {
            // Nickname and arrow fall through to the same case and both open the profile screen.
            case R.id.tvNickname:
            case R.id.ivRightArrow:
                BaseActivity.launch(getContext(), ProfileActivity.class);
                break;
            case R.id.ivShare:
                DialogUtils.showShareDialog(getContext());
                break;
            case R.id.tvGuardOrder:
                BaseActivity.launch(getContext(), OrderActivity.class);
                break;
            case R.id.tvMonitorService:
                BaseActivity.launch(getContext(), GuardServiceActivity.class);
                break;
            case R.id.tvGuardRecord:
                BaseActivity.launch((Activity) getContext(), GuardRecordActivity.class, MainActivity.REQUEST_CODE_GUARD_RECORD);
                break;
            case R.id.account_feedback:
                BaseActivity.launch(getContext(), FeedbackActivity.class);
                break;
            case R.id.account_setting:
                BaseActivity.launch(getActivity(), SettingActivity.class, MainActivity.REQUEST_CODE_SETTING);
                break;
            case R.id.tvGestationDays:
                // Uses MainActivity.REQUEST_CODE_STATE, the code onActivityResult checks before
                // refetching info.
                BaseActivity.launch(getActivity(), com.dornezo.yunyutong.user.ui.account.StateActivity.class, MainActivity.REQUEST_CODE_STATE);
                break;
            case R.id.tvDiseaseOrder:
                BaseActivity.launch(getActivity(), DiseaseOrderActivity.class);
                break;
            case R.id.tvBloodSugarOrder:
                BaseActivity.launch(getActivity(), BloodOrderActivity.class);
                break;
            case R.id.tvAccompany:
                BaseActivity.launch(getActivity(), AccompanyOrderActivity.class);
                break;
            case R.id.tvInquiry:
                BaseActivity.launch(getActivity(), MyInquiryActivity.class, REQUEST_CODE_MY_INQUIRY);
                break;
            case R.id.ivAvatar:
                goAlbum();
                break;
            case R.id.tvConsole:
                BaseActivity.launch(getActivity(), ConsoleActivity.class, MainActivity.REQUEST_CODE_CHANGE_ENV);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repaints on each return to this fragment, so changes written to UserInfo while other
        // screens were open appear without waiting for a refetch.
        refreshLayout();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        tvNickName = rootView.findViewById(R.id.tvNickname);
        tvGestationDays = (TextView) ViewUtils.boldAndFindView(tvNickName, true, rootView, R.id.tvGestationDays);
        ivAvatar = rootView.findViewById(R.id.ivAvatar);
        TextView tvGuardService = rootView.findViewById(R.id.tvGuardService);
        // setFakeBoldText draws the title bold by stroking the glyphs rather than switching to a
        // bold font.
        tvGuardService.getPaint().setFakeBoldText(true);
        ivAvatar.setOnClickListener(this);
        rootView.findViewById(R.id.tvNickname).setOnClickListener(this);
        rootView.findViewById(R.id.tvGestationDays).setOnClickListener(this);
        rootView.findViewById(R.id.ivRightArrow).setOnClickListener(this);
        rootView.findViewById(R.id.ivShare).setOnClickListener(this);
        rootView.findViewById(R.id.tvGuardOrder).setOnClickListener(this);
        rootView.findViewById(R.id.tvMonitorService).setOnClickListener(this);
        rootView.findViewById(R.id.tvGuardRecord).setOnClickListener(this);
        rootView.findViewById(R.id.account_feedback).setOnClickListener(this);
        rootView.findViewById(R.id.account_setting).setOnClickListener(this);
        rootView.findViewById(R.id.tvDiseaseOrder).setOnClickListener(this);
        rootView.findViewById(R.id.tvBloodSugarOrder).setOnClickListener(this);
        rootView.findViewById(R.id.tvAccompany).setOnClickListener(this);
        rootView.findViewById(R.id.tvInquiry).setOnClickListener(this);
        rootView.findViewById(R.id.tvConsole).setOnClickListener(this);
        // Cached values are shown at once so the header is not blank while getMyInfo runs; email
        // holds the nickname and phone the avatar URI, as getMyInfo stores them.
        UserInfo result = UserInfo.getInstance();
        tvNickName.setText(result.email);
        ivAvatar.setImageURI(result.phone);
        // Starts a fresh fetch; its success path calls refreshLayout once the new values are
        // stored.
        getMyInfo();
    }

    /**
     * Posts empty params to myInfoUrl; network failures and unparsable replies are ignored,
     * leaving the cached UserInfo and the header unchanged.
     */
    private void getMyInfo() {
        ApiClient.send(ApiUrls.myInfoUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {

            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject root = new LenientJsonObject(content);
                    if (root.optBoolean("success")) {
                        JSONObject data = root.optJSONObject("data");
                        if (data != null) {
                            UserInfo result = UserInfo.getInstance();
                            // Server fields land in UserInfo fields with other names: user_nick in
                            // email, user_icon in phone, last_menstrual_date in expireTime,
                            // expected_date in updateTime; refreshLayout and onViewCreated read
                            // them under these names.
                            result.email = data.optString("user_nick");
                            result.phone = data.optString("user_icon");
                            result.expireTime = data.optLong("last_menstrual_date");
                            result.updateTime = data.optLong("expected_date");
                            // real_name replaces avatar only when it is non-empty, so a blank
                            // value keeps the previous one.
                            if (!AppUtils.isEmptyOrNull(data.optString("real_name"))) {
                                result.avatar = data.optString("real_name");
                            }
                            result.createTime = data.optLong("birthday");
                            result.city = data.optString("emergent_contact");
                            result.province = data.optString("address");
                            result.selectedId = data.optString("current_baby_id");
                            // optInt and optLong give 0 and optString gives an empty string for
                            // missing keys, so absent fields overwrite older values with those
                            // defaults.
                            result.status = data.optInt("pregnantDay");
                            JSONArray baby = data.optJSONArray("babies");
                            // The baby list is replaced only when the array is present; a reply
                            // without "babies" keeps the old list.
                            if (baby != null) {
                                result.addresses.clear();
                                for (int index = 0; index < baby.length(); index++) {
                                    JSONObject row = baby.optJSONObject(index);
                                    BabyInfo addr = new BabyInfo();
                                    addr.id = row.optString("baby_id");
                                    addr.birthday = row.optLong("birthday");
                                    addr.gender = row.optInt("gender");
                                    addr.name = row.optString("baby_name");
                                    result.addAddress(addr);
                                }
                            }

                            // When present, the baby_id inside current_baby_info overrides the
                            // current_baby_id read above; refreshLayout matches selectedId against
                            // each baby's id.
                            JSONObject current_baby_info = data.optJSONObject("current_baby_info");
                            if (null != current_baby_info) {
                                result.selectedId = current_baby_info.optString("baby_id");
                            }

                            // Saved before the repaint so the stored copy matches what the header
                            // shows.
                            UserDao.getInstance().saveUser(result);
                            refreshLayout();
                        }
                    } else {
                        // When success is false, the server's msg is shown only if non-empty;
                        // otherwise the failure is silent.
                        String message = root.optString("msg");
                        if (!TextUtils.isEmpty(message))
                            DialogUtils.showToast(getContext(), root.optString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                }
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Allows one still image, with camera but no video or GIF; the result arrives in
     * onActivityResult under REQUEST_CODE_ALBUM.
     */
    private void goAlbum() {
        ImagePickerBuilder.getInstance()
                .setTitle("选择图片")
                .setShowCamera(true, false)
                .setShowImage(true)
                .setShowVideo(false)
                .filterGif()
                .setMaxCount(1)
                .enableMultiSelect()
                .setAlbumConfig(new AlbumConfig()).start(getActivity(), REQUEST_CODE_ALBUM);
    }

    /**
     * sortOrder picks the status line: 0 shows the prepare string, 1 shows "怀孕" plus the formatted
     * pregnancy day, 2 shows "宝宝" plus the age of the baby whose id equals selectedId. Any other
     * value, or no matching baby, leaves the previous text.
     */
    private void refreshLayout() {
        if (tvNickName == null) return;
        UserInfo result = UserInfo.getInstance();
        tvNickName.setText(result.email);
        ivAvatar.setImageURI(result.phone);
        if (UserInfo.getInstance().sortOrder == 0) {
            tvGestationDays.setText(R.string.state_prepare);
        } else if (UserInfo.getInstance().sortOrder == 1) {
            tvGestationDays.setText(TextBuilder.newStringBuilder("怀孕")
                    .append(DateUtils.formatPregnantDay(UserInfo.getInstance().status))
                    .toString());
            return;
        } else if (UserInfo.getInstance().sortOrder == 2) {
            for (BabyInfo info : UserInfo.getInstance().addresses) {
                // Only the first baby whose id matches is used; the loop breaks after setting the
                // text.
                if (info.id.equals(UserInfo.getInstance().selectedId)) {
                    StringBuilder builder = TextBuilder.newStringBuilder("宝宝");
                    // Age of the baby as years, months and days since birth
                    Calendar now = Calendar.getInstance();
                    Calendar birth = Calendar.getInstance();
                    birth.setTimeInMillis(info.birthday);
                    // Example: born on the 20th of May, today the 5th of July of the same year
                    // gives years 0, months 2, days -15; the borrow below makes months 1 and days
                    // -15 plus June's 30 = 15, shown as 宝宝1个月零15天.
                    int years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
                    int months = now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
                    int days = now.get(Calendar.DAY_OF_MONTH) - birth.get(Calendar.DAY_OF_MONTH);
                    if (days < 0) {
                        months--;
                        // Steps back to the previous month so getActualMaximum returns that
                        // month's length, the month the borrowed days come from.
                        now.add(Calendar.MONTH, -1);
                        days += now.getActualMaximum(Calendar.DAY_OF_MONTH);
                    }
                    // Borrows a year when the birth month is later in the year than today's: born
                    // in November, now February of the next year gives months -9 + 12 = 3 and
                    // years 0.
                    if (months < 0) {
                        months += 12;
                        months %= 12;
                        years--;
                    }
                    StringBuffer age = new StringBuffer();
                    // Zero parts are left out and the day count is prefixed with 零, so 1 year and
                    // 5 days reads 1岁零5天.
                    if (years > 0) {
                        age.append(years + "岁");
                    }
                    if (months > 0) {
                        age.append(months + "个月");
                    }
                    if (days > 0) {
                        age.append("零" + days + "天");
                    }
                    // All three parts zero means the birth date is today.
                    if (years == 0 && months == 0 && days == 0) {
                        age.append("今日出生");
                    }
                    tvGestationDays.setText(builder.append(String.valueOf(age)).toString());
                    break;
                }
            }
        }
    }

    /**
     * Set by the loading dialog's cancel listener so the upload's onFailure can tell a user cancel
     * from other errors; reset at the start of each upload.
     */
    private boolean cancelByUser = false;

    /**
     * Sends one name/value pair to the update endpoint; only a user_icon update changes local
     * state, storing the value in UserInfo.phone and showing it in the avatar view.
     */
    private void updateUserInfo(final HttpParam params) {
        ApiClient.send(ApiUrls.userInfoUpdateUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                // Skips the dialog and toast when the fragment's activity is gone or finishing.
                if (getActivity() == null || getActivity().isFinishing()) return;
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject root = new LenientJsonObject(content);
                    if (root.optBoolean("success")) {
                        if (params.getName().equals("user_icon")) {
                            // UserInfo is updated before the activity check, so the new icon value
                            // is kept even if the screen has already closed.
                            UserInfo.getInstance().phone = params.getValue();
                            if (getActivity() == null || getActivity().isFinishing()) return;
                            ivAvatar.setImageURI(UserInfo.getInstance().phone);
                        }
                    } else {
                        if (getActivity() == null || getActivity().isFinishing()) return;
                        String message = root.optString("msg");
                        if (!TextUtils.isEmpty(message)) {
                            DialogUtils.showToast(getContext(), root.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Runs after the early returns inside try as well, so the loading dialog
                    // opened by uploadFile is closed on every onSuccess path.
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(params).toString(), true);
    }

    /**
     * Shows a cancellable loading dialog, uploads the file, and on success chains to
     * updateUserInfo; on that path the dialog stays open across both requests and updateUserInfo
     * closes it.
     */
    private void uploadFile(final File file) {
        cancelByUser = false;
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelByUser = true;
                // Cancels by the file's absolute path, the same key passed as the last argument to
                // ApiClient.uploadFile below.
                ApiClient.cancelByUrl(file.getAbsolutePath());
            }
        });
        ApiClient.uploadFile(ApiUrls.fileUploadUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                // The compressed temp file is removed on failure here and in the finally block of
                // onSuccess.
                file.delete();
                DialogUtils.cancelLoadingDialog();
                if (cancelByUser) {
                    DialogUtils.showToast(getContext(), R.string.cancel_update, Toast.LENGTH_SHORT);
                } else {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject root = new LenientJsonObject(content);
                    if (root.optBoolean("success")) {
                        // The server returns the uploaded image's address in data, which is stored
                        // on the account as user_icon.
                        updateUserInfo(new HttpParam("user_icon", root.optString("data")));
                    } else {
                        String message = root.optString("msg");
                        if (!TextUtils.isEmpty(message)) {
                            DialogUtils.showToast(getContext(), root.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        // The dialog is closed only on the failure branches; on success
                        // updateUserInfo closes it after the second request.
                        DialogUtils.cancelLoadingDialog();
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                } finally {
                    file.delete();
                }
            }
        }, file.getAbsolutePath());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the views are looked up and wired in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

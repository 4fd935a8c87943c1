/*
 * Hosts the app's main screen: a bottom RadioGroup of tabs kept in step with a ViewPager of
 * fragments, plus a floating music side menu and a fetal-count countdown label. onCreate sends
 * three asynchronous requests, for the web page base URL, the bound hospital id and the tab list.
 * The tab-list reply builds one RadioButton and one HostModel per entry, and initFragment then
 * maps each model's mark to a fragment; if the request fails, setDefaultHome builds a fixed
 * two-tab layout instead. The activity binds to the music, fetal-count and upload services, and
 * their connection callbacks fill musicService and countFetalService, which the click handlers and
 * onResume read later. Update downloads finish through mHandler, which installs the downloaded
 * APK, and activity results are both forwarded to the fragments and handled here by request code.
 */
package com.dornezo.yunyutong.user.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.service.CountFetalService;
import com.dornezo.yunyutong.user.service.MusicService;
import com.dornezo.yunyutong.user.service.UploadDataService;
import com.dornezo.yunyutong.user.service.UploadMonitorVoiceDataService;
import com.dornezo.yunyutong.user.ui.account.AccountFragment;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodRecordActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.GuideTodayActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity;
import com.dornezo.yunyutong.user.ui.countfetal.CountFetalActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.dialog.ProgressDialog;
import com.dornezo.yunyutong.user.ui.guard.GuardFragment;
import com.dornezo.yunyutong.user.ui.host.HostFragment;
import com.dornezo.yunyutong.user.ui.host.HostModel;
import com.dornezo.yunyutong.user.ui.inquiry.InquiryChatActivity;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import com.dornezo.yunyutong.user.ui.merchant.MerchantFragment;
import com.dornezo.yunyutong.user.ui.moment.MomentFragment;
import com.dornezo.yunyutong.user.ui.pregnanttools.music.MusicActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.music.MusicModel;
import com.dornezo.yunyutong.user.ui.report.PlayReportActivity;
import com.dornezo.yunyutong.user.ui.setting.SettingActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.utils.DownloadUtils;
import com.dornezo.yunyutong.user.widget.CustomCircleProgressBar;
import com.dornezo.yunyutong.user.ui.moment.dynamic.DynamicFragment;

import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.LenientJsonObject;
import app.net.RequestParams;

import app.model.ScheduleItem;

import app.user.UserInfo;

import util.DateUtils;
import util.Prefs;
import util.SpanUtils;

import api.ApiUrls;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Stays null until requestUrl gets a successful reply. It is then set to the server's
     * userFrontPageUrl with "/#" appended, so a value of U becomes U/#.
     */
    public static String H5_PAGE_URL = null;
    /**
     * Request codes for screens launched from here and from the fragments. onActivityResult has
     * its own branch for only some of them. Whenever a user is logged in, every result is also
     * passed to each fragment, so codes without a branch here can still be handled there.
     */
    public static final int REQUEST_CODE_GUARD_SERVICE = 21;
    public static final int REQUEST_CODE_BLOOD_SUGAR = 22;
    public static final int REQUEST_CODE_SETTING = 31;
    public static final int REQUEST_CODE_STATE = 32;
    public static final int REQUEST_CODE_GUARD_RECORD = 33;
    public static final int REQUEST_CODE_SELECT_CITY = 34;
    public static final int REQUEST_CODE_SEARCH = 35; //搜索
    public static final int REQUEST_CODE_ACCOMPANY = 36;// 陪诊
    public static final int REQUEST_CODE_USER_CENTER = 37;
    public static final int REQUEST_CODE_MUSIC = 38;
    public static final int REQUEST_CODE_GUARD = 39;
    public static final int REQUEST_CODE_SELECT_ACCOMPANY_HOSPITAL = 50;
    public static final int REQUEST_CODE_CHANGE_ENV = 51;
    /**
     * PERMISSION_CODE_INSTALL is passed to AppUtils.installApk and matched in onActivityResult.
     * PERMISSION_CODE_LOCATION is matched in onRequestPermissionsResult.
     */
    public static final int PERMISSION_CODE_INSTALL = 41;
    public static final int PERMISSION_CODE_LOCATION = 42;

    /**
     * ViewPager positions. PAGE_HOME is position 0, which is whichever tab the server listed
     * first, not a fixed screen.
     */
    public static final int PAGE_HOME = 0;
    public static final int PAGE_DASH_BOARD = 1;
    public static final int PAGE_ACCOUNT = 2;

    /**
     * Intent extra keys. onNewIntent reads the page index and the exit flag, and the search
     * screen's result carries the tab mark.
     */
    public static final String INTENT_CHECK_PAGE = "intent_check_page";
    public static final String INTENT_EXIT_APP = "intent_exit_app";
    public static final String INTENT_SEARCH_MARK = "intent_search_mark";
    /**
     * Static, and -1 until requestHospitalId succeeds. If the reply's data object has no
     * hospital_id, optInt stores 0 instead.
     */
    public static int hospitalId = -1;
    private TextView tvGlobeFetal;
    private CountFetalService countFetalService;
    private ConstraintLayout layoutNoNet;
    private RadioGroup rgBottomMenu;
    private ViewPager vpHostFragment;
    /**
     * One HostModel per bottom button, in the same order as rgBottomMenu's children.
     * onPageSelected indexes listModel, rgBottomMenu and mFragments with the same position, so the
     * three stay aligned only while every mark maps to a fragment in initFragment.
     */
    private List<HostModel> listModel;
    private HostFragmentAdapter fragmentAdapter;
    /**
     * The fragment on the visible page. It is updated in initFragment and onPageSelected, and
     * onRequestPermissionsResult forwards to it.
     */
    private BaseFragment curFragment;

    private ImageView ivNextMusic;
    private ImageView ivMusicClose;
    private TextView tvMusicName;
    private SimpleDraweeView ivMusicCover;
    private ImageView ivPlayState;
    private ConstraintLayout layoutMusicSideMenu;
    private CustomCircleProgressBar customCircleProgressBar;
    private MusicService musicService;

    /**
     * Built only on the first call to initFragment. Later tab-list reloads keep these instances
     * and only mark them for refresh.
     */
    private List<BaseFragment> mFragments = new ArrayList<>();
    /**
     * Time in milliseconds of the back press that showed the quit toast. onBackPressed compares it
     * against the next press.
     */
    private long backPressTime = 0;
    private int lastItemIndex = 0;

    /**
     * The most recently created MainActivity. onCreate sets it and getInstance returns it.
     */
    private static MainActivity mInstance;
    private ProgressDialog progressDialog;
    /**
     * Message codes that the download callbacks post to mHandler.
     */
    private final int MESSAGE_START_DOWNLOAD = 0;
    private final int MESSAGE_DOWNLOADING = 1;
    private final int MESSAGE_FINISH_DOWNLOAD = 2;
    /**
     * Path of the downloaded or already present APK. The download callbacks set it, and mHandler
     * and the install-permission result read it.
     */
    private String filePath;
    /**
     * Shown non-cancelable by the update download's onStart. It is dismissed when the download
     * finishes, when the file already exists, on cancel, and in onDestroy.
     */
    private ProgressDialog uploadDialog = null;
    private UploadDataService uploadDataService;
    /**
     * Counts music progress callbacks since the cover was last tapped. Once it exceeds 10 while
     * the title is showing, the side menu collapses to just the cover and play icon.
     */
    private int showSideMenuTime;

    /**
     * Stores customString under FirstActivity's extra key so that parseCustomString can act on it
     * once onCreate finishes setup.
     */
    public static void launch(Context context, String customString) {
        Intent intent = new Intent();
        intent.putExtra(FirstActivity.INTENT_CUSTOM_STRING, customString);
        BaseActivity.launch(context, intent, MainActivity.class, false);
    }

    /**
     * Receives ticks from the bound CountFetalService. Each tick rewrites the floating label with
     * the remaining time formatted by DateUtils and styled white through SpanUtils.
     */
    private CountFetalService.CountDownListener countDownListener = new CountFetalService.CountDownListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onCountDown(long leftTime) {
            if (tvGlobeFetal != null) {
                SpannableString spannableString = new SpannableString(DateUtils.formatDuration(leftTime, ""));
                SpanUtils.setTextStyle(spannableString, getResources().getColor(R.color.white), MainActivity.this, 12, true, null);
                tvGlobeFetal.setText(spannableString);
                // The suffix text is empty, so appending it adds no visible characters and the
                // label shows only the duration.
                SpannableString suffix = new SpannableString("");
                SpanUtils.setTextStyle(suffix, getResources().getColor(R.color.white_trans_60), MainActivity.this, 11, false, null);
                tvGlobeFetal.append(suffix);
            }
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Bound with BIND_AUTO_CREATE in onCreate and unbound in onDestroy. Both callbacks are empty,
     * so the binding only ties UploadDataService's creation to this activity and no service
     * reference is kept.
     */
    private ServiceConnection mUploadDataConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private ServiceConnection mUploadImageDataConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Stores the CountFetalService instance and adds countDownListener to the service's public
     * listener list. onDestroy removes it again.
     */
    private ServiceConnection mCountDownConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service's binder to be a CountFetalBinder.
            countFetalService = ((CountFetalService.CountFetalBinder) service).getService();
            countFetalService.countDownListeners.add(countDownListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Stores the MusicService and syncs the side menu with it: visible with cover and title while
     * playing, hidden otherwise. It then registers a playback listener that drives the progress
     * ring and auto-collapse.
     */
    private ServiceConnection mServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicService = ((MusicService.MusicBinder) service).getService();
            if (musicService != null && musicService.playing) {
                layoutMusicSideMenu.setVisibility(View.VISIBLE);
                MusicModel musicModel = musicService.getCurrentMusic();
                ivMusicCover.setImageURI(musicModel.getImageUrl());
                tvMusicName.setText(musicModel.getTitle());
            } else {
                layoutMusicSideMenu.setVisibility(View.GONE);
            }
            musicService.addListener(new MusicService.PlaybackListener() {
                @Override
                public void onProgressChanged(int progress) {
                    // Progress can still arrive after the activity is finishing, or after
                    // onDestroy has set musicService to null, so both cases stop here before any
                    // view is touched.
                    if (MainActivity.this.isFinishing() || musicService == null) {
                        return;
                    }
                    // Worked example: after a cover tap resets the count to 0, the 11th progress
                    // callback makes it 11, which is above 10. If the title is still visible, the
                    // title, next and close views are hidden and the icon switches to the playing
                    // state. The visibility check makes this run once per expansion.
                    showSideMenuTime++;
                    if (musicService.playing) {
                        // The maximum is reset on every tick so the ring follows the duration of
                        // whichever track is currently playing.
                        customCircleProgressBar.setMaxProgress(musicService.getDuration());
                        customCircleProgressBar.setProgress(progress);
                    }
                    if (showSideMenuTime > 10 && tvMusicName.getVisibility() == View.VISIBLE) {
                        tvMusicName.setVisibility(View.INVISIBLE);
                        ivNextMusic.setVisibility(View.INVISIBLE);
                        ivMusicClose.setVisibility(View.INVISIBLE);
                        ivPlayState.setImageResource(R.drawable.svg_side_menu_playing);
                    }
                }

                @Override
                public void onNext(MusicModel musicModel) {
                    if (isFinishing()) {
                        return;
                    }
                    ivMusicCover.setImageURI(musicModel.getImageUrl());
                    tvMusicName.setText(musicModel.getTitle());
                }

                @Override
                public void onLast(MusicModel musicModel) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. mInstance is set first so getInstance works for anything launched
        // from this screen. The requests are asynchronous, but the tab-list callback touches
        // rgBottomMenu and layoutNoNet, so initView runs before requestNavList.
        super.onCreate(savedInstanceState);
        mInstance = this;
        requestUrl();
        requestHospitalId();
        initView();
        requestNavList(false);
        // Three services are bound and are unbound in onDestroy. UploadMonitorVoiceDataService is
        // started rather than bound, and onDestroy does not stop it.
        Intent musicIntent = new Intent(getApplicationContext(), MusicService.class);
        bindService(musicIntent, mServiceConnect, Context.BIND_AUTO_CREATE);
        Intent countFetalIntent = new Intent(getApplicationContext(), CountFetalService.class);
        bindService(countFetalIntent, mCountDownConnect, Context.BIND_AUTO_CREATE);
        Intent uploadDataIntent = new Intent(getApplicationContext(), UploadDataService.class);
        bindService(uploadDataIntent, mUploadDataConnect, Context.BIND_AUTO_CREATE);
        startService(new Intent(getApplicationContext(), UploadMonitorVoiceDataService.class));
        // Checks for an app update. The listener below shows a dialog while a download runs and
        // hands the finished file to mHandler for installation.
        AppUtils.checkUpdate(this, new DownloadUtils.DownloadListener() {
            @Override
            public void onStart(long totalLength) {
                uploadDialog = new ProgressDialog(MainActivity.this, getString(R.string.downloading_in_background));
                uploadDialog.setCancelable(false);
                uploadDialog.show();
            }

            // Download progress is ignored, so uploadDialog shows only its fixed text.
            public void onProgress(long currentLength, int progress) {
            }

            @Override
            public void Finished(long totalLength, String filePath) {
                if (uploadDialog != null) {
                    uploadDialog.dismiss();
                }
                MainActivity.this.filePath = filePath;
                // Saves the APK path in Prefs under the key held in AppUtils.appVersion. onExist
                // below skips this step.
                Prefs.putString(AppUtils.appVersion, MainActivity.this.filePath);
                mHandler.sendEmptyMessage(MESSAGE_FINISH_DOWNLOAD);
            }

            @Override
            public void onExist(long totalLength, String filePath) {
                if (uploadDialog != null) {
                    uploadDialog.dismiss();
                }
                MainActivity.this.filePath = filePath;
                mHandler.sendEmptyMessage(MESSAGE_FINISH_DOWNLOAD);
            }

            @Override
            public void Canceled(long totalLength) {
                if (uploadDialog != null) {
                    uploadDialog.dismiss();
                }
            }
        }, false);
        // onRequestPermissionsResult writes "FALSE" to LOCATION_POWER after a denial. In that case
        // the user only sees a toast and the permissions are not asked for again. Otherwise
        // AppUtils checks them under PERMISSION_CODE_LOCATION, and push is initialised only when
        // the check passes and a user is logged in.
        if ("FALSE".equals(Prefs.getString("LOCATION_POWER"))) {
            DialogUtils.showToast(this, "请打开相关权限", Toast.LENGTH_SHORT);
        } else {
            boolean isGetPermission = AppUtils.checkOrRequestPermissions(MainActivity.this,
                    new String[]{},
                    PERMISSION_CODE_LOCATION);
            if (isGetPermission) {
                if (UserInfo.isLoggedIn()) {
                    AppUtils.initPush(this);
                }
            } else {
                DialogUtils.showToast(this, "请打开相关权限", Toast.LENGTH_SHORT);
            }
        }
        // Runs last so that any screen opened from the launch payload starts on top of a fully set
        // up main activity.
        parseCustomString();
    }

    /**
     * Reads the launch payload as JSON and opens a screen chosen by action_type. Types 8 and any
     * unlisted type do nothing, and so does a missing action_type, because optInt then returns 0.
     * Malformed JSON is only printed by the catch.
     */
    private void parseCustomString() {
        String customString = getIntent().getStringExtra(FirstActivity.INTENT_CUSTOM_STRING);
        if (AppUtils.isEmptyOrNull(customString))
            return;
        try {
            JSONObject object = new JSONObject(customString);
            int type = object.optInt("action_type");
            // Type 15 opens the consult screen for the item in action_id. Type 14 opens today's
            // guide in a new task.
            if (type == 15) { // 复诊咨询
                ConsultActivity.launch(this, object.optString("action_id"));
            } else if (type == 14) {
                BaseActivity.launch(this, new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), GuideTodayActivity.class, false);
            } else if (type == 8) {
                // no action for this type
            } else if (type == 20) { //    人工咨询
                // Type 20 opens the inquiry chat identified by action_id.
                InquiryChatActivity.launch(this, object.optString("action_id"), false);
            } else if (type == 3) {
                ScheduleItem scheduleItem = new ScheduleItem();
                scheduleItem.subtitle = object.optString("action_id");
                // action_param is itself a JSON string and is parsed a second time. For example,
                // action_id "A" with action_param {"report_id":"R"} gives subtitle A and reportId
                // R. A malformed action_param throws into the catch below.
                LenientJsonObject paramsObject = new LenientJsonObject(object.optString("action_param"));
                scheduleItem.reportId = paramsObject.optString("report_id");
                PlayReportActivity.launch(this, scheduleItem, true, false);
            } else if (type == 9) {
                // Type 9 carries the report id directly in action_id, with no nested parameters.
                ScheduleItem scheduleItem = new ScheduleItem();
                scheduleItem.reportId = object.optString("action_id");
                PlayReportActivity.launch(this, scheduleItem, true, false);
            } else if (type == 11) {
                // Type 11 opens the blood sugar record list in a new task.
                BaseActivity.launch(this, new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), BloodRecordActivity.class);
            } else if (type == 28) { //  微信 小程序
                // Type 28 launches a WeChat mini program, but only when the package named by
                // R.string.wechat_package is installed. Otherwise it is silently skipped.
                if (AppUtils.isPackageInstalled(this, getString(R.string.wechat_package))) {
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = object.optString("miniOriginId"); // 填小程序原始id
                    req.path = object.optString("path");                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                    IWXAPI api = WXAPIFactory.createWXAPI(this, null);
                    api.registerApp("");
                    // The boolean from sendReq is only logged; nothing else depends on it.
                    boolean isI = api.sendReq(req);
                    Log.e(TAG, isI + "");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the hospital bound to the user. Only a reply with success true and a data object
     * updates hospitalId. Network failures and malformed replies leave the previous value. It is
     * called from onCreate, the reload button, onNewIntent and after REQUEST_CODE_ACCOMPANY.
     */
    private void requestHospitalId() {
        ApiClient.send(ApiUrls.accompanyHospitalUserBindingUrl, new HttpCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject resultObject = new LenientJsonObject(content);
                    if (resultObject.optBoolean("success")) {
                        JSONObject dataObject = resultObject.optJSONObject("data");
                        if (dataObject != null) {
                            hospitalId = dataObject.optInt("hospital_id");
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Shows a loading dialog and fetches the tab list. A successful reply rebuilds the buttons and
     * models from the data array. A reply without success, or one with malformed JSON, shows the
     * no-network layout and a toast. A network failure falls back to setDefaultHome.
     */
    private void requestNavList(boolean needRefresh) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.wechatNavListUrl, new HttpCallback() {
            @Override
            public void onSuccess(String content) {
                // The reply can arrive after the user has left, so the views are not touched once
                // the activity is finishing.
                if (isFinishing())
                    return;
                try {
                    LenientJsonObject resultObject = new LenientJsonObject(content);
                    if (resultObject.optBoolean("success")) {
                        JSONArray dataArray = resultObject.optJSONArray("data");
                        // A fresh model list and an emptied RadioGroup stop a reload from
                        // appending duplicate tabs.
                        listModel = new ArrayList<>();
                        rgBottomMenu.removeAllViews();
                        for (int n = 0; n < dataArray.length(); n++) {
                            final HostModel model = new HostModel();
                            JSONObject jsonObject1 = dataArray.optJSONObject(n);
                            model.setName(jsonObject1.optString("name"));
                            model.setUrl(jsonObject1.optString("url"));
                            // The tab's show flag is true only when show_status is exactly 1.
                            model.setShow(jsonObject1.optInt("show_status") == 1);
                            model.setMark(jsonObject1.optString("mark"));
                            // Inflated with attachToRoot false and added to the group only after
                            // its icons and listener are set up.
                            final RadioButton radioButton = (RadioButton) LayoutInflater.from(MainActivity.this).inflate(R.layout.rb_host, rgBottomMenu, false);
                            radioButton.setText(model.getName());
                            final int finalN = n;
                            // Integer.MIN_VALUE asks Glide for the original size, and the drawable
                            // is then bounded to 29dp square. The unselected icon is applied
                            // straight away to every button except index 0, because that button
                            // starts out checked.
                            Glide.with(MainActivity.this)
                                    .load(jsonObject1.optString("unselected_icon"))
                                    .into(new SimpleTarget<Drawable>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            resource.setBounds(0, 0, AppUtils.dpToPx(MainActivity.this, 29), AppUtils.dpToPx(MainActivity.this, 29));
                                            model.setImageNormal(resource);
                                            if (finalN != 0) {
                                                radioButton.setCompoundDrawables(null, resource, null, null);
                                            }
                                        }
                                    });

                            // The selected icon is applied straight away only to button 0, which
                            // is toggled on below. The other buttons receive theirs through the
                            // checked-change listener.
                            Glide.with(MainActivity.this)
                                    .load(jsonObject1.optString("selected_icon"))
                                    .into(new SimpleTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            resource.setBounds(0, 0, AppUtils.dpToPx(MainActivity.this, 29), AppUtils.dpToPx(MainActivity.this, 29));
                                            model.setImageChecked(resource);
                                            if (finalN == 0) {
                                                radioButton.setCompoundDrawables(null, resource, null, null);
                                            }
                                        }
                                    });
                            // Swaps each button's top drawable between the model's checked and
                            // normal icons as its checked state changes.
                            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                if (isChecked) {
                                    radioButton.setCompoundDrawables(null, model.getImageChecked(), null, null);
                                } else {
                                    radioButton.setCompoundDrawables(null, model.getImageNormal(), null, null);
                                }
                            });
                            rgBottomMenu.addView(radioButton);
                            listModel.add(model);
                        }
                        // The first button is toggled on before initFragment runs. On the first
                        // load the group's listener is not set yet. On later loads that listener
                        // also moves the pager to position 0.
                        layoutNoNet.setVisibility(View.GONE);
                        ((RadioButton) rgBottomMenu.getChildAt(0)).toggle();
                        initFragment();
                    } else {
                        // Shows the no-network layout with its reload button, along with the
                        // server's msg or a timeout toast when msg is empty.
                        layoutNoNet.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(resultObject.optString("msg"))) {
                            DialogUtils.showToast(MainActivity.this, resultObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else
                            DialogUtils.showToast(MainActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        DialogUtils.cancelLoadingDialog();
                    }
                } catch (JSONException e) {
                    layoutNoNet.setVisibility(View.VISIBLE);
                    DialogUtils.showToast(MainActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                }
                // With needRefresh true, as passed from onNewIntent, the loading dialog is also
                // closed after a successful build. The error branches above close it themselves.
                if (needRefresh) {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (isFinishing())
                    return;
                // On a network failure the two built-in tabs are used instead of showing the
                // no-network layout.
                DialogUtils.cancelLoadingDialog();
                setDefaultHome();
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Fetches the front-end base URLs. For a userFrontPageUrl of U, PAGE_UPDATE becomes
     * U/static/update.json and H5_PAGE_URL becomes U/#. The update path is built from the raw
     * value, before "/#" is appended. Any failure keeps the previous values.
     */
    private void requestUrl() {
        ApiClient.send(ApiUrls.domainInfoUrl, new HttpCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject resultObject = new LenientJsonObject(content);
                    if (resultObject.optBoolean("success")) {
                        JSONObject dataObject = resultObject.optJSONObject("data");
                        if (dataObject != null) {
                            MainActivity.H5_PAGE_URL = dataObject.optString("userFrontPageUrl");
                            JSWebViewActivity.PAGE_UPDATE = dataObject.optString("userFrontPageUrl") + "/static/update.json";
                            JSWebViewActivity.SCHOOL_UPDATE = dataObject.optString("pregnantSchoolUserFrontPageUrl") + "/static/update.json";
                            MainActivity.H5_PAGE_URL = MainActivity.H5_PAGE_URL + "/#";
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Fallback tab bar with two built-in models whose name and mark strings are monitor and mine.
     * initFragment maps these to GuardFragment and AccountFragment. The button setup repeats the
     * logic in requestNavList.
     */
    private void setDefaultHome() {
        listModel = new ArrayList<>();
        listModel.add(new HostModel("", "monitor", "monitor", "http://cdn.example/images/prod/1610029576659_7509431135863902659.png",
                "http://cdn.example/images/prod/1610029574266_1020991942727458783.png",
                true));
        listModel.add(new HostModel("", "mine", "mine", "http://cdn.example/images/prod/1610029424615_6657198365994196139.png",
                "http://cdn.example/images/prod/1610029422801_97946354596454078.png",
                true));
        // Here the models already exist before the loop, whereas requestNavList adds each model as
        // it creates the button.
        rgBottomMenu.removeAllViews();
        for (int n = 0; n < listModel.size(); n++) {
            final HostModel model = listModel.get(n);
            final RadioButton radioButton = (RadioButton) LayoutInflater.from(MainActivity.this).inflate(R.layout.rb_host, rgBottomMenu, false);
            radioButton.setText(model.getName());
            final int finalN = n;
            Glide.with(MainActivity.this)
                    .load(model.getImageNormalUrl())
                    .into(new SimpleTarget<Drawable>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            resource.setBounds(0, 0, AppUtils.dpToPx(MainActivity.this, 29), AppUtils.dpToPx(MainActivity.this, 29));
                            model.setImageNormal(resource);
                            if (finalN != 0) {
                                radioButton.setCompoundDrawables(null, resource, null, null);
                            }
                        }
                    });

            Glide.with(MainActivity.this)
                    .load(model.getImageCheckedUrl())
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            resource.setBounds(0, 0, AppUtils.dpToPx(MainActivity.this, 29), AppUtils.dpToPx(MainActivity.this, 29));
                            model.setImageChecked(resource);
                            if (finalN == 0) {
                                radioButton.setCompoundDrawables(null, resource, null, null);
                            }
                        }
                    });
            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    radioButton.setCompoundDrawables(null, model.getImageChecked(), null, null);
                } else {
                    radioButton.setCompoundDrawables(null, model.getImageNormal(), null, null);
                }
            });
            rgBottomMenu.addView(radioButton);
        }
        // Hides the no-network layout, checks the first button and builds the fragments, exactly
        // as a successful tab-list reply does.
        layoutNoNet.setVisibility(View.GONE);
        ((RadioButton) rgBottomMenu.getChildAt(0)).toggle();
        initFragment();
    }

    /**
     * Sets the layout and looks up every view that the service callbacks and tab builders later
     * use. It also wires the side menu, countdown label and reload button.
     */
    private void initView() {
        setContentView(R.layout.activity_main);
        setStatusBarTrans();
        tvGlobeFetal = findViewById(R.id.tvGlobeFetal);
        layoutNoNet = findViewById(R.id.layoutNoNet);
        rgBottomMenu = findViewById(R.id.rgBottomMenu);
        vpHostFragment = findViewById(R.id.vpHostFragment);
        ivNextMusic = findViewById(R.id.ivNextMusic);
        ivMusicClose = findViewById(R.id.ivMusicClose);
        tvMusicName = findViewById(R.id.tvMusicName);
        ivMusicCover = findViewById(R.id.ivMusicCover);
        ivPlayState = findViewById(R.id.ivPlayState);
        layoutMusicSideMenu = findViewById(R.id.layoutMusicSideMenu);
        customCircleProgressBar = findViewById(R.id.customCircleProgressBar);
        tvGlobeFetal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the countdown label opens the fetal counting screen.
                BaseActivity.launch(MainActivity.this, CountFetalActivity.class);
            }
        });
        tvMusicName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The music screen returns under REQUEST_CODE_MUSIC, whose branch in
                // onActivityResult is empty. onResume refreshes the side menu instead.
                BaseActivity.launch(MainActivity.this, MusicActivity.class, REQUEST_CODE_MUSIC);
            }
        });
        ivMusicClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close hides the menu and stops playback. The menu only becomes visible after the
                // music service has connected and is playing.
                layoutMusicSideMenu.setVisibility(View.GONE);
                musicService.stop();
            }
        });
        ivNextMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the next track. The PlaybackListener's onNext then updates the cover
                // and title.
                musicService.playNext();
            }
        });
        ivMusicCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the counter restarts the 10-tick auto-collapse. A tap on a collapsed
                // menu only expands it. A tap on an expanded menu toggles pause and resume.
                showSideMenuTime = 0;
                if (tvMusicName.getVisibility() == View.INVISIBLE) {
                    tvMusicName.setVisibility(View.VISIBLE);
                    ivNextMusic.setVisibility(View.VISIBLE);
                    ivMusicClose.setVisibility(View.VISIBLE);
                } else {
                    if (musicService.playing) {
                        musicService.pause();
                    } else {
                        musicService.resume();
                    }
                }
                // The icon reflects the state after the toggle. For example, with the menu
                // expanded and music playing, the tap pauses playback and shows the play icon.
                if (musicService.playing) {
                    ivPlayState.setImageResource(R.drawable.svg_side_menu_pause);
                } else {
                    ivPlayState.setImageResource(R.drawable.svg_side_menu_play);
                }
            }
        });
        findViewById(R.id.tvReload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries all three startup requests and push setup. This is the only way out of
                // the no-network layout apart from a later reload through onNewIntent.
                requestUrl();
                requestHospitalId();
                requestNavList(false);
                AppUtils.initPush(MainActivity.this);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is first forwarded to each fragment, but only while logged in. A guard
        // result also flags GuardFragment to refresh. The branches below then act by request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (UserInfo.isLoggedIn() && mFragments != null) {
            for (BaseFragment fragment : mFragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
                if (requestCode == REQUEST_CODE_GUARD) {
                    if (fragment instanceof GuardFragment) {
                        ((GuardFragment) fragment).setNeedRefresh();
                    }
                }
            }
        }
        // After the guard service screen, the main screen is relaunched if the user is logged in;
        // otherwise this activity finishes.
        if (requestCode == REQUEST_CODE_GUARD_SERVICE) {
            if (UserInfo.isLoggedIn()) {
                MainActivity.launch(getInstance(), "");
            } else finish();
        } else if (requestCode == REQUEST_CODE_SETTING) {
            // Only an OK result from Settings that carries the logout flag sends the user to the
            // login screen.
            if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra(SettingActivity.INTENT_LOGOUT, false)) {
                LoginActivity.launch(MainActivity.this, REQUEST_CODE_LOGIN_FROM_HOME);
            }
        } else if (requestCode == REQUEST_CODE_STATE || requestCode == REQUEST_CODE_GUARD_RECORD) {
        } else if (requestCode == PERMISSION_CODE_INSTALL) {
            // An OK result installs the saved APK. Otherwise, on Android 8.0 and above, it still
            // installs when the package manager reports that installs from this app are allowed.
            if (resultCode == Activity.RESULT_OK) {
                if (!AppUtils.isEmptyOrNull(filePath)) {
                    AppUtils.installApk(this, filePath, PERMISSION_CODE_INSTALL);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager packageManager = getPackageManager();
                if (packageManager.canRequestPackageInstalls()) {
                    if (!AppUtils.isEmptyOrNull(filePath)) {
                        AppUtils.installApk(this, filePath, PERMISSION_CODE_INSTALL);
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_BLOOD_SUGAR) {
            // After the blood sugar flow returns OK while logged in, push is initialised and the
            // blood sugar screen opens.
            if (resultCode == Activity.RESULT_OK && UserInfo.isLoggedIn()) {
                AppUtils.initPush(this);
                BaseActivity.launch(this, BloodSugarActivity.class, false);
            }
        } else if (requestCode == DynamicFragment.REQUEST_CODE_SELECT_MOMENT) {
            // If moment selection was not confirmed, the pager goes back to the first tab.
            if (resultCode != Activity.RESULT_OK) {
                vpHostFragment.setCurrentItem(PAGE_HOME);
            }
        } else if (requestCode == REQUEST_CODE_SEARCH) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful search selects the tab whose mark came back. The music side menu is
                // then resynced whatever the result code.
                setCurrentItem(data.getStringExtra(INTENT_SEARCH_MARK));
            }
            if (musicService != null && musicService.playing) {
                layoutMusicSideMenu.setVisibility(View.VISIBLE);
                MusicModel musicModel = musicService.getCurrentMusic();
                ivMusicCover.setImageURI(musicModel.getImageUrl());
                tvMusicName.setText(musicModel.getTitle());
            } else {
                layoutMusicSideMenu.setVisibility(View.GONE);
            }
        } else if (requestCode == REQUEST_CODE_ACCOMPANY) {
            // The hospital id is fetched again after the accompany screen returns, whatever its
            // result.
            requestHospitalId();
        } else if (requestCode == REQUEST_CODE_MUSIC) {
        } else if (requestCode == REQUEST_CODE_CHANGE_ENV) {
            // An OK result from the environment change screen closes this activity.
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * The first call creates one fragment per recognised mark: index and health give HostFragment,
     * and merchant, circle, mine and monitor give their own fragments. Unknown marks get no
     * fragment. Later calls do not rebuild anything, so a reload that returns different tabs keeps
     * the original fragments. They only mark each one for refresh and go back to the first page.
     */
    private void initFragment() {
        if (mFragments.size() == 0) {
            for (HostModel model : listModel) {
                if (model.getMark().equals("index") || model.getMark().equals("health")) {
                    HostFragment fragment = new HostFragment();
                    fragment.setTag(model.getName(), model.getMark());
                    fragment.setNeedRefresh();
                    mFragments.add(fragment);
                } else if (model.getMark().equals("merchant")) {
                    MerchantFragment fragment = new MerchantFragment();
                    mFragments.add(fragment);
                } else if (model.getMark().equals("circle")) {
                    MomentFragment fragment = new MomentFragment();
                    mFragments.add(fragment);
                } else if (model.getMark().equals("mine")) {
                    AccountFragment fragment = new AccountFragment();
                    mFragments.add(fragment);
                } else if (model.getMark().equals("monitor")) {
                    GuardFragment fragment = new GuardFragment();
                    fragment.setShowBack(false);
                    fragment.setNeedRefresh();
                    mFragments.add(fragment);
                }
            }
            if (mFragments.size() > 0) {
                curFragment = mFragments.get(0);
            }
            fragmentAdapter = new HostFragmentAdapter(getSupportFragmentManager());
            vpHostFragment.setAdapter(fragmentAdapter);
            // Keeps curFragment and the checked button in step with swipes. It also lets
            // MomentFragment check its selection on the circle tab, and sets the status bar style
            // from the tab's mark.
            vpHostFragment.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    curFragment = mFragments.get(position);
                    // Toggling the button fires the group listener, which asks for the same page
                    // again, so the two listeners agree rather than fight.
                    HostModel model = listModel.get(position);
                    ((RadioButton) rgBottomMenu.getChildAt(position)).toggle();
                    if (model.getMark().equals("circle")) {
                        MomentFragment fragment = (MomentFragment) mFragments.get(position);
                        fragment.checkIsShowSelectMoment();
                    }
                    if (model.getMark().equals("index") || model.getMark().equals("health") || model.getMark().equals("merchant") || model.getMark().equals("mine") || model.getMark().equals("monitor")) {
                        setStatusBarColor(false);
                    } else {
                        setStatusBarColor(true);
                    }
                    lastItemIndex = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            vpHostFragment.setCurrentItem(0);
            // Maps a checked button to a page by finding the button's child index in the group.
            rgBottomMenu.setOnCheckedChangeListener((group, checkedId) -> {
                for (int n = 0; n < group.getChildCount(); n++) {
                    if (group.getChildAt(n).getId() == checkedId) {
                        vpHostFragment.setCurrentItem(n);
                    }
                }
            });
        } else {
            // Reached on reloads, once fragments already exist.
            for (BaseFragment fragment : mFragments) {
                fragment.setNeedRefresh();
            }
            curFragment = mFragments.get(0);
            vpHostFragment.setCurrentItem(PAGE_HOME);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press shows a toast, and a second press within 3000 ms finishes the
        // activity. For example, presses at 10000 and 12000 ms quit the app, while a second press
        // at 14000 ms shows the toast again.
        if (System.currentTimeMillis() - backPressTime > 3000) {
            backPressTime = System.currentTimeMillis();
            DialogUtils.showToast(this, R.string.back_again_to_quit, Toast.LENGTH_SHORT);
        } else {
            finish();
        }
    }

    /**
     * Serves the pages directly from mFragments, so the count and order follow that list. Each
     * page title is the fragment's class simple name.
     */
    public class HostFragmentAdapter extends FragmentPagerAdapter {

        public HostFragmentAdapter(FragmentManager fm) {
            // 1: only the current fragment is resumed
            super(fm, 1);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragments.get(position).getClass().getSimpleName();
        }
    }

    /**
     * Moves to the first tab whose mark matches. An unknown mark leaves the current page as it is.
     */
    public void setCurrentItem(String mark) {
        for (int n = 0; n < listModel.size(); n++) {
            if (listModel.get(n).getMark().equals(mark)) {
                vpHostFragment.setCurrentItem(n);
                return;
            }
        }
    }

    /**
     * Returns the last MainActivity created, which onActivityResult uses as the context to
     * relaunch the main screen.
     */
    public static MainActivity getInstance() {
        return mInstance;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == MESSAGE_DOWNLOADING) {
                if (progressDialog != null) {
                    progressDialog.setmProgress((Integer) msg.obj);
                }
            } else if (msg.what == MESSAGE_START_DOWNLOAD) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(MainActivity.this, getString(R.string.downloading));
                    progressDialog.setmMax(100);
                }
            } else if (msg.what == MESSAGE_FINISH_DOWNLOAD) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                AppUtils.installApk(MainActivity.this, filePath, PERMISSION_CODE_INSTALL);
            }
        }
    };

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int curItem = intent.getIntExtra(INTENT_CHECK_PAGE, -1);
        if (intent.getBooleanExtra(INTENT_EXIT_APP, false)) {
            finish();
        } else {
            if (curItem == -1) {
                requestUrl();
                requestHospitalId();
                requestNavList(true);
            } else {
                vpHostFragment.setCurrentItem(curItem);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result goes to the visible fragment first. For the location code, granted first and
        // second results record TRUE and start push for a logged-in user; anything else records
        // FALSE, which onCreate checks on the next launch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (curFragment != null) {
            curFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode == PERMISSION_CODE_LOCATION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (UserInfo.isLoggedIn()) {
                    AppUtils.initPush(this);
                }
                Prefs.putString("LOCATION_POWER", "TRUE");
            } else {
                Prefs.putString("LOCATION_POWER", "FALSE");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        unbindService(mServiceConnect);
        unbindService(mCountDownConnect);
        unbindService(mUploadDataConnect);
        countFetalService.countDownListeners.remove(countDownListener);
        if (musicService != null) {
            musicService.stop();
            musicService = null;
            stopService(new Intent(getApplicationContext(), MusicService.class));
        }
        if (uploadDialog != null) {
            uploadDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (countFetalService != null) {
            if (countFetalService.isRunning) {
                tvGlobeFetal.setVisibility(View.VISIBLE);
            } else {
                tvGlobeFetal.setVisibility(View.GONE);
            }
        }
        if (musicService != null && layoutMusicSideMenu != null) {
            if (musicService.playing) {
                layoutMusicSideMenu.setVisibility(View.VISIBLE);
                MusicModel musicModel = musicService.getCurrentMusic();
                ivMusicCover.setImageURI(musicModel.getImageUrl());
                tvMusicName.setText(musicModel.getTitle());
            } else {
                layoutMusicSideMenu.setVisibility(View.GONE);
            }
        }
    }
}

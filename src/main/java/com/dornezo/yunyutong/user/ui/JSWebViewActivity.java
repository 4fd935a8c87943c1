/*
 * Hosts an H5 page in a BridgeWebView and gives it native features through named bridge handlers:
 * user data, share data, Alipay and WeChat pay, location, QR scanning, voice recording and
 * playback, image picking and camera, uploads and downloads, and title-bar control. onCreate may
 * first fetch a page-version string and compare it with the stored one. It then posts
 * MESSAGE_REGISTER_HANDLER, so registerHandler installs the handlers and loads the URL on the
 * main-thread handler. Results that arrive later (activity results, permission results, pay
 * broadcasts, background pay threads) reach the page through callbacks kept in fields, so each
 * kind of request keeps only its latest callback. Replies to the page are JSON strings with a
 * "result" of "success" or "fail", an optional "msg" and a "data" object.
 */
package com.dornezo.yunyutong.user.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alipay.sdk.app.PayTask;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.zxing.client.android.CaptureActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ImageActivity;
import com.dornezo.yunyutong.user.imagepicker.provider.ImagePickerProvider;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.PayResult;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.utils.DownloadUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;

import com.dornezo.yunyutong.user.imagepicker.AlbumConfig;
import com.dornezo.yunyutong.user.imagepicker.ImagePickerBuilder;

import com.dornezo.yunyutong.user.imagepicker.ImageItem;

import util.StoragePaths;

import app.user.UserInfo;

import util.AudioRecorderManager;

import api.ApiUrls;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSWebViewActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate: the URL to load, and whether the school variant of the
     * version check applies.
     */
    private static final String INTENT_IS_SCHOOL = "intent_is_school";
    private static final String INTENT_URL = "intent_url";
    /**
     * An ACTION_PAY broadcast carrying the boolean INTENT_PAY_RESULT is handled by PayReceiver,
     * which answers the pending chooseWXPay callback.
     */
    public static final String INTENT_PAY_RESULT = "intent_pay_result";
    public static final String ACTION_PAY = "com.dornezo.yunyutong.user.ACTION_PAY";

    /**
     * Addresses queried for the current page version. When the chosen one is null or empty,
     * onCreate skips the check and registers handlers at once. SCHOOL_UPDATE is used only when the
     * intent marks the school variant.
     */
    public static String PAGE_UPDATE;
    public static String SCHOOL_UPDATE;

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on these values, so
     * each must stay distinct from the others.
     */
    private final int REQUEST_CODE_BLOOD_SUGAR = 3001;
    private final int REQUEST_CODE_SCAN = 3002;
    private final int REQUEST_SELECT_IMAGES_CODE = 3003;
    private final int REQUEST_CODE_CAMERA = 3004;
    private final int REQUEST_CODE_FILE_CHOOSER = 3005;

    /**
     * Permission request codes. onRequestPermissionsResult has branches for location, scan, camera
     * image and file chooser, which either resume the pending action or answer it.
     */
    private final int PERMISSION_CODE_LOCATION = 3010;
    private final int PERMISSION_CODE_CAMERA_FOR_SCAN = 3011;
    private final int PERMISSION_CODE_RECORD_AUDIO = 3012;
    private final int PERMISSION_CODE_STORAGE = 3013;
    private final int PERMISSION_CODE_CAMERA_FOR_IMAGE = 3014;
    private final int PERMISSION_CODE_CHOOSE_FILE = 3015;

    /**
     * Message kinds for mHandler: a finished Alipay task, a finished upload, and the signal to
     * register the bridge handlers.
     */
    private final int MESSAGE_ALI_PAY = 3111;
    private final int MESSAGE_UPLOAD_FILE = 3112;
    private final int MESSAGE_REGISTER_HANDLER = 3113;

    private BridgeWebView webView;
    /**
     * Callback shared by getLocation, chooseImage and the camera path. A new request of any of
     * these kinds replaces the earlier callback, so only the most recent request gets answered.
     */
    private CallBackFunction mCallbackFunction;

    /**
     * Share data set by the page through the update*ShareData handlers and handed to the share
     * dialog. showAllNonBaseMenuItem checks shareTitle to decide whether the share slots appear.
     */
    private String shareTitle;
    private String shareDesc;
    private String shareImage;
    private String shareUrl;

    /**
     * Callbacks held until a result arrives later: Alipay through mHandler, WeChat through
     * PayReceiver, and scan through onActivityResult or the permission result.
     */
    private CallBackFunction alipayCallback;
    private IWXAPI msgApi;
    private CallBackFunction wechatCallback;
    private CallBackFunction scanQRCodeCallback;
    private PayReceiver payReceiver;

    /**
     * Recording state lives on a shared AudioRecorderManager instance. voicePlayer is created on
     * the first playVoice and released in onDestroy.
     */
    private AudioRecorderManager mAudioManager;
    private MediaPlayer voicePlayer;
    /**
     * Local id of the clip loaded in voicePlayer. playVoice prepares the player again only when a
     * different id arrives, and stopVoice clears this field to force a reload.
     */
    private String curVoiceId = "";
    /**
     * File chooser callbacks from the WebView, held while the picker is open. Each is answered
     * once, either by onActivityResult or by clearUploadMessage, where null means nothing was
     * chosen.
     */
    private ValueCallback<Uri> mUploadCallBack;
    private ValueCallback<Uri[]> mUploadCallBackAboveL;
    private TextView tvLoading;
    /**
     * SharedPreferences keys under which the last seen page or school version string is stored.
     * h5_version holds whichever key onCreate picked.
     */
    private final String PAGE_VERSION = "page_version";
    private final String SCHOOL_VERSION = "school_version";
    private String h5_version;

    /**
     * Four menu slots passed to the share dialog, in this order: share to chat, share to timeline,
     * refresh, floating. An empty string marks a hidden slot; by default both share slots are
     * hidden.
     */
    private String[] menuItems = new String[]{"", "", "menuItem:refresh", "menuItem:floating"};
    /**
     * Capture target written by goCamera and reported back when REQUEST_CODE_CAMERA returns.
     */
    private File tempImage;
    /**
     * Becomes true once the page calls config. From then on, onBackPressed lets the page or the
     * WebView history handle back instead of closing the screen.
     */
    private boolean isSelfUrl = false;

    private TitleBar titleBar;
    /**
     * Set by the version check in onCreate when the fetched version differs from the stored one.
     * registerHandler then clears the WebView cache before loading.
     */
    private boolean isNeedClearCache = false;

    private String url = "http://h5.example/user-3.0";

    /**
     * Created without a Looper argument, so it dispatches on the thread that builds the activity,
     * which is the main thread. The Alipay thread and the upload responses post here, so their
     * WebView calls run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ALI_PAY:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    payResult.getResult();
                    // Only status 9000 is answered as success on alipayCallback. Other statuses
                    // build a fail object holding the memo. In both cases the page also receives
                    // becomActive.
                    final String resultStatus = payResult.getResultStatus();
                    try {
                        JSONObject payRet = new JSONObject();
                        if (TextUtils.equals(resultStatus, "9000")) {
                            payRet.put("result", "success");
                            alipayCallback.onCallBack(payRet.toString());
                        } else {
                            payRet.put("result", "fail");
                            payRet.put("msg", payResult.getMemo());
                        }
                        webView.callHandler("becomActive", "{}", new CallBackFunction() {
                            @Override
                            public void onCallBack(String data) {

                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // uploadFile puts the upload callback in msg.obj and its JSON reply in the bundle
                // under "json".
                case MESSAGE_UPLOAD_FILE:
                    ((CallBackFunction) msg.obj).onCallBack(msg.getData().getString("json"));
                    break;
                case MESSAGE_REGISTER_HANDLER:
                    // Runs only after the version check has finished or failed, so
                    // isNeedClearCache already holds its final value.
                    registerHandler();
                    break;
            }
        }
    };

    /**
     * These overloads default isSchool to false and start a new activity. FLAG_ACTIVITY_NEW_TASK
     * lets a non-activity context start this screen.
     */
    public static void launch(Context context, String url) {
        launch(context, url, false);
    }

    public static void launch(Context context, String url, boolean isSchool) {
        launch(context, url, isSchool, true);
    }

    public static void launch(Context context, String url, boolean isSchool, boolean startNewActivity) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_URL, url);
        intent.putExtra(INTENT_IS_SCHOOL, isSchool);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseActivity.launch(context, intent, JSWebViewActivity.class, startNewActivity);
    }

    /**
     * Result-returning variants: the caller's onActivityResult later receives requestCode.
     */
    public static void launch(Activity context, String url, int requestCode) {
        launch(context, url, false, requestCode);
    }

    public static void launch(Activity context, String url, boolean isSchool, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_URL, url);
        intent.putExtra(INTENT_IS_SCHOOL, isSchool);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseActivity.launch(context, intent, JSWebViewActivity.class, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extra overwrites the field's default, so the extra decides what is loaded.
        url = getIntent().getStringExtra(INTENT_URL);
        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp(""); // 将该app注册到微信
        initView();

        String h5_update;
        // The school flag chooses both the version address and the preference key, which keeps the
        // two version records apart.
        if (getIntent().getBooleanExtra(INTENT_IS_SCHOOL, false)) {
            h5_update = SCHOOL_UPDATE;
            h5_version = SCHOOL_VERSION;
        } else {
            h5_update = PAGE_UPDATE;
            h5_version = PAGE_VERSION;
        }
        // The audio manager and the pay receiver are set up before the version request, so
        // handlers registered later find them ready.
        initAudioManager();
        initBroadcast();
        if (!AppUtils.isEmptyOrNull(h5_update)) {
            // Example: stored version 1.2 and response 1.3 sets isNeedClearCache and stores 1.3,
            // while an identical response leaves the cache alone. Success and failure both post
            // MESSAGE_REGISTER_HANDLER, so the page loads either way.
            ApiClient.get(h5_update, new MainLooperHandler() {
                @Override
                public void onSuccess(String response) {
                    SharedPreferences sharedPreferences = getSharedPreferences("", MODE_PRIVATE);
                    if (!sharedPreferences.getString(h5_version, "").equals(response)) {
                        isNeedClearCache = true;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(h5_version, response);
                        // commit writes synchronously, so the new version is stored before the
                        // handler message is sent.
                        editor.commit();
                    }
                    mHandler.sendEmptyMessage(MESSAGE_REGISTER_HANDLER);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    mHandler.sendEmptyMessage(MESSAGE_REGISTER_HANDLER);
                }
            });
        } else {
            mHandler.sendEmptyMessage(MESSAGE_REGISTER_HANDLER);
        }
    }

    /**
     * 初始化所有的控件和基本配置
     */
    private void initView() {
        // Builds the layout and the WebView settings only. Handlers and the URL are added later by
        // registerHandler, once the version check has finished.
        setContentView(R.layout.activity_js_webview);
        tvLoading = findViewById(R.id.tvLoading);
        // The loading label stays visible until the page reaches 100 percent in onProgressChanged.
        tvLoading.setVisibility(View.VISIBLE);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleBar.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog reads menuItems and the share fields at the moment of the tap, so
                // changes made by the page's menu handlers show on the next open. The first
                // listener reloads the page; the second does nothing.
                DialogUtils.showShareDialog(JSWebViewActivity.this, menuItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        webView.reload();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setWechatInfo(shareTitle, shareDesc, shareUrl, shareImage);
            }
        });
        webView = findViewById(R.id.webView);
        // DOM storage and file access, including from file URLs, are enabled here, before any page
        // loads.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
    }

    /**
     * 注册供 H5 调用的桥接方法并加载页面
     */
    private void registerHandler() {
        // Clearing the cache must come before the loadUrl call at the end of this method, so the
        // new page version is fetched instead of served from cache.
        if (isNeedClearCache) {
            webView.clearCache(true);
        }
        // Appends a marker to the default user agent. This method runs once per onCreate, so the
        // suffix is added only once.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "yyt/android");
        // config marks the page as one that uses this bridge (isSelfUrl) and answers by sending a
        // ready event rather than through its callback.
        webView.registerHandler("config", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                isSelfUrl = true;
                webView.callHandler("ready", "{}", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                    }
                });
            }
        });

        // Echoes the page's request JSON with result success and a data.user object filled from
        // UserInfo fields. The baby fields are added only when a selected entry exists. Malformed
        // request JSON produces no reply.
        webView.registerHandler("login", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    UserInfo INSTANCE = UserInfo.getInstance();
                    JSONObject ret = new JSONObject(data);
                    ret.put("result", "success");
                    JSONObject tmp = new JSONObject();
                    JSONObject user = new JSONObject();
                    user.put("token", INSTANCE.nickname);
                    user.put("user_id", INSTANCE.userId);
                    user.put("user_icon", INSTANCE.phone);
                    user.put("pregnant_status", INSTANCE.sortOrder);
                    user.put("real_name", INSTANCE.avatar);
                    user.put("user_phone", INSTANCE.sessionKey);
                    user.put("pregnant_day", INSTANCE.status);
                    if (INSTANCE.findSelected() != null) {
                        user.put("baby_birthedday", INSTANCE.findSelected().birthedDays);
                        user.put("baby_birthday", INSTANCE.findSelected().birthday);
                    }
                    user.put("last_menstrualdate", INSTANCE.expireTime);
                    tmp.put("user", user);
                    ret.put("data", tmp);
                    callBackFunction.onCallBack(ret.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The share handlers only store fields and send nothing back. The timeline variant leaves
        // shareDesc as it was.
        webView.registerHandler("updateAppMessageShareData", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject param = new LenientJsonObject(data);
                    shareTitle = param.optString("title");
                    shareDesc = param.optString("desc");
                    shareImage = param.optString("imgUrl");
                    shareUrl = param.optString("link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        webView.registerHandler("updateTimelineShareData", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject param = new LenientJsonObject(data);
                    shareTitle = param.optString("title");
                    shareImage = param.optString("imgUrl");
                    shareUrl = param.optString("link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Replies with the app version name under data.version. On a JSON error it still sends
        // whatever was built so far.
        webView.registerHandler("getVersion", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("result", "success");
                    JSONObject tmp = new JSONObject();
                    tmp.put("version", AppUtils.getVersionName(JSWebViewActivity.this));
                    ret.put("data", tmp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callBackFunction.onCallBack(ret.toString());
            }
        });

        // Never calls its callback, so the page gets no reply.
        webView.registerHandler("checkJsApi", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {

            }
        });

        // Stores the callback, then starts the Alipay task with the alipay_body string. The answer
        // arrives later through MESSAGE_ALI_PAY.
        webView.registerHandler("chooseNativeAliPay", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                alipayCallback = callBackFunction;
                try {
                    JSONObject payParam = new LenientJsonObject(data);
                    alipay(payParam.optString("alipay_body"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Stores the callback for PayReceiver and sends the request to WeChat. A reply reaches the
        // page only when an ACTION_PAY broadcast comes in.
        webView.registerHandler("chooseWXPay", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                wechatCallback = callBackFunction;
                try {
                    JSONObject payParam = new LenientJsonObject(data);
                    wechatPay(payParam);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The callback goes into the shared mCallbackFunction, so onRequestPermissionsResult can
        // retry getLocation with it.
        webView.registerHandler("getLocation", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                mCallbackFunction = callBackFunction;
                getLocation(mCallbackFunction);
            }
        });

        webView.registerHandler("closeWindow", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                finish();
            }
        });

        // Maps page names to MainActivity tab indexes (index 0, careIndex 1, myCenter 2) and
        // finishes this screen. bloodIndex opens the blood sugar screen when the user is logged
        // in; otherwise it opens login, and onActivityResult resumes. Unknown names are ignored.
        webView.registerHandler("toPage", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(data);
                    String page = jsonObject.optString("page");
                    Intent intent = new Intent();
                    if (page.equals("index")) {
                        intent.putExtra("intent_check_page", 0);
                        launch(JSWebViewActivity.this, intent, MainActivity.class);
                        finish();
                    } else if (page.equals("myCenter")) {
                        intent.putExtra("intent_check_page", 2);
                        launch(JSWebViewActivity.this, intent, MainActivity.class);
                        finish();
                    } else if (page.equals("careIndex")) {
                        intent.putExtra("intent_check_page", 1);
                        launch(JSWebViewActivity.this, intent, MainActivity.class);
                        finish();
                    } else if (page.equals("bloodIndex")) {
                        if (UserInfo.isLoggedIn()) {
                            launch(JSWebViewActivity.this, BloodSugarActivity.class);
                        } else {
                            LoginActivity.launch(JSWebViewActivity.this, REQUEST_CODE_BLOOD_SUGAR);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Builds a navigation page address with the destination longitude, then latitude, then
        // name, and opens it in WebViewActivity. The values are inserted as given, without
        // encoding.
        webView.registerHandler("openLocation", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(data);
                    WebViewActivity.launch(JSWebViewActivity.this, "",
                            "https://m.amap.com/navi/?dest=" + jsonObject.optString("longitude")
                                    + "," + jsonObject.optString("latitude") + "&destName="
                                    + jsonObject.optString("name") + "&hideRouteIcon=1&key=YOUR_AMAP_KEY", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Saves the callback before the permission check, so the permission branch can later
        // launch CaptureActivity or reply fail.
        webView.registerHandler("scanQRCode", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                scanQRCodeCallback = callBackFunction;
                if (!AppUtils.checkOrRequestPermissions(JSWebViewActivity.this, new String[]{}, PERMISSION_CODE_CAMERA_FOR_SCAN)) {
                    return;
                }
                Intent intent = new Intent(JSWebViewActivity.this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SCAN);
            }
        });

        // Starting and stopping a recording send nothing on the callback. The page learns the file
        // path from the onVoiceRecordEnd event that stopRecord sends.
        webView.registerHandler("startRecord", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                startRecord();
            }
        });

        webView.registerHandler("stopRecord", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                stopRecord();
            }
        });

        // Takes a localId path. If it is the same id as before, the player only starts, which
        // resumes after pauseVoice. A new id stops the player, resets it, sets the source and
        // prepares synchronously before starting. On completion the page gets onVoicePlayEnd
        // carrying the recorder's current file path.
        webView.registerHandler("playVoice", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(data);
                    if (voicePlayer == null) {
                        voicePlayer = new MediaPlayer();
                        voicePlayer.setLooping(false);
                        voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("localId", mAudioManager.filePath);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                webView.callHandler("onVoicePlayEnd", jsonObject.toString(), new CallBackFunction() {
                                    @Override
                                    public void onCallBack(String data) {
                                    }
                                });
                            }
                        });
                    }
                    String id = jsonObject.optString("localId");
                    if (!curVoiceId.equals(id)) {
                        if (voicePlayer.isPlaying()) {
                            voicePlayer.stop();
                        }
                        curVoiceId = id;
                        voicePlayer.reset();
                        voicePlayer.setDataSource(id);
                        voicePlayer.prepare();
                    }
                    voicePlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Pauses without clearing curVoiceId, so the next playVoice with the same id continues
        // from the pause point.
        webView.registerHandler("pauseVoice", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                if (voicePlayer != null && voicePlayer.isPlaying()) {
                    voicePlayer.pause();
                }
            }
        });

        // Clears curVoiceId, so a later play of the same clip prepares it again, and sends
        // onVoiceRecordEnd with the latest recording path.
        webView.registerHandler("stopVoice", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                curVoiceId = "";
                if (voicePlayer != null && voicePlayer.isPlaying()) {
                    voicePlayer.stop();
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("localId", mAudioManager.filePath);
                    webView.callHandler("onVoiceRecordEnd", jsonObject.toString(), new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                        }
                    });
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });

        // Accepts only paths inside the recorder directory, because uploadFile deletes the file
        // afterwards.
        webView.registerHandler("uploadVoice", new BridgeHandler() {

            @Override
            public void handler(String data, final CallBackFunction callBackFunction) {
                try {
                    // Without the permission, the handler returns with no reply to the page.
                    if (!AppUtils.checkOrRequestPermissions(JSWebViewActivity.this, new String[]{}, PERMISSION_CODE_STORAGE)) {
                        return;
                    }
                    JSONObject jsonObject = new LenientJsonObject(data);
                    String savePath = jsonObject.optString("localId");
                    // Only this screen's recordings, kept in its voice folder, are uploaded and then deleted.
                    if (!new File(savePath).getCanonicalPath().startsWith(new File(mAudioManager.dirPath).getCanonicalPath() + File.separator)) {
                        // Both sides are canonicalized and the directory gets a trailing
                        // separator. With directory /c: /c/123 passes; /c/../x becomes /x and
                        // fails; /c2/x and /c itself fail. A rejected path returns with no reply.
                        return;
                    }
                    uploadFile(savePath, callBackFunction);

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Delegates to downloadFile, which answers with the saved local path.
        webView.registerHandler("downloadVoice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(data);
                    downloadFile(jsonObject.optString("url"), callBackFunction);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Each call starts from the default four slots and blanks every slot named in menuList, so
        // hides do not add up across calls. Example: ["menuItem:refresh"] gives {"", "", "",
        // "menuItem:floating"}. The right title-bar button is shown afterwards.
        webView.registerHandler("hideMenuItems", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    menuItems = new String[]{"", "", "menuItem:refresh", "menuItem:floating"};
                    JSONObject jsonObject = new LenientJsonObject(data);
                    JSONArray menuList = jsonObject.optJSONArray("menuList");
                    for (int i = 0; i < menuList.length(); i++) {
                        String item = menuList.optString(i);
                        for (int j = 0; j < menuItems.length; j++) {
                            if (menuItems[j].equals(item)) {
                                menuItems[j] = "";
                            }
                        }
                    }
                    titleBar.setRightVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Starts from four empty slots and fills them in menuList order, each item taking the
        // first empty slot. Example: [a, b] gives {a, b, "", ""}. A fifth item finds no empty slot
        // and is dropped.
        webView.registerHandler("showMenuItems", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    menuItems = new String[]{"", "", "", ""};
                    JSONObject jsonObject = new LenientJsonObject(data);
                    JSONArray menuList = jsonObject.optJSONArray("menuList");
                    for (int i = 0; i < menuList.length(); i++) {
                        String item = menuList.optString(i);
                        for (int j = 0; j < menuItems.length; j++) {
                            if (menuItems[j].equals("")) {
                                menuItems[j] = item;
                                break;
                            }
                        }
                    }
                    titleBar.setRightVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Fills the two share slots only when the page has set a share title; refresh and floating
        // are always filled.
        webView.registerHandler("showAllNonBaseMenuItem", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                menuItems = new String[]{AppUtils.isEmptyOrNull(shareTitle) ? "" : "menuItem:share:appMessage",
                        AppUtils.isEmptyOrNull(shareTitle) ? "" : "menuItem:share:timeline",
                        "menuItem:refresh",
                        "menuItem:floating"};
                titleBar.setRightVisibility(View.VISIBLE);
            }
        });

        // Hides the right title-bar button without changing menuItems.
        webView.registerHandler("hideAllNonBaseMenuItem", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                titleBar.setRightVisibility(View.GONE);
            }
        });

        // The album takes priority when requested: the picker opens limited to count, and includes
        // its camera entry if camera was also asked for. Camera alone goes through the permission
        // check to goCamera. Results return through REQUEST_SELECT_IMAGES_CODE or
        // REQUEST_CODE_CAMERA to mCallbackFunction.
        webView.registerHandler("chooseImage", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                mCallbackFunction = callBackFunction;
                try {
                    JSONObject jsonObject = new LenientJsonObject(data);
                    JSONArray sizeType = jsonObject.optJSONArray("sizeType");
                    JSONArray sourceType = jsonObject.optJSONArray("sourceType");
                    boolean hasAlum = false;
                    boolean hasCamera = false;
                    for (int i = 0; i < sourceType.length(); i++) {
                        if (sourceType.optString(i).equals("album")) {
                            hasAlum = true;
                        } else if (sourceType.optString(i).equals("camera")) {
                            hasCamera = true;
                        }
                    }
                    if (hasAlum) {

                        ImagePickerBuilder.getInstance()
                                .setTitle("")
                                .setShowCamera(hasCamera, false)
                                .setShowImage(true)
                                .setShowVideo(false)
                                .filterGif()
                                .setMaxCount(jsonObject.optInt("count"))
                                .enableMultiSelect()
                                .setAlbumConfig(new AlbumConfig())
                                .start(JSWebViewActivity.this, REQUEST_SELECT_IMAGES_CODE);
                    } else if (hasCamera) {
                        if (AppUtils.checkOrRequestPermissions(JSWebViewActivity.this, new String[]{}, PERMISSION_CODE_CAMERA_FOR_IMAGE)) {
                            goCamera();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens ImageActivity on urls at the index of the entry equal to current. The last match
        // wins, and the index is 0 when none match. Example: urls [a, b, c] with current b gives
        // index 1.
        webView.registerHandler("previewImage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(data);
                    JSONArray jsonArray = jsonObject.optJSONArray("urls");
                    ArrayList<ImageItem> list = new ArrayList<>();
                    int currentIndex = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ImageItem imageItem = new ImageItem();
                        imageItem.path = jsonArray.optString(i);
                        list.add(imageItem);
                        if (imageItem.path.equals(jsonObject.optString("current"))) {
                            currentIndex = i;
                        }
                    }
                    ImageActivity.launch(JSWebViewActivity.this, list, currentIndex);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // localId is a URI as returned by chooseImage. It is resolved to a file path, rotated and
        // compressed, and the resulting file is uploaded and then deleted by uploadFile.
        webView.registerHandler("uploadImage", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction callBackFunction) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(data);
                    Uri uri = Uri.parse(jsonObject.optString("localId"));
                    String path = AppUtils.rotateAndCompressImage(AppUtils.getFilePathFromUri(JSWebViewActivity.this, uri));
                    uploadFile(path, callBackFunction);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        webView.registerHandler("downloadImage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(data);
                    downloadFile(jsonObject.optString("url"), callBackFunction);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The navigation bar handlers show, hide or retitle the TitleBar; none of them reply to
        // the page.
        webView.registerHandler("showNavigationBar", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                titleBar.setVisibility(View.VISIBLE);
            }
        });
        webView.registerHandler("hideNavigationBar", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                titleBar.setVisibility(View.GONE);
            }
        });
        webView.registerHandler("navigationBarInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(data);
                    titleBar.setTitleText(jsonObject.optString("title"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Replies with a fresh request id under data.key.
        webView.registerHandler("handshake", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject ret = new JSONObject();
                    JSONObject tmp = new JSONObject();
                    ret.put("result", "success");
                    tmp.put("key", AppUtils.createRequestId());
                    ret.put("data", tmp);
                    callBackFunction.onCallBack(ret.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Bridge messages without a registered handler go to DefaultHandler.
        webView.setDefaultHandler(new DefaultHandler());
        webView.setWebChromeClient(new WebChromeClient() {

            public boolean isFirst = true;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 percent the loading label is hidden. isFirst is never changed, so every
                // complete load hides it again.
                if (newProgress == 100) {
                    if (isFirst) {
                        tvLoading.setVisibility(View.GONE);
                    }
                }
            }

            // Returning true takes ownership of filePathCallback, which must later receive a value
            // from onActivityResult or clearUploadMessage.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mUploadCallBackAboveL = filePathCallback;
                showFileChooser();
                return true;
            }

            // Single-Uri variant. Its callback is released only by clearUploadMessage, because the
            // chooser result path hands a chosen Uri only to mUploadCallBackAboveL.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mUploadCallBack = valueCallback;
                showFileChooser();
            }
        });
        webView.setWebViewClient(new BridgeWebViewClient(webView) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("")) {
                    String target = url.substring(url.lastIndexOf(""));
                    AppUtils.handleUrl(JSWebViewActivity.this, target);
                    return true;
                } else if (url.contains("")) {
                    String s = url.substring(url.lastIndexOf(""));
                    AppUtils.handleUrl(JSWebViewActivity.this, s);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // On any SSL error the load is cancelled rather than continued.
                sslErrorHandler.cancel();
            }
        });
        // Mixed content mode is set after the clients and before loadUrl, so it applies to the
        // first page.
        webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.loadUrl(url);
    }

    /**
     * Serves the WebView file input: the picker shows videos and the camera, not images, and
     * allows one item. Without the permission it returns, and the permission branch later reopens
     * it or clears the upload callbacks with null.
     */
    private void showFileChooser() {
        if (!AppUtils.checkOrRequestPermissions(JSWebViewActivity.this, new String[]{}, PERMISSION_CODE_CHOOSE_FILE)) {
            return;
        }
        ImagePickerBuilder.getInstance()
                .setTitle("")
                .setShowCamera(true, true)
                .setShowImage(false)
                .setShowVideo(true)
                .filterGif()
                .setMaxCount(1)
                .enableMultiSelect()
                .setAlbumConfig(new AlbumConfig())
                .start(JSWebViewActivity.this, REQUEST_CODE_FILE_CHOOSER);
    }

    /**
     * param is filled once per call. A failure falls through to a single reply after the try
     * block, while success replies and returns early, so the callback is never called twice.
     * Example reply: result success, with data holding latitude and longitude.
     */
    private void getLocation(final CallBackFunction callBack) {
        final JSONObject param = new JSONObject();
        // When the check fails, the method returns here; onRequestPermissionsResult then calls
        // getLocation again with mCallbackFunction or replies fail.
        if (!AppUtils.checkOrRequestPermissions(this, new String[]{}, PERMISSION_CODE_LOCATION)) {
            return;
        }
        AppUtils.startLocation(getApplicationContext(), new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                try {
                    if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
                        param.put("result", "fail");
                        param.put("msg", "");
                    } else {
                        param.put("result", "success");
                        JSONObject data = new JSONObject();
                        data.put("latitude", aMapLocation.getLatitude());
                        data.put("longitude", aMapLocation.getLongitude());
                        param.put("data", data);
                        callBack.onCallBack(param.toString());
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callBack.onCallBack(param.toString());
            }
        });
    }

    /**
     * Every branch ignores non-OK results except the file chooser branch, which must always answer
     * the WebView callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BLOOD_SUGAR) {
            if (resultCode == RESULT_OK) {
                if (UserInfo.isLoggedIn()) {
                    AppUtils.initPush(this);
                    // After a successful login started from the bloodIndex page, push is
                    // initialized and the blood sugar screen opens.
                    launch(JSWebViewActivity.this, BloodSugarActivity.class, false);
                }
            }
        } else if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("result", "success");
                    JSONObject tmp = new JSONObject();
                    // The scanner returns its text in intent_scan_result_string, which is sent to
                    // the page as data.result.
                    tmp.put("result", data.getStringExtra("intent_scan_result_string"));
                    ret.put("data", tmp);
                    scanQRCodeCallback.onCallBack(ret.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_SELECT_IMAGES_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("result", "success");
                    JSONObject tmp = new JSONObject();
                    JSONArray array = new JSONArray();
                    // Each selected path becomes a file URI string in data.localIds; uploadImage
                    // later turns these back into file paths.
                    for (String path : data.getStringArrayListExtra("selectItems")) {
                        array.put(Uri.fromFile(new File(path)));
                    }
                    tmp.put("localIds", array);
                    ret.put("data", tmp);
                    mCallbackFunction.onCallBack(ret.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("result", "success");
                    JSONObject tmp = new JSONObject();
                    // Reports the capture file as a file URI, whichever URI form goCamera handed
                    // to the camera.
                    tmp.put("localIds", new JSONArray().put(Uri.fromFile(tempImage)));
                    ret.put("data", tmp);
                    mCallbackFunction.onCallBack(ret.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            // Only the first selected item is used. With an OK result and a path, the newer
            // callback gets a one-element array. Otherwise both callbacks get null through
            // clearUploadMessage, which releases the WebView chooser.
            Uri path = null;
            if (resultCode == RESULT_OK) {
                List<String> list = data.getStringArrayListExtra("selectItems");
                if (list != null && list.size() > 0) {
                    path = Uri.fromFile(new File(list.get(0)));
                }
            }
            if (mUploadCallBackAboveL == null) {
                clearUploadMessage();
                return;
            }
            if (path != null) {
                mUploadCallBackAboveL.onReceiveValue(new Uri[]{path});
                mUploadCallBackAboveL = null;
                return;
            }

            clearUploadMessage();
        }
    }

    /**
     * Delivers null to whichever chooser callback is pending and drops it, meaning nothing was
     * chosen. With none pending it does nothing.
     */
    private void clearUploadMessage() {
        if (mUploadCallBackAboveL != null) {
            mUploadCallBackAboveL.onReceiveValue(null);
            mUploadCallBackAboveL = null;
        }
        if (mUploadCallBack != null) {
            mUploadCallBack.onReceiveValue(null);
            mUploadCallBack = null;
        }
    }


    /**
     * payV2 blocks, so it runs on a new thread. Its result map is posted to mHandler, which
     * answers the page on the main thread.
     */
    private void alipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(JSWebViewActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = MESSAGE_ALI_PAY;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Copies the page's partnerId, prepayId, package, nonceStr, timeStamp and sign into a PayReq
     * and sends it. The result comes back through an ACTION_PAY broadcast.
     */
    private void wechatPay(JSONObject jsonObject) {
        PayReq request = new PayReq();
        request.appId = "";
        request.partnerId = jsonObject.optString("partnerId");
        request.prepayId = jsonObject.optString("prepayId");
        request.packageValue = jsonObject.optString("package");
        request.nonceStr = jsonObject.optString("nonceStr");
        request.timeStamp = jsonObject.optString("timeStamp");
        request.sign = jsonObject.optString("sign");
        msgApi.sendReq(request);
    }

    /**
     * An empty url returns with no reply. The extension is everything after the last dot: a url
     * ending in voice.amr gives amr. With no dot, lastIndexOf returns -1 and the whole url is
     * used.
     */
    private void downloadFile(String url, final CallBackFunction callBackFunction) {
        if (AppUtils.isEmptyOrNull(url)) {
            return;
        }
        DownloadUtils utils = new DownloadUtils(this, 0, url, url.substring(url.lastIndexOf(".") + 1));
        final JSONObject param = new JSONObject();
        utils.startDownload(new DownloadUtils.DownloadListener() {
            @Override
            public void onStart(long id) {

            }

            // Finished and onExist both reply success with the local path, so an already
            // downloaded file is answered like a new one.
            @Override
            public void Finished(long id, String destinationPath) {
                try {
                    param.put("result", "success");
                    JSONObject data = new JSONObject();
                    data.put("localId", destinationPath);
                    param.put("data", data);
                    callBackFunction.onCallBack(param.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onProgress(long id, int progress) {

            }

            // Cancellation replies fail with an empty message.
            @Override
            public void Canceled(long id) {
                try {
                    param.put("result", "fail");
                    param.put("msg", "");
                    callBackFunction.onCallBack(param.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onExist(long id, String destinationPath) {
                try {
                    param.put("result", "success");
                    JSONObject data = new JSONObject();
                    data.put("localId", destinationPath);
                    param.put("data", data);
                    callBackFunction.onCallBack(param.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps the server reply to the page format. success true gives data.url from the server's data
     * field. success false gives the server's msg, or the time-out text when msg is empty.
     * Unparsable JSON also gives the time-out text.
     */
    private void uploadFile(final String path, final CallBackFunction callBackFunction) {
        ApiClient.uploadFile(ApiUrls.fileUploadUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject ret = new LenientJsonObject(response);
                    if (ret.optBoolean("success")) {
                        jsonObject.put("result", "success");
                        JSONObject data = new JSONObject();
                        data.put("url", ret.optString("data"));
                        jsonObject.put("data", data);
                    } else {
                        jsonObject.put("result", "fail");
                        if (!TextUtils.isEmpty(ret.optString("msg"))) {
                            jsonObject.put("msg", ret.optString("msg"));
                        } else {
                            jsonObject.put("msg", getString(R.string.time_out));
                        }
                    }
                } catch (JSONException e) {
                    try {
                        jsonObject.put("result", "fail");
                        jsonObject.put("msg", getString(R.string.time_out));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    // finally sends the reply through MESSAGE_UPLOAD_FILE and deletes the file at
                    // path, even when building the JSON failed.
                    Message msg = new Message();
                    msg.what = MESSAGE_UPLOAD_FILE;
                    msg.obj = callBackFunction;
                    Bundle bundle = new Bundle();
                    bundle.putString("json", jsonObject.toString());
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                    File file = new File(path);
                    file.delete();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A network failure answers fail with the time-out text and also deletes the file;
                // any error here is swallowed.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result", "fail");
                    jsonObject.put("msg", getString(R.string.time_out));
                    Message msg = new Message();
                    msg.what = MESSAGE_UPLOAD_FILE;
                    msg.obj = callBackFunction;
                    Bundle bundle = new Bundle();
                    bundle.putString("json", jsonObject.toString());
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                    File file = new File(path);
                    file.delete();
                } catch (Exception e) {
                }
            }
        }, path);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result must be granted. An empty grantResults array leaves permissionGet true.
        boolean permissionGet = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                permissionGet = false;
            }
        }
        if (requestCode == PERMISSION_CODE_LOCATION) {
            if (permissionGet) {
                getLocation(mCallbackFunction);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result", "fail");
                    jsonObject.put("msg", "");
                    mCallbackFunction.onCallBack(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == PERMISSION_CODE_CAMERA_FOR_SCAN) {
            if (permissionGet) {
                Intent intent = new Intent(JSWebViewActivity.this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SCAN);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result", "fail");
                    jsonObject.put("msg", "");
                    scanQRCodeCallback.onCallBack(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == PERMISSION_CODE_CAMERA_FOR_IMAGE) {
            // When camera permission for chooseImage is denied, no reply is sent.
            if (permissionGet) {
                goCamera();
            }
        } else if (requestCode == PERMISSION_CODE_CHOOSE_FILE) {
            // When granted, the file chooser is reopened; when denied, the WebView callbacks are
            // released with null.
            if (permissionGet) {
                showFileChooser();
            } else {
                clearUploadMessage();
            }
        }
    }

    private void goCamera() {
        // The file is named by timestamp in the cache directory. tempImage is read again when
        // REQUEST_CODE_CAMERA returns.
        tempImage = new File(StoragePaths.cacheDir, System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoURI = null;
        // From API 24, passing a file URI to another app throws FileUriExposedException, so a
        // FileProvider content URI is used there; older versions pass the file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoURI = FileProvider.getUriForFile(this,
                    ImagePickerProvider.getAuthority(this), tempImage);
        } else {
            photoURI = Uri.fromFile(tempImage);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                photoURI);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * Double-checked locking creates one AudioRecorderManager shared by every instance of this
     * screen. The listeners are reassigned on each creation, so the newest screen receives the
     * updates.
     */
    private void initAudioManager() {
        String dir = StoragePaths.cacheDir;
        if (AudioRecorderManager.instance == null) {
            synchronized (AudioRecorderManager.class) {
                if (AudioRecorderManager.instance == null) {
                    AudioRecorderManager.instance = new AudioRecorderManager(dir);
                }
            }
        }
        mAudioManager = AudioRecorderManager.instance;
        mAudioManager.wellPreparedListener = new AudioRecorderManager.WellPreparedListener() {

            @Override
            public void wellPrepared() {
            }
        };
        mAudioManager.updateListener = new AudioRecorderManager.UpdateListener() {

            @Override
            public void onUpdate(double volume, long time) {
                // 录音超过一分钟自动停止
                if (time > 60L * 1000) {
                    // time is in milliseconds: 60001 stops the recording, while 60000 does not.
                    stopRecord();
                }
            }
        };
    }

    /**
     * Returns early without the permission or while already recording, so only one recorder is
     * started at a time. Each clip is named by the current millisecond inside dirPath, the same
     * folder uploadVoice accepts.
     */
    private void startRecord() {
        if (!AppUtils.checkOrRequestPermissions(this, new String[]{}, PERMISSION_CODE_RECORD_AUDIO)) {
            return;
        }
        if (mAudioManager.isRecording) {
            return;
        }
        try {
            File dir = new File(mAudioManager.dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String fileName = System.currentTimeMillis() + "";
            File file = new File(dir, fileName);
            mAudioManager.recorder = new MediaRecorder();
            // filePath is set before recording starts; stopRecord and the voice events report it
            // as localId.
            mAudioManager.filePath = file.getAbsolutePath();
            mAudioManager.recorder.setOutputFile(file.getAbsolutePath());
            mAudioManager.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mAudioManager.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mAudioManager.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mAudioManager.recorder.prepare();
            mAudioManager.recorder.start();
            mAudioManager.isRecording = true;
            mAudioManager.startTime = System.currentTimeMillis();
            mAudioManager.startVolumeUpdates();
            AudioRecorderManager.WellPreparedListener listener = mAudioManager.wellPreparedListener;
            if (listener != null) {
                listener.wellPrepared();
            }
        } catch (IllegalStateException e) {
            // A failing prepare or start is only logged. isRecording stays false, so stopRecord
            // ignores the aborted attempt.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears isRecording first, so a second call (for example from the one-minute limit) returns
     * early. It then releases the recorder and sends onVoiceRecordEnd with the clip path.
     */
    private void stopRecord() {
        if (!mAudioManager.isRecording) {
            return;
        }
        mAudioManager.isRecording = false;
        mAudioManager.recorder.stop();
        mAudioManager.recorder.release();
        mAudioManager.recorder = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("localId", mAudioManager.filePath);
            webView.callHandler("onVoiceRecordEnd", jsonObject.toString(), new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Registered here from onCreate and unregistered in onDestroy.
     */
    private void initBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PAY);
        payReceiver = new PayReceiver();
        registerReceiver(payReceiver, intentFilter);
    }

    public class PayReceiver extends BroadcastReceiver {

        private PayReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a true INTENT_PAY_RESULT answers wechatCallback, but becomActive is sent for
            // every broadcast received.
            if (intent.getAction().equals(ACTION_PAY)) {
                boolean result = intent.getBooleanExtra(INTENT_PAY_RESULT, false);
                if (result) {
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("result", "success");

                        wechatCallback.onCallBack(ret.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            webView.callHandler("becomActive", "{}", new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Falls back to the default behaviour when no page has loaded yet.
        if (webView == null || webView.getUrl() == null) {
            super.onBackPressed();
            return;
        }
        // For a page that has called config, back goes to the page as pageBack in the first
        // branch, or through WebView history in the second. Otherwise the activity handles back.
        if (webView.getUrl().contains("") || webView.getUrl().contains("yunyutong")) {
            if (isSelfUrl) {
                webView.callHandler("pageBack", "{}", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                    }
                });
            } else {
                super.onBackPressed();
            }
        } else {
            if (isSelfUrl) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Stops and releases the player and unregisters the pay receiver before the base class
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (voicePlayer != null) {
            if (voicePlayer.isPlaying()) {
                voicePlayer.stop();
            }
            voicePlayer.release();
        }
        if (payReceiver != null) {
            unregisterReceiver(payReceiver);
        }
        super.onDestroy();
    }
}

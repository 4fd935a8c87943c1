/*
 * Home screen of the user app, built as a fragment with three jobs. First, notifyHeader loads the
 * user's stage from the server into the UserInfo singleton, and createHeaderView then draws one of
 * three boards: preparing, pregnancy (a 280-day pager) or born baby (a growth timeline). Second,
 * it lists up to three fetal-monitor reports, with offline ones first, and shows the rental
 * service panel that requestServiceInfo fills. Third, it pairs a hospital monitor: location/GPS
 * checks, a QR scan, a server check, enabling Bluetooth, classic discovery, a BLE scan with a
 * 20-second timeout, and finally MonitorActivity. hospitalReportModel, serviceModel and the search
 * flags are shared across these callbacks; the Bluetooth receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.dornezo.yunyutong.user.ui.guard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.zxing.client.android.CaptureActivity;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.HelpDetailActivity;
import com.dornezo.yunyutong.user.ui.account.MessageActivity;
import com.dornezo.yunyutong.user.ui.account.StateActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.countfetal.CountFetalActivity;
import com.dornezo.yunyutong.user.ui.dashboard.DashboardActivity;
import com.dornezo.yunyutong.user.ui.dashboard.DashboardFragment;
import com.dornezo.yunyutong.user.ui.dashboard.Help2Activity;
import com.dornezo.yunyutong.user.ui.dashboard.MonitorActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.LeaseInfoActivity;
import com.dornezo.yunyutong.user.ui.guardservice.RenewActivity;
import com.dornezo.yunyutong.user.ui.order.guard.OrderActivity;
import com.dornezo.yunyutong.user.ui.report.GuardRecordActivity;
import com.dornezo.yunyutong.user.ui.report.HospitalInterpretActivity;
import com.dornezo.yunyutong.user.ui.report.PlayReportActivity;
import com.dornezo.yunyutong.user.ui.report.ReportAdapter;
import com.dornezo.yunyutong.user.ui.report.RequestInterpretActivity;
import com.dornezo.yunyutong.user.ui.setting.SettingActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.CustomHeightViewPager;
import com.dornezo.yunyutong.user.widget.ExScrollView;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.dornezo.yunyutong.user.ui.MainActivity;

import api.ApiUrls;
import app.db.ReportDao;
import app.db.UserDao;
import app.model.BabyGrowthInfo;
import app.model.DetailRecord;
import app.model.ItemAdapter;
import app.model.Listing;
import app.model.ScheduleItem;
import app.model.Summary;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.BabyInfo;
import app.user.UserInfo;

import util.DateUtils;
import util.Prefs;
import util.SpanUtils;
import util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用的首页
 */
public class GuardFragment extends BaseFragment {
    /**
     * Used when the baby avatar is tapped; once onRequestPermissionsResult sees every result
     * granted, it opens the album picker through goAlbum.
     */
    public static final int PERMISSION_CODE_CAMERA = 111;
    /**
     * Used before launching the QR scanner; once granted, onRequestPermissionsResult starts
     * CaptureActivity with REQUEST_CODE_SCAN.
     */
    public static final int PERMISSION_CODE_CAMERA_SCAN = 112;
    /**
     * Result of the album pick; onActivityResult compresses the chosen image and uploads it as the
     * selected baby's icon.
     */
    public static final int REQUEST_CODE_CAMERA = 101;
    /**
     * Returned by RenewActivity launched from goRenew or onRenewClick; onActivityResult then
     * reloads the service panel through requestServiceInfo.
     */
    public static final int REQUEST_CODE_RENEW = 102;
    /**
     * Request codes 103 to 108 each have their own branch in onActivityResult, which decides what
     * is reloaded when the launched screen returns.
     */
    private final int REQUEST_CODE_RECORD_DETAIL = 103;
    private final int REQUEST_CODE_REQUEST_INTERPRET = 104;
    private final int REQUEST_CODE_MESSAGE = 105;
    private final int REQUEST_CODE_SCAN = 106;
    private final int REQUEST_CODE_COMPLETE_INFO = 107;
    private final int REQUEST_CODE_DETECT = 108;
    /**
     * Returning from the location settings or the app-details settings screen retries connect(),
     * but only if GPS or the fine-location permission is now available; otherwise nothing happens.
     */
    private int REQUEST_CODE_LOCATION = 109;
    private int REQUEST_CODE_PERMISSION_SETTING = 110;
    /**
     * Location permission request code used in connect(); a denial answered here leads to an
     * explanatory dialog instead of a retry.
     */
    private int PERMISSION_CODE_LOCATION = 113;
    /**
     * Message codes for the handler below: 1 to 3 drive device search and linking, 4 to 6 show
     * service and scan-result dialogs.
     */
    private final int FIND_SPP_DEVICE = 1;
    private final int FIND_BLE_DEVICE = 2;
    private final int SEARCH_DEVICES = 3;
    private final int MESSAGE_SHOW_START_TIME = 4;
    private final int MESSAGE_SHOW_TIME_OUT = 5;
    private final int MESSAGE_SHOW_SCAN_FINISH = 6;

    /**
     * View references below are looked up once in onCreateView and stay valid because the root
     * view is cached and reused.
     */
    private SimpleDraweeView ivBabyAvatar;
    private RecyclerView rvBabyInfo;
    private TextView tvOrder;
    /**
     * Set by requestPregnantInfo while a day fetch is in flight; onPageSelected reads both flags
     * to postpone a page change until that fetch has ended and succeeded.
     */
    private boolean isLoadingStatus;
    private boolean isLoadSuccess;
    /**
     * The pull-to-refresh container; notifyHeader and requestReport end its refresh animation,
     * with success or failure.
     */
    private RefreshLayout refreshLayout;
    private String serviceExpireTips;
    /**
     * Holds at most three reports, with offline ones first; refreshLayout() toggles the empty tip
     * from its item count.
     */
    private ReportAdapter reportAdapter;
    private ConstraintLayout card;
    private ExScrollView svHome;
    private View viewTitleBg;
    private TextView tvDateLast, tvDateCur, tvDateNext;
    private ImageView ivMessage, ivBack;
    private ViewGroup layoutPrepare, layoutPregnancy, layoutBirth;
    private TextView tvPrepareBabyGrow, tvPrepareTips, tvSwitchState;
    private ConstraintLayout layoutServiceInfo;
    private ConstraintLayout layoutConnectDevice;
    private ImageView ivUnreadTag;
    private CustomHeightViewPager vpPregnancy;
    private ImageView ivBirthTodayLabel;
    private TextView tvCheckTime, tvCheckAlert;
    private TextView tvExpireTips, tvDeviceAction;
    private TextView tvBabyName, tvBirthHeight, tvBirthWeight, tvBirthTip;
    private ImageView ivGuardService;
    /**
     * Cache of per-day pregnancy data, 280 slots indexed by day minus one, filled by notifyHeader
     * and requestPregnantInfo; a null slot makes refreshPregnantText fetch more days.
     */
    private Summary[] listPregnantDays;
    /**
     * 280 page views inflated once and shared with PregnancyPagerAdapter, so slot i always shows
     * day i + 1.
     */
    private View[] listPregnancyView;
    /**
     * 孕周期
     */
    private int curDay;
    /**
     * 出生期
     */
    private int curDayIndex;
    /**
     * Created together with the page views the first time the pregnancy board is shown, and
     * attached to vpPregnancy only then.
     */
    private PregnancyPagerAdapter pregnancyPagerAdapter;
    /**
     * Copy of the clamped pregnancy day from the last header build; requestPregnantInfo uses it
     * with birthCountDown to compute the countdown for days it fetches.
     */
    private int defaultDay;
    /**
     * Whole days from the server's "today" to the expected date, cut toward zero by integer
     * division in notifyHeader.
     */
    private int birthCountDown;
    /**
     * The hospital monitor service being paired, created by checkDevice or
     * requestBeforeHospitalOpenServiceInfo; its code is matched against discovered Bluetooth names
     * and its linkUrl decides whether linkDevice must fetch hospital info first.
     */
    private ScheduleItem hospitalReportModel;
    /**
     * Rebuilt from scratch on each successful service-info response that carries data, then
     * enriched by requestServiceDetail; renew clicks and the handler dialogs dereference it, so
     * those paths expect service info to have loaded.
     */
    DetailRecord serviceModel;
    /**
     * Built alongside serviceModel from the same response; several serviceModel fields are copied
     * from its getters.
     */
    private ScheduleItem reportModel;
    /**
     * Both flags are reset to false at the start of every successful service-info callback, so an
     * empty or rejected answer leaves the user shown as unbound and not open.
     */
    private boolean isOpenService;
    private boolean isBind;
    /**
     * Replaced by the platform configuration text once requestPlatConfig succeeds; shown when an
     * unbound user taps the service banner or renew.
     */
    private String noOpenServiceTips = "";
    private TextView tvNullReportTips, tvMoreReport;
    private TextView tvCountFetal, tvRenew, tvHospitalGuard, tvHelp, tvGuardRecord;
    /**
     * Read only once in onCreateView; since the root view is then cached, setShowBack must be
     * called before the first view creation to have any effect.
     */
    private boolean isShowBack = true;
    private TextView tvServiceStatus, tvAction, tvHospital, tvStartTime, tvRentDays, tvPayMoney;
    private NoScrollRecyclerView rvReport;
    /**
     * Default message shown to offline-payment users whose service has expired; requestPlatConfig
     * replaces it with the server's text.
     */
    private String serviceOfflineExpireTips = "您的胎监租赁服务已到期，请前往租赁医院续费";
    private String serviceOfflineRenewTips = "";
    /**
     * Cached root view; a second onCreateView returns it without inflating again, so listeners and
     * adapters are set up once.
     */
    private View rootView;
    /**
     * Set true when either scan finds the target name; it stops further BLE matches and makes both
     * the discovery-finished fallback and the BLE timeout dialog do nothing.
     */
    private boolean searchSuccess = false;

    /**
     * 是否开始扫描SSP
     */
    private boolean isStartScan = false;
    /**
     * 是否开始扫描低功耗蓝牙
     */
    private boolean isStartBleScan = false;
    /**
     * 是否是医院专用
     */
    private boolean isHospitalSpecialAccount = false;
    /**
     * Date strip with previous/current/next labels, shared by the pregnancy pager and the baby
     * growth timeline; hidden in the preparing stage.
     */
    private ConstraintLayout layoutDate;

    /**
     * 蓝牙适配器
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // 低功耗蓝牙回调函数
    private ScanCallback mLeScanCallback = new ScanCallback() {
        // Scan failures are not handled here; the 20-second MESSAGE_SHOW_SCAN_FINISH timeout
        // posted by startScanLeDevice is what ends an unsuccessful BLE search.
        @Override
        public void onScanFailed(int errorCode) {
        }

        // Batched results go through onBleDevice one by one, exactly like single results.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                BluetoothDevice device = result.getDevice();
                byte[] scanRecord = result.getScanRecord().getBytes();
                onBleDevice(device, scanRecord);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each live result passes its device and raw advertisement bytes to onBleDevice, which
            // does the name matching.
            BluetoothDevice device = result.getDevice();
            byte[] scanRecord = result.getScanRecord().getBytes();
            onBleDevice(device, scanRecord);
        }
    };
    /**
     * Device name lists: startScanSPP clears the first two before each classic scan, and
     * onBleDevice appends to bleDevice.
     */
    private List<String> allDevice = new ArrayList<>();
    private List<String> sppDevice = new ArrayList<>();
    private List<String> bleDevice = new ArrayList<>();

    /**
     * Handles three things: classic discovery hits, the end of discovery (BLE fallback), and
     * adapter state changes that resume a scan deferred by openBT.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A found device is only taken if it has a name equal to hospitalReportModel.code.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 获取蓝牙设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                // Only classic or dual-mode devices are taken here; LE-only devices are left to
                // the BLE scan path.
                int type = device.getType();
                if (type != BluetoothDevice.DEVICE_TYPE_CLASSIC && type != BluetoothDevice.DEVICE_TYPE_DUAL) {
                    return;
                }
                String btName = device.getName();
                if (!TextUtils.isEmpty(btName)) {
                    // A match sets searchSuccess first, so the discovery-finished branch will not
                    // start the BLE fallback, then shows the connecting dialog that linkDevice or
                    // the hospital-info request later cancels.
                    if (hospitalReportModel != null && btName.equals(hospitalReportModel.code)) {
                        searchSuccess = true;
                        DialogUtils.showLoadingDialog(getContext(), R.string.connecting);
                        linkDevice(device, "");
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery ended with no match: the BLE scan is tried next, with its own
                // 20-second timeout.
                if (!searchSuccess) {
                    // 如果没搜到扫描一下蓝牙
                    startScanLeDevice();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    || BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                // 监听蓝牙状态改变
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Both extras come from the same intent and default to -1 when absent: for
                // ACTION_STATE_CHANGED scanMode is -1, so state must be STATE_ON; for
                // ACTION_SCAN_MODE_CHANGED state is -1, so scanMode must be
                // SCAN_MODE_CONNECTABLE_DISCOVERABLE.
                int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                // Fires only while isStartScan is set, which openBT does just before enabling the
                // adapter, so an unrelated Bluetooth change does not start a search.
                if (state != BluetoothAdapter.STATE_OFF && state != BluetoothAdapter.STATE_TURNING_ON
                        && (state == BluetoothAdapter.STATE_ON
                        || scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                        && isStartScan) {
                    // 扫描
                    startScanSPP();
                    // Cleared so later state broadcasts do not start a second discovery.
                    isStartScan = false;
                }
            }
        }
    };

    /**
     * Runs on the looper of the thread that created the fragment; onDestroy removes all pending
     * messages, including the delayed BLE timeout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FIND_SPP_DEVICE: {
                    // Shows the searching dialog, then resets searchSuccess so the receiver and
                    // onBleDevice can match again in this round.
                    DialogUtils.showLoadingDialog(getContext(), R.string.device_search_reload);
                    // 开始经典蓝牙扫描
                    if (mBluetoothAdapter != null) {
                        searchSuccess = false;
                        // startDiscovery is called on a separate thread; found devices and the end
                        // of discovery arrive as broadcasts to the receiver.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothAdapter.startDiscovery();
                            }
                        }).start();
                    }
                    break;
                }
                case SEARCH_DEVICES: {
                    // Sent after the user completes their info (REQUEST_CODE_COMPLETE_INFO); goes
                    // through openBT so a disabled adapter is enabled first.
                    scanDevice();
                    break;
                }
                // obj carries the BluetoothDevice posted by onBleDevice, so linkDevice runs on the
                // handler's thread instead of inside the scan callback.
                case FIND_BLE_DEVICE: {
                    // 连接扫描到的设备
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    linkDevice(device, "");
                    break;
                }
                case MESSAGE_SHOW_START_TIME: {
                    // Shows the service start time taken from serviceModel.updateTime, which
                    // requestServiceInfo fills from service_start_time.
                    DialogUtils.showAlertDialog(getContext()
                            , getString(R.string.start_service_time
                                    , DateUtils.formatDateTime(serviceModel.updateTime, "")));
                    break;
                }
                case MESSAGE_SHOW_TIME_OUT: {
                    // sortIndex holds hospital_pay_method; 0 is online payment, which offers a
                    // Renew button to RenewActivity, while any other value only shows the offline
                    // expiry text with a cancel button.
                    if (serviceModel.sortIndex == 0) {
                        DialogUtils.showBaseDialog(getContext(), getString(R.string.tips)
                                , getString(R.string.service_time_out)
                                , getString(R.string.renew)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RenewActivity.launch((Activity) getContext(), serviceModel, false, 0);
                                        dialog.cancel();
                                    }
                                },
                                getString(R.string.cancel)
                                , GuardDialogClickListener.CANCEL_LISTENER);
                    } else {
                        DialogUtils.showBaseDialog(getContext(), getString(R.string.tips)
                                , getString(R.string.service_time_out_offline)
                                , getString(R.string.cancel)
                                , GuardDialogClickListener.CANCEL_LISTENER);
                    }
                    break;
                }
                case MESSAGE_SHOW_SCAN_FINISH: {
                    // Acts only if no device was matched and the BLE scan is still marked running;
                    // stopScanLeDevice clears isStartBleScan, so a timeout arriving after a
                    // successful link or after onPause does nothing.
                    if (!searchSuccess && isStartBleScan) {
                        stopScanLeDevice();
                        showScanFinishDialog();
                    }
                    break;
                }
            }
        }
    };

    /**
     * 首次初始化
     */
    @Override
    public void firstInit() {
        // Called from onViewCreated; the four requests are independent, and only
        // requestServiceInfo shows a loading dialog here.
        notifyHeader();

        requestReport();

        requestServiceInfo(true, false);

        requestPlatConfig();
    }

    /**
     * 刷新监护服务
     */
    public void requestServiceInfo() {
        // Background refresh: no loading dialog and no alert, so errors stay silent.
        requestServiceInfo(false, false);
    }

    /**
     * 扫描经典蓝牙
     */
    public void startScanSPP() {
        // Clears the name lists before the handler shows the dialog and starts classic discovery.
        allDevice.clear();
        sppDevice.clear();
        handler.sendEmptyMessage(FIND_SPP_DEVICE);
    }

    /**
     * 取消蓝牙扫描
     */
    public void stopScanSPP() {
        // Cancels only while discovery is running; called before linking and on pause so no more
        // ACTION_FOUND broadcasts arrive.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch maps one request code to the data it reloads or to the next step of the
        // pairing flow.
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK && null != data) {
                // 发送图片带服务器
                Uri selectedImage = data.getData();
                // The picked image URI is turned into a file path and compressed into a new file;
                // uploadFile deletes that file when the upload ends.
                uploadFile(AppUtils.getCompressedImageFile(UriUtils.getPathFromUri(getContext(), selectedImage)));
            }
        } else if (requestCode == 21 || requestCode == 32) {
            // Returning from these screens reloads the header.
            notifyHeader();
        } else if (requestCode == 31) {
            if (resultCode == Activity.RESULT_OK) {
                data.getBooleanExtra(SettingActivity.INTENT_LOGOUT, false);
            }
        } else if (requestCode == 22) {
            // The header is reloaded only if a user is logged in.
            if (UserInfo.isLoggedIn()) {
                notifyHeader();
            }
        } else if (requestCode == REQUEST_CODE_RECORD_DETAIL
                || requestCode == REQUEST_CODE_REQUEST_INTERPRET) {
            if (resultCode == Activity.RESULT_OK) {
                requestReport();
            }
        } else if (requestCode == REQUEST_CODE_MESSAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // Message ids the user opened in MessageActivity are marked read on the server,
                // and readMessage then refreshes the badge.
                ArrayList<Integer> listIds = data.getIntegerArrayListExtra(MessageActivity.INTENT_UNREAD_MESSAGE);
                if (listIds != null && listIds.size() > 0) {
                    readMessage(listIds);
                }
            }
        } else if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned QR text is the device code; checkDevice asks the server what to do
                // with it.
                String code = data.getStringExtra("intent_scan_result_string");
                checkDevice(code);
            }
        } else if (requestCode == REQUEST_CODE_COMPLETE_INFO) {
            // Hospital info is fetched quietly while the device search starts at the same time;
            // the search only needs hospitalReportModel.code, which checkDevice already set, and
            // if linkUrl is still empty when the device is found, linkDevice fetches it again and
            // launches from there.
            if (resultCode == Activity.RESULT_OK) {
                requestHospitalOpenServiceInfo(false);
                handler.sendEmptyMessage(SEARCH_DEVICES);
            }
        } else if (requestCode == REQUEST_CODE_DETECT) {
            // The monitor screen may have produced a new report, so the list is reloaded whatever
            // the result code.
            requestReport();
        } else if (requestCode == REQUEST_CODE_RENEW || requestCode == 203) {
            requestServiceInfo();
        } else if (requestCode == REQUEST_CODE_LOCATION) {
            // Back from location settings: the pairing flow restarts only if GPS is now on.
            if (AppUtils.isGpsEnabled(getContext())) {
                connect();
            }
        } else if (requestCode == REQUEST_CODE_PERMISSION_SETTING) {
            if (AppUtils.hasPermissions(getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
                connect();
            }
        }
    }

    /**
     * 初始化
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps every listener, adapter and pager built once; later code
        // may rely on these views existing after the first creation.
        if (rootView != null) {
            return rootView;
        }
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        rootView.findViewById(R.id.statusBar).requestFocus();
        ivUnreadTag = (ImageView) rootView.findViewById(R.id.ivUnreadTag);
        layoutConnectDevice = rootView.findViewById(R.id.layoutConnectDevice);
        tvExpireTips = rootView.findViewById(R.id.tvExpireTips);
        tvDeviceAction = rootView.findViewById(R.id.tvDeviceAction);
        tvServiceStatus = rootView.findViewById(R.id.tvServiceStatus);
        tvAction = rootView.findViewById(R.id.tvAction);
        tvHospital = rootView.findViewById(R.id.tvHospital);
        tvStartTime = rootView.findViewById(R.id.tvStartTime);
        tvRentDays = rootView.findViewById(R.id.tvRentDays);
        tvPayMoney = rootView.findViewById(R.id.tvPayMoney);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        layoutServiceInfo = rootView.findViewById(R.id.layoutServiceInfo);
        tvHelp = rootView.findViewById(R.id.tvHelp);
        tvCountFetal = rootView.findViewById(R.id.tvCountFetal);
        tvOrder = rootView.findViewById(R.id.tvOrder);
        tvRenew = rootView.findViewById(R.id.tvRenew);
        tvHospitalGuard = rootView.findViewById(R.id.tvHospitalGuard);
        rvReport = rootView.findViewById(R.id.rvReport);
        tvNullReportTips = rootView.findViewById(R.id.tvNullReportTips);
        tvMoreReport = rootView.findViewById(R.id.tvMoreReport);
        tvGuardRecord = rootView.findViewById(R.id.tvGuardRecord);
        tvGuardRecord.getPaint().setFakeBoldText(true);
        card = rootView.findViewById(R.id.card);
        svHome = rootView.findViewById(R.id.svHome);
        viewTitleBg = rootView.findViewById(R.id.viewTitleBg);
        tvDateLast = rootView.findViewById(R.id.tvDateLast);
        tvDateCur = rootView.findViewById(R.id.tvDateCur);
        tvDateNext = rootView.findViewById(R.id.tvDateNext);
        ivMessage = rootView.findViewById(R.id.ivMessage);
        ivBack = rootView.findViewById(R.id.ivBack);
        layoutDate = rootView.findViewById(R.id.layoutDate);
        layoutPrepare = rootView.findViewById(R.id.board_prepare);
        tvSwitchState = rootView.findViewById(R.id.tvSwitchState);
        tvPrepareTips = rootView.findViewById(R.id.tvPrepareTips);
        tvPrepareBabyGrow = rootView.findViewById(R.id.tvPrepareBabyGrow);
        layoutPregnancy = rootView.findViewById(R.id.board_pregnancy);
        tvCheckTime = rootView.findViewById(R.id.tvCheckTime);
        tvCheckAlert = rootView.findViewById(R.id.tvCheckAlert);
        vpPregnancy = rootView.findViewById(R.id.vpPregnancy);
        layoutBirth = rootView.findViewById(R.id.board_birth);
        rvBabyInfo = rootView.findViewById(R.id.rvBabyInfo);
        tvBabyName = rootView.findViewById(R.id.tvBabyName);
        tvBirthHeight = rootView.findViewById(R.id.tvBirthHeight);
        tvBirthWeight = rootView.findViewById(R.id.tvBirthWeight);
        tvBirthTip = rootView.findViewById(R.id.tvBirthTips);
        ivBirthTodayLabel = rootView.findViewById(R.id.ivBirthTodayLabel);
        ivBabyAvatar = rootView.findViewById(R.id.ivBabyAvatar);
        ivGuardService = rootView.findViewById(R.id.ivGuardService);
        tvAction.setOnClickListener(new FragmentViewClickListener(this, 0));
        tvHelp.setOnClickListener(new FragmentActionClickListener(this, 0));
        tvCountFetal.setOnClickListener(new FragmentViewClickListener(this, 1));
        tvOrder.setOnClickListener(new FragmentActionClickListener(this, 1));
        tvRenew.setOnClickListener(new FragmentViewClickListener(this, 2));
        tvHospitalGuard.setOnClickListener(new FragmentActionClickListener(this, 2));
        tvMoreReport.setOnClickListener(new FragmentViewClickListener(this, 3));
        // Report taps and the "more" actions on a report are routed back into this fragment
        // through helper callbacks.
        reportAdapter = new ReportAdapter(getContext());
        reportAdapter.setOnItemClickListener(new GuardRefreshClickListener(this));
        reportAdapter.setOnMoreItemClickListener(new GuardFragmentCallback(this));
        rvReport.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        rvReport.setAdapter(reportAdapter);
        // Adds a 10 dp gap below every report card.
        rvReport.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = AppUtils.dpToPx(getContext(), 10);
            }
        });
        // Back arrow visibility is fixed here from isShowBack.
        ivBack.setVisibility(isShowBack ? View.VISIBLE : View.GONE);
        ivBack.setOnClickListener(new FragmentActionClickListener(this, 3));
        refreshLayout.setOnRefreshListener(new GuardRefreshClickListener(this));
        // Changes the host activity's whole window: content is laid out behind a transparent
        // status bar, which is why the title background fades in on scroll.
        Window window = getActivity().getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // Adds a 10 dp right gap to every baby item except the one at adapter position 0.
        rvBabyInfo.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.right = AppUtils.dpToPx(getContext(), 10);
                }
            }
        });
        // Starts at the top so the title background alpha computed in onScrollChanged starts near
        // zero.
        svHome.scrollTo(0, 0);
        svHome.setScrollViewListener(new GuardFragmentCallback(this));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending messages such as the 20-second BLE timeout so they do not show dialogs
        // after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both scans and unregisters the receiver; onResume registers it again, and the two
        // calls must stay paired because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        stopScanSPP();
        stopScanLeDevice();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission counts as granted only if no entry in grantResults is denied; an empty
        // results array leaves granted true.
        if (requestCode == PERMISSION_CODE_CAMERA) {
            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                goAlbum();
            }
        } else if (requestCode == PERMISSION_CODE_CAMERA_SCAN) {
            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                startActivityForResult(new Intent(getContext(), CaptureActivity.class), REQUEST_CODE_SCAN);
            }
        } else if (requestCode == PERMISSION_CODE_LOCATION) {
            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            // With location granted, connect() restarts the pairing flow; a denial shows a dialog
            // explaining that the device cannot be connected without it.
            if (granted) {
                connect();
            } else {
                // 弹窗提示
                DialogUtils.showBaseDialog(getContext(), getString(R.string.tips)
                        , getString(R.string.need_location_permission_to_connect_device)
                        , getString(R.string.confirm));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the Bluetooth receiver on every resume and refreshes the unread-message badge.
        regesiterBroadcastReceiver();
        requestUnread();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the first batch of requests each time the view is attached, including when the
        // cached root view is handed back.
        firstInit();
    }

    /**
     * 解析文献
     *
     * @param response 返回值
     * @param category 分类
     */
    private void parseArticle(JSONObject response, Listing.Category category) {
        // Builds one Listing per entry of "records", with its category and image URLs; a
        // JSONException from a non-object entry stops the loop at that record.
        if (response == null) {
            return;
        }
        try {
            JSONArray jsonArray = response.optJSONArray("records");
            if (jsonArray != null) {
                List<Listing> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Listing item = new Listing();
                    item.title = jsonObject.optString("title");
                    item.description = jsonObject.optString("description");
                    // read_count defaults to 0 when the key is missing.
                    item.readCount = jsonObject.optInt("read_count", 0);
                    item.updatedAt = jsonObject.optLong("update_time");

                    item.category = category;
                    item.hotArticle = jsonObject.optBoolean("hot_article");

                    item.id = jsonObject.optString("");
                    item.timeText = jsonObject.optString("time_text");

                    // Each image entry must be a JSON object carrying image_url; the list is set
                    // only when the images array exists.
                    JSONArray jsonImages = jsonObject.optJSONArray("images");
                    if (jsonImages != null) {
                        List<String> listUrl = new ArrayList<>();
                        for (int j = 0; j < jsonImages.length(); j++) {
                            JSONObject jsonImage = jsonImages.getJSONObject(j);
                            String url = jsonImage.optString("image_url");
                            listUrl.add(url);
                        }
                        item.imageUrls = listUrl;
                    }
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fades the title background as the page scrolls toward the card: with card top 600 px and
     * background height 200 px, y = 100 gives alpha 0.25 and y = 400 gives 1.0.
     */
    void onScrollChanged(ExScrollView scrollView, int x, int y, int oldx, int oldy) {
        float alpha = (float) y / (card.getTop() - viewTitleBg.getHeight());
        viewTitleBg.setAlpha(alpha);
    }

    /**
     * Loads the first page of three server reports, puts the offline reports in front and keeps
     * three in total; on network failure it shows only the offline reports.
     */
    private void requestReport() {
        List<HttpParam> listParams = new ArrayList<>();
        listParams.add(new HttpParam("page", 1));
        listParams.add(new HttpParam("pageSize", 3));
        ApiClient.send(ApiUrls.reportUserPageUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                // Every response handler returns early once the fragment is detached, so no views
                // are touched after that.
                if (!isAdded()) {
                    return;
                }
                showLocalReport();

                refreshLayout();
            }

            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }

                try {
                    // A null refreshLayout means the view was never created, so the response is
                    // skipped.
                    if (refreshLayout != null) {
                        JSONObject json = new LenientJsonObject(content);
                        if (json.optBoolean("success")) {
                            JSONObject dataObject = json.optJSONObject("data");
                            if (dataObject != null) {
                                JSONArray jsonArray = dataObject.optJSONArray("records");
                                if (jsonArray != null) {
                                    List<ScheduleItem> list = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                                        if (jsonObject != null) {
                                            ScheduleItem model = new ScheduleItem();
                                            // Server keys land in ScheduleItem fields with
                                            // different names, such as start_time in updateTime
                                            // and duration in startTime; parseLocal uses the same
                                            // mapping, so both kinds of report display alike.
                                            model.reportId = jsonObject.optString("report_id");
                                            model.subtitle = jsonObject.optString("interpret_id");
                                            model.title = jsonObject.optString("report_code");
                                            model.dueTime = jsonObject.optLong("last_menstrual_date");
                                            model.updateTime = jsonObject.optLong("start_time");
                                            model.startTime = jsonObject.optLong("duration");
                                            // interpret_status, effective_status and score default
                                            // to -1 when absent, unlike the other integer fields,
                                            // which default to 0.
                                            model.interpretStatus = jsonObject.optInt("interpret_status", -1);
                                            model.rank = jsonObject.optInt("effective_status", -1);
                                            model.deadline = jsonObject.optLong("expire_time");
                                            model.endTime = jsonObject.optLong("apply_time");
                                            model.interpretTime = jsonObject.optLong("interpret_time");
                                            model.level = jsonObject.optInt("interpret_result_type");
                                            model.remark = jsonObject.optString("interpret_result_content");
                                            model.score = jsonObject.optInt("score", -1);
                                            model.total = jsonObject.optInt("score_type");
                                            model.setPriority(jsonObject.optInt("pregnantDay"));
                                            model.enabled = jsonObject.optInt("is_monitor_in_hospital") == 1;
                                            model.sortOrder = jsonObject.optInt("hospital_interpret_charge_type");
                                            list.add(model);
                                        }
                                    }
                                    // 加载本地报告
                                    List<ScheduleItem> listLocal = parseLocal();
                                    // Offline reports go first; for example, 2 offline and 3
                                    // server reports give 5 entries, and the loop below removes
                                    // index 3 twice, leaving both offline reports and the first
                                    // server one.
                                    list.addAll(0, listLocal);
                                    // 最多保留三条数据
                                    while (list.size() > 3) {
                                        list.remove(3);
                                    }
                                    reportAdapter.reset(list);
                                    // curPage is compared with the server's page count to toggle
                                    // "no more data", then incremented.
                                    if (curPage >= dataObject.optInt("pages")) {
                                        refreshLayout.setNoMoreData(true);
                                    } else {
                                        refreshLayout.setNoMoreData(false);
                                    }
                                    curPage++;
                                }
                            }
                        } else {
                            if (!TextUtils.isEmpty(json.optString("msg"))) {
                                DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                            } else {
                                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                            }
                            refreshLayout.finishRefresh(false);
                            refreshLayout.finishLoadMore(false);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    // Runs on every path of onSuccess: closes any loading dialog and updates the
                    // empty-state views.
                    DialogUtils.cancelLoadingDialog();
                    refreshLayout();
                }
            }
        }, new RequestParams(listParams).toString(), true);
    }

    /**
     * Shows the empty tip when the adapter holds no reports; otherwise shows the list and the
     * "more" link.
     */
    private void refreshLayout() {
        if (reportAdapter == null) {
            return;
        }
        if (reportAdapter.getItemCount() == 0) {
            tvNullReportTips.setVisibility(View.VISIBLE);
            rvReport.setVisibility(View.GONE);
            tvMoreReport.setVisibility(View.GONE);
        } else {
            tvNullReportTips.setVisibility(View.GONE);
            rvReport.setVisibility(View.VISIBLE);
            tvMoreReport.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uploads the compressed image, and on success passes the returned URL to updateBabyIcon,
     * which closes the loading dialog when it finishes.
     */
    private void uploadFile(final File file) {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.uploadFile(ApiUrls.fileUploadUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        updateBabyIcon(json.optString("data"));
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.cancelLoadingDialog();
                } finally {
                    // 删除压缩后的图片
                    file.delete();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // 删除压缩后的图片
                file.delete();

                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, file.getAbsolutePath());
    }

    // 修改宝宝头像
    private void updateBabyIcon(String iconUrl) {
        // Stores the uploaded icon URL for the currently selected baby; success reloads the header
        // so the new avatar appears.
        ApiClient.send(ApiUrls.babyIconUpdateUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        notifyHeader();
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam("baby_icon", iconUrl)
                , new HttpParam("baby_id", UserInfo.getInstance().selectedId)).toString(), true);
    }

    /**
     * 访问相册
     */
    private void goAlbum() {
        // Picks an image from external storage; the result arrives in onActivityResult as
        // REQUEST_CODE_CAMERA.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * Service active: the action becomes "go detect", which opens DashboardActivity, and the tip
     * shows either the full-pregnancy note or the remaining days.
     */
    private void goDetect() {
        tvDeviceAction.setText(R.string.go_detect);
        tvExpireTips.setTextColor(getResources().getColor(R.color.colorFirstTitleTrans80));
        if (serviceModel.selected) {
            tvExpireTips.setText(R.string.full_pregnant_use);
        } else {
            tvExpireTips.setText(R.string.service_rest_days);
            // kind holds rest_days; for example 12 remaining days appends "12" in pink after the
            // label.
            SpannableString spannableString = new SpannableString("" + serviceModel.kind);
            SpanUtils.setForegroundColor(spannableString, getResources().getColor(R.color.pink));
            tvExpireTips.append(spannableString);
            tvExpireTips.append("");
        }
        tvDeviceAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 去监护
                BaseActivity.launch(getContext(), DashboardActivity.class);
            }
        });
    }

    /**
     * Service expired but renewable: the tip shows how many days ago it ended, and the action
     * leads to renewal.
     */
    private void goRenew() {
        tvDeviceAction.setText(R.string.go_renew);
        tvExpireTips.setTextColor(getResources().getColor(R.color.colorFirstTitleTrans80));
        tvExpireTips.setText(R.string.service_expired);
        // kind is negative once the service has expired, so it is negated for display: kind -3
        // shows "3".
        SpannableString spannableString = new SpannableString("" + (-serviceModel.kind));
        SpanUtils.setForegroundColor(spannableString, getResources().getColor(R.color.pink));
        tvExpireTips.append(spannableString);
        tvExpireTips.append("");
        tvDeviceAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online payment (sortIndex 0) opens RenewActivity for a result, so the panel
                // reloads afterwards; offline payment only shows the platform's offline expiry
                // text.
                if (serviceModel.sortIndex == 0) {
                    RenewActivity.launch((Activity) getContext(), serviceModel, true, 1, REQUEST_CODE_RENEW);
                } else {
                    DialogUtils.showAlertDialog(getContext(), serviceOfflineExpireTips);
                }
            }
        });
    }

    /**
     * Service expired and not renewable: the tip switches to the exception color, and the action
     * only explains how to return the device.
     */
    private void goReback() {
        tvDeviceAction.setText(R.string.reback_device);
        tvExpireTips.setTextColor(getResources().getColor(R.color.color_exception));
        tvExpireTips.setText(R.string.service_expired);

        tvDeviceAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 去归还
                DialogUtils.showAlertDialog(getContext(), getString(R.string.reback_device_tips));
            }
        });
    }

    /**
     * 请求售后帮助
     */
    private void requestAfterSale() {
        // Fetches after-sale help entries and opens a HelpDetailActivity for each entry in the
        // returned array, one screen per entry.
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.send(ApiUrls.sugarRecipeUserUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        JSONArray array = json.optJSONArray("data");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject o = array.optJSONObject(i);
                                HelpDetailActivity.launch(getContext(), o.optInt("redirect_url")
                                        , o.optString("title"));
                            }
                        }
                    } else {
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam("position_tag", "user_after_sale")).toString(), true);
    }

    /**
     * 请求服务详情
     */
    private void requestServiceDetail() {
        // Fetches full lease details for serviceModel.title, copies them into serviceModel and
        // opens LeaseInfoActivity with code 203, whose return reloads the service panel;
        // serviceModel must already exist.
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.send(ApiUrls.serviceDetailUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        JSONObject dataObject = json.optJSONObject("data");
                        if (dataObject != null) {
                            // Several amounts and counts default to -1 when the server omits them,
                            // so a missing value can be told apart from a real zero.
                            serviceModel.alreadyUseDays = dataObject.optInt("already_use_days", -1);
                            serviceModel.weight = (float) dataObject.optDouble("deposit_money", -1.0);
                            serviceModel.level = dataObject.optInt("device_status", -1);
                            serviceModel.rank = dataObject.optInt("fetal_monitor_service_tel_switch");
                            serviceModel.label = dataObject.optString("hospital_contact_tel");
                            serviceModel.width = dataObject.optInt("interpret_per_day_give_count", -1);
                            serviceModel.height = dataObject.optInt("interpret_pkg_count");
                            serviceModel.density = (float) dataObject.optDouble("interpret_pkg_money");
                            serviceModel.materialCount = dataObject.optInt("material_count");
                            serviceModel.offsetX = dataObject.optInt("material_money");
                            serviceModel.offsetY = (float) dataObject.optDouble("overdue_money", -1.0);
                            serviceModel.principalTel = dataObject.optString("principal_tel");
                            serviceModel.createdAt = dataObject.optLong("real_reback_time");
                            serviceModel.opacity = (float) dataObject.optDouble("reback_refund_money", -1.0);
                            serviceModel.hint = dataObject.optString("remark");
                            serviceModel.alpha = (float) dataObject.optDouble("rent_money", -1.0);
                            serviceModel.kind = dataObject.optInt("rest_days");
                            serviceModel.serviceCode = dataObject.optString("service_code");
                            serviceModel.expireTime = dataObject.optLong("service_end_time");
                            serviceModel.tip = dataObject.optString("tips");
                            serviceModel.ratio = (float) dataObject.optDouble("total_pay_money");
                            JSONObject jsonPackageInfo = dataObject.optJSONObject("pkg_info");
                            if (jsonPackageInfo != null) {
                                // The full-pregnancy flag changes only when pkg_info is present;
                                // otherwise the previous value stays.
                                serviceModel.selected = jsonPackageInfo.optInt("is_full_pregnant", 0) == 1;
                            }
                            // The activity is launched only when the response has a data object.
                            LeaseInfoActivity.launch(getActivity(), serviceModel, 203);
                        }
                    } else {
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(serviceModel.title, true).toString(), true);
    }

    /**
     * 请求服务信息
     */
    public void requestServiceInfo(boolean isShowDialog, boolean isShowAlertDialog) {
        // isShowDialog controls the loading dialog and all error toasts; isShowAlertDialog adds
        // the "no service" alert for users who are not bound.
        if (isShowDialog) {
            DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        }
        ApiClient.send(ApiUrls.serviceUserOpenInfoUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                if (isShowDialog) {
                    DialogUtils.cancelLoadingDialog();
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }
                try {
                    if (rootView != null || isAdded()) {
                        // Both flags are cleared before parsing, so a rejected or empty response
                        // leaves the user treated as having no open, bound service.
                        isOpenService = false;
                        isBind = false;
                        JSONObject json = new LenientJsonObject(content);
                        if (json.optBoolean("success")) {
                            JSONObject dataObject = json.optJSONObject("data");
                            if (dataObject != null) {
                                isBind = true;

                                // A response with data means the user is bound to a service; the
                                // Bluetooth code and the hospital id (stored as text in linkUrl)
                                // are kept on reportModel.
                                reportModel = new ScheduleItem(AppUtils.createRequestId()
                                        , dataObject.optString("service_id"));
                                reportModel.hospitalName = dataObject.optString("hospital_name");
                                reportModel.setCode(dataObject.optString("bluetooth_code"));
                                reportModel.linkUrl = "" + dataObject.optInt("hospital_id");
                                reportModel.setPriority(dataObject.optInt("pregnantDay"));
                                reportModel.sortOrder = dataObject.optInt("hospital_interpret_charge_type");

                                // serviceModel is replaced, not updated, so details added earlier
                                // by requestServiceDetail are dropped on each refresh.
                                serviceModel = new DetailRecord();
                                serviceModel.setPadX((float) dataObject.optDouble("interpret_price"));
                                serviceModel.setPadY((float) dataObject.optDouble("per_day_rent_price"));
                                serviceModel.setMarginX((float) dataObject.optDouble("material_price"));
                                serviceModel.setMarginTop((float) dataObject.optDouble("bellyband_price"));
                                serviceModel.setKind(dataObject.optInt("rest_days"));
                                serviceModel.setAuthor(reportModel.getIconUrl());
                                serviceModel.setTitle(reportModel.getName());
                                serviceModel.setStatus(dataObject.optInt("service_status"));
                                serviceModel.setPosition(reportModel.getSortOrder());

                                JSONObject jsonPackageInfo = dataObject.optJSONObject("pkg_info");
                                if (jsonPackageInfo != null) {
                                    boolean format = (jsonPackageInfo.optInt("is_full_pregnant", 0) == 1);
                                    serviceModel.setSelected(format);// 是否包含全孕期
                                }

                                serviceModel.setUpdateTime(dataObject.optLong("service_start_time"));
                                serviceModel.setExpireTime(dataObject.optLong("service_end_time"));
                                serviceModel.setIconIndex(dataObject.optInt("surplus_count"));
                                serviceModel.setSortIndex(dataObject.optInt("hospital_pay_method"));
                                // Pay method and interpret charge type are stored in static fields
                                // of DashboardFragment for other screens to read.
                                DashboardFragment.payMethod = serviceModel.getSortIndex();
                                DashboardFragment.interpretChargeType = serviceModel.getPosition();
                                serviceModel.setRatio((float) dataObject.optDouble("total_pay_money"));
                                serviceModel.setTypeCode(dataObject.optInt("rent_days"));
                                serviceModel.setUrl(reportModel.getCode());
                                serviceModel.setVisible(dataObject.optBoolean("can_renew"));
                                serviceModel.setRotation(dataObject.optInt("max_renew_days"));

                                // The hospital label is updated only when non-empty, otherwise the
                                // previous text stays.
                                if (!TextUtils.isEmpty(reportModel.getIconUrl())) {
                                    tvHospital.setText(reportModel.getIconUrl());
                                }
                                tvStartTime.setText(getString(R.string.start_time)
                                        + DateUtils.formatDateTime(serviceModel.getUpdateTime(), "yyyy-MM-dd"));
                                if (serviceModel.isSelected()) {
                                    // Full-pregnancy packages show the package name from pkg_info;
                                    // others show the rented day count from rent_days.
                                    tvRentDays.setText(getString(R.string.rent_full_pregnant) + jsonPackageInfo.optString("name"));
                                } else {
                                    tvRentDays.setText(getString(R.string.rent_days, serviceModel.getTypeCode()));
                                }
                                tvPayMoney.setText("");
                                tvPayMoney.append(getString(R.string.pay_money));
                                // The paid total is appended in pink after the label.
                                SpannableString spannableString = new SpannableString(serviceModel.getRatio() + "");
                                SpanUtils.setForegroundColor(spannableString, getResources().getColor(R.color.pink));
                                tvPayMoney.append(spannableString);

                                int status = dataObject.optInt("service_status");
                                // Status 0 is awaiting opening: the info panel is shown and its
                                // button reads "pay now" for online payment or "confirm opening"
                                // for offline payment.
                                if (status == 0) {
                                    tvServiceStatus.setText(R.string.service_status_tobe_open);
                                    isOpenService = false;
                                    if (serviceModel.getSortIndex() == 0) {
                                        // 线上支付
                                        tvAction.setText(R.string.pay_now);
                                    } else {
                                        // 线下支付
                                        tvAction.setText(R.string.open_confirm);
                                    }
                                    ivGuardService.setVisibility(View.INVISIBLE);
                                    layoutConnectDevice.setVisibility(View.GONE);
                                    layoutServiceInfo.setVisibility(View.VISIBLE);
                                } else if (status == 1) {
                                    // Status 1 is open. For a non-full-pregnancy service, kind 5
                                    // gives goDetect; kind -2 with can_renew gives goRenew showing
                                    // 2; kind -2 without can_renew gives goReback. Other status
                                    // values leave the panels as they were.
                                    isOpenService = true;
                                    layoutConnectDevice.setVisibility(View.VISIBLE);
                                    ivGuardService.setVisibility(View.INVISIBLE);
                                    layoutServiceInfo.setVisibility(View.GONE);
                                    // A full-pregnancy package ignores the day count and depends
                                    // only on can_renew.
                                    if (serviceModel.isSelected()) {
                                        if (serviceModel.isVisible()) {
                                            goDetect();
                                        } else {
                                            goReback();
                                        }
                                    } else {
                                        if (serviceModel.getStatus() == 1) {
                                            if (serviceModel.getKind() >= 0) {
                                                goDetect();
                                            } else {
                                                if (serviceModel.isVisible()) {
                                                    goRenew();
                                                } else {
                                                    goReback();
                                                }
                                            }
                                        } else {
                                            if (serviceModel.isVisible()) {
                                                goRenew();
                                            } else {
                                                goReback();
                                            }
                                        }
                                    }
                                }
                                // The raw service status is stored on the user singleton through
                                // setGender.
                                UserInfo.getInstance().setGender(status);
                            } else {
                                // Not bound: the service banner is shown and both service panels
                                // are hidden; tapping the banner re-runs this request with the
                                // alert enabled.
                                isBind = false;
                                ivGuardService.setVisibility(View.VISIBLE);
                                layoutConnectDevice.setVisibility(View.GONE);
                                layoutServiceInfo.setVisibility(View.GONE);
                            }
                            // The binding flag is kept on UserInfo.married and saved through
                            // UserDao.
                            UserInfo.getInstance().married = isBind;
                            UserDao.getInstance().saveUser(UserInfo.getInstance());
                            // Only the banner tap passes isShowAlertDialog, so the platform "no
                            // service" text appears only after the user asks.
                            if (isShowAlertDialog && !isBind) {
                                DialogUtils.showAlertDialog(getContext(), noOpenServiceTips);
                            }
                        } else {
                            // A rejected response gives a toast only for requests with a visible
                            // dialog, so background refreshes stay silent.
                            if (isShowDialog) {
                                if (!TextUtils.isEmpty(json.optString("msg"))) {
                                    DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    if (isShowDialog) {
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } finally {
                    if (isShowDialog) {
                        DialogUtils.cancelLoadingDialog();
                    }
                }
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Fetches fresh lease details before opening the lease screen.
     */
    void onServiceDetailClick(View view) {
        requestServiceDetail();
    }

    /**
     * An open service can be renewed online (sortIndex 0) or shows the offline renew tip; a bound
     * but unopened service asks the user to open it first; an unbound user gets the platform "no
     * service" text.
     */
    void onRenewClick(View view) {
        if (isOpenService) {
            if (serviceModel.sortIndex == 0) {
                RenewActivity.launch((Activity) getContext(), serviceModel, true, -1, REQUEST_CODE_RENEW);
            } else {
                DialogUtils.showAlertDialog(getContext(), serviceOfflineRenewTips);
            }
        } else {
            if (isBind) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.please_open_service));
            } else {
                DialogUtils.showAlertDialog(getContext(), noOpenServiceTips);
            }
        }
    }

    void onHelpClick(View view) {
        BaseActivity.launch(getContext(), Help2Activity.class);
    }

    void onCountFetalClick(View view) {
        BaseActivity.launch(getContext(), CountFetalActivity.class);
    }

    void openOrder(View view) {
        BaseActivity.launch(getContext(), OrderActivity.class);
    }

    /**
     * 刷新头部视图
     */
    private void createHeaderView() {
        // Rebuilt after every header response, including failed ones; the listeners set below
        // replace earlier ones on each rebuild.
        ivGuardService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestServiceInfo(true, true);
            }
        });
        ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.launch(getActivity(), MessageActivity.class, REQUEST_CODE_MESSAGE);
            }
        });
        // Nothing below runs for a logged-out user, so the boards keep their previous state.
        if (UserInfo.isLoggedIn()) {
            layoutDate.setVisibility(View.VISIBLE);
            UserInfo info = UserInfo.getInstance();
            // 孕期天数
            curDay = info.status;
            // Clamps the day to 1..280 so curDay - 1 is always a valid index into the 280-slot
            // arrays: 0 becomes 1 and 290 becomes 280.
            if (curDay > 280) {
                curDay = 280;
            } else if (curDay < 1) {
                curDay = 1;
            }
            defaultDay = curDay;
            // sortOrder holds pregnant_status from notifyHeader: 0 preparing, 1 pregnant, 2 baby
            // born; other values leave every board unchanged.
            switch (info.sortOrder) {
                case 0:
                    // 备孕
                    layoutDate.setVisibility(View.GONE);
                    layoutPrepare.setVisibility(View.VISIBLE);
                    layoutPregnancy.setVisibility(View.GONE);
                    layoutBirth.setVisibility(View.GONE);
                    tvPrepareBabyGrow.setText("");
                    // A bold title span followed by the baby-change text stored in realName; the
                    // mother-change text comes from token.
                    String main2 = getString(R.string.baby_change);
                    SpannableString ss2 = new SpannableString(main2);
                    int color2 = getResources().getColor(R.color.colorFirstTitle);
                    SpanUtils.setTextStyle(ss2, color2, null, 0, true, null);
                    tvPrepareBabyGrow.append(ss2);
                    String sub2 = info.realName;
                    ss2 = new SpannableString(sub2);
                    SpanUtils.setForegroundColor(ss2, color2);
                    tvPrepareBabyGrow.append(ss2);
                    // In the preparing stage token holds the mother-change text saved by
                    // notifyHeader.
                    tvPrepareTips.setText(info.token);
                    tvSwitchState.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BaseActivity.launch(getActivity(), StateActivity.class, MainActivity.REQUEST_CODE_STATE);
                        }
                    });
                    break;
                case 1:
                    // 孕期
                    curDayIndex = 1;
                    layoutPrepare.setVisibility(View.GONE);
                    layoutPregnancy.setVisibility(View.VISIBLE);
                    layoutBirth.setVisibility(View.GONE);
                    tvCheckAlert.getPaint().setFakeBoldText(true);
                    // lastLoginTime holds next_pregnant_check_time; 0 means no checkup date and
                    // leaves the previous text.
                    long nextTime = info.lastLoginTime;
                    if (nextTime != 0) {
                        tvCheckTime.setText(DateUtils.formatDateTime(nextTime, "yyyy-MM-dd"));
                    }
                    // 底部item数组初始化
                    if (listPregnancyView == null) {
                        // Pages and their listener are created only on the first pregnancy render;
                        // later rebuilds reuse them and only refill content.
                        listPregnancyView = new View[280];
                        for (int i = 0; i < listPregnancyView.length; i++) {
                            listPregnancyView[i] = LayoutInflater.from(getContext()).inflate(R.layout.item_pregnancy, null);
                        }
                        pregnancyPagerAdapter = new PregnancyPagerAdapter();
                        vpPregnancy.setAdapter(pregnancyPagerAdapter);
                        vpPregnancy.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(final int position) {
                                // While a day fetch runs, the page change is deferred: a loading
                                // dialog is shown, and its cancel listener applies the new day
                                // only if the fetch succeeded.
                                if (isLoadingStatus) {
                                    DialogUtils.showLoadingDialog(getContext(), R.string.waiting, false
                                            , new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    if (isLoadSuccess) {
                                                        curDay = position + 1;
                                                        refreshPregnantText();
                                                    }
                                                }
                                            });
                                } else {
                                    // Pages are zero-based and days one-based: page 0 is day 1 and
                                    // page 279 is day 280.
                                    vpPregnancy.setCurView(listPregnancyView[position]);
                                    curDay = position + 1;
                                    refreshPregnantText();
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                    }
                    // 初始化数据
                    if (listPregnantDays != null) {
                        // With cached data, the previous, current and next pages are filled; for
                        // curDay 1 only pages 0 and 1 are filled, and for curDay 280 only pages
                        // 278 and 279, and null slots are skipped by assignPregnancyView.
                        int value = curDay - 2;
                        if (value >= 0) {
                            assignPregnancyView(listPregnancyView[value], listPregnantDays[value]);
                        }
                        assignPregnancyView(listPregnancyView[curDay - 1], listPregnantDays[curDay - 1]);
                        if (curDay < listPregnancyView.length) {
                            assignPregnancyView(listPregnancyView[curDay], listPregnantDays[curDay]);
                        }
                    }
                    // The pager jumps to today's page, and refreshPregnantText labels the strip
                    // and fetches missing neighbouring days.
                    vpPregnancy.setCurrentItem(curDay - 1);
                    vpPregnancy.setCurView(listPregnancyView[curDay - 1]);
                    refreshPregnantText();
                    tvDateLast.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The arrows move the pager one page; the page-change listener then
                            // updates curDay and the labels.
                            vpPregnancy.setCurrentItem(vpPregnancy.getCurrentItem() - 1);
                        }
                    });
                    tvDateNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            vpPregnancy.setCurrentItem(vpPregnancy.getCurrentItem() + 1);
                        }
                    });
                    break;
                case 2:
                    // 出生期
                    layoutPrepare.setVisibility(View.GONE);
                    layoutPregnancy.setVisibility(View.GONE);
                    layoutBirth.setVisibility(View.VISIBLE);
                    // Tapping the avatar asks for permissions through PERMISSION_CODE_CAMERA and
                    // opens the album at once if they are already held.
                    ivBabyAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AppUtils.checkOrRequestPermissions(getContext()
                                    , new String[]{}, PERMISSION_CODE_CAMERA)) {
                                goAlbum();
                            }
                        }
                    });
                    // The selected baby is kept apart; all other babies become the horizontal
                    // switch list.
                    List<BabyInfo> listBaby = new ArrayList<>();
                    BabyInfo curBaby = null;
                    for (BabyInfo itemBaby : info.addresses) {
                        if (itemBaby.id.equals(info.selectedId)) {
                            curBaby = itemBaby;
                        } else {
                            listBaby.add(itemBaby);
                        }
                    }
                    // curDayIndex points at the growth entry flagged as the current month, or 0 if
                    // none is flagged.
                    if (curBaby != null) {
                        // 当前月份的位置，找不到时为0
                        curDayIndex = 0;
                        for (int i = 0; i < curBaby.growthInfos.size(); i++) {
                            BabyGrowthInfo growthInfo = curBaby.growthInfos.get(i);
                            if (growthInfo.currentMonth) {
                                curDayIndex = i;
                                break;
                            }
                        }
                        tvBabyName.setText(curBaby.name);
                        Resources res = getResources();
                        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(res);
                        GenericDraweeHierarchy hierarchy;
                        // Gender 0 uses the boy placeholder and icon; any other value uses the
                        // default placeholder and the girl icon.
                        if (curBaby.gender == 0) {
                            // 0是男，1是女
                            builder.setPlaceholderImage(R.drawable.svg_boy_avatar);
                            hierarchy = builder.build();
                            tvBabyName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_boy, 0);
                        } else {
                            builder.setPlaceholderImage(R.drawable.svg_avatar_default);
                            hierarchy = builder.build();
                            tvBabyName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_girl, 0);
                        }
                        // The avatar is drawn as a circle, so the corner radius has no visible
                        // effect.
                        RoundingParams rp = RoundingParams.fromCornersRadius(5.0F);
                        rp.setRoundAsCircle(true);
                        hierarchy.setRoundingParams(rp);
                        ivBabyAvatar.setHierarchy(hierarchy);
                        ivBabyAvatar.setImageURI(curBaby.avatar);
                        refreshBabyText(curBaby);
                    }
                    // 其他宝宝
                    final List<BabyInfo> finalBabyList = listBaby;
                    // A placeholder item (1) goes in first and the other babies after it, so
                    // adapter position p maps to finalBabyList.get(p - 1): position 1 is the first
                    // other baby.
                    BaseAdapter<ItemAdapter.ItemViewHolder> adapter = new ItemAdapter(getContext());
                    rvBabyInfo.setAdapter(adapter);
                    rvBabyInfo.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, true));
                    // 上下日期按钮
                    tvDateLast.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The arrows step through the selected baby's growth entries;
                            // refreshBabyText hides an arrow at either end, which keeps the index
                            // in range.
                            -- curDayIndex;
                            refreshBabyText(info.findSelected());
                        }
                    });
                    tvDateNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ++ curDayIndex;
                            refreshBabyText(info.findSelected());
                        }
                    });
                    // 选择宝宝
                    adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
                        @Override
                        public void OnClick(int position) {
                            switchToBabyBirth(finalBabyList.get(position - 1));
                        }
                    });
                    adapter.add(1);
                    adapter.addAll(listBaby);
                    break;
            }
        }
    }

    /**
     * 刷新宝宝成长信息
     */
    private void refreshBabyText(BabyInfo baby) {
        // Draws the growth entry at curDayIndex, which must be a valid index; babies without
        // growth data leave the board unchanged.
        List<BabyGrowthInfo> growthInfos = baby.growthInfos;
        if (growthInfos != null && growthInfos.size() != 0) {
            BabyGrowthInfo growth = baby.growthInfos.get(curDayIndex);
            tvBirthHeight.setText(getString(R.string.baby_height_str, growth.height));
            tvBirthWeight.setText(getString(R.string.baby_weight_str, growth.weight));
            tvDateLast.setVisibility(View.VISIBLE);
            tvDateNext.setVisibility(View.VISIBLE);
            // With a single entry both arrows are hidden; at the first entry only "next" shows, at
            // the last only "previous". For example, with three entries and index 0 the next label
            // shows entry 1's description.
            if (baby.growthInfos.size() == 1) {
                tvDateLast.setVisibility(View.GONE);
                tvDateNext.setVisibility(View.GONE);
            } else if (curDayIndex == 0) {
                tvDateLast.setVisibility(View.GONE);
                tvDateNext.setText(baby.growthInfos.get(curDayIndex + 1).timeDescription);
            } else if (curDayIndex == baby.growthInfos.size() - 1) {
                tvDateNext.setVisibility(View.GONE);
                tvDateLast.setText(baby.growthInfos.get(curDayIndex - 1).timeDescription);
            } else {
                tvDateNext.setVisibility(View.VISIBLE);
                tvDateLast.setVisibility(View.VISIBLE);
                tvDateLast.setText(baby.growthInfos.get(curDayIndex - 1).timeDescription);
                tvDateNext.setText(baby.growthInfos.get(curDayIndex + 1).timeDescription);
            }
            // The current label, tip and "this month" badge come from the displayed entry.
            tvDateCur.setText(growth.timeDescription);
            tvBirthTip.setText(growth.growthSituation);
            ivBirthTodayLabel.setVisibility(growth.currentMonth ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 切换宝宝
     */
    private void switchToBabyBirth(final BabyInfo baby) {
        // Sends the chosen baby's data and the mother's birthday; on success the stage and
        // selected baby are updated locally and the header is rebuilt through notifyHeader.
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        List<HttpParam> listParams = new ArrayList<>();
        listParams.add(new HttpParam("baby_birthday", baby.birthday));
        listParams.add(new HttpParam("baby_id", baby.id));
        listParams.add(new HttpParam("baby_name", baby.name));
        listParams.add(new HttpParam("gender", baby.gender));
        listParams.add(new HttpParam("mom_birthday", UserInfo.getInstance().createTime));

        ApiClient.send(ApiUrls.switchToBabyBirthedUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        // The local singleton is updated before notifyHeader so the stage is right
                        // even before the server reply arrives.
                        UserInfo.getInstance().sortOrder = 2;
                        UserInfo.getInstance().selectedId = baby.id;
                        for (BabyInfo info : UserInfo.getInstance().addresses) {
                            if (info.id.equals(baby.id)) {
                                info.birthday = baby.birthday;
                                info.gender = baby.gender;
                                info.name = baby.name;
                            }
                        }
                        notifyHeader();
                    } else {
                        if (!AppUtils.isEmptyOrNull(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(listParams).toString(), true);
    }

    void onValidateReport(ScheduleItem model) {
        requestValidate(model);
    }

    void onReportItemClick(int position) {
        // checked is set only by parseLocal, so offline reports open from local data, while server
        // reports open for a result that can reload the list.
        ScheduleItem schedule = (ScheduleItem) reportAdapter.getItem(position);
        if (schedule.checked) {
            PlayReportActivity.launchLocal(getContext(), schedule);
        } else {
            PlayReportActivity.launch(getActivity(), schedule, true, REQUEST_CODE_RECORD_DETAIL);
        }
    }

    /**
     * 刷新头部
     */
    public void notifyHeader() {
        // Loads the user's stage data into the UserInfo singleton, saves it, and then rebuilds the
        // header through createHeaderView in the finally block.
        ApiClient.send(ApiUrls.pregnantUserStatusUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                // A network failure only stops the refresh animation; the header is not rebuilt.
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh(false);
                }
            }

            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        JSONObject jsonData = json.optJSONObject("data");
                        if (jsonData != null) {
                            UserInfo info = UserInfo.getInstance();
                            // Fields are stored under different names: expireTime holds the last
                            // menstrual date, updateTime the expected date, lastLoginTime the next
                            // checkup and status the pregnancy day.
                            info.expireTime = jsonData.optLong("last_menstrual_date");
                            info.sortOrder = jsonData.optInt("pregnant_status");
                            info.updateTime = jsonData.optLong("expected_date");
                            info.lastLoginTime = jsonData.optLong("next_pregnant_check_time");
                            info.status = jsonData.optInt("pregnant_days");
                            info.selectedId = jsonData.optString("baby_id");
                            JSONArray jsonBabyList = jsonData.optJSONArray("baby_list");
                            if (jsonBabyList != null) {
                                // The baby list is replaced only when the response contains one;
                                // birthedDays is set only on the selected baby.
                                info.addresses.clear();
                                for (int i = 0; i < jsonBabyList.length(); i++) {
                                    JSONObject o = jsonBabyList.optJSONObject(i);
                                    BabyInfo item = new BabyInfo();
                                    item.id = o.optString("baby_id");
                                    item.name = o.optString("baby_name");
                                    item.birthday = o.optLong("birthday");
                                    item.gender = o.optInt("gender");
                                    item.avatar = o.optString("baby_icon");
                                    if (item.id.equals(info.selectedId)) {
                                        // 已出生宝宝的天数
                                        item.birthedDays = jsonData.optInt("baby_birthed_days");
                                    }
                                    info.addAddress(item);
                                }
                            }
                            // Only the data for the current stage is parsed.
                            switch (info.sortOrder) {
                                case 0:
                                    JSONObject jsonPreparePregnancy = jsonData.optJSONObject("prepare_pregnant");
                                    if (jsonPreparePregnancy != null) {
                                        info.realName = jsonPreparePregnancy.optString("baby_change");
                                        info.token = jsonPreparePregnancy.optString("mom_change");
                                    }
                                    break;
                                case 1:
                                    JSONArray jsonArray = jsonData.optJSONArray("pregnant_status_list");

                                    long today = jsonData.optLong("today");
                                    long endDate = jsonData.optLong("expected_date");

                                    // The millisecond gap divided by 86,400,000 and cut toward
                                    // zero: an expected date 10.5 days after today gives 10.
                                    int diff = (int) ((endDate - today) / (1000 * 60 * 60 * 24));
                                    birthCountDown = diff;//今天的差

                                    List<Summary> list = new ArrayList<>();
                                    // Entries get descending countdown values starting at diff +
                                    // 1: with diff 100, three entries get 101, 100 and 99 in array
                                    // order.
                                    int order = diff + 1;
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject o = jsonArray.optJSONObject(i);
                                            Summary pregnantDay = new Summary();
                                            pregnantDay.day = o.optInt("day");
                                            pregnantDay.label = o.optString("");
                                            pregnantDay.height = (float) o.optDouble("height");
                                            pregnantDay.weight = (float) o.optDouble("weight");
                                            pregnantDay.babyChange = o.optString("baby_change");
                                            pregnantDay.momChange = o.optString("mom_change");
                                            pregnantDay.isCurrentDay = o.optBoolean("is_current_day");
                                            // 距预产期的天数
                                            pregnantDay.order = order--;
                                            list.add(pregnantDay);
                                        }
                                    }

                                    // The cache is allocated once; each entry is stored at day -
                                    // 1, so days must lie in 1..280.
                                    if (listPregnantDays == null) {
                                        listPregnantDays = new Summary[280];
                                    }
                                    for (Summary item : list) {
                                        listPregnantDays[item.day - 1] = item;
                                    }
                                    break;
                                case 2:
                                    JSONArray jsonBabyChangeList = jsonData.optJSONArray("baby_change_list");
                                    if (jsonBabyChangeList == null || jsonBabyChangeList.length() <= 0) {
                                        break;
                                    }

                                    List<BabyGrowthInfo> listGrowth = new ArrayList<>();
                                    for (int i = 0; i < jsonBabyChangeList.length(); i++) {
                                        JSONObject jsonObject = jsonBabyChangeList.getJSONObject(i);
                                        BabyGrowthInfo growth = new BabyGrowthInfo();
                                        growth.weight = jsonObject.optString("weight");
                                        growth.height = jsonObject.optString("height");
                                        growth.growthSituation = jsonObject.optString("baby_grow_situation");
                                        growth.startMonth = jsonObject.optInt("start_month");
                                        growth.endMonth = jsonObject.optInt("end_month");
                                        growth.currentMonth = jsonObject.optBoolean("current_month");
                                        growth.timeDescription = jsonObject.optString("time_description");
                                        listGrowth.add(growth);
                                    }
                                    // The growth list is attached to the baby found by
                                    // findSelected, which refreshBabyText reads later.
                                    BabyInfo baby = info.findSelected();
                                    baby.growthInfos = listGrowth;
                                    break;
                            }
                            UserDao.getInstance().saveUser(info);
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                        }
                    } else {
                        TextUtils.isEmpty(json.optString("msg"));
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(false);
                        }
                    }
                } catch (JSONException e) {
                    if (refreshLayout != null) {
                        refreshLayout.finishRefresh(false);
                    }
                } finally {
                    // The header is rebuilt even after a rejected or malformed response, using
                    // whatever the singleton already holds.
                    createHeaderView();
                }
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * 刷新孕期
     */
    private void refreshPregnantText() {
        // Does nothing until notifyHeader has filled the cache at least once.
        if (listPregnantDays == null) {
            return;
        }
        tvDateLast.setVisibility(View.VISIBLE);
        tvDateNext.setVisibility(View.VISIBLE);
        // Fetches more days when the slot before or after is empty; for curDay 10 it checks slot 8
        // (day 9) and requests with 8, otherwise checks slot 10 (day 11) and requests with 12.
        if (curDay - 2 > 0 && listPregnantDays[curDay - 2] == null) {
            requestPregnantInfo(curDay - 2, true);
        } else if (curDay < 280 && listPregnantDays[curDay] == null) {
            requestPregnantInfo(curDay + 2, false);
        }
        tvDateCur.setText("" + DateUtils.formatPregnantDay(curDay));
        // Day 1 hides "previous"; day 280 hides "next" and clears the current label.
        if (curDay == 1) {
            tvDateLast.setVisibility(View.GONE);
        } else if (curDay >= 280) {
            tvDateNext.setVisibility(View.GONE);
            tvDateCur.setText("");
        }
        // Neighbour labels are set even when their arrow is hidden.
        tvDateLast.setText(DateUtils.formatPregnantDay(curDay - 1));
        tvDateNext.setText(DateUtils.formatPregnantDay(curDay + 1));
    }

    void onBackClick(View v) {
        getActivity().onBackPressed();
    }

    void onRefresh(RefreshLayout layout) {
        notifyHeader();
        requestReport();
        requestServiceInfo();
        requestUnread();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fixed 280 pages backed by the pre-built views; pages are attached and detached but never
     * recreated, so content set by assignPregnancyView stays.
     */
    public class PregnancyPagerAdapter extends PagerAdapter {
        private PregnancyPagerAdapter() {
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The shared view itself serves as the page key, which isViewFromObject compares by
            // identity.
            container.addView(listPregnancyView[position]);
            return listPregnancyView[position];
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(listPregnancyView[position]);
        }

        @Override
        public int getCount() {
            return 280;// 共280天
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return (view == object);
        }
    }

    /**
     * Fills one pregnancy page from a day summary; a null summary leaves the page as it was.
     */
    private void assignPregnancyView(View itemView, Summary pregnantDay) {
        if (pregnantDay == null) {
            return;
        }

        final TextView tvPregnancyBabyGrow = itemView.findViewById(R.id.tvPregnancyBabyGrow);
        final TextView tvPregnancyMomChange = itemView.findViewById(R.id.tvPregnancyMomChange);
        TextView tvBirthCountDown = itemView.findViewById(R.id.tvBirthCountDown);
        final TextView tvPregnancyHeight = itemView.findViewById(R.id.tvPregnancyHeight);
        final TextView tvPregnancyWeight = itemView.findViewById(R.id.tvPregnancyWeight);
        final SimpleDraweeView ivPregnancy = itemView.findViewById(R.id.ivPregnancy);
        final ImageView ivPregnancyTodayLabel = itemView.findViewById(R.id.ivPregnancyTodayLabel);
        final TextView tvPregnancySwitch = itemView.findViewById(R.id.tvPregnancySwitch);

        tvBirthCountDown.getPaint().setFakeBoldText(true);
        // Days before 280 with a positive countdown get the normal layout; others get the due-date
        // layout. For example, day 200 with order 80 shows 80, day 275 with order 0 shows due-date
        // content without a switch, and day 280 adds the switch to StateActivity.
        if (pregnantDay.day < 280 && pregnantDay.order > 0) {
            tvBirthCountDown.setText(getString(R.string.birth_countdown, pregnantDay.order));
            ivPregnancy.setImageURI(pregnantDay.label);// 服务器提供资源
            tvPregnancyBabyGrow.setText("");
            SpannableString babyStartChange = new SpannableString(getString(R.string.baby_change));
            SpanUtils.setTextStyle(babyStartChange, getResources().getColor(R.color.colorFirstTitle), null, 0, true, null);
            tvPregnancyBabyGrow.append(babyStartChange);
            SpannableString babyEndChange = new SpannableString(pregnantDay.babyChange);
            SpanUtils.setForegroundColor(babyEndChange, getResources().getColor(R.color.colorFirstTitle));
            tvPregnancyBabyGrow.append(babyEndChange);

            tvPregnancyMomChange.setText("");
            SpannableString momStartChange = new SpannableString(getString(R.string.mom_change));
            SpanUtils.setTextStyle(momStartChange, getResources().getColor(R.color.colorFirstTitle), null, 0, true, null);
            tvPregnancyMomChange.append(momStartChange);
            SpannableString momEndChange = new SpannableString(pregnantDay.momChange);
            SpanUtils.setForegroundColor(momEndChange, getResources().getColor(R.color.colorFirstTitle));
            tvPregnancyMomChange.append(momEndChange);

            tvPregnancyHeight.setVisibility(View.VISIBLE);
            tvPregnancyHeight.setText(getString(R.string.baby_height, (int) pregnantDay.height));
            // Weights under 1000 are shown as whole units; larger ones are divided by 1000 and
            // rounded to two places: 1250 shows 1.25.
            if (pregnantDay.weight < 1000) {
                tvPregnancyWeight.setText(getString(R.string.baby_weight, (int) pregnantDay.weight));
            } else {
                tvPregnancyWeight.setText(getString(R.string.baby_weight_kg
                        , AppUtils.roundFloat(pregnantDay.weight / 1000f, 2)));
            }
            tvPregnancySwitch.setVisibility(View.GONE);
        } else {
            tvBirthCountDown.setText(getString(R.string.close_due_date));
            ivPregnancy.setImageResource(R.mipmap.icon_pregnant_due_date);
            tvPregnancyBabyGrow.setText("");
            SpannableString babyGrow = new SpannableString(getString(R.string.due_date_baby));
            SpanUtils.setTextStyle(babyGrow, getResources().getColor(R.color.colorFirstTitle)
                    , getContext(), 13, true, null);
            tvPregnancyBabyGrow.append(babyGrow);

            tvPregnancyMomChange.setText(getString(R.string.due_date_mom));
            tvPregnancyHeight.setVisibility(View.GONE);
            tvPregnancyWeight.setText(getString(R.string.due_date_weight));
            if (pregnantDay.day >= 280) {
                tvPregnancySwitch.setVisibility(View.VISIBLE);
                tvPregnancySwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.launch(getActivity(), StateActivity.class, MainActivity.REQUEST_CODE_STATE);
                    }
                });
            }
        }

        // The "today" badge follows the server's is_current_day flag.
        if (pregnantDay.isCurrentDay) {
            ivPregnancyTodayLabel.setVisibility(View.VISIBLE);
        } else {
            ivPregnancyTodayLabel.setVisibility(View.GONE);
        }
    }

    /**
     * 请求具体数据
     *
     * @param day 孕期天数
     */
    private void requestPregnantInfo(int day, final boolean isPrevious) {
        // The flags are set before sending so a page selected meanwhile waits on the loading
        // dialog.
        isLoadingStatus = true;
        isLoadSuccess = false;
        ApiClient.send(ApiUrls.pregnantCurrentStatusUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                isLoadingStatus = false;
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        JSONArray jsonArray = json.optJSONArray("data");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject o = jsonArray.optJSONObject(i);
                                Summary summary = new Summary();
                                summary.day = o.optInt("day");
                                summary.label = o.optString("");
                                summary.height = (float) o.optDouble("height");
                                summary.weight = (float) o.optDouble("weight");
                                summary.babyChange = o.optString("baby_change");
                                summary.momChange = o.optString("mom_change");
                                summary.isCurrentDay = o.optBoolean("is_current_day");

                                // Countdown computed from today's: birthCountDown 100, defaultDay
                                // 180 and day 182 give 98; day 170 gives 110.
                                summary.order = birthCountDown + (defaultDay - summary.day);

                                // Each returned day must lie in 1..280; its cache slot and page
                                // are updated in place.
                                View itemView = listPregnancyView[summary.day - 1];
                                listPregnantDays[summary.day - 1] = summary;
                                assignPregnancyView(itemView, summary);
                            }
                            // Success is recorded only when a data array came back, so the
                            // deferred page change in onPageSelected runs only then.
                            isLoadSuccess = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block clears the loading state on every success path; onFailure
                    // clears it too but leaves isLoadSuccess false.
                    DialogUtils.cancelLoadingDialog();
                    isLoadingStatus = false;
                }
            }
        }, new RequestParams(day, true).toString(), true);
    }

    /**
     * The badge shows for any positive count; null-checked because this can run before the views
     * exist.
     */
    private void setUnreadCount(int unreadCount) {
        if (ivUnreadTag != null) {
            if (unreadCount > 0) {
                ivUnreadTag.setVisibility(View.VISIBLE);
            } else {
                ivUnreadTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes effect only if called before onCreateView first runs.
     */
    public void setShowBack(boolean isShowBack) {
        this.isShowBack = isShowBack;
    }

    /**
     * Sends the opened message ids as a JSON array; success reloads the unread count, and failures
     * are ignored.
     */
    private void readMessage(ArrayList<Integer> listMessage) {
        JSONArray jsonArray = new JSONArray();
        for (int item : listMessage) {
            jsonArray.put(item);
        }
        ApiClient.send(ApiUrls.messageReadUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        requestUnread();
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(Throwable error, String content) {

            }
        }, new RequestParams(jsonArray, true).toString(), true);
    }

    /**
     * The response's data field is the unread count.
     */
    private void requestUnread() {
        ApiClient.send(ApiUrls.messageUnreadCountUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        setUnreadCount(json.optInt("data"));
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

    /**
     * 注册蓝牙广播
     */
    public void regesiterBroadcastReceiver() {
        // ACTION_FOUND and ACTION_DISCOVERY_FINISHED drive the classic search; the state and
        // scan-mode actions resume a search deferred by openBT.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);// 发现设备
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getContext().registerReceiver(receiver, filter);
    }

    /**
     * 注销蓝牙广播
     */
    public void unregisterBroadcastReceiver() {
        // Must only follow a matching register call; onPause and onResume keep the pair balanced.
        getContext().unregisterReceiver(receiver);
    }

    /**
     * 低功耗蓝牙扫描
     */
    private void startScanLeDevice() {
        // The flag is set before any early exit, so an immediate MESSAGE_SHOW_SCAN_FINISH still
        // shows the "not found" dialog.
        isStartBleScan = true;
        if (!getContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            handler.sendEmptyMessage(MESSAGE_SHOW_SCAN_FINISH);
            return;
        }
        // Without a scanner the finish dialog shows at once; otherwise a 20,000 ms timeout ends
        // the search if nothing matches.
        BluetoothLeScanner mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner != null) {
            mBluetoothLeScanner.startScan(mLeScanCallback);
            handler.sendEmptyMessageDelayed(MESSAGE_SHOW_SCAN_FINISH, 20000L);
        } else {
            handler.sendEmptyMessage(MESSAGE_SHOW_SCAN_FINISH);
        }
    }

    /**
     * 停止扫描低功耗蓝牙
     */
    private void stopScanLeDevice() {
        // Clearing isStartBleScan makes a pending timeout message do nothing.
        if (mBluetoothAdapter != null) {
            isStartBleScan = false;
            final BluetoothLeScanner mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothLeScanner != null) {
                mBluetoothLeScanner.stopScan(mLeScanCallback);
            }
        }
    }

    /**
     * 扫描到低功耗蓝牙设备
     *
     * @param device     蓝牙设备
     * @param scanRecord 广播记录
     */
    public void onBleDevice(BluetoothDevice device, byte[] scanRecord) {
        // Devices without a name or address are ignored, since matching is done by name.
        String btName = device.getName();
        String mac = device.getAddress();
        if (btName == null || btName.length() == 0 || mac == null) {
            return;
        } else {
            String advStr = "";
            for (int i = 0; i < scanRecord.length; i++) {
                // Each byte becomes hex without zero padding, so 0x0A gives "a" and 0xFF gives
                // "ff".
                String advHex = Integer.toHexString(scanRecord[i] & 0xff);
                advStr = advStr + advHex;
            }
            if (advStr.contains("")) {
                bleDevice.add(btName);
                // Only the first match is posted; searchSuccess blocks later results for the same
                // scan round.
                if (!searchSuccess) {
                    if (hospitalReportModel != null && btName.equals(hospitalReportModel.code)) {
                        searchSuccess = true;
                        Message message = Message.obtain();
                        message.what = FIND_BLE_DEVICE;
                        message.obj = device;
                        handler.sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Every device search goes through openBT so a disabled adapter is enabled first.
     */
    private void scanDevice() {
        openBT();
    }

    /**
     * Background variant with no device: it only fills hospital fields and never launches the
     * monitor or shows toasts.
     */
    private void requestHospitalOpenServiceInfo(final boolean isGoGuard) {
        requestHospitalOpenServiceInfo(isGoGuard, null);
    }

    /**
     * 获取医院服务信息
     */
    private void requestHospitalOpenServiceInfo(final boolean isGoGuard, final BluetoothDevice device) {
        // Fills hospital name, hospital id (in linkUrl) and pregnancy day into the existing
        // hospitalReportModel; when isGoGuard is set it also launches MonitorActivity with the
        // device and shows errors.
        ApiClient.send(ApiUrls.monitorInHospitalOpenServiceInfoUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                if (isGoGuard) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onSuccess(String content) {
                try {
                    if (!isAdded()) {
                        return;
                    }
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        JSONObject dataObject = json.optJSONObject("data");
                        if (dataObject != null) {
                            // A null model means no device code is in use, so the response is
                            // dropped.
                            if (hospitalReportModel == null) {
                                return;
                            }
                            hospitalReportModel.hospitalName = dataObject.optString("hospital_name");
                            // The id is turned into text, so even a missing id gives "0" and
                            // linkDevice will not fetch it again.
                            hospitalReportModel.linkUrl = "" + dataObject.optInt("hospital_id");
                            hospitalReportModel.setPriority(dataObject.optInt("pregnantDay"));
                            if (isGoGuard) {
                                Intent intent = new Intent();
                                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                                intent.putExtra("device_type", "");
                                intent.putExtra("intent_report_model", hospitalReportModel);
                                BaseActivity.launch(getActivity(), intent, MonitorActivity.class, REQUEST_CODE_DETECT);
                            }
                        }
                    } else {
                        if (isGoGuard) {
                            if (!TextUtils.isEmpty(json.optString("msg"))) {
                                DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                            } else {
                                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                } catch (JSONException e) {
                    if (isGoGuard) {
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } finally {
                    if (isGoGuard) {
                        DialogUtils.cancelLoadingDialog();
                    }
                }
            }
        }, new RequestParams().toString(), true);
    }

    void onGuardRecordClick(View view) {
        BaseActivity.launch(getContext(), GuardRecordActivity.class);
    }

    /**
     * 打开蓝牙
     */
    private void openBT() {
        // Without an adapter the device is reported as unsupported; a disabled adapter is switched
        // on and scanning waits for the receiver's state-change broadcast.
        if (mBluetoothAdapter == null) {
            DialogUtils.showToast(getContext(), getString(R.string.device_not_support), Toast.LENGTH_SHORT);
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // 未打开蓝牙
            isStartScan = true;
            // enable() returns before the adapter is on; the receiver then calls startScanSPP when
            // STATE_ON arrives.
            mBluetoothAdapter.enable();
        } else {
            startScanSPP();
        }
    }

    /**
     * Network-failure fallback: shows only offline reports, or clears the list if none exist.
     */
    private void showLocalReport() {
        List<ScheduleItem> list = parseLocal();
        if (list.size() > 0) {
            reportAdapter.reset(list);
        } else {
            reportAdapter.clear();
        }
    }

    /**
     * Turns each offline report JSON from ReportDao into a ScheduleItem; a malformed entry is
     * skipped without affecting the others.
     */
    private List<ScheduleItem> parseLocal() {
        List<ScheduleItem> list = new ArrayList<>();
        List<String> listReports = ReportDao.getInstance().getOfflineReports();
        for (String item : listReports) {
            try {
                JSONObject o = new JSONObject(item);
                ScheduleItem model = new ScheduleItem();
                model.updateTime = o.optLong("start_time");
                model.startTime = o.optLong("duration");
                model.setPriority(o.optInt("pregnantDay"));
                model.interpretStatus = -1;
                model.reportId = o.optString("report_id");
                model.key = o.optString("uuid");
                // checked marks the item as local for onReportItemClick; is_hospital decides the
                // interpretation screen in requestValidate.
                model.checked = true;
                model.enabled = o.optBoolean("is_hospital");
                list.add(model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 扫描结束未找到设备的提示
     */
    private void showScanFinishDialog() {
        // Closes the searching dialog; "reconnect" restarts the whole search through scanDevice.
        DialogUtils.cancelLoadingDialog();
        DialogUtils.showBaseDialog(getContext(), getString(R.string.tips)
                , getString(R.string.device_connect_fail)
                , getString(R.string.reconnect)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // 搜索设备
                        scanDevice();
                    }
                },
                getString(R.string.cancel)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    /**
     * 绑定设备
     *
     * @param device  蓝牙设备
     * @param devType 设备类型
     */
    private void linkDevice(BluetoothDevice device, String devType) {
        // Both scans stop first so no further matches arrive; hospitalReportModel must be set,
        // which holds because linking follows a name match against it.
        stopScanSPP();
        stopScanLeDevice();
        String url = hospitalReportModel.linkUrl;
        // Empty linkUrl means hospital info has not arrived yet: it is fetched with the device and
        // MonitorActivity is launched from that callback.
        if (AppUtils.isEmptyOrNull(url)) {
            requestHospitalOpenServiceInfo(true, device);
        } else {
            Intent intent = new Intent();
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra("device_type", devType);
            intent.putExtra("intent_report_model", hospitalReportModel);
            BaseActivity.launch(getActivity(), intent, MonitorActivity.class, REQUEST_CODE_DETECT);
            DialogUtils.cancelLoadingDialog();
        }
    }

    /**
     * 扫码连接之前检查权限
     */
    private void connect() {
        // Pairing entry point: GPS must be on, then fine location granted, then the camera scan;
        // each missing step sends the user to settings or a permission prompt and resumes through
        // onActivityResult or onRequestPermissionsResult.
        if (!AppUtils.isGpsEnabled(getContext())) {
            DialogUtils.showBaseDialog(getContext(), getString(R.string.tips)
                    , getString(R.string.open_location_to_connect)
                    , getString(R.string.confirm), (dialog, which) -> {
                        getActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                , REQUEST_CODE_LOCATION);
                        dialog.cancel();
                    }, getString(R.string.cancel), SwitchClickListener.KIND_ONE);
        } else {
            // The preference flag is written with commit() before the guide dialog, so the guide
            // shows only on the first pairing.
            if (AppUtils.hasPermissions(getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
                // 检测是否是第一次调用（即显示医院数据）
                if (Prefs.preferences.getBoolean("first_hospital_guard", true)) {
                    // 第一次显示引导界面
                    Prefs.preferences.edit().putBoolean("first_hospital_guard", false).commit();
                    DialogUtils.showBaseDialog(getContext(), getString(R.string.tips)
                            , getString(R.string.first_hospital_tips)
                            , getString(R.string.confirm)
                            , (dialog, which) -> {
                                if (AppUtils.checkOrRequestPermissions(getContext()
                                        , new String[]{}, PERMISSION_CODE_CAMERA_SCAN)) {
                                    startActivityForResult(new Intent(getActivity(), CaptureActivity.class)
                                            , REQUEST_CODE_SCAN);
                                }
                                dialog.cancel();
                            }
                            , getString(R.string.cancel)
                            , SwitchClickListener.KIND_ZERO);
                } else {
                    if (AppUtils.checkOrRequestPermissions(getContext()
                            , new String[]{}, PERMISSION_CODE_CAMERA_SCAN)) {
                        startActivityForResult(new Intent(getActivity(), CaptureActivity.class)
                                , REQUEST_CODE_SCAN);
                    }
                }
            } else {
                // If the system will show the rationale, permission is requested again; otherwise
                // the user is sent to the app's settings page, and returning retries connect().
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(getActivity()
                            , new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                            , PERMISSION_CODE_LOCATION);
                } else {
                    // 弹窗提示
                    DialogUtils.showBaseDialog(getContext(), getString(R.string.tips)
                            , getString(R.string.blue_tooth_need_location_permission)
                            , getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, REQUEST_CODE_PERMISSION_SETTING);
                                    dialog.cancel();
                                }
                            }, getString(R.string.cancel), (dialog, which) -> dialog.cancel());
                }
            }
        }
    }

    /**
     * Asks the server about the scanned code: status 0 means the user must complete info first, a
     * special-account flag asks whether to start a new service, and otherwise pairing starts.
     */
    private void checkDevice(final String deviceCode) {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.send(ApiUrls.monitorInHospitalScanQrCodeUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        JSONObject dataObject = json.optJSONObject("data");
                        if (dataObject != null) {
                            // A new model replaces any earlier one, carrying the scanned code as
                            // the Bluetooth name to match.
                            hospitalReportModel = new ScheduleItem(AppUtils.createRequestId(), dataObject.optString("service_id"));
                            hospitalReportModel.enabled = true;
                            hospitalReportModel.setCode(deviceCode);
                            // Completing info returns REQUEST_CODE_COMPLETE_INFO, whose branch in
                            // onActivityResult fetches hospital info and starts the search.
                            if (dataObject.optInt("status") == 0) {
                                // 去完善信息
                                // 调起完善信息界面
                                DetailRecord detailRecord = new DetailRecord();
                                detailRecord.title = hospitalReportModel.name;
                                LeaseInfoActivity.launch(getActivity(), detailRecord, true, REQUEST_CODE_COMPLETE_INFO);
                            } else if (dataObject.optInt("is_monitor_in_hospital_special_account", 0) == 1) {
                                // "Renew" unbinds and opens a new service form; "continue" keeps
                                // the current service and starts the search.
                                DialogUtils.showBaseDialog(getContext(), getString(R.string.tips)
                                        , getString(R.string.renew_guard_services_tips)
                                        , getString(R.string.renew_services)
                                        , new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestUnbind();
                                                dialog.cancel();
                                            }
                                        }
                                        , getString(R.string.continues)
                                        , new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestHospitalOpenServiceInfo(false);
                                                scanDevice();
                                                dialog.cancel();
                                            }
                                        });
                            } else {
                                // 去连接搜索
                                requestHospitalOpenServiceInfo(false);
                                // Hospital info and the device search start together; linkDevice
                                // covers the case where the info has not arrived yet.
                                scanDevice();
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam("bluetooth_code", deviceCode)).toString(), true);
    }

    /**
     * First page of two education articles, parsed by parseArticle under the EDUCATION category.
     */
    private void requestEducation() {
        String url = ApiUrls.articleListXjwzUrl;
        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onSuccess(String s) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(s);
                    if (json.optBoolean("success")) {
                        JSONObject jsonObject = json.optJSONObject("data");
                        parseArticle(jsonObject, Listing.Category.EDUCATION);
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {

            }
        }, new RequestParams(new HttpParam("page", 1), new HttpParam("pageSize", 2)).toString(), true);
    }

    /**
     * First page of two health articles, parsed by parseArticle under the HEALTH category.
     */
    private void requestHealth() {
        String url = ApiUrls.articleListJrjkUrl;
        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onSuccess(String s) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(s);
                    if (json.optBoolean("success")) {
                        JSONObject jsonObject = json.optJSONObject("data");
                        parseArticle(jsonObject, Listing.Category.HEALTH);
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {

            }
        }, new RequestParams(new HttpParam("page", 1), new HttpParam("pageSize", 2)).toString(), true);
    }

    /**
     * 请求服务验证
     *
     * @param model 报告
     */
    private void requestValidate(final ScheduleItem model) {
        // Checks on the server that this report may be interpreted, then opens the hospital screen
        // for hospital-monitored reports (enabled) or the request screen otherwise; both return
        // REQUEST_CODE_REQUEST_INTERPRET so the list reloads.
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        String url = ApiUrls.interpretUserValidateUrl;
        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onSuccess(String s) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(s);
                    if (json.optBoolean("success")) {
                        if (model.enabled) {
                            Intent intent = new Intent(getActivity(), HospitalInterpretActivity.class);
                            // 医院解读进入
                            intent.putExtra("intent_report_model", model);
                            BaseActivity.launch(getActivity(), intent
                                    , HospitalInterpretActivity.class, REQUEST_CODE_REQUEST_INTERPRET);
                        } else {
                            Intent intent = new Intent(getActivity(), RequestInterpretActivity.class);
                            intent.putExtra("intent_report_model", model);
                            BaseActivity.launch(getActivity(), intent
                                    , RequestInterpretActivity.class, REQUEST_CODE_REQUEST_INTERPRET);
                        }
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(model.reportId, true).toString(), true);
    }

    /**
     * 请求专用账号信息
     */
    private void requestSpecialAccount() {
        // Ordinary accounts go straight to the QR pairing flow; special accounts need status 1 and
        // a non-zero service_id to load a pre-assigned service and search without scanning,
        // otherwise a toast explains why.
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.send(ApiUrls.monitorInHospitalBeforeScanUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String s) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(s);
                    if (json.optBoolean("success")) {
                        JSONObject jsonData = json.optJSONObject("data");
                        if (jsonData == null) {
                            // Returning inside try still runs the finally block, so the loading
                            // dialog closes.
                            return;
                        }
                        if (jsonData.optInt("is_monitor_in_hospital_special_account") == 0) {
                            // 不控制开单权限，普通开单
                            connect();
                        } else {
                            // 控制开单权限
                            if (jsonData.optInt("status") == 1 && jsonData.optInt("service_id") != 0) {
                                requestBeforeHospitalOpenServiceInfo();
                            } else {
                                DialogUtils.showToast(getContext(), getString(R.string.special_account_open_service_tips), Toast.LENGTH_SHORT);
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * 专用账号扫描前获取医院监护服务信息
     */
    private void requestBeforeHospitalOpenServiceInfo() {
        // Builds hospitalReportModel from the server, including the Bluetooth code and hospital
        // id, so scanDevice can match and linkDevice can launch without a QR scan.
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.send(ApiUrls.monitorInHospitalOpenServiceInfoUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String s) {
                try {
                    if (!isAdded()) {
                        return;
                    }
                    JSONObject json = new LenientJsonObject(s);
                    if (json.optBoolean("success")) {
                        JSONObject dataObject = json.optJSONObject("data");
                        if (dataObject != null) {
                            hospitalReportModel = new ScheduleItem(AppUtils.createRequestId(), dataObject.optString("service_id"));
                            hospitalReportModel.enabled = true;
                            hospitalReportModel.hospitalName = dataObject.optString("hospital_name");
                            hospitalReportModel.linkUrl = "" + dataObject.optInt("hospital_id");
                            hospitalReportModel.setPriority(dataObject.optInt("pregnantDay"));
                            hospitalReportModel.setCode(dataObject.optString("bluetooth_code"));

                            // linkUrl is already text here, so linkDevice launches the monitor
                            // directly once the device is found.
                            scanDevice();
                        }
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Parameters are built when this method runs, so hospitalReportModel must already exist, which
     * checkDevice ensures before showing the dialog that calls it.
     */
    private void requestUnbind() {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.send(ApiUrls.monitorInHospitalUnBindCreateUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                if (!isAdded()) {
                    return;
                }
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String s) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new LenientJsonObject(s);
                    if (json.optBoolean("success")) {
                        JSONObject dataObject = json.optJSONObject("data");
                        if (dataObject != null) {
                            // The new service id from the server replaces the model's name and is
                            // passed on as the title of the info form.
                            hospitalReportModel.name = dataObject.optString("service_id");

                            DetailRecord serviceModel = new DetailRecord();
                            serviceModel.title = hospitalReportModel.name;
                            LeaseInfoActivity.launch(getActivity(), serviceModel, true, REQUEST_CODE_COMPLETE_INFO);
                        }
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                }
                // Placed after the try/catch, so it runs on every path that gets past the isAdded
                // check.
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(new HttpParam("bluetooth_code", hospitalReportModel.code)
                , new HttpParam("service_id", hospitalReportModel.name)).toString(), true);
    }

    /**
     * 请求平台配置
     */
    private void requestPlatConfig() {
        // Loads four tip texts used by the service dialogs; failures leave the defaults in place.
        ApiClient.send(ApiUrls.platConfigUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {

            }

            @Override
            public void onSuccess(String content) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            noOpenServiceTips = data.optString("no_open_service_tips");
                            serviceExpireTips = data.optString("service_expire_tips");
                            serviceOfflineExpireTips = data.optString("service_offline_expire_tips");
                            serviceOfflineRenewTips = data.optString("service_offline_renew_tips");
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Entry point for the special-account pairing path.
     */
    void onSpecialAccountClick(View view) {
        requestSpecialAccount();
    }
}

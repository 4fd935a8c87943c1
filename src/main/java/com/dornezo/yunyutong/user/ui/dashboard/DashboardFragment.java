/*
 * Loads the user's rented monitoring service from the server, shows its hospital, expiry date and
 * interpretation counts, and on the connect button runs location, permission and service checks
 * before searching for the bound Bluetooth device. onResume requests service info and registers a
 * Bluetooth broadcast receiver. connect() then compares server time with the service start and
 * end, and a name match from classic discovery or a BLE scan opens MonitorActivity through
 * linkDevice. A Handler on the creating thread's looper sequences the steps by message code, and
 * flags shared by the receiver, scan callback, network callbacks and handler carry the search
 * state between them. onPause stops classic discovery and unregisters the receiver, while
 * onDestroy stops the BLE scan and drops pending messages.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.LeaseInfoActivity;
import com.dornezo.yunyutong.user.ui.guardservice.RenewActivity;
import com.dornezo.yunyutong.user.ui.report.GuardRecordActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.db.UserDao;
import app.model.DetailRecord;
import app.model.ScheduleItem;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.permission.PermissionUtils;
import app.user.UserInfo;
import util.DateUtils;
import util.SpanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NonConstantResourceId")
public class DashboardFragment extends BaseFragment implements View.OnClickListener {

    /**
     * View references are filled once in onCreateView and reused, because onCreateView returns the
     * cached rootView on later calls.
     */
    private ConstraintLayout layoutServiceInfo;
    private TextView tvServiceInfo;
    private TextView tvBuyInterpretCount;
    private TextView tvDeviceName;
    ImageView ivConnecting;
    private TextView tvConnectStatus;
    private ConstraintLayout layoutDevice;
    private TextView tvTips;
    private TextView tvTipsContent;
    private TextView tvHelp;
    private TextView tvConnect;

    /**
     * Set only by requestServiceInfo: status 0 makes it false, status 1 makes it true, and any
     * other status leaves the previous value in place.
     */
    private boolean isOpenService;
    /**
     * Server time from the last successful requestCurTime call, compared against serviceModel's
     * start and end times, which must therefore use the same units.
     */
    private long curTime;
    /**
     * True once the service-info response carries a non-null data object; connect() does nothing
     * while it is false.
     */
    private boolean isBind;
    private View rootView;
    /**
     * Built anew on each successful service-info response; its code is the Bluetooth name every
     * scan path matches against, and it is passed to MonitorActivity.
     */
    private ScheduleItem reportModel;
    /**
     * Built alongside reportModel and later filled further by requestServiceDetail; the handler's
     * time-out and start-time cases and the renew actions all read it, so they assume a
     * service-info response has already arrived.
     */
    DetailRecord serviceModel;
    /**
     * Static, so the value survives across fragment instances; it is copied from
     * serviceModel.position after each successful service-info response.
     */
    public static int interpretChargeType = -1;

    /**
     * Static; copied from serviceModel.sortIndex just before LeaseInfoActivity is launched in
     * requestServiceDetail.
     */
    public static int payMethod = -1;

    /**
     * Request codes matched in onActivityResult after the user returns from the system location or
     * app-details settings screens.
     */
    private int REQUEST_CODE_LOCATION = 931;
    private int REQUEST_CODE_PERMISSION_SETTING = 932;

    /**
     * Matched in onRequestPermissionsResult for the fine-location request made by connect().
     */
    private int PERMISSION_CODE_LOCATION = 950;

    /**
     * Null when the device has no Bluetooth adapter; openBT, stopScanLeDevice, stopScanSPP and the
     * FIND_SPP_DEVICE case check for that.
     */
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Message codes for handler: device-found events, the search trigger, and the dialogs for
     * start time, time-out and an unsuccessful scan.
     */
    private final int FIND_SPP_DEVICE = 1;

    private final int FIND_BLE_DEVICE = 2;

    private final int SEARCH_DEVICES = 3;

    private final int MESSAGE_SHOW_START_TIME = 4;

    private final int MESSAGE_SHOW_TIME_OUT = 5;

    private final int MESSAGE_SHOW_SCAN_FINISH = 6;

    /**
     * Set by openBT when it has to switch Bluetooth on; the receiver starts classic discovery on
     * the next on or discoverable broadcast and then clears it.
     */
    private boolean isStartScan = false;
    /**
     * True while a BLE scan started by startScanLeDevice is running; the scan-finish timeout is
     * ignored once stopScanLeDevice has cleared it.
     */
    boolean isStartBleScan = false;
    /**
     * Set when either scan path matches reportModel.code; onBleDevice ignores results while it is
     * true and the scan-finish case skips its failure dialog.
     */
    boolean searchSuccess = false;

    /**
     * onResume sets this true before requesting service info, so a connect() that runs before the
     * response arrives makes requestCurTime fetch service info again instead of reading an empty
     * serviceModel.
     */
    private boolean isRequestFailed = false;
    /**
     * Every message is dropped once the fragment is no longer added, so delayed messages such as
     * the 20-second scan timeout cannot touch views or show dialogs after detach.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (!isAdded()) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_SHOW_SCAN_FINISH: {
                    if (!searchSuccess) {
                        // The timeout fires even after a match found by classic discovery; the
                        // isStartBleScan check keeps the failure dialog to searches whose BLE scan
                        // is still running.
                        if (!isStartBleScan) {
                            return;
                        }
                        stopScanLeDevice();

                        showScanFinishDialog();
                    }
                    break;
                }
                case MESSAGE_SHOW_TIME_OUT: {
                    // A sortIndex (hospital_pay_method) of 0 offers a renew button that opens
                    // RenewActivity; any other value only offers cancel with the offline time-out
                    // text.
                    if (serviceModel.sortIndex == 0) {
                        DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.service_time_out),
                                getString(R.string.renew),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RenewActivity.launch((Activity) getContext(), serviceModel, false, 0);
                                        dialog.cancel();
                                    }
                                },
                                getString(R.string.cancel),
                                DialogDispatchClickListener.CANCEL_CONNECT);
                    } else {
                        DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.service_time_out_offline),
                                getString(R.string.cancel),
                                DialogDispatchClickListener.CANCEL_CONNECT);
                    }
                    break;
                }
                case MESSAGE_SHOW_START_TIME: {
                    // Shows the service start time (updateTime) in a year-month-day pattern, sent
                    // when server time is still before the start.
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.start_service_time
                            , DateUtils.formatDateTime(serviceModel.updateTime, "yyyy年MM月dd日")));
                    break;
                }
                case SEARCH_DEVICES: {
                    scanDevice();
                    break;
                }

                case FIND_SPP_DEVICE: {
                    if (mBluetoothAdapter != null) {

                        // A visible spinner means a search is already in progress, so a repeated
                        // trigger is ignored instead of starting a second search thread.
                        if (ivConnecting.getVisibility() == View.VISIBLE) {
                            return;
                        }
                        showScanLoading();

                        // Cleared before the search so that the receiver and the BLE callback can
                        // record a new match.
                        searchSuccess = false;
                        new Thread(new DispatchRunnable(DashboardFragment.this, 0)).start();
                    }
                    break;
                }
                case FIND_BLE_DEVICE: {
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    linkDevice(device, "ble");
                    // Removing the pending 20-second timeout stops the failure dialog from
                    // appearing after a successful match; searchSuccess is reset so the next
                    // search starts unmatched.
                    handler.removeMessages(MESSAGE_SHOW_SCAN_FINISH);
                    searchSuccess = false;
                    break;
                }
            }
        }
    };

    /**
     * Batch and single results both go through onBleDevice, which filters by advertised data and
     * by device name.
     */
    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result :
                    results) {
                onBleDevice(result.getDevice(), result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.i(TAG, "onScanFailed: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onBleDevice(result.getDevice(), result.getScanRecord().getBytes());
        }
    };

    /**
     * Names seen during classic discovery: allDevice takes every named device, sppDevice only
     * named classic or dual-mode ones; both are cleared by startScanSPP and can hold duplicates
     * when a device is reported more than once.
     */
    private List<String> allDevice = new ArrayList<>();
    private List<String> sppDevice = new ArrayList<>();
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            // Each discovered device is matched by name against reportModel.code; a match stops
            // both scans and opens the monitor with type "spp".
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device == null) {
                    return;
                }

                if (!AppUtils.isEmptyOrNull(device.getName())) {
                    allDevice.add(device.getName());
                }
                // LE-only and unknown-type devices are dropped here, leaving the BLE path to find
                // them through mLeScanCallback.
                if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC
                        && device.getType() != BluetoothDevice.DEVICE_TYPE_DUAL) {
                    return;
                }

                if (!AppUtils.isEmptyOrNull(device.getName())) {
                    sppDevice.add(device.getName());
                }

                String name = device.getName();

                if (AppUtils.isEmptyOrNull(name)) {
                    return;
                }

                // Discovery can report devices before any service-info response has built
                // reportModel, so there is nothing to match yet.
                if (reportModel == null) {
                    return;
                }
                if (name.equals(reportModel.code)) {
                    searchSuccess = true;
                    tvConnectStatus.setText(R.string.connecting);
                    linkDevice(device, "spp");
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When classic discovery ends without a match, the search falls through to a BLE
                // scan, which carries its own 20-second timeout.
                if (!searchSuccess) {
                    startScanLeDevice();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) ||
                    BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                // EXTRA_STATE comes with state-change broadcasts and EXTRA_SCAN_MODE with
                // scan-mode broadcasts; the one that is missing reads as -1, which fails its
                // equality test but passes the two inequality tests.
                int blueToothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                // 蓝牙已打开(或可被发现)且等待搜索时开始经典蓝牙搜索
                if (blueToothState != BluetoothAdapter.STATE_OFF
                        && blueToothState != BluetoothAdapter.STATE_TURNING_ON
                        && (blueToothState == BluetoothAdapter.STATE_ON
                        || scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                        && isStartScan) {
                    startScanSPP();
                    // Clearing the flag makes later adapter broadcasts ignored, so discovery
                    // starts only once for each enable() call in openBT.
                    isStartScan = false;
                }
            }
        }
    };

    /**
     * 1.判断用户是否续费
     * 2.拉蓝牙,连接ET
     */
    private void connect() {
        // Location services must be on first; the dialog's confirm listener can lead to the
        // location settings screen, whose result onActivityResult checks before calling connect()
        // again.
        if (!AppUtils.isGpsEnabled(getContext())) {
            DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.open_location_to_connect),
                    getString(R.string.confirm),
                    new DashboardFragmentClickListener(this, 2),
                    getString(R.string.cancel),
                    DialogDispatchClickListener.CANCEL_LOCATION);
            return;
        }
        // When the rationale may be shown, the system prompt is requested directly and its answer
        // comes back through onRequestPermissionsResult; otherwise a dialog explains the need
        // first.
        if (!AppUtils.hasPermissions(getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            if (PermissionUtils.shouldShowRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionUtils.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_CODE_LOCATION);
            } else {
                DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.blue_tooth_need_location_permission),
                        getString(R.string.confirm),
                        new DashboardFragmentClickListener(this, 1),
                        getString(R.string.cancel),
                        DialogDispatchClickListener.CANCEL_PERMISSION);
            }
            return;
        }

        // Without a bound service there is no device code to search for, so the click is ignored.
        if (!isBind) {
            return;
        }

        // An open service goes on to the server-time check and then the search; a service that is
        // not open offers a dialog whose confirm path can reach requestServiceDetail.
        if (isOpenService) {
            requestCurTime();
        } else {
            // The dialog message here is reportModel.hospitalName, which holds the hospital name from
            // service info.
            DialogUtils.showBaseDialog(getContext(), getString(R.string.service_not_open), reportModel.hospitalName,
                    getString(R.string.open_now),
                    new DashboardFragmentClickListener(this, 0),
                    getString(R.string.cancel),
                    DialogDispatchClickListener.CANCEL_SERVICE);
        }
    }

    /**
     * Static helpers take the fragment as an argument; this one loads service detail and lets the
     * request cancel the dialog once LeaseInfoActivity has launched.
     */
    static void confirmRequestServiceDetail(DashboardFragment fragment, DialogInterface dialog, int which) {
        fragment.requestServiceDetail(dialog);
    }

    static void openAppSettings(DashboardFragment fragment, DialogInterface dialog, int which) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI for this app opens its own details page, where the user can grant
        // location; the result comes back under REQUEST_CODE_PERMISSION_SETTING.
        intent.setData(Uri.fromParts("package", fragment.getContext().getPackageName(), null));
        fragment.startActivityForResult(intent, fragment.REQUEST_CODE_PERMISSION_SETTING);
        dialog.cancel();
    }

    /**
     * Started through the host activity rather than the fragment, with REQUEST_CODE_LOCATION as
     * the request code.
     */
    static void openLocationSettings(DashboardFragment fragment, DialogInterface dialog, int which) {
        fragment.getActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), fragment.REQUEST_CODE_LOCATION);
        dialog.cancel();
    }

    /**
     * The three cancel helpers only close their dialog and change no state.
     */
    static void cancelPermissionDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    static void cancelServiceDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    static void cancelLocationDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Reconnect goes straight to the Bluetooth search and skips connect()'s location, permission
     * and time checks, which passed on the earlier attempt.
     */
    static void retryScanDevice(DashboardFragment fragment, DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.scanDevice();
    }

    /**
     * Click targets for the title bar's right button and the help text, which open the guard
     * record and help screens.
     */
    static void openGuardRecord(DashboardFragment fragment, View view) {
        BaseActivity.launch(fragment.getContext(), GuardRecordActivity.class);
    }

    static void openHelp(DashboardFragment fragment, View view) {
        BaseActivity.launch(fragment.getContext(), Help2Activity.class);
    }

    /**
     * Entry point for the SEARCH_DEVICES message and the reconnect dialog; all decisions are made
     * in openBT.
     */
    final void scanDevice() {
        openBT();
    }

    final void linkDevice(BluetoothDevice device, final String type) {
        // Both scans stop before launching, so classic discovery and the BLE callback cannot
        // report the device again and open a second monitor.
        stopScanSPP();
        stopScanLeDevice();
        Intent intent = new Intent();
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra("device_type", type);
        intent.putExtra("intent_report_model", reportModel);
        BaseActivity.launch(getContext(), intent, MonitorActivity.class);
    }

    private void openBT() {
        // Without an adapter the search ends with a toast and no flag is changed.
        if (mBluetoothAdapter == null) {
            DialogUtils.showToast(getContext(), getString(R.string.device_not_support), Toast.LENGTH_SHORT);
            return;
        }

        //开启搜索
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() returns before the adapter is on, so discovery waits for the receiver's
            // state broadcast, which checks isStartScan.
            isStartScan = true;
            mBluetoothAdapter.enable();
        } else {
            // Adapters reporting multiple-advertisement support go straight to a BLE scan; the
            // rest start classic discovery, which falls back to BLE when it ends without a match.
            if (mBluetoothAdapter.isMultipleAdvertisementSupported()) {
                startScanLeDevice();
            } else {
                startScanSPP();
            }
        }
    }

    private void requestCurTime() {
        // A missing or failed service-info response is refreshed first with connect set to true,
        // so its success handler calls connect() and the checks run again with fresh data.
        if (isRequestFailed) {
            requestServiceInfo(true);
            return;
        }

        ApiClient.get(ApiUrls.serverTimeUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new LenientJsonObject(response);
                    if (object.optBoolean("success")) {
                        // Checks run in order: before the start time shows the start date, status
                        // 0 or a time after expireTime shows the time-out dialog, and only a
                        // service that passes all three starts the search. For example, curTime
                        // 500 with updateTime 100 and expireTime 400 reaches the time-out dialog.
                        curTime = object.optLong("data");
                        if (curTime < serviceModel.updateTime) {
                            handler.sendEmptyMessage(MESSAGE_SHOW_START_TIME);
                            return;
                        }
                        if (serviceModel.status == 0) {
                            handler.sendEmptyMessage(MESSAGE_SHOW_TIME_OUT);
                            return;
                        }
                        if (curTime > serviceModel.expireTime) {
                            handler.sendEmptyMessage(MESSAGE_SHOW_TIME_OUT);
                            return;
                        }
                        handler.sendEmptyMessage(SEARCH_DEVICES);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error can arrive after the fragment is detached, so the toast needs
                    // a context first.
                    if (isAdded()) {
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String errorMsg) {
                if (isAdded()) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void requestServiceDetail(DialogInterface dialog) {
        // The loading dialog stays up until the response; the finally block closes it on every
        // success path, including the early return when "data" is null, in which case the caller's
        // dialog stays open.
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        ApiClient.send(ApiUrls.serviceDetailUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new LenientJsonObject(response);
                    if (json.optBoolean("success")) {
                        JSONObject object = json.optJSONObject("data");
                        if (object == null) {
                            return;
                        }
                        // Fields of serviceModel are taken from the detail JSON under the keys
                        // shown; where -1 is given as the fallback, -1 marks an absent key, and
                        // the other reads give 0, NaN or an empty string when a key is missing.
                        serviceModel.alreadyUseDays = object.optInt("already_use_days", -1);
                        serviceModel.weight = (float) object.optDouble("deposit_money", -1);
                        serviceModel.level = object.optInt("device_status", -1);
                        serviceModel.rank = object.optInt("fetal_monitor_service_tel_switch");
                        serviceModel.label = object.optString("hospital_contact_tel");
                        serviceModel.width = object.optInt("interpret_per_day_give_count", -1);
                        serviceModel.height = object.optInt("interpret_pkg_count");
                        serviceModel.density = (float) object.optDouble("interpret_pkg_money");
                        serviceModel.materialCount = object.optInt("material_count");
                        serviceModel.offsetX = object.optInt("material_money");
                        serviceModel.offsetY = (float) object.optDouble("overdue_money", -1);
                        serviceModel.principalTel = object.optString("principal_tel");
                        serviceModel.createdAt = object.optLong("real_reback_time");
                        serviceModel.opacity = (float) object.optDouble("reback_refund_money", -1);
                        serviceModel.hint = object.optString("remark");
                        serviceModel.alpha = (float) object.optDouble("rent_money", -1);
                        serviceModel.kind = object.optInt("rest_days");
                        serviceModel.serviceCode = object.optString("service_code");
                        serviceModel.expireTime = object.optLong("service_end_time");
                        serviceModel.tip = object.optString("tips");
                        serviceModel.ratio = (float) object.optDouble("total_pay_money");

                        // The full-pregnancy flag is read only when pkg_info is present and is
                        // true only for the value 1, so otherwise the value from service info is
                        // kept.
                        JSONObject optJSONObject = object.optJSONObject("pkg_info");
                        if (optJSONObject != null) {
                            serviceModel.selected = optJSONObject.optInt("is_full_pregnant", 0) == 1;
                        }
                        payMethod = serviceModel.sortIndex;
                        // The detail screen receives the same serviceModel instance that the
                        // dashboard keeps, with request code 203, and the dialog that started the
                        // request closes only after this launch.
                        LeaseInfoActivity.launch(getActivity(), serviceModel, 203);
                        dialog.cancel();
                    } else {
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }

                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String errorMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(serviceModel.title, true).toString(), true);
    }

    /**
     * Reconnect calls back into the scan through the object listener, and cancel only dismisses;
     * the spinner and status text are hidden in both cases.
     */
    final void showScanFinishDialog() {
        DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.device_connect_fail),
                getString(R.string.reconnect),
                new ObjectDialogClickListener(this, 1),
                getString(R.string.cancel),
                (dialog, which) -> {
                    dialog.dismiss();
                });

        ivConnecting.setVisibility(View.GONE);
        tvConnectStatus.setVisibility(View.GONE);
        ivConnecting.clearAnimation();
    }

    final void showScanLoading() {
        tvConnectStatus.setText(getString(R.string.device_search));
        tvConnectStatus.setVisibility(View.VISIBLE);
        ivConnecting.setVisibility(View.VISIBLE);
        // One full turn about the view's centre each 1000 ms, repeated without end (-1) at a
        // constant speed until clearAnimation is called.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(-1);
        rotate.setInterpolator(new LinearInterpolator());
        ivConnecting.startAnimation(rotate);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScanLeDevice() {
        // The flag is set before the feature checks, so even an immediate finish message is
        // handled by the scan-finish case rather than ignored.
        isStartBleScan = true;
        // Without BLE support, or without a scanner while Bluetooth is off, the finish message is
        // sent at once and the user sees the connect-failure dialog.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            handler.sendEmptyMessage(MESSAGE_SHOW_SCAN_FINISH);
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            showScanLoading();
            bluetoothLeScanner.startScan(mLeScanCallback);
            // The 20000 ms timeout ends the scan unless FIND_BLE_DEVICE removes the message after
            // a match.
            handler.sendEmptyMessageDelayed(MESSAGE_SHOW_SCAN_FINISH, 20000);
        } else {
            handler.sendEmptyMessage(MESSAGE_SHOW_SCAN_FINISH);
        }
    }

    @TargetApi(21)
    final void stopScanLeDevice() {
        // Only the BLE scan is stopped here; classic discovery is stopped separately by
        // stopScanSPP.
        if (mBluetoothAdapter == null) {
            return;
        }
        isStartBleScan = false;
        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each settings screen leads back to connect() only when the setting it was opened for is
        // now on, which restarts the whole connect check.
        if (requestCode == REQUEST_CODE_LOCATION) {
            if (AppUtils.isGpsEnabled(getContext())) {
                connect();
            }
        } else if (requestCode == REQUEST_CODE_PERMISSION_SETTING && AppUtils.hasPermissions(getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            connect();
        }
    }

    public void onBleDevice(BluetoothDevice scanDevice, byte[] scanRecord) {
        String name = scanDevice.getName();
        String address = scanDevice.getAddress();
        // Unnamed devices cannot match reportModel.code, and devices without an address are
        // dropped as well.
        if (name == null || name.length() == 0 || address == null) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        for (byte b : scanRecord) {
            // Each byte is masked to 0 to 255 and written as hex without zero padding, so the
            // bytes 0x0F and 0xA8 become "fa8" rather than "0fa8"; the marker below is searched
            // for in that unpadded text.
            builder.append(Integer.toHexString(0x00FF & b));
        }

        String s = builder.toString();

        if (s.contains("ffa8111021")) {
            // Only the first matching result is passed on; later callbacks for the same device are
            // dropped until FIND_BLE_DEVICE resets searchSuccess.
            if (searchSuccess) return;

            if (reportModel == null) return;
            if (name.equals(reportModel.code)) {
                searchSuccess = true;
                // The scan callback hands the device to the handler, and linking, including the
                // Activity launch, runs in handleMessage.
                Message message = Message.obtain();
                message.what = FIND_BLE_DEVICE;
                message.obj = scanDevice;
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvConnect:
                connect();
                break;
            case R.id.tvBuyInterpretCount:
                // Opens renewal with the serviceModel from the last successful service-info
                // response.
                RenewActivity.launch(((Activity) getContext()), serviceModel, false, 0);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // A cached view is returned as-is, so the lookups and listeners below run once per
        // fragment instance.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        layoutServiceInfo = rootView.findViewById(R.id.layoutServiceInfo);
        tvServiceInfo = rootView.findViewById(R.id.tvServiceInfo);
        tvBuyInterpretCount = rootView.findViewById(R.id.tvBuyInterpretCount);
        tvDeviceName = rootView.findViewById(R.id.tvDeviceName);
        ivConnecting = rootView.findViewById(R.id.ivConnecting);
        tvConnectStatus = rootView.findViewById(R.id.tvConnectStatus);
        layoutDevice = rootView.findViewById(R.id.layoutDevice);
        tvTips = rootView.findViewById(R.id.tvTips);
        tvTipsContent = rootView.findViewById(R.id.tvTipsContent);
        tvHelp = rootView.findViewById(R.id.tvHelp);
        tvConnect = rootView.findViewById(R.id.tvConnect);
        TitleBar titleBar = rootView.findViewById(R.id.title_bar);

        titleBar.setRightClickListener(new DashboardFragmentViewClickListener(this, 0));
        // The title bar's left button finishes the host activity.
        titleBar.setLeftClickListener((view) -> getActivity().finish());
        tvHelp.setOnClickListener(new DashboardFragmentViewClickListener(this, 1));
        tvConnect.setOnClickListener(this);
        rootView.findViewById(R.id.ivBlueToothBg).setOnClickListener(this);
        tvBuyInterpretCount.setOnClickListener(this);
        // The purchase text is shown from the start and shown again after each bound service-info
        // response.
        tvBuyInterpretCount.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The BLE scan stops here rather than in onPause, and every queued handler message,
        // including the scan timeout, is removed.
        stopScanLeDevice();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.stopScanSPP();
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // fragment is resumed.
        unregisterBroadcastReceiver();
        ivConnecting.setVisibility(View.GONE);
        tvConnectStatus.setVisibility(View.GONE);
        ivConnecting.clearAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE_LOCATION) {
            // Access is treated as granted only when every result is granted; an empty result
            // array also counts as granted, and connect() checks the permission again before going
            // further.
            boolean granted = true;
            for (int result :
                    grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                connect();
            } else {
                DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.need_location_permission_to_connect_device),
                        getString(R.string.confirm));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loading dialog is closed by requestServiceInfo in every success and failure path.
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);

        // Marking the info as stale until the response arrives makes an early connect() fetch
        // service info again.
        isRequestFailed = true;
        requestServiceInfo(false);

        // Registering in onResume and unregistering in onPause keep the receiver paired with the
        // fragment's visible period.
        regesiterBroadcastReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void regesiterBroadcastReceiver() {
        // Register the BroadcastReceiver

        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_FOUND);// 用BroadcastReceiver来获取结果
        // Bond-state broadcasts are received as well, but onReceive has no case for them.
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on the fragment's context; unregisterBroadcastReceiver undoes it on that same
        // context.
        getContext().registerReceiver(receiver, intent);
    }

    public void requestServiceInfo(boolean connect) {
        // When connect is true, a successful response with success set calls connect() again after
        // the fields are refreshed; onResume passes false so the screen only refreshes.
        ApiClient.send(ApiUrls.serviceUserOpenInfoUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                // A response can arrive after the fragment is detached, so only the loading dialog
                // is closed there.
                if (!isAdded()) {
                    DialogUtils.cancelLoadingDialog();
                    return;
                }
                try {
                    if (tvBuyInterpretCount == null) {
                        return;
                    }
                    if (tvBuyInterpretCount == null || !isAdded()) {
                        return;
                    }

                    JSONObject json = new LenientJsonObject(response);
                    if (json.optBoolean("success")) {
                        // Only a response whose success flag is true clears the stale mark; a
                        // false flag or a failure leaves requestCurTime refetching on the next
                        // connect.
                        isRequestFailed = false;
                        JSONObject object = json.optJSONObject("data");
                        if (object != null) {
                            isBind = true;
                            layoutServiceInfo.setVisibility(View.VISIBLE);
                            tvServiceInfo.setText("");

                            // Each response replaces reportModel and serviceModel with new
                            // objects, so earlier references to the old serviceModel no longer
                            // reflect later changes.
                            reportModel = new ScheduleItem(AppUtils.createRequestId(), object.optString("service_id"));
                            reportModel.hospitalName = object.optString("hospital_name");
                            reportModel.setCode(object.optString("bluetooth_code"));
                            reportModel.linkUrl = object.optInt("hospital_id") + "";
                            reportModel.setPriority(object.optInt("pregnantDay"));
                            reportModel.sortOrder = object.optInt("hospital_interpret_charge_type");


                            serviceModel = new DetailRecord();

                            serviceModel.position = reportModel.sortOrder;
                            serviceModel.padX = (float) object.optDouble("interpret_price");
                            serviceModel.padY = (float) object.optDouble("per_day_rent_price");
                            serviceModel.marginX = (float) object.optDouble("material_price");
                            serviceModel.kind = object.optInt("rest_days");
                            serviceModel.hospitalName = reportModel.hospitalName; //医院
                            serviceModel.title = reportModel.name;
                            // Stored as the service status that requestCurTime treats as timed out
                            // when it is 0.
                            serviceModel.status = object.optInt("service_status");

                            // Read only when pkg_info is present and true only for the value 1.
                            JSONObject optJSONObject = object.optJSONObject("pkg_info");
                            if (optJSONObject != null) {
                                serviceModel.selected = optJSONObject.optInt("is_full_pregnant", 0) == 1;
                            }
                            serviceModel.updateTime = object.optLong("service_start_time");//服务开始时间
                            serviceModel.expireTime = object.optLong("service_end_time");//服务结束时间
                            serviceModel.iconIndex = object.optInt("surplus_count"); // 剩余次数
                            serviceModel.sortIndex = object.optInt("hospital_pay_method");
                            serviceModel.visible = object.optBoolean("can_renew"); // false不续费
                            serviceModel.rotation = object.optInt("max_renew_days"); //最大续费天数
                            serviceModel.marginTop = (float) object.optDouble("bellyband_price"); // 腹带单价
                            serviceModel.url = reportModel.code;

                            // The static copy lets other screens read the charge type of the most
                            // recent response.
                            interpretChargeType = serviceModel.position;

                            layoutDevice.setVisibility(View.VISIBLE);
                            tvTips.setVisibility(View.VISIBLE);
                            tvTipsContent.setVisibility(View.VISIBLE);
                            tvDeviceName.setText(reportModel.code);
                            tvBuyInterpretCount.setVisibility(View.VISIBLE);

                            // The summary text is rebuilt from an empty string: an optional
                            // hospital line, then the expiry date. For example,
                            // interpret_per_day_give_count 2 adds a new line with the label, a
                            // highlighted "2" and the per-day suffix in the dimmer colour.
                            if (!TextUtils.isEmpty(reportModel.hospitalName)) {
                                tvServiceInfo.append(getString(R.string.hospital_info));
                                SpannableString spannableString = new SpannableString(reportModel.hospitalName);
                                tvServiceInfo.append(spannableString);
                            }
                            tvServiceInfo.append("\n" + getString(R.string.rent_expire_time));
                            SpannableString spannableString = new SpannableString(DateUtils.formatDateTime(serviceModel.expireTime, "yyyy-MM-dd"));
                            tvServiceInfo.append(spannableString);
                            if (object.optInt("interpret_per_day_give_count") > 0) {
                                tvServiceInfo.append("\n" + getString(R.string.interpret_service_count));
                                SpannableString spannableString2 = new SpannableString(
                                        object.optInt("interpret_per_day_give_count") + ""
                                );
                                SpanUtils.setForegroundColor(spannableString2,
                                        getResources().getColor(R.color.color_exception)
                                );
                                tvServiceInfo.append(spannableString2);
                                SpannableString spannableString3 = new SpannableString(getString(R.string.times_per_day));
                                SpanUtils.setForegroundColor(spannableString3,
                                        getResources().getColor(R.color.colorFirstTitleTrans80)
                                );
                                tvServiceInfo.append(spannableString3);
                            }
                            // A remaining count of 0 or less omits this line; a positive count
                            // follows the same highlight pattern as the per-day line.
                            if (object.optInt("surplus_count") > 0) {
                                tvServiceInfo.append("\n" + getString(R.string.interpret_service_last));
                                SpannableString spannableString1 = new SpannableString(
                                        object.optInt("surplus_count") + ""
                                );
                                SpanUtils.setForegroundColor(spannableString1,
                                        getResources().getColor(R.color.color_exception)
                                );
                                tvServiceInfo.append(spannableString1);
                                SpannableString spannableString2 = new SpannableString(getString(R.string.times));
                                SpanUtils.setForegroundColor(spannableString2,
                                        getResources().getColor(R.color.colorFirstTitleTrans80)
                                );
                                tvServiceInfo.append(spannableString2);
                            }

                            int status = object.optInt("service_status");

                            // Only 0 and 1 change isOpenService, so any other status keeps the
                            // result of the previous response.
                            if (status == 0) {
                                isOpenService = false;
                            } else if (status == 1) {
                                isOpenService = true;
                            }

                            // The status and the bind state are written to the shared UserInfo
                            // singleton and saved through UserDao on every successful response.
                            UserInfo.getInstance().gender = status;
                        } else {
                            // A null data object means no bound service, so the device, service
                            // and tips views are hidden and connect() stops at its isBind check.
                            isBind = false;
                            layoutDevice.setVisibility(View.GONE);
                            layoutServiceInfo.setVisibility(View.GONE);
                            tvTips.setVisibility(View.GONE);
                            tvTipsContent.setVisibility(View.GONE);
                        }
                        UserInfo.getInstance().married = isBind;
                        UserDao.getInstance().saveUser(UserInfo.getInstance());
                        // Reached only after a successful response, so a failed refresh does not
                        // loop back into connect().
                        if (connect) {
                            connect();
                        }
                    } else {
                        // Server-side failure messages are shown only when non-empty, and
                        // isRequestFailed keeps its previous value.
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), "", json.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }

                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), 0, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String errorMsg) {
                // After detach only the loading dialog is closed, and the stale mark is not set.
                if (!isAdded()) {
                    DialogUtils.cancelLoadingDialog();
                    return;
                }
                DialogUtils.showToast(getContext(), 0, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                // Marking failure makes the next connect() refetch service info before it checks
                // the server time.
                isRequestFailed = true;
            }
        }, new RequestParams().toString(), true);
    }

    public void startScanSPP() {
        // Names from earlier searches are cleared; discovery itself starts through the
        // FIND_SPP_DEVICE message, which also shows the spinner.
        allDevice.clear();
        sppDevice.clear();
        handler.sendEmptyMessage(FIND_SPP_DEVICE);
    }

    public void stopScanSPP() {
        // Discovery is cancelled only if it is running, so calling this with no search in progress
        // has no effect.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Must follow a matching regesiterBroadcastReceiver call on the same context; onPause and
     * onResume keep the two paired.
     */
    public void unregisterBroadcastReceiver() {
        getContext().unregisterReceiver(receiver);
    }

}

/*
 * Runs one live fetal monitoring session. It binds the Bluetooth service that matches the device
 * type and turns each sample into screen values, a scrolling chart and, while recording, JSON
 * records for the report. The service callback packs samples into messages for a main-thread
 * Handler, which runs the alarms, time limits and stop rules, while a 500 ms timer feeds the
 * chart. Recorded samples go out three ways: by MQTT every four samples, to the server every 120,
 * and into an offline store when a batch fails. The offline store is retried and written to SQLite
 * when recording stops. Starting and stopping are server requests, and a successful stop opens the
 * report screen.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.luckcome.lmtpdecorder.data.FhrData;
import com.tencent.bugly.crashreport.CrashReport;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.service.BLEBluetoothService;
import com.dornezo.yunyutong.user.service.BluetoothBaseService;
import com.dornezo.yunyutong.user.service.MonitorGuardService;
import com.dornezo.yunyutong.user.service.MusicService;
import com.dornezo.yunyutong.user.service.SPPBluetoothService;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.BaseDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.dialog.ProgressDialog;
import com.dornezo.yunyutong.user.ui.report.PlayReportActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.MonitorView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import api.ApiUrls;
import api.MqttService;
import api.RealTimeMonitorNoticeListener;
import api.StopMonitorListener;
import app.db.ReportDao;
import app.db.ReportVoiceDao;
import app.model.ScheduleItem;
import app.user.UserInfo;

import util.StoragePaths;
import util.DateUtils;
import util.ThreadHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the record, manual-beat and contraction-reset controls through onClick. Every
 * other control gets an inline listener in initView.
 */
public class MonitorActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the ScheduleItem that onCreate reads into reportModel. Most server
     * calls, the MQTT topics and the record uuids depend on that model.
     */
    public static final String INTENT_REPORT_MODEL = "intent_report_model";

    private static final String TAG = MonitorActivity.class.getName();

    boolean isDeviceConnected = false;
    /**
     * Serves as the request code for the settings screen and as a Handler case, where it does
     * nothing.
     */
    private final int REQUEST_CODE_DETECT_SETTING = 401;
    private final int PERMISSION_CODE_STORAGE = 10;
    private final int MSG_SERVICE_STATUS = 2;
    private final int MSG_SERVICE_DATA = 3;
    public final int REFRESH = 4;
    private final int FIND_BLE_DEVICE = 9;

    public boolean serveiceBindFlag = false;
    /**
     * Static and volatile so the value is shared across instances and threads. It is set to true
     * only in startRecord and set back to false in stopRecord and onDestroy. While it is true, a
     * connected status stops the alarm sound, and samples that carry a heart rate skip the sign
     * and battery refresh.
     */
    public static volatile boolean isMonitorWorking = false;

    /**
     * Written by the Handler on the main thread from each sample. The timer task reads it every
     * 500 ms to plot, and the status "3" check reads it too.
     */
    int heartRate = 0;
    /**
     * Milliseconds of recorded data, not wall time: each recorded sample adds 250, so four samples
     * make one second. startRecord and restart reset it to 0. It stamps every record, alarm and
     * manual beat, and it drives the 20-minute, 60-minute and maximum-time limits.
     */
    private int timestamp = 0;

    ScheduleItem reportModel;

    private TextView tvSubTip;
    private ConstraintLayout layoutRealTimeAlert;
    private TextView tvRealTimeAlertContent;
    private TextView tvRealTimeType;
    private ConstraintLayout layoutException;
    TextView tvRecordTime;
    TextView tvRecordDuration;
    private ImageView ivBattery;
    private TextView tvManualTimes;
    TextView tvBeatTimes;
    private ImageView ivSign;
    TextView tvContractionTimes;
    private ImageView ivManualBeat;
    private TextView tvContractionRest;
    private TextView tvRecord;
    private MonitorView mMonitorView;
    private TextView tvBeatException;
    private TextView tvDeviceReconnect;
    private TextView tvContResetValue;
    private CheckBox cbAlert;
    private TitleBar titleBar;

    /**
     * Set when startRecord begins and cleared by requestStopRecord. The record button treats it
     * the same as the service reporting that it is recording.
     */
    private volatile boolean isStaringRecord;
    /**
     * Decides whether samples become report records. requestStopRecord clears it before the server
     * answers, so no samples are recorded after a stop is asked for.
     */
    boolean isRecord = false;

    ProgressDialog progressDialog = null;
    /**
     * Both start at -1, so the first real sign and battery levels always differ from the cache and
     * get drawn.
     */
    private int mCurBattery = -1;
    private int mCurSign = -1;

    /**
     * These defaults are replaced by initSetting from the server and by the settings screen's
     * result. maxDetectTime is in minutes.
     */
    private boolean isShowAlert = true;
    private boolean isShowConsCurve = true;
    private int consResetValue = 0;
    int maxDetectTime = 20;

    /**
     * Latest movement and contraction wave values. The Handler sets them and the timer task plots
     * them.
     */
    int afmWave;
    int tocoWave;

    /**
     * Streaks of consecutive high or low heart rates. handleExceptionFhr clears one list whenever
     * it adds to the other, so at most one list is non-empty.
     */
    private List<Integer> listHighFhr = new ArrayList<>();
    private List<Integer> listLowFhr = new ArrayList<>();

    /**
     * The current upload batch. After each 120-sample upload these fields are pointed at fresh
     * arrays.
     */
    private JSONArray monitorData = new JSONArray();
    private JSONArray fetalHeartAlarm = new JSONArray();
    private JSONArray fetalHeartManual = new JSONArray();
    private JSONArray tocoreset = new JSONArray();

    /**
     * Session-long copies of the same records. Nothing in this class resets them, and localData
     * refers to them when saveOfflineData stores the report locally.
     */
    private JSONArray localMonitorData = new JSONArray();
    private JSONArray localFetalHeartAlarm = new JSONArray();
    private JSONArray localFetalHeartManual = new JSONArray();
    private JSONArray localTocoreset = new JSONArray();

    /**
     * Batches whose upload failed. offlineMonitorData is also placed as offlineData's dataList, so
     * the trimming in uploadOfflineData shortens this same array.
     */
    private JSONArray offlineMonitorData = new JSONArray();
    private JSONArray offlineFetalHeartAlarm = new JSONArray();
    private JSONArray offlineFetalHeartManual = new JSONArray();
    private JSONArray offlineTocoresetData = new JSONArray();

    /**
     * alertId is the sound loaded in onCreate. alertSteamId is the stream returned by the last
     * play call, and it is needed to stop that stream.
     */
    private int alertId;
    int alertSteamId;
    private int manualBeat = 0;

    private MqttService mqttService;
    private int tocoReset = 0;

    /**
     * Read from the launching intent. It chooses the service class to bind, the binder cast, the
     * scan method and the form of the contraction-reset command.
     */
    private String device_type = null;

    private boolean isListen = false;
    boolean isStartScan = false;
    boolean isReconnected = false;
    /**
     * Starts true, so scan results and discovery broadcasts are ignored until reconnect sets it to
     * false. The first match sets it true again, so only one device is handed on.
     */
    boolean searchSuccess = true;
    /**
     * Minutes without a heart rate before a recording is ended with index 2. requestBreakTime
     * overwrites it from the server.
     */
    int breakTimeMin = 20;
    /**
     * Wall-clock time of the first zero heart rate during recording. It goes back to 0 as soon as
     * a non-zero rate arrives, and 0 means no gap is running.
     */
    long disconnectTime = 0;
    /**
     * Starts at 0, so the first manual beat is always marked valid.
     */
    private long lastValidManualBeatTime;
    /**
     * Show-once flags for the 60-minute, time-up and extend dialogs. Once the first two are set,
     * dispData and the chart timer stop handling samples.
     */
    private boolean isShow60MinDialog = false;
    private boolean isShowMaxMinDialog = false;
    private boolean isShowExtendDialog = false;
    SoundPool soundPool;

    private BaseDialog noteDialog;
    BaseDialog backDialog;
    BaseDialog extendDialog;

    BluetoothDevice mBtDevice;
    private BluetoothBaseService mBluetoothBaseService = null;
    DataThread dataThread;

    private final int MSG_SHOW_60MIN_DIALOG = 5;
    private final int MSG_SHOW_TIME_UP_DIALOG = 6;
    private final int MSG_SHOW_EXTEND_DIALOG = 7;
    private final int MESSAGE_SHOW_SCAN_FINISH = 8;
    private final int MSG_SECOND_TIME = 101;

    /**
     * The list handed to MonitorView in initView. startRecord and onDestroy clear the view's own
     * list.
     */
    private LinkedList<Listener.TimeData> dataList = new LinkedList<>();

    /**
     * Bit flags of the latest sample, packed in dispData. The timer plots them and REFRESH checks
     * whether any flag is set.
     */
    private byte status1 = 0x00;
    /**
     * Minutes added to maxDetectTime in every time-limit check. restart sets it back to 0.
     */
    int extendTime;

    /**
     * Set once the server confirms a stop or a stop-monitor MQTT message arrives. After that,
     * uploadOfflineData does nothing and requestStopRecord skips the server.
     */
    private boolean isStopSuccess = false;
    /**
     * True from a stop request until a success answer. It keeps the per-sample and per-refresh
     * limit checks from sending repeated stop requests.
     */
    private boolean isStoping = false;

    public int second = 0;
    /**
     * How the current stop ends: 0 comes from time limits and only stops; 1 is a confirmed user
     * stop and opens the report, online or local; 2 comes from a long disconnect or from leaving,
     * and opens the local report.
     */
    int stopRecordIndex = 0;

    /**
     * Binds the music service and pauses it if it is playing when the binding connects.
     */
    private ServiceConnection mServiceConnect = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            MusicService musicService = ((MusicService.MusicBinder) service).getService();
            if (musicService.playing) {
                musicService.pause();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }

    };

    /**
     * The binder is cast to the class that bindBlueService bound, chosen by the same device_type
     * test. The null check keeps a repeated connect from resetting a service that is already set
     * up.
     */
    private ServiceConnection mSCon = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            if (mBluetoothBaseService == null) {
                if (device_type != null) {
                    if (device_type.equals("")) {

                        mBluetoothBaseService = ((BLEBluetoothService.BLEBinder) binder).getService();

                    } else if (device_type.equals("")) {
                        mBluetoothBaseService = ((SPPBluetoothService.LocalBinder) binder).getService();

                    }
                }

                // The device must be set before connect is called. The status listener is then
                // attached, and its "0" status starts the chart thread.
                mBluetoothBaseService.setDevice(mBtDevice);
                mBluetoothBaseService.connect();
                mBluetoothBaseService.setStatusListener(mCallback);
            }
            startListen();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothBaseService = null;
        }
    };

    /**
     * Picks the service class with the same device_type tests as mSCon, so the binder cast there
     * matches the service that is bound.
     */
    private void bindBlueService() {
        Class serviceClass = null;

        if (device_type != null) {
            if (device_type.equals("")) {
                serviceClass = BLEBluetoothService.class;
            } else if (device_type.equals("")) {
                serviceClass = SPPBluetoothService.class;
            }
        }

        Intent i = new Intent(this, serviceClass);
        bindService(i, mSCon, BIND_AUTO_CREATE);
        serveiceBindFlag = true;
    }

    /**
     * Receives status and sample callbacks from the Bluetooth service and forwards UI work to the
     * Handler as messages. The callback's own dataArray holds samples waiting for MQTT. sequence
     * numbers every recorded sample and is not reset by restart.
     */
    public BluetoothBaseService.StatusListener mCallback = new BluetoothBaseService.StatusListener() {
        private JSONArray dataArray = new JSONArray();
        private int sequence = 1;

        @Override
        public void dispInfor(String displayInfor) {

        }

        @Override
        public void dispServiceStatus(String status) {
            if (status != null) {
                //连接成功
                if (status.equals("0")) {
                    // The first connection starts the chart thread. After a reconnect the old
                    // thread is stopped and replaced, because stopSelf cancels its Timer and a
                    // cancelled Timer cannot schedule again.
                    if (null == dataThread && !isReconnected) {
                        dataThread = new DataThread();
                        dataThread.start();
                    }
                    if (isReconnected) {
                        // The thread of the earlier link stops before the new one takes its place.
                        if (dataThread != null) {
                            dataThread.stopSelf();
                        }
                        dataThread = null;
                        dataThread = new DataThread();
                        dataThread.start();
                        isReconnected = false;
                    }
                    // Closes the progress dialog shown in onCreate and any disconnect note,
                    // because the device is connected again.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (noteDialog != null) {
                        noteDialog.dismiss();
                    }
                }
            }
            // Every status is posted, null included. The Handler ignores null and acts on "0", "1"
            // and "3".
            Message msg = Message.obtain();
            Bundle bd = new Bundle();
            bd.clear();
            bd.putString("status", status);
            msg.setData(bd);
            msg.what = MSG_SERVICE_STATUS;
            handler.sendMessage(msg);
        }

        @Override
        public void dispData(FhrData data) {
            // With maxDetectTime 20 and extendTime 0: the 60-minute notice comes after 3,600,000
            // ms. When reportModel.enabled is true, the extend dialog comes after 1,200,000 ms and
            // the time-up dialog after 1,260,000 ms. Otherwise time-up comes after 1,200,000 ms.
            if (!isShow60MinDialog && timestamp > 60 * 60 * 1000) {
                handler.sendEmptyMessage(MSG_SHOW_60MIN_DIALOG);
                isShow60MinDialog = true;
            } else if (reportModel.enabled) {
                if (!isShowMaxMinDialog && timestamp > (maxDetectTime + extendTime + 1) * 60 * 1000) {
                    handler.sendEmptyMessage(MSG_SHOW_TIME_UP_DIALOG);
                    isShowMaxMinDialog = true;
                } else if (maxDetectTime < 60 && !isShowExtendDialog && timestamp > (maxDetectTime + extendTime) * 60 * 1000) {
                    handler.sendEmptyMessage(MSG_SHOW_EXTEND_DIALOG);
                    isShowExtendDialog = true;
                }
            } else {
                if (!isShowMaxMinDialog && timestamp > (maxDetectTime + extendTime) * 60 * 1000) {
                    handler.sendEmptyMessage(MSG_SHOW_TIME_UP_DIALOG);
                    isShowMaxMinDialog = true;
                }
            }

            // Once a limit flag is set, samples are no longer shown or recorded. Each further
            // sample asks for a stop with index 0 until isStoping shows that a request is already
            // pending.
            if (isShow60MinDialog || isShowMaxMinDialog) {
                if (isStoping) {
                    return;
                }
                requestStopRecord(0, false);
                return;
            }
            // Packs the sample's flags: signal in bits 0–1, movement in bit 2, fm in bit 3,
            // contraction reset in bit 4. For signal 2, afmFlag 1, fmFlag 0 and tocoFlag 1 the
            // byte is 2+4+0+16 = 22. Manual beat and contraction reset set the same bits 0x08 and
            // 0x10 on the chart's last point.
            status1 = (byte) ((data.fhrSignal & 0x03) + ((data.afmFlag << 2) & 0x04) + ((data.fmFlag << 3) & 0x08) + ((data.tocoFlag << 4) & 0x10));

            Message msg = Message.obtain();
            Bundle bd = new Bundle();
            bd.clear();
            bd.putInt("", data.fhr1);
            bd.putInt("toco", data.toco);
            bd.putInt("", data.afm);
            bd.putInt("fhrSignal", data.fhrSignal);
            bd.putInt("devicePower", data.devicePower);
            bd.putInt("", data.isHaveFhr1);
            bd.putInt("isHaveToco", data.isHaveToco);
            bd.putInt("", data.isHaveAfm);
            // Starts the gap clock at the first zero heart rate and clears it on the next non-zero
            // one. REFRESH measures the gap from this time.
            if (isRecord) {
                if (data.fhr1 == 0) {
                    if (disconnectTime == 0) {
                        disconnectTime = System.currentTimeMillis();
                    }
                } else {
                    disconnectTime = 0;
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("", data.fhr1);
                    jsonObject.put("", data.fhr2);
                    jsonObject.put("", data.afm);
                    jsonObject.put("toco", data.toco);
                    jsonObject.put("fhrsign", data.fhrSignal);
                    jsonObject.put("afmcount", data.afmFlag);
                    jsonObject.put("fmcount", data.fmFlag);
                    jsonObject.put("battery", data.devicePower);
                    jsonObject.put("charge", 1);
                    jsonObject.put("tocoreset", data.tocoFlag);
                    jsonObject.put("uuid", reportModel.key);
                    // For a report key k, the samples are numbered k-1, k-2 and so on, continuing
                    // across restarts.
                    jsonObject.put("uuid_sequence", reportModel.key + "-" + (sequence++));
                    jsonObject.put("timestamp", timestamp);
                    timestamp += 250;
                    dataArray.put(jsonObject);
                    monitorData.put(jsonObject);
                    localMonitorData.put(jsonObject);
                    // Four samples, one second of data, are published per MQTT message. While
                    // isReconnected is true they build up and go out together once the flag
                    // clears.
                    if (dataArray.length() >= 4 && !isReconnected) {
                        mqttService.publish("monitor_data", dataArray.toString());
                        dataArray = new JSONArray();
                    }

                    // 120 samples at 250 ms each make one 30-second batch. Any offline backlog is
                    // sent first, then the batch goes with the current alarm, manual and reset
                    // lists and the report fields.
                    if (monitorData.length() >= 120) {
                        if (checkOfflineData()) uploadOfflineData();
                        JSONObject params = new JSONObject();

                        params.put("dataList", monitorData);
                        params.put("fetalHeartAlarmList", fetalHeartAlarm);
                        params.put("fetalHeartManualList", fetalHeartManual);
                        params.put("tocoResetList", tocoreset);
                        params.put("service_id", reportModel.name);
                        params.put("start_time", reportModel.updateTime);
                        params.put("uuid", reportModel.key);

                        localData.put("dataList", localMonitorData);
                        localData.put("fetalHeartAlarmList", localFetalHeartAlarm);
                        localData.put("fetalHeartManualList", localFetalHeartManual);
                        localData.put("tocoResetList", localTocoreset);
                        localData.put("service_id", reportModel.name);
                        localData.put("start_time", reportModel.updateTime);
                        localData.put("uuid", reportModel.key);
                        localData.put("report_id", reportModel.reportId);

                        // The batch fields are replaced right after the request is sent, so the
                        // callback keeps these references to move that exact batch into the
                        // offline arrays.
                        JSONArray tempList1 = monitorData;

                        JSONArray tempList2 = fetalHeartAlarm;

                        JSONArray tempList3 = fetalHeartManual;

                        JSONArray tempList4 = tocoreset;

                        // A response with success true discards the batch. A false flag, an
                        // unparsable body or a network failure all move it to the offline store.
                        ApiClient.send(ApiUrls.reportPer30SecondUploadUrl, new MainLooperHandler() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject jsonObj = new LenientJsonObject(response);
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {
                                        return;
                                    }

                                } catch (JSONException e) {
                                }
                                addToOfflineData();
                            }

                            @Override
                            public void onFailure(Throwable t, String content) {
                                addToOfflineData();
                            }

                            // Appends the failed batch to the offline arrays and rewrites
                            // offlineData's metadata each time, so checkOfflineData finds a
                            // service_id once anything has failed.
                            private void addToOfflineData() {
                                try {
                                    for (int i = 0; i < tempList1.length(); i++) {
                                        offlineMonitorData.put(tempList1.optJSONObject(i));
                                    }
                                    for (int i = 0; i < tempList2.length(); i++) {
                                        offlineFetalHeartAlarm.put(tempList2.optJSONObject(i));
                                    }
                                    for (int i = 0; i < tempList3.length(); i++) {
                                        offlineFetalHeartManual.put(tempList3.optJSONObject(i));
                                    }
                                    for (int i = 0; i < tempList4.length(); i++) {
                                        offlineTocoresetData.put(tempList4.optJSONObject(i));
                                    }
                                    offlineData.put("dataList", offlineMonitorData);
                                    offlineData.put("fetalHeartAlarmList", offlineFetalHeartAlarm);
                                    offlineData.put("fetalHeartManualList", offlineFetalHeartManual);
                                    offlineData.put("tocoResetList", offlineTocoresetData);
                                    offlineData.put("service_id", reportModel.name);
                                    offlineData.put("start_time", reportModel.updateTime);
                                    offlineData.put("uuid", reportModel.key);
                                    offlineData.put("report_id", reportModel.reportId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new RequestParams(params, true).toString(), true);

                        // Fresh arrays start the next 30-second batch. The local copies keep
                        // growing.
                        monitorData = new JSONArray();
                        fetalHeartAlarm = new JSONArray();
                        fetalHeartManual = new JSONArray();
                        tocoreset = new JSONArray();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // When not recording, any partial MQTT batch is dropped so stale samples are not
                // published later.
                if (dataArray.length() > 0) {
                    dataArray = new JSONArray();
                }
            }
            msg.setData(bd);
            msg.what = MSG_SERVICE_DATA;
            handler.sendMessage(msg);
        }
    };

    /**
     * localData holds the session record as of the last 120-sample flush and is stored by
     * saveOfflineData. offlineData stays empty until the first failed batch.
     */
    private JSONObject localData = new JSONObject();
    private JSONObject offlineData = new JSONObject();

    // 是否正在上传离线数据
    private boolean uploadOfflineDataLock = false;

    // 检查是否需要上传离线数据
    private boolean checkOfflineData() {
        // A missing service_id, as after offlineData is reset to a new object, short-circuits
        // before the array lookups, which would find no arrays there. Otherwise any non-empty list
        // means data is waiting.
        return !AppUtils.isEmptyOrNull(offlineData.optString("service_id"))
                && (offlineData.optJSONArray("dataList").length() > 0
                || offlineData.optJSONArray("fetalHeartAlarmList").length() > 0
                || offlineData.optJSONArray("fetalHeartManualList").length() > 0
                || offlineData.optJSONArray("tocoResetList").length() > 0);
    }

    // 上传离线数据，每次最多上传120条
    private void uploadOfflineData() {

        // No upload starts while one is in flight or after the server has confirmed the stop.
        if (uploadOfflineDataLock || isStopSuccess) return;
        uploadOfflineDataLock = true;
        // params is offlineData itself, so its dataList is swapped for the batch only while the
        // request body is built, then put back.
        JSONObject params = this.offlineData;
        JSONArray data = params.optJSONArray("dataList");
        JSONArray subArray = new JSONArray();
        // With 300 waiting records the batches are 120, 120 and 60, each sent after the previous
        // one succeeds. The alarm, manual and reset lists go in full with every batch.
        if (data.length() > 120) {
            for (int i = 0; i < 120; i++) {
                subArray.put(data.optJSONObject(i));
            }
        } else {
            subArray = data;
        }
        try {
            params.put("dataList", subArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The batch size is taken now, because data is not trimmed until the success callback.
        int subDataLength = subArray.length();
        ApiClient.send(ApiUrls.reportPer30SecondUploadUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                uploadOfflineDataLock = false;
                try {
                    JSONObject jsonObj = new LenientJsonObject(content);
                    boolean success = jsonObj.optBoolean("success");
                    // Removes the sent records from the front of the shared array, which is
                    // offlineMonitorData as well.
                    if (success) {
                        for (int i = 0; i < subDataLength; i++) {
                            data.remove(0);
                        }
                        offlineData.put("dataList", data);
                        // More records send the next batch at once. An empty list resets the
                        // offline object and the other offline lists, so checkOfflineData turns
                        // false.
                        if (data.length() > 0) {
                            uploadOfflineData();
                        } else {
                            offlineData = new JSONObject();
                            offlineFetalHeartAlarm = new JSONArray();
                            offlineFetalHeartManual = new JSONArray();
                            offlineTocoresetData = new JSONArray();
                        }

                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable t, String content) {
                // On failure the records stay queued, and the next 120-sample flush tries again.
                uploadOfflineDataLock = false;
            }
        }, new RequestParams(params, true).toString(), true);
        // The request holds its batch; the records after it stay with the offline data.
        try {
            params.put("dataList", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the chart. A Timer adds one point every 500 ms from the latest values the Handler
     * stored and posts a REFRESH message.
     */
    public class DataThread extends Thread {
        public Listener listener;

        public Timer timer;
        public TimerTask timerTask;

        public boolean isStop = false;

        public DataThread() {
            initTimer();
        }

        /**
         * Reuses the listener and Timer if they exist and always builds a new TimerTask. It is
         * called from the constructor, so run has a task ready to schedule.
         */
        public void initTimer() {
            if (listener == null) {
                listener = new Listener();
            }

            if (timer == null) {
                timer = new Timer();
            }

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // After the 60-minute or time-up flag is set, no points are added and no
                    // refresh is posted.
                    if (!isShow60MinDialog && !isShowMaxMinDialog) {
                        Listener.TimeData data = new Listener.TimeData(heartRate, tocoWave, afmWave, status1, 0, 0);
                        MonitorView view = mMonitorView;
                        view.lastData = data;
                        try {
                            // Keeps at most windowSize points. Once the window is full, each new
                            // point drops the oldest and advances the scroll and pixel offsets by
                            // one, so the chart slides.
                            if (view.dataList.size() != 0 && view.dataList.size() >= view.windowSize) {
                                view.dataList.pollFirst();
                                view.scrollOffset++;
                                view.pixelOffset++;
                            }
                            view.dataList.add(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // postInvalidate is used because this runs on the Timer's thread, not the
                        // main thread.
                        view.postInvalidate();
                        data.status1 = 0;
                        data.status2 = 0;
                        // The timer passes the current data timestamp to the listener only while
                        // recording.
                        if (isRecord) {
                            listener.addBeat(timestamp);
                        }
                        handler.sendEmptyMessage(REFRESH);
                    }
                }
            };

            isStop = false;
        }

        /**
         * Cancels the task and the Timer and drops any queued REFRESH. The thread cannot be
         * started again, so a reconnect creates a new DataThread.
         */
        public void stopSelf() {
            if (timerTask != null) timerTask.cancel();
            if (timer != null) timer.cancel();
            handler.removeMessages(REFRESH);
            isStop = true;
        }

        public boolean getStopState() {
            return isStop;
        }

        /**
         * Only schedules the task. The Timer's own thread then runs it, and this thread ends at
         * once.
         */
        @Override
        public void run() {
            //每隔500毫秒执行一次run()方法
            timer.schedule(timerTask, 0, 1000/2);
        }
    }

    /**
     * Created when the activity is built, so its messages run on the main looper. All view changes
     * from service, timer and scan callbacks pass through here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SERVICE_STATUS:
                    Bundle status = msg.getData();
                    String state = status.getString("status");
                    if (state != null) {
                        // Status "0", connected: stop retrying the connection, hide the reconnect
                        // notice, silence the alarm during a recording and stop both scan types.
                        if (state.equals("0")) {
                            mBluetoothBaseService.cancelConnect();
                            tvDeviceReconnect.setVisibility(View.GONE);
                            refreshExceptionLayout();

                            if (isMonitorWorking) {
                                if (soundPool != null) {
                                    soundPool.stop(alertSteamId);
                                }
                            }
                            stopScanSPP();
                            stopScanLeDevice();
                        } else if (state.equals("1")) {
                            if (mBluetoothBaseService != null) {
                                mBluetoothBaseService.cancelConnect();
                            }
                            if (isRecord) {
                                noteDialog(getString(R.string.device_disconnect_tips));
                            }
                        } else if (state.equals("3")) {
                            // Status "3": a heart rate outside 60–160 inclusive raises an alarm
                            // only after 20 minutes of recorded data. 170 at minute 21 raises the
                            // high alarm, while 55 at minute 10 does nothing. A rate within range
                            // hides the notice.
                            boolean fhrIsNormal =
                                    AppUtils.isInRangeIncludeMinMax(60, 160, heartRate, true, true);
                            if (!fhrIsNormal) {
                                if (timestamp > 20 * 60 * 1000) {
                                    fatalHeartAlarm(heartRate > 160);
                                }
                            } else {
                                tvBeatException.setVisibility(View.GONE);
                                refreshExceptionLayout();
                            }
                        }
                    }
                    break;
                // Copies the sample into the wave fields the timer plots. A sample with a heart
                // rate feeds the streak check, and the sign and battery icons are refreshed unless
                // a recording is running.
                case MSG_SERVICE_DATA:
                    status = msg.getData();
                    int toco1 = status.getInt("toco");
                    int afm1 = status.getInt("", 0);
                    int hrSign = status.getInt("fhrSignal");
                    int power1 = 0;
                    boolean isHaveFhr1 = status.getInt("", 0) != 0;
                    heartRate = status.getInt("");
                    boolean isHaveToco = status.getInt("isHaveToco") != 0;
                    boolean isHaveAfm = status.getInt("", 0) != 0;
                    afmWave = status.getInt("");
                    tocoWave = status.getInt("toco");
                    int signState = AppUtils.getFhrSignal(hrSign);
                    power1 = status.getInt("devicePower");
                    if (isHaveFhr1) {
                        handleExceptionFhr(heartRate);
                        if (!isMonitorWorking) {
                            showServiceInfor(signState, AppUtils.getDevicePower(true, power1));
                        }
                    } else {
                        showServiceInfor(signState, AppUtils.getDevicePower(true, power1));
                    }
                    break;
                // With breakTimeMin 5, a gap longer than 5 minutes and shorter than 20 ends the
                // recording with index 2. A gap of 20 minutes or more uses index 0. The reconnect
                // notice shows once the gap reaches breakTimeMin minutes.
                case REFRESH:
                    long time = System.currentTimeMillis() - disconnectTime;
                    if (disconnectTime > 0 && time > breakTimeMin * 60 * 1000 && time < 20 * 60 * 1000 && !isStoping) {
                        requestStopRecord(2, false);
                    }
                    // With a break time under one minute, each refresh during a gap repeats the
                    // last non-zero stop request.
                    if (disconnectTime > 0 && breakTimeMin < 1) {
                        if (stopRecordIndex != 0) {
                            requestStopRecord(stopRecordIndex, false);
                        }
                    }
                    if (disconnectTime > 0 && time >= 20 * 60 * 1000) {
                        if (isStoping) {
                            return;
                        }
                        requestStopRecord(0, false);
                    }
                    if (disconnectTime > 0 && time >= breakTimeMin * 60 * 1000) {
                        tvDeviceReconnect.setVisibility(View.VISIBLE);
                        refreshExceptionLayout();
                        tvContractionTimes.setText("0");
                        tvBeatTimes.setText("0");
                    } else {
                        tvDeviceReconnect.setVisibility(View.GONE);
                        refreshExceptionLayout();
                    }

                    // Below 600 beats the listener's count is shown as is. From 600 on, the first
                    // entry of tempBeatTimes is subtracted from it.
                    int times = 0;
                    int count = dataThread.listener.beatTimes;
                    if (count < 600) {
                        times = count;
                    } else {
                        times = count - dataThread.listener.tempBeatTimes[times++];
                    }
                    // No beats after more than 300 seconds of recorded data sounds the alarm and
                    // shows the zero-beat notice. It does not replace a notice already shown or
                    // the reconnect notice.
                    if (isRecord && times == 0 && timestamp / 1000 > 5 * 60) {
                        if (soundPool != null) {
                            if (tvBeatException.getVisibility() != View.VISIBLE && tvDeviceReconnect.getVisibility() != View.VISIBLE) {
                                alertSteamId = soundPool.play(alertId, 1f, 1f,
                                        Integer.MAX_VALUE,
                                        0, 1);
                                cbAlert.setClickable(true);
                                cbAlert.setChecked(true);
                                tvBeatException.setText(R.string.beat_value_zero);
                                tvBeatException.setVisibility(View.VISIBLE);
                                refreshExceptionLayout();
                            }
                        }
                    } else {
                        if (status1 != 0) {
                            tvBeatException.setVisibility(View.GONE);
                            refreshExceptionLayout();
                            if (soundPool != null) {
                                soundPool.stop(alertSteamId);
                            }
                        } else if (status1 == 0 && tvBeatException.getVisibility() != View.VISIBLE) {
                            tvBeatException.setVisibility(View.GONE);
                            refreshExceptionLayout();
                            if (soundPool != null) {
                                soundPool.stop(alertSteamId);
                            }
                        }
                    }

                    // Redraws the wall clock, recorded duration, manual count and counters every
                    // 500 ms. The counters show 0 once the chart thread has stopped.
                    StringBuffer afmBuffer = new StringBuffer();
                    afmBuffer.append(dataThread.listener.fmTimes);
                    tvRecordTime.setText(DateUtils.formatDateTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                    tvRecordDuration.setText(AppUtils.getSecTime(timestamp));
                    tvManualTimes.setText(afmBuffer.toString());
                    tvBeatTimes.setText(dataThread.getStopState() ? "0" : "" + times);
                    tvContractionTimes.setText(dataThread.getStopState() ? "0" : "" + dataThread.listener.conList);
                    ivBattery.setBackgroundResource(AppUtils.getDeviceBattery(mCurBattery));
                    ivSign.setBackgroundResource(AppUtils.getDeviceSign(mCurSign));
                    break;
                // Only informs. The stop itself is requested from dispData once the flag is set.
                case MSG_SHOW_60MIN_DIALOG:
                    isShow60MinDialog = true;
                    DialogUtils.showBaseDialog(
                            MonitorActivity.this,
                            getString(R.string.tips),
                            getString(R.string.beat_monitor_overhour_tips),
                            getString(R.string.confirm),
                            (dialog, which) -> dialog.dismiss());
                    break;
                // Confirming stops with index 0, which ends the recording without opening a
                // report.
                case MSG_SHOW_TIME_UP_DIALOG:
                    isShowMaxMinDialog = true;
                    DialogUtils.showBaseDialog(
                            MonitorActivity.this,
                            getString(R.string.tips),
                            getString(R.string.beat_monitor_time_up),
                            getString(R.string.confirm),
                            (dialog, which) -> {
                                requestStopRecord(0, false);
                                dialog.dismiss();
                            });
                    break;
                // Cancelling opens the time-up dialog, whose confirm stops with index 0.
                // Confirming only clears the show-once flag.
                case MSG_SHOW_EXTEND_DIALOG:
                    if (!reportModel.enabled) {
                        return;
                    }
                    isShowExtendDialog = true;
                    DialogUtils.showBaseDialog(
                            MonitorActivity.this,
                            getString(R.string.tips),
                            String.format(getString(R.string.beat_monitor_time_ask_extend, maxDetectTime), maxDetectTime + extendTime),
                            getString(R.string.confirm_extend),
                            (dialog, which) -> {
                                isShowExtendDialog = false;
                            },
                            getString(R.string.cancel),
                            (dialog, which) -> {
                                extendDialog = DialogUtils.showBaseDialog(
                                        MonitorActivity.this,
                                        getString(R.string.tips),
                                        getString(R.string.beat_monitor_time_up),
                                        getString(R.string.confirm),
                                        (dialog2, which2) -> {
                                            requestStopRecord(0, false);
                                            dialog2.dismiss();
                                        });
                                dialog.dismiss();
                            });
                    break;

                case MESSAGE_SHOW_SCAN_FINISH:
                    // The failure dialog appears only when a scan was started and no device matched.
                    if (!searchSuccess && isStartBleScan) {
                        DialogUtils.showBaseDialog(
                                MonitorActivity.this,
                                getString(R.string.tips),
                                getString(R.string.device_connect_fail),
                                getString(R.string.reconnect),
                                new MonitorHandlerDialogListener(MonitorActivity.this, 0),
                                getString(R.string.cancel),
                                DialogDispatchClickListener.MONITOR_DISMISS);
                    }
                    break;
                // Stops scans and prepares the connection for the matched device. During a
                // reconnect, a new report is started with a new key.
                case FIND_BLE_DEVICE:
                    linkDevice((BluetoothDevice) msg.obj);
                    if (isReconnected) {
                        restart();
                    }
                    break;

                case REQUEST_CODE_DETECT_SETTING:
                    break;

                // Counts seconds up to 60 × (maxDetectTime + extendTime) − 60 × breakTimeMin. With
                // 20, 0 and 5 that is 900 seconds, after which the time-up dialog is posted.
                case MSG_SECOND_TIME:
                    if (!reportModel.enabled) return;
                    if (second < (60 * (maxDetectTime + extendTime) - breakTimeMin * 60)) {
                        second++;
                        handler.sendEmptyMessageDelayed(MSG_SECOND_TIME, 1000);
                    } else {
                        handler.sendEmptyMessage(MSG_SHOW_TIME_UP_DIALOG);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 连续超过20次胎心率处于 50<=胎心率<110 或 160<胎心率<=210 时提示胎心异常
    final void handleExceptionFhr(int fetalHeart) {
        // High means 161–210 and low means 50–109. A reading in one range resets the other streak,
        // and any other reading, such as 0, 130 or 220, resets both.
        if (fetalHeart > 160 && fetalHeart <= 210) {
            listHighFhr.add(fetalHeart);
            listLowFhr.clear();
        } else
        if (fetalHeart < 110 && fetalHeart >= 50) {
            listLowFhr.add(fetalHeart);
            listHighFhr.clear();
        } else {
            listLowFhr.clear();
            listHighFhr.clear();
        }
        // The alarm fires on the 21st consecutive reading in a range. Anything shorter hides the
        // exception notice, including one raised by the zero-beat check.
        if (listHighFhr.size() > 20) {
            fatalHeartAlarm(true);
        } else if (listLowFhr.size() > 20) {
            fatalHeartAlarm(false);
        } else {
            tvBeatException.setVisibility(View.GONE);
            refreshExceptionLayout();
        }
    }

    // 上传胎心异常
    private void fatalHeartAlarm(boolean isHigh) {
        // The visible notice acts as a latch, so each episode is recorded, published and sounded
        // once, until the notice is hidden again.
        if (tvBeatException.getVisibility() != View.VISIBLE) {
            tvBeatException.setVisibility(View.VISIBLE);
            refreshExceptionLayout();
            try {
                JSONObject params = new JSONObject();
                if (isHigh) {
                    tvBeatException.setText(R.string.beat_exception_high);
                    params.put("type", 1);
                } else {
                    tvBeatException.setText(R.string.beat_exception_low);
                    params.put("type", 0);
                }
                // Type 1 is high and 0 is low, stamped with the recorded time. The alarm goes into
                // the current batch, the session copy and MQTT.
                params.put("timestamp", timestamp);
                fetalHeartAlarm.put(params);
                localFetalHeartAlarm.put(params);
                if (null != mqttService) {
                    mqttService.publish("fetal_heart_alarm", params.toString());
                }
                // The sound loops until stopped. The checkbox becomes checked and clickable so the
                // user can uncheck it, and its listener stops the stream.
                if (isShowAlert) {
                    alertSteamId = soundPool.play(alertId, 1f, 1f,
                            1, // 优先级，0为最低。
                            -1, // 数字表示循环次数，这里是-1循环播放
                            1);
                    cbAlert.setClickable(true);
                    cbAlert.setChecked(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds bytes 3 through length − 2 with byte wraparound; the last byte is excluded. For
     * tocoReset(1) the bytes 0xFF, 0x01, 0x01, 0xFF, 0xFF sum to 767, which keeps 0xFF. Level 0
     * gives 766, which keeps 0xFE.
     */
    private static byte makeSum(byte[] data) {
        byte tru = 0;
        byte tr = 0;
        for (int i = 0; i < data.length - 4; i++) {
            tr = (byte) (tr + (data[i + 3]));
            tr = (byte) (tr & 0xff);
        }

        tru = (byte) tr;
        return tru;
    }

    public BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Asks before leaving. Cancel is handled by a shared dismiss listener, and confirm by a
     * listener given this activity.
     */
    @Override
    public void onBackPressed() {
        backDialog = DialogUtils.showBaseDialog(
                this,
                getString(R.string.tips),
                getString(R.string.record_back_tips),
                getString(R.string.cancel),
                DialogDispatchClickListener.MONITOR_CANCEL,
                getString(R.string.confirm),
                new MonitorActivityClickListener(this, 0));
    }

    /**
     * Every action first needs a bound service and shows a toast if there is none.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvRecord:
                if (mBluetoothBaseService == null) {
                    DialogUtils.showToast(this, R.string.start_bluetooth_connect, Toast.LENGTH_SHORT);
                } else {
                    if (mBluetoothBaseService != null && mBluetoothBaseService.isConnected()) {
                        // A running recording is stopped. Under 1,199 seconds on the listener's
                        // clock, a warning offers to continue first. Otherwise the stop goes
                        // straight out with index 1, which opens the report.
                        if (mBluetoothBaseService.isRecording() || isStaringRecord) {
                            if (dataThread != null && dataThread.listener.secTime < 60 * 20 - 1) {
                                DialogUtils.showBaseDialog(
                                        this,
                                        getString(R.string.tips),
                                        getString(R.string.record_not_enough_to_interpret),
                                        getString(R.string.continue_detect),
                                        DialogDispatchClickListener.MONITOR_DISMISS,
                                        getString(R.string.confirm),
                                        new MonitorActivityClickListener(this, 1));
                            } else {
                                requestStopRecord(1, false);
                            }
                        } else {
                            // Recording starts only after the permission check passes. If it does
                            // not pass, onRequestPermissionsResult starts the recording once
                            // everything is granted.
                            if (AppUtils.checkOrRequestPermissions(
                                    this,
                                    new String[]{},
                                    PERMISSION_CODE_STORAGE)) {
                                requestStartRecord();
                            }
                        }
                    } else {
                        DialogUtils.showToast(this, R.string.start_bluetooth_connect, Toast.LENGTH_SHORT);
                    }
                }
                break;
            case R.id.ivManualBeat:
                if (mBluetoothBaseService == null) {
                    DialogUtils.showToast(this, R.string.start_bluetooth_connect, Toast.LENGTH_SHORT);
                } else {
                    if (dataThread != null) {
                        // The manual count shares the listener's beatTimes, which REFRESH also
                        // reads for the beat counter.
                        int times = ++dataThread.listener.beatTimes;
                        tvManualTimes.setText(Integer.toString(times));
                    }

                    if (mMonitorView.lastData != null) {
                        // Marks the chart's newest point with the fm bit, the same bit dispData
                        // packs as bit 3.
                        mMonitorView.lastData.beatZd = 1;
                        mMonitorView.lastData.status1 = (byte) (mMonitorView.lastData.status1 | 0x08);
                    }
                    mBluetoothBaseService.setFmMode();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("timestamp", timestamp);
                        // Only one beat in any five minutes counts as valid. Beats at minutes 0, 2
                        // and 6 give 1, 0 and 1, because only valid beats move
                        // lastValidManualBeatTime.
                        if (System.currentTimeMillis() - lastValidManualBeatTime < 5 * 60 * 1000) {
                            jsonObject.put("is_valid", 0);
                        } else {
                            jsonObject.put("is_valid", 1);
                            lastValidManualBeatTime = System.currentTimeMillis();
                        }
                        fetalHeartManual.put(jsonObject);
                        localFetalHeartManual.put(jsonObject);
                        mqttService.publish("fetal_heart_manual", jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.tvContractionRest:
                if (mBluetoothBaseService == null) {
                    DialogUtils.showToast(this, R.string.start_bluetooth_connect, Toast.LENGTH_SHORT);
                } else {
                    if (mMonitorView.lastData != null) {
                        // Marks the chart's newest point with the contraction-reset bit, bit 4 of
                        // the status byte.
                        mMonitorView.lastData.status1 = (byte) (mMonitorView.lastData.status1 | 0x10);
                    }

                    if (device_type != null) {
                        if (device_type.equals("")) {
                            byte[] sendTocoData = tocoReset(1);

                            // Settings 0, 10, 15 and 20 map to levels 0–3. In the first branch any
                            // other value keeps level 1, and in the second branch no reset command
                            // is sent.
                            if (consResetValue == 0) {
                                sendTocoData = tocoReset(0);
                            } else if (consResetValue == 10) {
                                sendTocoData = tocoReset(1);
                            } else if (consResetValue == 15) {
                                sendTocoData = tocoReset(2);
                            } else if (consResetValue == 20) {
                                sendTocoData = tocoReset(3);
                            }
                            mBluetoothBaseService.sendTocoReset(sendTocoData);
                        } else if (device_type.equals("")) {
                            if (consResetValue == 0) {
                                mBluetoothBaseService.resetToco(0);
                            } else if (consResetValue == 10) {
                                mBluetoothBaseService.resetToco(1);
                            } else if (consResetValue == 15) {
                                mBluetoothBaseService.resetToco(2);
                            } else if (consResetValue == 20) {
                                mBluetoothBaseService.resetToco(3);
                            }
                        }
                    }
                    // The reset is recorded with its setting even when no command went to the
                    // device.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("timestamp", this.timestamp);
                        jsonObject.put("value", consResetValue);
                        tocoreset.put(jsonObject);
                        localTocoreset.put(jsonObject);
                        mqttService.publish("tocoreset", jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the views and wires the listeners. It must run after reportModel is read, because
     * the title uses its priority.
     */
    private void initView() {
        //初始化bar
        titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Opens the settings screen with the current values. onActivityResult reads the edited
        // values back under the same keys.
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("intent_cont_reset_value", consResetValue);
                intent.putExtra("intent_detect_time", maxDetectTime);
                intent.putExtra("intent_is_alert", isShowAlert);
                intent.putExtra("intent_cont_curve", isShowConsCurve);
                launch(MonitorActivity.this, intent, DetectSettingActivity.class, REQUEST_CODE_DETECT_SETTING);
            }
        });
        titleBar.setTitleText(DateUtils.formatPregnantDay(reportModel.priority));

        tvSubTip = findViewById(R.id.tvSubTip);
        layoutRealTimeAlert = findViewById(R.id.layoutRealTimeAlert);
        tvRealTimeAlertContent = findViewById(R.id.tvRealTimeAlertContent);
        tvRealTimeType = findViewById(R.id.tvRealTimeType);
        layoutException = findViewById(R.id.layoutException);
        tvRecordTime = findViewById(R.id.tvRecordTime);
        tvRecordDuration = findViewById(R.id.tvRecordDuration);
        ivBattery = findViewById(R.id.ivBattery);
        tvManualTimes = findViewById(R.id.tvManualTimes);
        tvBeatTimes = findViewById(R.id.tvBeatTimes);
        ivSign = findViewById(R.id.ivSign);
        tvContractionTimes = findViewById(R.id.tvContractionTimes);
        ivManualBeat = findViewById(R.id.ivManualBeat);
        tvContractionRest = findViewById(R.id.tvContractionRest);
        tvRecord = findViewById(R.id.tvRecord);
        mMonitorView = findViewById(R.id.viewMonitor);
        tvBeatException = findViewById(R.id.tvBeatException);
        tvDeviceReconnect = findViewById(R.id.tvDeviceReconnect);
        tvContResetValue = findViewById(R.id.tvContResetValue);
        cbAlert = findViewById(R.id.cbAlert);
        // Stays unclickable until an alarm plays. Unchecking it stops the stream and locks it
        // again.
        cbAlert.setClickable(false);
        cbAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (soundPool != null && !isChecked) {
                    cbAlert.setClickable(false);
                    soundPool.stop(alertSteamId);
                }
            }
        });

        mMonitorView.setDataList(dataList);

        tvRecord.setOnClickListener(this);

        // Returning false lets the click still reach onClick. The listener only dims the button
        // while it is pressed.
        tvRecord.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                tvRecord.setAlpha(0.41f);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                tvRecord.setAlpha(1);
            }
            return false;
        });
        tvContractionRest.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                tvContractionRest.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                tvContractionRest.setAlpha(1.0f);
            }
            return false;
        });
        long today = System.currentTimeMillis();
        // Whole days from now to the user's stored time, truncated: 2.5 days gives 2. Less than
        // one day, or a time already past, shows the already-due text.
        long daysOffset = (UserInfo.getInstance().updateTime - today)/ (1000 * 60 * 60 * 24);
        if (daysOffset < 1) {
            tvSubTip.setText(getString(R.string.already_due_date));
        } else {
            tvSubTip.setText(getString(R.string.record_sub_tips, (int) daysOffset));
        }

        ivManualBeat.setOnClickListener(this);
        tvContractionRest.setOnClickListener(this);
        refreshLayout();
    }

    /**
     * Must run before bindBlueService, which chooses the service class from device_type.
     */
    private void initBlueData() {

        mBtDevice = getIntent().getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE);

        device_type = getIntent().getStringExtra("device_type");
    }

    private void initSetting() {
        ApiClient.send(ApiUrls.monitorUserSettingUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObj = new LenientJsonObject(response);
                    boolean success = jsonObj.optBoolean("success");
                    if (success) {
                        JSONObject data = jsonObj.optJSONObject("data");
                        if (data != null) {
                            // A switch value of 0 turns the alarm or the contraction curve on. Any
                            // other value turns it off.
                            isShowAlert = data.optInt("alarm_switch") == 0;
                            isShowConsCurve = data.optInt("contraction_curve_switch") == 0;
                            int monitorDuration = data.optInt("monitor_duration", 20);
                            int autoFinishMin = data.optInt("auto_finish_monitor_min", -1);
                            int cumulativeMinTime = data.optInt("", -1);
                            // When the last lookup comes back as -1, the duration is
                            // monitor_duration, defaulting to 20. Otherwise it is
                            // auto_finish_monitor_min.
                            if (cumulativeMinTime == -1) {
                                maxDetectTime = monitorDuration;
                            } else {
                                maxDetectTime = autoFinishMin;
                            }
                            consResetValue = data.optInt("contraction_reset_value", 0);
                            refreshLayout();
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailure(Throwable t, String content) {
            }
        }, new RequestParams().toString(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The music binding is made first, so playback pauses as soon as the service connects.
        bindService(new Intent(getApplicationContext(), MusicService.class), mServiceConnect, Context.BIND_AUTO_CREATE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_monitor);
        // Must be read before initView and requestBreakTime, which both use the model.
        reportModel = getIntent().getParcelableExtra(INTENT_REPORT_MODEL);
        initSetting();
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(this, "");
        }
        // Stays visible until the service reports status "0".
        progressDialog.show();
        initBlueData();
        initView();
        bindBlueService();
        regesiterBroadcastReceiver();
        requestBreakTime();
        // One stream at a time, so each play call replaces any sound still playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        try {
            AssetFileDescriptor fd = getAssets().openFd("");
            alertId = soundPool.load(fd, 1);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases sound, MQTT, the device link, the chart thread and the receivers. Pending
        // Handler messages are dropped so none run against released objects.
        isMonitorWorking = false;
        isReconnected = false;

        if (soundPool != null) {
            soundPool.stop(alertSteamId);
            soundPool.release();
        }
        if (null != mqttService) {
            try {
                MqttAndroidClient client = mqttService.client;
                if (client != null) {
                    client.disconnect();
                    mqttService.client.unregisterResources();
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mqttService = null;
        }
        if (null != mBluetoothBaseService) {
            if (mBluetoothBaseService.isRecording()) {
                mBluetoothBaseService.stopRecording();
            }
            mBluetoothBaseService.disconnect();
        }

        if (dataThread != null) {
            dataThread.stopSelf();

            mMonitorView.dataList.clear();
            mMonitorView.invalidate();
            mMonitorView.scrollOffset = 0;
            mMonitorView.pixelOffset = 0;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Removing every message also cancels delayed scan-finish and second-count messages.
        handler.removeCallbacksAndMessages(null);
        unregisterBroadcastReceiver();
        unbindBluerService();

        unbindService(mServiceConnect);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_CODE_STORAGE:
                boolean isAllGranted = true;
                // An empty result array leaves isAllGranted true, so the recording starts.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                    }
                }
                if (isAllGranted) {
                    requestStartRecord();
                } else {
                    DialogUtils.showToast(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DETECT_SETTING) { // 打开设置界面
            if (resultCode == RESULT_OK) {
                // Each value falls back to the current one when the result leaves it out.
                // refreshLayout then applies them.
                consResetValue = data.getIntExtra(
                        "intent_cont_reset_value", consResetValue);
                maxDetectTime = data.getIntExtra(
                        "intent_detect_time", maxDetectTime);
                isShowAlert = data.getBooleanExtra(
                        "intent_is_alert", isShowAlert);
                isShowConsCurve = data.getBooleanExtra(
                        "intent_cont_curve", isShowConsCurve);

                refreshLayout();
            }
        }
    }

    /**
     * Both notices share one container, which is visible while either notice is.
     */
    private void refreshExceptionLayout() {
        layoutException.setVisibility(
                tvBeatException.getVisibility() == View.VISIBLE
                        || tvDeviceReconnect.getVisibility() == View.VISIBLE
                        ? View.VISIBLE
                        : View.GONE);
    }

    /**
     * Turning alerts off also stops any sound playing. The curve setting takes effect through the
     * chart's flag.
     */
    private void refreshLayout() {
        if (isShowAlert) {
            cbAlert.setVisibility(View.VISIBLE);
        } else {
            cbAlert.setVisibility(View.GONE);
            soundPool.stop(alertSteamId);
        }

        mMonitorView.isShowContraction = isShowConsCurve;

        tvContResetValue.setText(getString(R.string.contraction_reset_value, consResetValue));
    }

    private void startScanLeDevice() {
        // The flag is set before anything else, so the scan-finish message can show the failure
        // dialog. With no LE support or no scanner, that message is posted at once; otherwise it
        // comes after 20 seconds.
        isStartBleScan = true;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            handler.sendEmptyMessage(MESSAGE_SHOW_SCAN_FINISH);
        } else {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (null != scanner) {
                scanner.startScan(mLeScanCallback);
                handler.sendEmptyMessageDelayed(MESSAGE_SHOW_SCAN_FINISH, 20 * 1000);
            } else {
                handler.sendEmptyMessage(MESSAGE_SHOW_SCAN_FINISH);
            }
        }
    }

    private void stopScanLeDevice() {
        if (null != mBluetoothAdapter) {
            // Clearing the flag here also suppresses a delayed scan-finish dialog after a
            // connection.
            isStartBleScan = false;
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (null != scanner) {
                scanner.stopScan(mLeScanCallback);
            }
        }
    }
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onBleDevice(result.getDevice(), result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onBleDevice(result.getDevice(), result.getScanRecord().getBytes());
        }
    };
    /**
     * A device needs a name and an address. Its scan record is turned into hex without zero
     * padding, so bytes 0x02 and 0x1A give "21a", and that text must contain a fixed marker.
     */
    public void onBleDevice(BluetoothDevice device, byte[] broadcastBytes) {
        String name = device.getName();
        String address = device.getAddress();
        if (null == name || name.length() == 0 || null == address) {
            return;
        }
        String strByte = "";
        for (int i = 0; i < broadcastBytes.length; i++) {
            strByte = strByte + Integer.toHexString(broadcastBytes[i] & 0xff);
        }
        if (!strByte.contains("")) {
            return;
        }
        // Only the first device whose name equals reportModel.code is handed on. Later results are
        // ignored until reconnect clears searchSuccess.
        if (searchSuccess) {
            return;
        }
        if (!isReconnected && reportModel == null) return;
        if (name.equals(reportModel.code)) {
            searchSuccess = true;
            Message msg = Message.obtain();
            msg.what = FIND_BLE_DEVICE;
            msg.obj = device;
            handler.sendMessage(msg);
        }
    }

    private void requestStartRecord() {
        // When the report is not hospital-enabled, the per-second counter message is posted before
        // the start request.
        if (!reportModel.enabled) {
            handler.sendEmptyMessage(MSG_SECOND_TIME);
        }
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.reportStartRecordUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable t, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(MonitorActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObj = new LenientJsonObject(content);
                    boolean success = jsonObj.optBoolean("success");

                    // The server's report code, start time and id replace the model's fields
                    // before startRecord uses the title.
                    if (success) {
                        if (jsonObj.optJSONObject("data") != null) {
                            JSONObject data = jsonObj.optJSONObject("data");
                            reportModel.title = data.optString("report_code");
                            reportModel.updateTime = data.optLong("start_time");
                            reportModel.reportId = data.optString("report_id");
                        }
                        startRecord();
                    } else {
                        if (!TextUtils.isEmpty(jsonObj.optString("msg"))) {
                            DialogUtils.showToast(MonitorActivity.this, jsonObj.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }

                } catch (JSONException e) {
                    DialogUtils.showToast(MonitorActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(
                new HttpParam("service_id", reportModel.name),
                new HttpParam("start_time", System.currentTimeMillis()),
                new HttpParam("uuid", reportModel.key))
                .toString(), true);
    }

    /**
     * Opens MQTT for this report key, resets the data clock and chart, and starts device recording
     * under the report title. The guard service runs while monitoring.
     */
    private void startRecord() {
        isStaringRecord = true;
        mqttService = new MqttService(MonitorActivity.this, reportModel.linkUrl, reportModel.key, new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // Subscribes only on the first connection, not on reconnects: one topic for this
                // report's notices, and a wildcard topic for stop messages.
                if (!reconnect) {
                    MqttService service = mqttService;
                    try {
                        service.client.subscribe("/fetal_monitor/real_time_monitor_notice/" + service.linkUrl + "/" + service.uuid,
                                1, null, new RealTimeMonitorNoticeListener());
                    } catch (MqttException e) {
                        System.err.println("Exception whilst subscribing");
                        e.printStackTrace();
                    }
                    try {
                        service.client.subscribe("/fetal_monitor/stop_monitor/#", 1, null, new StopMonitorListener());
                    } catch (MqttException e) {
                        System.err.println("Exception whilst subscribing");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void connectionLost(Throwable cause) {

            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                JSONObject jsonObj = new LenientJsonObject(new String(message.getPayload()));
                int type = jsonObj.optInt("monitor_result_type");
                // A type-3 message on this report's stop topic marks the stop as done and stops
                // with index 1 without a server call. Types 1, 2 and 4 show the real-time alert
                // with a suspect, exception or empty label.
                if (topic.equals("/fetal_monitor/stop_monitor/" + reportModel.linkUrl + "/" + reportModel.key)
                        && type == 3) {
                    Toast.makeText(getApplicationContext(),
                            "\u533b\u751f\u5df2\u63d0\u524d\u7ed3\u675f\u60a8\u7684\u62a5\u544a\u5f55\u5236\u3002",
                            Toast.LENGTH_LONG).show();
                    isStopSuccess = true;
                    requestStopRecord(1, true);
                    return;
                }
                if (type != 0) {
                    if (type == 1) {
                        layoutRealTimeAlert.setVisibility(View.VISIBLE);
                        tvRealTimeType.setText(R.string.suspect);
                        tvRealTimeAlertContent.setText(jsonObj.optString("monitor_result_content"));
                    } else if (type == 2) {
                        layoutRealTimeAlert.setVisibility(View.VISIBLE);
                        tvRealTimeType.setText(R.string.exception);
                        tvRealTimeAlertContent.setText(jsonObj.optString("monitor_result_content"));
                    } else if (type == 4) {
                        layoutRealTimeAlert.setVisibility(View.VISIBLE);
                        tvRealTimeType.setText("");
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });
        isRecord = true;
        if (null != dataThread) {
            // Resets the listener's record start so its timing counts from this recording.
            dataThread.listener.startRecordTime = 0;
        }
        timestamp = 0;
        mMonitorView.dataList.clear();
        mMonitorView.pixelOffset = 0;
        mBluetoothBaseService.startRecording(reportModel.title);
        tvRecord.setText(getString(R.string.stop_record));
        tvRecordTime.setVisibility(View.VISIBLE);
        tvRecordTime.setText(DateUtils.formatDateTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        DialogUtils.showToast(this, R.string.record_start, Toast.LENGTH_SHORT);
        isMonitorWorking = true;
        startMonitorService();
        tvRecord.setText("");
        // After a reconnect, a new connect is asked for unless device_type equals the value tested
        // here.
        if (isReconnected) {
            if (!Objects.equals(device_type, "")) {
                mBluetoothBaseService.connect();
            }
        }
    }

    /**
     * Both start and stop go through startService, and the action tells the guard service which
     * one.
     */
    private void startMonitorService() {
        Intent intent = new Intent(this, MonitorGuardService.class);
        intent.setAction("start_foreground_service");
        startService(intent);
    }

    private void stopMonitorService() {
        Intent intent = new Intent(this, MonitorGuardService.class);
        intent.setAction("stop_foreground_service");
        startService(intent);
    }

    /**
     * Queues the recording file for upload and routes by stopRecordIndex. Index 1 opens the online
     * report, or the local one when offline data is waiting. Index 2 always opens the local
     * report. Index 0 returns without finishing the activity.
     */
    final void stopRecord() {
        isMonitorWorking = false;
        stopMonitorService();
        if (soundPool != null) {
            soundPool.stop(alertSteamId);
        }
        if (mBluetoothBaseService != null) {
            mBluetoothBaseService.stopRecording();
        }
        saveVoice(StoragePaths.recordDir + "/" + reportModel.title + "",
                reportModel.key);
        if (stopRecordIndex == 1) {
            if (checkOfflineData()) {
                saveOfflineData();
                PlayReportActivity.launchLocal(this, reportModel);
            } else {
                PlayReportActivity.launch(this, reportModel, true, true);
            }
        } else if (stopRecordIndex == 2) {
            if (checkOfflineData()) {
                saveOfflineData();
                DialogUtils.showToast(this, R.string.offline_tips, Toast.LENGTH_SHORT);
                PlayReportActivity.launchLocal(this, reportModel);
            } else {
                PlayReportActivity.launchLocal(this, reportModel);
            }
        } else {
            return;
        }
        DialogUtils.showToast(this, R.string.record_finished, Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * Sends the stop with the data duration and end time. Success marks the stop as done and runs
     * stopRecord. Failure is silent for index 0 and otherwise still runs stopRecord.
     */
    final void stopRecordSendBackend() {
        ApiClient.send(ApiUrls.reportStopRecordUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable t, String content) {
                if (stopRecordIndex == 0) {
                    return;
                }
                isStoping = false;
                stopRecord();
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(MonitorActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                isStoping = false;
                try {
                    JSONObject jsonObj = new LenientJsonObject(content);
                    boolean success = jsonObj.optBoolean("success");
                    if (success) {
                        isStopSuccess = true;
                        stopRecord();
                        reportModel.startTime = timestamp;
                    } else if (stopRecordIndex != 0 && !TextUtils.isEmpty(jsonObj.optString("msg"))) {
                        DialogUtils.showToast(MonitorActivity.this, jsonObj.optString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    if (stopRecordIndex != 0) {
                        DialogUtils.showToast(MonitorActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(
                new HttpParam("duration", timestamp),
                new HttpParam("end_time", System.currentTimeMillis()),
                new HttpParam("uuid", reportModel.key))
                .toString(), true);
    }

    /**
     * Records the index, marks a stop as pending and stops recording new samples before the server
     * answers.
     */
    final void requestStopRecord(int index, boolean isBack) {
        tvRecord.setText("");
        this.stopRecordIndex = index;
        isStaringRecord = false;
        isStoping = true;
        // When the stop is already confirmed, only the report screen is opened. Index 0 returns
        // without finishing.
        if (isStopSuccess) {
            if (stopRecordIndex == 1) {
                if (checkOfflineData()) {
                    saveOfflineData();
                    PlayReportActivity.launchLocal(this, reportModel);
                } else {
                    PlayReportActivity.launch(this, reportModel, true, true);
                }
            } else if (stopRecordIndex == 2) {
                if (checkOfflineData()) {
                    saveOfflineData();
                    DialogUtils.showToast(this, R.string.offline_tips, Toast.LENGTH_SHORT);
                    PlayReportActivity.launchLocal(this, reportModel);
                } else {
                    PlayReportActivity.launchLocal(this, reportModel);
                }
            } else {
                return;
            }
            finish();
            return;
        }
        // Automatic and leaving stops show no loading dialog.
        if (!isBack && stopRecordIndex != 0) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }
        isRecord = false;

        ApiClient.send(ApiUrls.reportStopRecordUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                isStoping = false;
                // A leaving stop ignores the answer, because confirmBackExit has already closed
                // the screen.
                if (isBack) {
                    return;
                }
                try {
                    JSONObject jsonObj = new LenientJsonObject(content);
                    boolean success = jsonObj.optBoolean("success");
                    // A refused stop still queues the recording file. The activity stays open and
                    // isStoping is false, so a later stop can be tried.
                    if (success) {
                        isStopSuccess = true;
                        stopRecord();
                        reportModel.startTime = timestamp;
                    } else {
                        saveVoice(StoragePaths.recordDir + "/" + reportModel.title + "", reportModel.key);
                        if (stopRecordIndex != 0 && !TextUtils.isEmpty(jsonObj.optString("msg"))) {
                            DialogUtils.showToast(MonitorActivity.this, jsonObj.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    if (stopRecordIndex != 0) {
                        DialogUtils.showToast(MonitorActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable t, String content) {
                // For leaving and automatic stops a failure does nothing. Otherwise the recording
                // ends locally anyway.
                if (isBack || stopRecordIndex == 0) {
                    return;
                }
                isStoping = false;
                stopRecord();
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(MonitorActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(
                new HttpParam("duration", timestamp),
                new HttpParam("end_time", System.currentTimeMillis()),
                new HttpParam("uuid", reportModel.key))
                .toString(), true);
        // A stop with no recorded data is reported to the crash service.
        if (!isBack && timestamp == 0){
            CrashReport.postCatchedException(new Throwable("duration is 0"));
        }

    }

    /**
     * replace inserts the row or overwrites an existing one with the same key. The broadcast then
     * asks an upload component to pick up waiting files.
     */
    private void saveVoice(String filePath, String uuid) {
        ReportVoiceDao dao = ReportVoiceDao.getInstance();
        ReportVoiceDao.UploadState uploadState = ReportVoiceDao.UploadState.UPLOAD_WAIT;
        SQLiteDatabase writableDatabase = dao.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("file_path", filePath);
        values.put("uuid", uuid);
        values.put("retry_count", 0);
        values.put("upload_flag", uploadState.code);
        writableDatabase.replace("report_voice", null, values);
        sendBroadcast(new Intent("yyt.user.voice.file.UPLOAD"));
    }

    /**
     * Adds the session's end details to offlineData, then stores the local record and the unsent
     * data under the report key for later upload.
     */
    private void saveOfflineData() {
        try {
            offlineData.put("pregnantDay", reportModel.priority);
            offlineData.put("duration", timestamp);
            offlineData.put("end_time", System.currentTimeMillis());
            offlineData.put("is_hospital", reportModel.enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reportModel.startTime = timestamp;
        ReportDao dao = ReportDao.getInstance();
        String uuid = reportModel.key;
        String data = localData.toString();
        String offline = offlineData.toString();
        SQLiteDatabase writableDatabase = dao.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", UserInfo.getInstance().userId);
        values.put("data", data);
        values.put("uuid", uuid);
        values.put("offline_data", offline);
        writableDatabase.replace("report", null, values);
    }

    /**
     * Shows the reconnect notice while searching. BLE devices are scanned here, and any other type
     * is handed to a background runnable when an adapter exists.
     */
    public void startScan() {
        tvDeviceReconnect.setVisibility(View.VISIBLE);
        refreshExceptionLayout();
        if (device_type.equals("")) {
            startScanLeDevice();
        } else {
            if (mBluetoothAdapter != null) {
                ThreadHelper.runInBackground(new DispatchRunnable(this, 1));
            }
        }
    }

    private static void dismissNoteDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Confirming the short-recording warning still stops with index 1.
     */
    void confirmStopRecord(DialogInterface dialog, int which) {
        requestStopRecord(1, false);
        dialog.dismiss();
    }

    /**
     * Sends a leaving stop with index 2, whose answer is ignored. It then stops the device
     * recording and the sound, and leaves through the default back action.
     */
    void confirmBackExit(DialogInterface dialog, int which) {
        requestStopRecord(2, true);
        if (mBluetoothBaseService != null) {
            if (mBluetoothBaseService.isRecording()) {
                mBluetoothBaseService.stopRecording();
            }
            mBluetoothBaseService.disconnect();
        }
        if (soundPool != null) {
            soundPool.stop(alertSteamId);
        }
        super.onBackPressed();
        dialog.cancel();
    }

    /**
     * Stops connection retries, then offers a manual reconnect or a plain dismiss.
     */
    final void noteDialog(String content) {
        if (mBluetoothBaseService != null) {
            mBluetoothBaseService.cancelConnect();
        }
        noteDialog = DialogUtils.showBaseDialog(
                this,
                getString(R.string.tips),
                content,
                getString(R.string.reconnect),
                new ObjectDialogClickListener(this, 2),
                getString(R.string.cancel), MonitorActivity::dismissNoteDialog);
    }

    void confirmReconnect(DialogInterface dialogInterface, int i) {
        reconnect();
        dialogInterface.dismiss();
    }

    /**
     * Clears searchSuccess so the next match counts. If Bluetooth is off, the adapter is switched
     * on, and the receiver's on-state starts the scan.
     */
    final void reconnect() {
        searchSuccess = false;
        isReconnected = true;
        if (mBluetoothAdapter.isEnabled() && isReconnected) {
            startScan();
        } else {
            isStartScan = true;
            mBluetoothAdapter.enable();
        }
    }

    static void dismissClickDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Starts a new report after a reconnect: stops recording, resets the clock and extension,
     * closes MQTT and asks the server to start again under a new key.
     */
    final void restart() {
        isRecord = false;
        extendTime = 0;
        timestamp = 0;
        if (null != mqttService) {
            try {
                MqttAndroidClient client = mqttService.client;
                if (client != null) {
                    client.disconnect();
                    mqttService.client.unregisterResources();
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mqttService = null;
        }
        reportModel.key = AppUtils.createRequestId();
        requestStartRecord();
    }

    /**
     * Sends the report key to the delete URL and ignores the answer.
     */
    final void deleteReport() {
        ApiClient.send(ApiUrls.reportDeleteUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
            }

            @Override
            public void onFailure(Throwable t, String content) {
            }
        }, new RequestParams(
                reportModel.key, true)
                .toString(), true);
    }

    void startBluetoothDiscovery() {
        mBluetoothAdapter.startDiscovery();
    }

    public void stopScanSPP() {
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();

        }
    }

    /**
     * Levels outside 0–3 fall back to 0. The level goes in byte 4 and the checksum over bytes 3–7
     * in byte 8.
     */
    public static byte[] tocoReset(int value) {

        byte statusByte = 0x0;

        if ((value > 3) || (value < 0)) {
            statusByte = 0x0;
        } else {
            statusByte = (byte) value;
        }

        byte[] data = {(byte) 0x55, (byte) 0xAA, (byte) 0x0A,
                (byte) 0xFF, statusByte, (byte) 0x01, (byte) 0xFF,
                (byte) 0xFF, (byte) 0x00};
        // 最后一字节为校验和
        data[8] = makeSum(data);

        return data;
    }

    /**
     * Must be balanced by unregisterBroadcastReceiver, which onDestroy calls.
     */
    public void regesiterBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter
                .addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter
                .addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        registerReceiver(receiver, intentFilter);
    }

    /**
     * The cache fields mean only changes are drawn. Moving from level 2 to level 1 shows the
     * low-battery dialog once, and further level-1 readings do not show it again.
     */
    public void showServiceInfor(int sign, int battery) {
        //信号强度
        if (sign != mCurSign) {
            mCurSign = sign;
            if (sign == 1) {
                ivSign.setBackgroundResource(R.drawable.svg_sign_1);
            } else if (sign == 2) {
                ivSign.setBackgroundResource(R.drawable.svg_sign_2);
            } else if (sign == 3) {
                ivSign.setBackgroundResource(R.drawable.svg_sign_3);
            }
        }

        //电池电量
        if (battery != mCurBattery) {
            mCurBattery = battery;
            if (battery == 1) {
                ivBattery.setBackgroundResource(R.drawable.svg_battery_1);
                DialogUtils.showBaseDialog(
                        MonitorActivity.this,
                        getString(R.string.tips),
                        getString(R.string.device_battery_low),
                        getString(R.string.cancel));
            } else if (battery == 2) {
                ivBattery.setBackgroundResource(R.drawable.svg_battery_2);
            } else if (battery == 3) {
                ivBattery.setBackgroundResource(R.drawable.svg_battery_3);
            } else if (battery == 4) {
                ivBattery.setBackgroundResource(R.drawable.svg_battery_4);
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Classic discovery results are matched by name against reportModel.code, like BLE
            // results, and only the first match is handed on.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice mDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (null != mDevice) {
                    if (null == mDevice.getName()) {
                        return;
                    }
                }
                if (searchSuccess) {
                    return;
                }
                if (!isReconnected && reportModel == null) return;
                if (reportModel != null && mDevice.getName().equals(reportModel.code)) {
                    searchSuccess = true;
                    Message msg = Message.obtain();
                    msg.obj = mDevice;
                    msg.what = FIND_BLE_DEVICE;
                    handler.sendMessage(msg);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
                    .equals(action)) {
                BluetoothDevice mDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                switch (mDevice.getBondState()) {
                    // A device that finishes bonding goes straight to linkDevice.
                    case BluetoothDevice.BOND_BONDED:

                        linkDevice(mDevice);
                        break;
                    case BluetoothDevice.BOND_BONDING:

                        break;
                    case BluetoothDevice.BOND_NONE:

                        break;
                    default:
                        break;
                }
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED
                    .equals(action)) {
                int scanMode = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                switch (scanMode) {
                    case BluetoothAdapter.SCAN_MODE_CONNECTABLE:

                        break;

                    default:
                        break;
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED
                    .equals(action)) {
                int adapterState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, -1);
                switch (adapterState) {
                    case BluetoothAdapter.STATE_ON:
                        // Bluetooth switched on by reconnect starts the search.
                        if (isReconnected) {
                            startScan();
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    default:
                        break;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                // Ends scanning by device type. A finished discovery after a match clears
                // searchSuccess, so later results count again.
                if (device_type.equals("")) {
                    stopScanLeDevice();
                } else {
                    mBluetoothAdapter.cancelDiscovery();
                }
                if (!searchSuccess) {

                } else {
                    searchSuccess = false;
                }
            }
        }
    };
    /**
     * Set when a BLE scan starts and cleared when scanning stops. The scan-finish dialog needs it.
     */
    boolean isStartBleScan = false;
    /**
     * Hides the reconnect notice, stops both scan types and asks the service to prepare a
     * connection to its device.
     */
    final void linkDevice(BluetoothDevice device) {
        tvDeviceReconnect.setVisibility(View.GONE);
        refreshExceptionLayout();
        stopScanSPP();
        stopScanLeDevice();
        if (null != mBluetoothBaseService) {
            mBluetoothBaseService.prepareConnection();
        }
    }

    public void unregisterBroadcastReceiver() {
        unregisterReceiver(receiver);
    }

    /**
     * Unbinds only when a service was received, then clears the reference so callbacks can tell
     * there is no service.
     */
    private void unbindBluerService() {
        if (mBluetoothBaseService != null) {

            unbindService(mSCon);
            mBluetoothBaseService = null;
        }

        serveiceBindFlag = false;
    }

    private void startListen() {
        if (!isListen) {
            isListen = true;
        }
    }

    /**
     * The server's disconnect limit replaces the default of 20 and becomes 0 if the key is
     * missing. On failure the default stays.
     */
    private void requestBreakTime() {
        ApiClient.send(ApiUrls.reportHpServiceSettingUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObj = new LenientJsonObject(response);
                    boolean success = jsonObj.optBoolean("success");
                    if (success) {
                        JSONObject data = jsonObj.optJSONObject("data");
                        if (data != null) {
                            breakTimeMin = data.optInt("report_record_disconnect_delete_min", 0);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailure(Throwable t, String content) {

            }
        }, new RequestParams(reportModel.linkUrl, true).toString(), true);
    }
}

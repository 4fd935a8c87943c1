/*
 * Drives the monitoring screen from numbered messages on the thread whose looper it was built on.
 * handleMessage reads each message's Bundle and writes straight into the activity's fields:
 * connection flag, heart rate, contraction and movement values, and disconnect time. It also
 * refreshes the activity's text views and raises the tip, extend and reconnect dialogs. Message
 * 101 re-posts itself every second to enforce the disconnection limit. The private click actions
 * and static forwarders at the end let separate listener classes run this handler's dialog
 * actions.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;

import utils.DateUtils;

class MonitorActivity$1 extends Handler {
    /**
     * Every case reads or mutates this activity's fields, so the handler and the activity share
     * all monitoring state.
     */
    public final MonitorActivity activity;

    public MonitorActivity$1(MonitorActivity activity) {
        // The no-argument Handler constructor binds to the current thread's Looper. It must
        // therefore be created on a thread that has one, since the cases below update views.
        super();
        this.activity = activity;
    }

    /**
     * Closes the dialog before asking the activity to reconnect.
     */
    private void onReconnectClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        this.activity.reconnect();
    }

    /**
     * Stops recording with mode 1, the same call the view-report buttons make, and then cancels
     * the dialog.
     */
    private void onConfirmViewReportClick(DialogInterface dialogInterface, int i) {
        this.activity.requestStopRecord(1, false);
        dialogInterface.cancel();
    }

    /**
     * Same as the view-report action but stops recording with mode 2.
     */
    private void onInterpretClick(DialogInterface dialogInterface, int i) {
        this.activity.requestStopRecord(2, false);
        dialogInterface.cancel();
    }

    private void onChooseViewReportClick(DialogInterface dialogInterface, int i) {
        this.activity.requestStopRecord(1, false);
        dialogInterface.cancel();
    }

    /**
     * Message 6 adds extendTime to maxDetectTime when it reports the total recording time.
     */
    private void onExtendFiveClick(DialogInterface dialogInterface, int i) {
        this.activity.extendTime = 5;
        dialogInterface.dismiss();
    }

    /**
     * Same as the 5 case but stores 10.
     */
    private void onExtendTenClick(DialogInterface dialogInterface, int i) {
        this.activity.extendTime = 10;
        dialogInterface.dismiss();
    }

    @Override
    public void handleMessage(Message msg) {
        String status;
        // Each number is one event; any number without a case falls to default and is ignored.
        switch (msg.what) {
            case 2:
                // A null status is ignored entirely.
                status = msg.getData().getString("status");
                if (status != null) {
                    // Only these two failure strings count as a disconnect. Status 0 marks the
                    // device connected, and any other status changes nothing.
                    if (!status.equals("获取Socket失败") && !status.equals("读取数据异常，蓝牙断开")) {
                        if (status.equals("0")) {
                            this.activity.isDeviceConnected = true;
                        }
                        break;
                    }
                    // Besides clearing the flag, this stops the alert sound and stamps
                    // disconnectTime so that message 101 can time the outage. It also zeroes heart
                    // rate, which message 4 then shows as the placeholder because 0 is below 50.
                    this.activity.isDeviceConnected = false;
                    if (this.activity.soundPool != null) {
                        this.activity.soundPool.stop(this.activity.alertSteamId);
                    }
                    this.activity.disconnectTime = System.currentTimeMillis();
                    this.activity.heartRate = 0;
                    this.activity.tocoWave = 0;
                    this.activity.noteDialog("读取数据异常，蓝牙断开");
                    if (this.activity.dataThread != null) {
                        this.activity.dataThread.stopSelf();
                    }
                    // The progress dialog is only dismissed while one exists and the activity is
                    // not finishing.
                    if (this.activity.progressDialog != null && !this.activity.isFinishing()) {
                        this.activity.progressDialog.dismiss();
                    }
                }
                break;
            case 3:
                // Keys missing from the Bundle read as 0. The values are stored first so that
                // handleExceptionFhr and the next message 4 see the new sample, and fhrSignal and
                // devicePower go to showServiceInfor.
                this.activity.heartRate = msg.getData().getInt("fhr1");
                this.activity.tocoWave = msg.getData().getInt("toco");
                this.activity.afmWave = msg.getData().getInt("afm");
                this.activity.handleExceptionFhr(this.activity.heartRate);
                this.activity.showServiceInfor(msg.getData().getInt("fhrSignal"), msg.getData().getInt("devicePower"));
                break;
            case 4:
                // Heart rate is shown only within 50 to 210 inclusive: 45 or 215 shows the
                // placeholder, while 140 shows 140. Contraction is shown only within 0 to 100.
                if (this.activity.heartRate < 50) {
                    this.activity.tvBeatTimes.setText(this.activity.getString(R.string.detect_data_null));
                } else if (this.activity.heartRate > 210) {
                    this.activity.tvBeatTimes.setText(this.activity.getString(R.string.detect_data_null));
                } else {
                    this.activity.tvBeatTimes.setText(this.activity.heartRate + "");
                }
                if (this.activity.tocoWave > 100 || this.activity.tocoWave < 0) {
                    this.activity.tvContractionTimes.setText(this.activity.getString(R.string.detect_data_null));
                } else {
                    this.activity.tvContractionTimes.setText(this.activity.tocoWave + "");
                }
                // When not recording, the time label shows the current time only while
                // reportModel.l is 0 or less; otherwise it is left alone. While recording, the
                // duration label takes the data thread's timing text when there is one.
                if (!this.activity.isRecord) {
                    if (this.activity.reportModel.l <= 0) {
                        this.activity.tvRecordTime.setText(DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                        return;
                    }
                    return;
                } else if (this.activity.dataThread != null && this.activity.dataThread.listener.timing != null) {
                    this.activity.tvRecordDuration.setText(this.activity.dataThread.listener.timing);
                    return;
                } else {
                    return;
                }
            case 5:
                // Any open back dialog is closed first so that it does not sit over the tip.
                if (this.activity.backDialog != null && this.activity.backDialog.isShowing()) {
                    this.activity.backDialog.cancel();
                }
                // reportModel.B picks the dialog. True closes any pending extend prompt and offers
                // only view report (mode 1); false offers report interpretation (mode 2) and view
                // report (mode 1).
                if (this.activity.reportModel.B) {
                    if (this.activity.extendDialog != null) {
                        this.activity.extendDialog.cancel();
                    }
                    DialogUtils.showBaseDialog(this.activity, this.activity.getString(R.string.tips), this.activity.getString(R.string.record_60min_tips), this.activity.getString(R.string.view_report), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MonitorActivity$1.this.activity.requestStopRecord(1, false);
                            dialogInterface.dismiss();
                        }
                    });
                    return;
                }
                DialogUtils.showBaseDialog(this.activity, this.activity.getString(R.string.tips), this.activity.getString(R.string.record_60min_tips), this.activity.getString(R.string.report_interpret), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MonitorActivity$1.this.activity.requestStopRecord(2, false);
                        dialogInterface.cancel();
                    }
                }, this.activity.getString(R.string.view_report), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MonitorActivity$1.this.activity.requestStopRecord(1, false);
                        dialogInterface.dismiss();
                    }
                });
                return;
            case 6:
                if (this.activity.backDialog != null && this.activity.backDialog.isShowing()) {
                    this.activity.backDialog.cancel();
                }
                // Unlike message 5, this calls stopRecordSendBackend before choosing the same kind
                // of dialog by reportModel.B.
                this.activity.stopRecordSendBackend();
                if (this.activity.reportModel.B) {
                    if (this.activity.extendDialog != null) {
                        this.activity.extendDialog.cancel();
                    }
                    // The tip is formatted with maxDetectTime plus extendTime, for example 20 + 10
                    // = 30.
                    DialogUtils.showBaseDialog(this.activity, this.activity.getString(R.string.tips), this.activity.getString(R.string.record_time_enough_tips, new Object[]{Integer.valueOf(this.activity.maxDetectTime + this.activity.extendTime)}), this.activity.getString(R.string.view_report), new MonitorHandlerDialogListener(this, 1));
                    return;
                }
                DialogUtils.showBaseDialog(this.activity, this.activity.getString(R.string.tips), this.activity.getString(R.string.record_time_enough_tips, new Object[]{Integer.valueOf(this.activity.maxDetectTime + this.activity.extendTime)}), this.activity.getString(R.string.report_interpret), new MonitorHandlerClickListener(this, 0), this.activity.getString(R.string.view_report), new MonitorHandlerDialogListener(this, 2));
                return;
            case 7:
                // The dialog is kept in extendDialog so that messages 5 and 6 can cancel it. Its
                // three buttons set extendTime to 5, close without changing it, or set it to 10.
                this.activity.extendDialog = DialogUtils.showBaseDialog(this.activity, this.activity.getString(R.string.tips), this.activity.getString(R.string.extend_record_tips), this.activity.getString(R.string.extend_5min), new MonitorHandlerClickListener(this, 1), this.activity.getString(R.string.no_use), DialogDispatchClickListener.DISMISS_EXTEND, this.activity.getString(R.string.extend_10min), new MonitorHandlerClickListener(this, 2));
                return;
            case 8:
                // The connection-failed prompt appears only when a scan was started and no device
                // was found.
                if (!this.activity.searchSuccess && this.activity.isStartBleScan) {
                    DialogUtils.showBaseDialog(this.activity, this.activity.getString(R.string.tips), this.activity.getString(R.string.device_connect_fail), this.activity.getString(R.string.reconnect), new MonitorHandlerDialogListener(this, 0), this.activity.getString(R.string.cancel), DashboardDialogHandlers.CONNECT_FAIL_CANCEL);
                    return;
                }
                return;
            case 9:
                // msg.obj must hold a BluetoothDevice or the cast throws.
                BluetoothDevice mDevice = (BluetoothDevice) msg.obj;
                this.activity.linkDevice(mDevice);
                // After linking, a reconnect also restarts monitoring.
                if (this.activity.isReconnected) {
                    this.activity.restart();
                    return;
                }
                return;
            case 101:
                // Periodic check against the allowed break time since the last disconnection
                if (this.activity.isDeviceConnected || this.activity.breakTimeMin == 0 || this.activity.disconnectTime == 0 || System.currentTimeMillis() - this.activity.disconnectTime <= ((long) (this.activity.breakTimeMin * 60000))) {
                    // The limit applies only while the device is disconnected and a disconnect
                    // time is recorded; breakTimeMin 0 turns it off. For example, breakTimeMin 3
                    // allows 180000 ms since disconnectTime. Until the limit is passed, this
                    // re-posts every 1000 ms.
                    this.activity.handler.sendEmptyMessageDelayed(101, 1000);
                    return;
                }
                // The limit was exceeded, so recording is abandoned and its report deleted.
                // disconnectTime goes back to 0 and nothing is re-posted, which ends the 101 loop
                // until 101 is sent again.
                this.activity.isRecord = false;
                this.activity.disconnectTime = 0;
                this.activity.stopRecordIndex = 0;
                this.activity.stopRecord();
                this.activity.deleteReport();
                // Confirming restarts monitoring.
                DialogUtils.showBaseDialog(this.activity, this.activity.getString(R.string.tips), this.activity.getString(R.string.disconnect_too_long), this.activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MonitorActivity$1.this.activity.restart();
                        dialogInterface.dismiss();
                    }
                });
                return;
            default:
                return;
        }
    }

    /**
     * Static forwarders let listener classes reach the private click actions. The instance actions
     * need the handler passed in; the two cancel actions do not.
     */
    public static void dismissExtendDialog(DialogInterface dialogInterface, int i) {
        onExtendCancelClick(dialogInterface, i);
    }

    public static void applyExtendTen(MonitorActivity$1 handler, DialogInterface dialogInterface, int i) {
        handler.onExtendTenClick(dialogInterface, i);
    }

    public static void dismissConnectFailDialog(DialogInterface dialogInterface, int i) {
        onConnectFailCancelClick(dialogInterface, i);
    }

    public static void applyExtendFive(MonitorActivity$1 handler, DialogInterface dialogInterface, int i) {
        handler.onExtendFiveClick(dialogInterface, i);
    }

    public static void dispatchRequestStopRecord(MonitorActivity$1 handler, DialogInterface dialogInterface, int i) {
        handler.onInterpretClick(dialogInterface, i);
    }

    public static void chooseViewReport(MonitorActivity$1 handler, DialogInterface dialogInterface, int i) {
        handler.onChooseViewReportClick(dialogInterface, i);
    }

    public static void confirmViewReport(MonitorActivity$1 handler, DialogInterface dialogInterface, int i) {
        handler.onConfirmViewReportClick(dialogInterface, i);
    }

    public static void retryScanFlag(MonitorActivity$1 handler, DialogInterface dialogInterface, int i) {
        handler.onReconnectClick(dialogInterface, i);
    }

    /**
     * Both cancel actions only dismiss the dialog and change no state.
     */
    private static void onConnectFailCancelClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private static void onExtendCancelClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}

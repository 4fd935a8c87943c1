/*
 * Reacts to Bluetooth broadcasts for the monitoring screen. During discovery it finds the device
 * whose name matches the report and links it. It shows a failure prompt when discovery ends
 * without a match, and it starts a pending scan once the adapter is usable. The searchSuccess flag
 * it sets is the same one the activity's handler checks before its own connect-fail prompt.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;

class MonitorActivity$18 extends BroadcastReceiver {
    public final MonitorActivity activity;

	/**
	 * Closes the failure dialog, then asks the activity to reconnect.
	 */
	private void onReconnectClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.reconnect();
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null) {
				return;
			}
			// Only classic or dual-mode devices are considered; low-energy-only and unknown-type
			// devices are skipped.
			if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC
					&& device.getType() != BluetoothDevice.DEVICE_TYPE_DUAL) {
				return;
			}

			String mDeviceName = device.getName();
			if (!TextUtils.isEmpty(mDeviceName)) {
				if (activity.reportModel != null) {
					// A device is accepted only when its name equals reportModel.i. Empty names
					// and a null reportModel are skipped.
					if (mDeviceName.equals(activity.reportModel.i)) {
						activity.searchSuccess = true;
						activity.mBtDevice = device;
						activity.linkDevice(activity.mBtDevice);
						if (activity.isReconnected) {
							activity.restart();
						}
					}
				}
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			if (!activity.searchSuccess) {
                DialogUtils.showBaseDialog(activity, activity.getString(R.string.tips), activity.getString(R.string.device_connect_fail),
                        activity.getString(R.string.reconnect), new ObjectDialogClickListener(this, 0),
                        activity.getString(R.string.cancel), DashboardDialogHandlers.DISCOVERY_FAIL_CANCEL);
			}
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
				|| BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
			// Missing extras read as -1. A scan-mode broadcast carries no EXTRA_STATE, so its
			// state is -1 and a connectable-discoverable mode alone lets the check pass.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
			if (state != BluetoothAdapter.STATE_TURNING_OFF
					&& state != BluetoothAdapter.STATE_TURNING_ON
					&& (state == BluetoothAdapter.STATE_ON
							|| mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
					&& activity.isStartScan) {
				activity.startScan();
				// Clearing isStartScan makes each pending scan request start only once.
				activity.isStartScan = false;
			}
		}
	}

	public MonitorActivity$18(MonitorActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Static forwarders let listener classes reach the private click actions.
	 */
	public static void dispatchRetry(MonitorActivity$18 receiver, DialogInterface dialog, int which) {
		receiver.onReconnectClick(dialog, which);
	}

	public static void dismissDiscoveryFailDialog(DialogInterface dialog, int which) {
		onCancelClick(dialog, which);
	}

	private static void onCancelClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

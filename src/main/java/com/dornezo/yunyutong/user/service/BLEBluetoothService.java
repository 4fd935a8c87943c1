/*
 * Runs the BLE link to the monitor and sits between the device and LMTPDecoder. connect() opens a
 * GATT connection; the callback then discovers services, picks the characteristics and enables
 * notifications. Notified bytes go into the decoder, and the decoder's commands come back through
 * write(). The gatt field marks the current connection, and callbacks from any other BluetoothGatt
 * are dropped. onCreate must have created the decoder and setDevice must have been called before
 * connect().
 */
package com.dornezo.yunyutong.user.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.luckcome.lmtpdecorder.LMTPDecoder;
import com.luckcome.lmtpdecorder.LMTPDecoderListener;
import com.luckcome.lmtpdecorder.data.FhrData;

import java.io.File;
import java.util.UUID;

import util.StoragePaths;

/**
 * Keeps a GATT connection to the device. The first characteristic that notifies carries the
 * device's bytes to LMTPDecoder; the first writable one takes the decoder's commands. The link
 * counts as up ("0") once notifications are enabled, and "1" reports its loss.
 */
public class BLEBluetoothService extends BluetoothBaseService {
   // Client Characteristic Configuration descriptor, which switches notifications on
   public static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
   /**
    * Set by setDevice and read only by connect(), so it must be set before the first connect.
    */
   public BluetoothDevice device;
   public BluetoothGatt gatt = null;
   /**
    * Chosen in onServicesDiscovered and cleared by closeGatt; write() does nothing while it is
    * null.
    */
   public BluetoothGattCharacteristic writeCharacteristic = null;
   /**
    * Written from GATT callbacks and read by callers on other threads; volatile makes each write
    * visible to them.
    */
   public volatile boolean connected = false;
   public boolean recording = false;
   public LMTPDecoder decoder = null;
   public StatusListener statusListener = null;
   public BLEBluetoothService.BLEBinder binder = new BLEBluetoothService.BLEBinder();

   public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
         // Callbacks of a connection that was already closed are ignored.
         if (gatt != BLEBluetoothService.this.gatt) {
            return;
         }
         if (newState == BluetoothProfile.STATE_CONNECTED) {
            dispServiceStatus("连接完成，查找服务");
            // The discovered services arrive in onServicesDiscovered.
            gatt.discoverServices();
         } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connected = false;
            dispServiceStatus("1");
         }
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
         if (gatt != BLEBluetoothService.this.gatt) {
            return;
         }
         BluetoothGattCharacteristic notifyCharacteristic = null;
         // Cleared so that a new discovery never keeps a characteristic from an earlier service
         // list.
         writeCharacteristic = null;
         // The first match in service order wins for each role, and one characteristic may fill
         // both roles.
         for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
               int properties = characteristic.getProperties();
               if (notifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                  notifyCharacteristic = characteristic;
               }
               if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                     | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                  writeCharacteristic = characteristic;
               }
            }
         }
         // On failure connected stays false, so cancelConnect and prepareConnection still treat
         // the link as down.
         if (status != BluetoothGatt.GATT_SUCCESS || notifyCharacteristic == null) {
            dispServiceStatus("获取数据通道失败");
            return;
         }
         // This only enables delivery on the phone side; the CCC descriptor write below asks the
         // device itself to send notifications.
         gatt.setCharacteristicNotification(notifyCharacteristic, true);
         BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCC_DESCRIPTOR);
         if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
         }
         // The link is reported up at once, without waiting for the descriptor write to be
         // acknowledged.
         connected = true;
         dispServiceStatus("0");
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
         byte[] data = characteristic.getValue();
         // decoder is null after onDestroy, and late notifications are skipped then.
         if (decoder != null && data != null) {
            decoder.putData(data, 0, data.length);
         }
      }
   };

   private void dispServiceStatus(String status) {
      if (this.statusListener != null) {
         this.statusListener.dispServiceStatus(status);
      }
   }

   /**
    * The field is cleared before the old connection is closed, so its late callbacks are ignored.
    */
   private void closeGatt() {
      BluetoothGatt old = this.gatt;
      this.gatt = null;
      this.writeCharacteristic = null;
      if (old != null) {
         old.disconnect();
         old.close();
      }
   }

   public final void write(byte[] data) {
      // The fields are copied to locals so that a closeGatt on another thread between the check
      // and the use cannot null them.
      BluetoothGatt currentGatt = this.gatt;
      BluetoothGattCharacteristic characteristic = this.writeCharacteristic;
      if (currentGatt != null && characteristic != null) {
         characteristic.setValue(data);
         currentGatt.writeCharacteristic(characteristic);
      }
   }

   @Override
   public final boolean isConnected() {
      return this.connected;
   }

   @Override
   public final boolean isRecording() {
      return this.recording;
   }

   @Override
   public final void setDevice(BluetoothDevice device) {
      this.device = device;
   }

   @Override
   public final void connect() {
      // Closing first keeps one connection at a time, and callbacks of the old one are ignored
      // from then on.
      closeGatt();
      // The decoder is started before connecting so that it is ready for the first notified bytes.
      this.decoder.startWork();
      this.gatt = this.device.connectGatt(this, false, this.gattCallback);
   }

   @Override
   public final void disconnect() {
      this.connected = false;
      // Because the field is cleared first, the old connection's DISCONNECTED callback is ignored,
      // so no "1" is sent for a disconnect asked for here.
      closeGatt();
      this.decoder.stopWork();
   }

   /**
    * Drops an attempt that has not come up yet (or a link that is already lost); an established
    * link stays.
    */
   @Override
   public final void cancelConnect() {
      if (!this.connected) {
         closeGatt();
      }
   }

   /**
    * Connects again to the same device when the link is down, e.g. after it was found anew.
    */
   @Override
   public final void prepareConnection() {
      if (!this.connected) {
         connect();
      }
   }

   @Override
   public final void setFmMode() {
      this.decoder.setFM();
   }

   @Override
   public final void resetToco(int tocoMode) {
      this.decoder.sendTocoReset(tocoMode);
   }

   @Override
   public final void sendTocoReset(byte[] data) {
      // The frame bypasses the decoder and goes straight to the write characteristic.
      write(data);
   }

   @Override
   public final void startRecording(String fileName) {
      this.decoder.beginRecordWave(new File(StoragePaths.recordDir), fileName);
      this.recording = true;
      dispServiceStatus("记录中...");
   }

   @Override
   public final void stopRecording() {
      this.recording = false;
      this.decoder.finishRecordWave();
      dispServiceStatus("记录结束");
   }

   @Override
   public final void setStatusListener(StatusListener statusListener) {
      this.statusListener = statusListener;
   }

   @Override
   public final void onCreate() {
      // The listener is set before prepare(), so commands the decoder issues reach write() from
      // the start.
      this.decoder = new LMTPDecoder();
      this.decoder.setLMTPDecoderListener(new LMTPDecoderListener() {
         @Override
         public void sendCommand(byte[] data) {
            write(data);
         }

         @Override
         public void fhrDataChanged(FhrData newData) {
            if (statusListener != null) {
               statusListener.dispData(newData);
            }
         }

         @Override
         public void fhrDataError(int errorCode) {
         }
      });
      this.decoder.prepare();
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      // The link is closed before the decoder is released, so notifications stop feeding it; the
      // null is then seen by onCharacteristicChanged.
      this.connected = false;
      closeGatt();
      this.decoder.release();
      this.decoder = null;
   }

   @Override
   public final IBinder onBind(Intent intent) {
      return this.binder;
   }

   /**
    * Gives clients that bind in the same process the service instance itself.
    */
   public final class BLEBinder extends Binder {
      public final BLEBluetoothService getService() {
         return BLEBluetoothService.this;
      }
   }
}
